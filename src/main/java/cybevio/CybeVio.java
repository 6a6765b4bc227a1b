/*
 * Initializes an IrepsFile, reads one file with decryption requested, and prints the result.
 */
package cybevio;

public class CybeVio {
    public static void main(String[] args)
    {
        IrepsFile irepsFile = new IrepsFile();
        irepsFile.init();
        String readOut = irepsFile.readFile("E:/input1", "Y");
        System.out.println("readOut -- " +  readOut);
    }
}
