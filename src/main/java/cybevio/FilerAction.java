/*
 * Carries out one file or crypto request on behalf of IrepsFile, run through
 * AccessController.doPrivileged. The caller first sets the action name and its inputs through the
 * setters, then calls run, which dispatches on the action string and calls back into IrepsFile's
 * static encrypt, decrypt and write helpers. One instance is reused for every request, so any
 * field a request does not set keeps the value from an earlier one. Read, exists, encrypt and
 * decrypt return their result directly. The write actions also record an "OK|path" or "ERR|path"
 * style outcome in actionStatus for later polling.
 */
package cybevio;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

class FilerAction implements PrivilegedAction {

   private IrepsFile applet;
   private String userhome = "";
   private String action = "";
   private String fname = "";
   private String fdir = "";
   private String data = "";
   private boolean encFlag = false;
   private String ext = "";
   private String extDes = "";
   private String title = "";
   /**
    * Set only by the two write actions; select_and_write clears it first, so a cancelled dialog
    * leaves it empty.
    */
   private String actionStatus = "";
   
   public FilerAction() {
      action = "";
      data = "";
      fname = "";
      fdir = "";
      encFlag = false;
   }

   public void setApplet(IrepsFile ap) {
      this.applet = ap;
   }

   public void setAction(String act) {
      this.action = act;
   }
   
   public void setFile(String f) {
      this.fname = f;
   }
   
   public void setDir(String d) {
       this.fdir = d;
    }
   
   public void setData(String d) {
      this.data = d;
   }
   
   public void setEnc(boolean enc) {
      this.encFlag = enc;
   }

   public void setExt(String ext) {
       this.ext = ext;
   }

   public void setExtDes(String extDes) {
       this.extDes = extDes;
   }

   public void setTitle(String title) {
       this.title = title;
   }

   public String getActionStatus() {
      return this.actionStatus;
   }

   @Override
   public Object run() {

      // Resolved on the first run and kept, because only the exists action builds a path from it.
      if (this.userhome==null || this.userhome.isEmpty()) {
         this.userhome = System.getProperty("user.home");
         System.out.println("User Home is===>"+this.userhome);
      }

      if (action.equals("read")) {
         //Read a file 
         InputStream in = null;
         try {
			  if (fname==null || fname.isEmpty()) return "";
               
              //Read File            
              in = new FileInputStream(fname);
              // The size is checked before the buffer is allocated, so a file over 4000000 bytes
              // returns "BIGFILE" without being read.
              int N = in.available();
              if (N > 4000000) {//Do not allow a big files
                 in.close();
                 return "BIGFILE";
              }
              byte b[] = new byte[N];
              in.read(b);
              in.close();
              // With encFlag set, the file must hold Base64 text as produced by doEncryptData; a
              // decryption failure comes back as the string "ERR".
              if (this.encFlag) {
                 return applet.doDecryptData(new String(b)); //Return as decrypted data
              } else {
                 return new String(b);
              }

         } catch (Exception e) {
            System.out.println("File Read Error: "+e.getMessage()); 
         } finally {
            try { if (in!=null) in.close(); } catch (Exception e) {}
         }
         // Reached only after an exception was caught, since every successful path returns
         // earlier.
         return "ERR";
      }
      
      if (action.equals("write")) {
         String ret = "";
         //Write a file
         if (this.encFlag) {
            ret = applet.doWriteFile(applet.doEncryptData(data), fname);
            this.actionStatus = ret;
         } else {
            ret = applet.doWriteFile(data, fname);
            if (ret.equals("OK")) {
               this.actionStatus = "OK|"+fname;
            } else {
               this.actionStatus = "ERR|"+fname;
            }
            applet.okAction();
         }
         return ret;
      }

      if (action.equals("exists")) {
         //Check if given directory exists
         try {
           // fname is taken as a name inside the IREPS folder under the user's home, not as a full
           // path.
           File f = new File(this.userhome + "/IREPS/" + this.fname);
             if (!f.exists()) return "N";  //No such directory
           return "Y";
         } catch (Exception e) { return "N"; }
      }

      if (action.equals("decrypt")) {
         return applet.doDecryptData(this.data);
      }

      if (action.equals("encrypt")) {
         return applet.doEncryptData(this.data);
      }

      // A directory chooser is shown, and fname is written into the chosen directory. The outcome
      // is reported only through actionStatus, because this branch falls through to return null.
      if (action.equals("select_and_write")) {
            
            try {
                JFileChooser jfc = new JFileChooser();
                SwingUtilities.updateComponentTreeUI(jfc);
                if (this.title!=null && !this.title.isEmpty()) {
                    jfc.setDialogTitle(this.title);
                }
                
				jfc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
                
                String dir = "";
                this.actionStatus = "";
                // A cancelled or closed dialog skips the write entirely and leaves actionStatus
                // empty.
                int ret = jfc.showSaveDialog(null);
                if (ret == JFileChooser.APPROVE_OPTION) {
                   File file = jfc.getSelectedFile();
                   if (file!=null) dir = file.getAbsolutePath();
                   System.out.println("Selected Directory==>"+dir);
                   String fstat = applet.doWriteFile(this.encFlag ? applet.doEncryptData(this.data) : this.data, dir+"/"+this.fname);
                   if (fstat.equals("OK")) {
                      this.actionStatus = "OK|"+dir+"/"+this.fname;
                   } else {
                      this.actionStatus = "ERR|"+dir+"/"+this.fname;
                   }
                   
                }
                
            } catch (Exception e) {
                System.out.println("error -- " + e.getMessage());
                e.printStackTrace();
            }
      }

      // Returned for select_and_write and for any action name not handled above.
      return null;
   }

}
