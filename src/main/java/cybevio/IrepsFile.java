/*
 * Serves as an applet front end for reading, writing and encrypting local files. Each public
 * method loads its arguments into the single FilerAction created by init, then runs it through
 * AccessController.doPrivileged, so init must run before any of them. The static helpers do the
 * actual work: AES/CBC encryption with Base64 text output, writing files with directory creation,
 * hex conversion and SHA-1 hashing. The static lastDir field remembers the directory of the last
 * successful write and lets later writeFile calls without a directory reuse it.
 */
package cybevio;

import java.io.File;
import java.io.FileWriter;
import java.security.AccessController;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.xml.bind.DatatypeConverter;

public class IrepsFile extends JApplet {
   
   /**
    * A single action object is shared by all calls, and each call overwrites only the settings it
    * needs.
    */
   private FilerAction filer = null;
   private String jsOkAction = "";
   private String jsCancelAction = "";
   /**
    * Static, so it is shared across instances. doWriteFile sets it on success and clears it on any
    * failure.
    */
   private static String lastDir = "";

    @Override
    public void init() {
       try {            
           super.init();
           filer = new FilerAction();
           filer.setApplet(this);
           
       } catch (Exception e) {
         System.out.print("Exception: "+e.getMessage());
       }       
    }

   public String getActionStatus() {
      // Guards against calls made before init has created the action object.
      if (filer==null) return "ERR|Filer Not Initialized";
      return filer.getActionStatus();
   }

   public void okAction() {
       
        if (jsOkAction!=null && jsOkAction.length()>0) {
     }
   }
   
   public void cancelAction() {
     if (jsCancelAction!=null && jsCancelAction.length()>0) {
     }
   }
   
   /**
    * Looks under the user's home IREPS folder, returning "Y" or "N".
    */
   public String existsFile(String fname) {
      //Check if given directory exists
      filer.setAction("exists");
	  filer.setFile(fname);
      filer.setData("");
      return (String) AccessController.doPrivileged(filer);
   }
   
   
   public String readFile(String fname, String enc) {
      if (fname==null || fname.isEmpty()) return "";
      filer.setAction("read");
	  filer.setFile(fname);
      filer.setData("");
      // A null, empty or "N" flag means plain text; any other value, such as "Y", decrypts the
      // content.
      if (enc==null || enc.isEmpty() || enc.equals("N")) {
        filer.setEnc(false);
      } else{
        filer.setEnc(true);
      }
      return (String) AccessController.doPrivileged(filer);
   }
   
   public String readFile(String fname) {
     if (fname==null || fname.isEmpty()) return "";
     return this.readFile(fname, "N");
   }
	  
   /**
    * Returns "OK" or "ERR" for a direct write. For the chooser path it returns "", and the result
    * must be read from getActionStatus.
    */
   public String writeFile(String data, String fname, String fdir,
                           String enc, String jsOk, String jsCancel) {
      if (fname==null || fname.isEmpty()) return "ERR";
      if (enc==null || enc.isEmpty() || enc.equals("N")) {
        filer.setEnc(false);
      } else{
        filer.setEnc(true);
      }
	  this.jsOkAction = jsOk;
	  this.jsCancelAction = jsCancel;

      // Picks the directory. An empty fdir falls back to lastDir, so with lastDir "C:/out" the
      // file goes to "C:/out/<fname>". "SELECT" forces the chooser even when lastDir is set.
      if (fdir==null || fdir.isEmpty()) {
         if (lastDir==null || lastDir.isEmpty()) {
         } else {
            fdir = lastDir;
         }
      } else if (fdir.equals("SELECT")) {
         fdir = "";
      }

      // Still empty here means the fallback found nothing or SELECT was given, so the user picks
      // the directory.
      if (fdir==null || fdir.isEmpty()) { //Using Select option from choosing a directory
          filer.setAction("select_and_write");

          filer.setExt("");
          filer.setExtDes("Directories");
          filer.setTitle("Select Directory Location to Save");

          // Only the bare name is passed; the action joins it to the chosen directory itself.
          filer.setFile(fname); //Set only file name
          filer.setDir(fdir);
          filer.setData(data);

          //Run filer action
          AccessController.doPrivileged(filer);
          return "";
      }

      //Write into the given directory
      fname = fdir + "/" + fname;

      filer.setAction("write");
      filer.setFile(fname);
      filer.setDir(fdir);
      filer.setData(data);
      return (String) AccessController.doPrivileged(filer);
      
   }
   
   
   public String writeFile(String data, String fname, String fdir,
                           String jsOk, String jsCancel) {
      return this.writeFile(data, fname, fdir, "N", jsOk, jsCancel);
   }
   
   public String writeFile(String data, String fname, String fdir) {
      return this.writeFile(data, fname, fdir, "N", "", "");

   }
   
   /**
    * The encrypt and decrypt actions ignore encFlag in run. Setting it here only changes the value
    * a later call would inherit if it did not set its own.
    */
   public String encryptData(String data) {
	  filer.setAction("encrypt");
	  filer.setFile("");
      filer.setData(data);
      filer.setEnc(true);
      return (String) AccessController.doPrivileged(filer);
   }
   
   public String decryptData(String data) {
	  filer.setAction("decrypt");
	  filer.setFile("");
      filer.setData(data);
      filer.setEnc(true);
      return (String) AccessController.doPrivileged(filer);
   }

   /**
    * Uses AES in CBC mode with PKCS5 padding. The key and IV are each parsed from a 32-character
    * hex string into 16 bytes. The plaintext uses the platform default charset, and the ciphertext
    * is returned as Base64, or "ERR" on any exception.
    */
   public static String doEncryptData(String data) {
         try {
             
            byte[] key = asByte("35d085fafd03634bfc552438fbf18ebd");
            SecretKey secret = new SecretKeySpec(key, 0, 16, "AES");

            byte[] ivkey = asByte("0d12ac00123e00eeedce01230ed0e00d");
            IvParameterSpec ivParamSpec = new IvParameterSpec(ivkey, 0, 16);

            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, secret, ivParamSpec);
            byte[] encBytes = c.doFinal(data.getBytes());
            if (encBytes.length<16) return "ERR";
			return DatatypeConverter.printBase64Binary(encBytes);
	
         } catch (Exception e) { 
		   System.out.println("Encryption Error: "+e.getMessage());
		   return "ERR"; 
		}
	  
   }

   /**
    * Reverses doEncryptData with the same key and IV. Input that decodes to no bytes returns
    * "NODATA". Wrong padding, wrong length or invalid Base64 text end up as "ERR".
    */
   public static String doDecryptData(String data) {
   
      try {
     
         byte[] key = asByte("35d085fafd03634bfc552438fbf18ebd");
         byte[] b = DatatypeConverter.parseBase64Binary(data);
         if (b.length<1) return "NODATA";
         SecretKey secret = new SecretKeySpec(key, 0, 16, "AES");

         byte[] ivkey = asByte("0d12ac00123e00eeedce01230ed0e00d");
         IvParameterSpec ivParamSpec = new IvParameterSpec(ivkey, 0, 16);

         Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
         c.init(Cipher.DECRYPT_MODE, secret, ivParamSpec);
         byte[] decBytes = c.doFinal(b);
         return new String(decBytes);
      } catch (Exception e) { 
		 System.out.println("Decryption Error: "+e.getMessage());
		 return "ERR"; 
	  }
   }

   /**
    * Needs a path with a directory part. A name with no separator, or with its only separator at
    * index 0 such as "/a.txt", has k below 1 and is rejected. A backslash is searched for only
    * when there is no "/". Empty data is also rejected, so an empty file is never written.
    */
   public static String doWriteFile(String data, String fname) {
      //Write a file
      if (fname==null || fname.isEmpty()) return "ERR";
      if (data==null || data.isEmpty()) return "ERR";
	  int k = fname.lastIndexOf("/");
	  if (k<0) {
		k = fname.lastIndexOf("\\");
      }
      if (k<1) {
        System.out.println("File Write Error: Bad File Name!"); 
        lastDir = "";
		ShowMsg("File Write Error: Bad File Name!");
        return "ERR";
      }
	  String fdir = fname.substring(0, k);
         FileWriter out = null;
         try {
            File f = new File(fdir);
            // The return value of mkdirs is ignored because it is false when the directory already
            // exists; checking exists afterward covers both cases.
            f.mkdirs();
            if (!f.exists()) {
               lastDir = "";
               System.out.println("File Write Error: Failed to Create Directory!"); 
               ShowMsg("File Write Error: Failed to Create Directory!");
               return "ERR";
            } 

            //Write File to Directory
            out = new FileWriter(fname);
            out.write(data);
            out.flush();
            out.close();

            lastDir = fdir;
            return "OK";

         } catch (Exception e) { 
		    System.out.println("ERROR: "+e.getMessage()); 

            lastDir = "";
            return "ERR";

		 } finally {
            try { if (out!=null) out.close(); } catch (Exception e) {}
         }
   }
   
   /**
    * Exceptions are swallowed, for example the HeadlessException thrown when no display is
    * available, so a failed dialog never masks the "ERR" result.
    */
   private static void ShowMsg(String msg) {
     try {
        JOptionPane.showMessageDialog(null, msg);
     } catch (Exception e) {}
   }

   private static char[] HexChar = { '0','1','2','3','4','5','6','7','8','9',
	                                 'a','b','c','d','e','f' };
   /**
    * Writes two lowercase hex characters per byte, high nibble first; for example, byte 0x3A
    * becomes "3a".
    */
   private static String asHex(byte[] b) {
	   StringBuffer sb = new StringBuffer(b.length * 2);
	   for (int i=0; i<b.length; ++i) {
	      // look up high nibble char
		  sb.append(HexChar[(b[i] & 0xf0) >>> 4]);
		  // look up low nibble char
		  sb.append(HexChar[b[i] & 0x0f]);
	   }
       return sb.toString();	
   }
   
   /**
    * Expects a string of even length, because each step reads two characters. A character that is
    * not a hex digit counts as 0.
    */
   private static byte[] asByte(String s) {
   
      int len = s.length();
      byte[] b = new byte[len / 2];
      int i = 0, j = 0;
      int high = 0, low = 0;

      // convert hex to byte
      while (i < len) {
         char ch = s.charAt(i);
         if (ch >= '0' && ch <= '9') {
            high = ch - '0';
         } else if (ch >= 'a' && ch <= 'f') {
            high = ch - 'a' + 10;
         } else if (ch >= 'A' && ch <= 'F') {
            high = ch - 'A' + 10;
         } else {
            high = 0;
         }
         ch = s.charAt(i + 1);
         if (ch >= '0' && ch <= '9') {
            low = ch - '0';
         } else if (ch >= 'a' && ch <= 'f') {
            low = ch - 'a' + 10;
         } else if (ch >= 'A' && ch <= 'F') {
            low = ch - 'A' + 10;
         } else {
            low = 0;
         }
         // For example, "1F" gives high 1 and low 15, which combine to (1 << 4) | 15 = 0x1F, or
         // 31.
         b[j] = (byte) ((high << 4) | low);
         i += 2;
         j++;
      }

      return b; 
   } 
   
   /**
    * Hashes the text's default-charset bytes and returns the 20-byte digest as 40 lowercase hex
    * characters, or "" if an exception occurs.
    */
   public static String SHA1(String text) {
       try {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(text.getBytes());
        byte[] sha1 = md.digest();

        return asHex(sha1);

       } catch (Exception e) { return ""; }
   }
   
}
