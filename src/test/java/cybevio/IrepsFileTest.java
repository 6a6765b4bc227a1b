/*
 * Unit tests for IrepsFile and the CybeVio entry point, covering file reading and writing, folder
 * selection, the status string, hashing and encryption. Each test builds its own initialised
 * applet with applet() and works inside the JUnit temporary folder tmp. Tests that open a modal
 * Swing dialog first call answer(), which starts a background thread that finds the dialog and
 * answers it. The call under test blocks until that dialog closes.
 */
package cybevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IrepsFileTest {

    /** "some text" encrypted by the README's openssl line. */
    private static final String SOME_TEXT_ENCRYPTED = "Z4A7WvQTo57CrepUUCkyJg==";

    /**
     * JUnit creates a fresh temporary folder for each test and deletes it afterwards.
     */
    @TempDir
    Path tmp;

    /**
     * Runs init() before returning, because statusBeforeInit shows that an applet without it
     * reports an error status.
     */
    private static IrepsFile applet() {
        IrepsFile applet = new IrepsFile();
        applet.init();
        return applet;
    }

    /** Answers, from another thread, the modal dialog that shows a component of the given type. */
    private static <T> CompletableFuture<T> answer(Class<T> type, Consumer<T> answer) {
        // Completed with the found component, so a test can wait on it and check what the dialog
        // showed.
        CompletableFuture<T> shown = new CompletableFuture<>();
        Thread t = new Thread(() -> {
            // Polls every 100 ms, at most 300 times (about 30 seconds), and stops once the future
            // is done. If nothing is found or the thread is interrupted, the future is never
            // completed and a caller's get() times out.
            for (int i = 0; i < 300 && !shown.isDone(); i++) {
                for (Window w : Window.getWindows()) {
                    T found = w.isShowing() ? find(w, type) : null;
                    if (found != null) {
                        // The answer runs on the Swing event thread, not on this polling thread.
                        SwingUtilities.invokeLater(() -> answer.accept(found));
                        shown.complete(found);
                        return;
                    }
                }
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        });
        // A daemon thread, so a poller still waiting cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return shown;
    }

    /**
     * Depth-first search: it returns the component itself if it matches, otherwise the first match
     * among its descendants, or null.
     */
    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    void readsPlainFile() throws Exception {
        IrepsFile applet = applet();
        Path file = Files.writeString(tmp.resolve("a.txt"), "line one\nline two\n");
        assertEquals("line one\nline two\n", applet.readFile(file.toString()));
        assertEquals("line one\nline two\n", applet.readFile(file.toString(), "N"));
    }

    @Test
    void readErrors() throws Exception {
        IrepsFile applet = applet();
        assertEquals("", applet.readFile(""));
        assertEquals("ERR", applet.readFile(tmp.resolve("missing").toString()));
        // One byte over four million is expected to be refused with BIGFILE rather than read.
        Path big = Files.write(tmp.resolve("big"), new byte[4000001]);
        assertEquals("BIGFILE", applet.readFile(big.toString()));
    }

    @Test
    void writesIntoNewAndRememberedFolder() throws Exception {
        IrepsFile applet = applet();
        String dir = tmp.resolve("new/sub").toString();
        assertEquals("OK", applet.writeFile("hello", "a.txt", dir, "", ""));
        assertEquals("hello", Files.readString(Path.of(dir, "a.txt")));
        // The status joins the result and the full path with "|", and the path with "/".
        assertEquals("OK|" + dir + "/a.txt", applet.getActionStatus());

        // An empty folder argument reuses the folder remembered from the previous write, so this
        // test depends on the write above it.
        assertEquals("OK", applet.writeFile("again", "b.txt", ""));
        assertEquals("again", Files.readString(Path.of(dir, "b.txt")));

        // Empty data is refused, and the status still records the target path.
        assertEquals("ERR", applet.writeFile("", "c.txt", dir));
        assertEquals("ERR|" + dir + "/c.txt", applet.getActionStatus());
    }

    @Test
    void badFileNameShowsMessage() throws Exception {
        // The answerer is started before the call because doWriteFile blocks while the message
        // dialog is open.
        CompletableFuture<JOptionPane> shown = answer(JOptionPane.class,
                pane -> pane.setValue(JOptionPane.OK_OPTION));
        // A name with no slash counts as a bad file name.
        assertEquals("ERR", IrepsFile.doWriteFile("data", "noslash"));
        assertEquals("File Write Error: Bad File Name!", shown.get(5, TimeUnit.SECONDS).getMessage());
    }

    @Test
    void selectsFolderAndWrites() throws Exception {
        IrepsFile applet = applet();
        Consumer<JFileChooser> approve = chooser -> {
            chooser.setSelectedFile(tmp.toFile());
            chooser.approveSelection();
        };
        // "SELECT" as the folder opens a chooser. The answerer picks tmp and approves it, and the
        // file is then written there.
        answer(JFileChooser.class, approve);
        applet.writeFile("chosen", "s.txt", "SELECT");
        assertEquals("chosen", Files.readString(tmp.resolve("s.txt")));
        assertEquals("OK|" + tmp.toFile().getAbsolutePath() + "/s.txt", applet.getActionStatus());

        answer(JFileChooser.class, approve);
        applet.writeFile("chosen", "e.txt", "SELECT", "Y", "", "");
        // Reading with "Y" decrypts, so the round trip shows that the "Y" argument of writeFile
        // encrypts.
        assertEquals("chosen", applet.readFile(tmp.resolve("e.txt").toString(), "Y"));

        CompletableFuture<JFileChooser> shown = answer(JFileChooser.class, JFileChooser::cancelSelection);
        applet.writeFile("chosen", "c.txt", "SELECT");
        // Waiting here proves the chooser was actually shown and cancelled, not simply skipped,
        // before the test checks that no file exists.
        shown.get(5, TimeUnit.SECONDS);
        assertFalse(Files.exists(tmp.resolve("c.txt")));
    }

    @Test
    void existsFileLooksUnderUserHome() throws Exception {
        String home = System.getProperty("user.home");
        // user.home is replaced before the applet is built, and restored in finally so that later
        // tests see the real home.
        System.setProperty("user.home", tmp.toString());
        try {
            Files.createDirectories(tmp.resolve("IREPS/there"));
            IrepsFile applet = applet();
            // existsFile takes a name relative to an IREPS folder under user.home and answers "Y"
            // or "N".
            assertEquals("Y", applet.existsFile("there"));
            assertEquals("N", applet.existsFile("absent"));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void statusBeforeInit() {
        assertEquals("ERR|Filer Not Initialized", new IrepsFile().getActionStatus());
    }

    @Test
    void sha1HashesAllBytes() {
        // The first vector is the standard SHA-1 digest of "abc". The second uses a non-ASCII
        // character, so that every byte of it must be hashed.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", IrepsFile.SHA1("abc"));
        assertEquals("35b5ea45c5e41f78b46a937cc74d41dfea920890", IrepsFile.SHA1("h\u00e9llo"));
    }

    @Test
    void encryptsAndDecrypts() {
        IrepsFile applet = applet();
        String text = "gr\u00fc\u00dfe, \u00e9t\u00e9";
        assertEquals(text, applet.decryptData(applet.encryptData(text)));
        // Equal plaintext always gives this same ciphertext, so the output depends only on the
        // input.
        assertEquals(SOME_TEXT_ENCRYPTED, applet.encryptData("some text"));
    }

    @Test
    void decryptErrors() {
        IrepsFile applet = applet();
        assertEquals("NODATA", applet.decryptData(""));
        // Base64 input that does not decrypt is expected to give ERR rather than throw.
        assertEquals("ERR", applet.decryptData("AAAAAAAAAAAAAAAAAAAAAA=="));
    }

    @Test
    void writesAndReadsEncrypted() throws Exception {
        IrepsFile applet = applet();
        assertEquals("OK", applet.writeFile("secret text", "e.txt", tmp.toString(), "Y", "", ""));
        Path file = tmp.resolve("e.txt");
        // The file on disk must not contain the plaintext.
        assertFalse(Files.readString(file).contains("secret"));
        assertEquals("secret text", applet.readFile(file.toString(), "Y"));
    }

    @Test
    void startPrintsDecryptedInput() throws Exception {
        Files.createDirectories(Path.of("E:"));
        Files.writeString(Path.of("E:/input1"), SOME_TEXT_ENCRYPTED);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured so the test can check what main prints. It is restored in finally
        // even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            CybeVio.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("readOut -- some text"), printed.toString());
    }
}
