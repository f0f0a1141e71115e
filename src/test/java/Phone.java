import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

/**
 * Test harness: runs the MIDlet in MicroEmulator's Headless phone inside the test JVM (one MIDlet
 * a JVM), presses keys through the canvas as the phone does and reads the stand-ins' outbox.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static File outbox;

    static int sitePort;
    private static Process site;

    /** Serves stubs/site as the start script does, on a free port of this machine. */
    static void startSite() throws Exception {
        if (sitePort == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                sitePort = socket.getLocalPort();
            }
        }
        site = new ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1", String.valueOf(sitePort),
                "--directory", System.getProperty("site.dir")).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", sitePort)) {
                return;
            } catch (IOException ex) {
                if (System.currentTimeMillis() > end) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }

    static void stopSite() throws InterruptedException {
        site.destroy();
        site.waitFor();
    }

    /** JAD properties as "Key: value" lines; settings as system properties before the start. */
    static void start(String jadLines) throws Exception {
        File dir = Files.createTempDirectory("phone").toFile();
        File jad = new File(dir, "test.jad");
        Writer out = new OutputStreamWriter(new FileOutputStream(jad), StandardCharsets.UTF_8);
        out.write("MIDlet-1: Test,,SMSMIX_InLove\nMIDlet-Name: Test\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n" + jadLines);
        out.close();
        start(jad);
    }

    /** Starts the MIDlet with the properties of the JAD file. */
    static void start(File jad) throws Exception {
        outbox = new File(Files.createTempDirectory("phone").toFile(), "outbox.txt");
        System.setProperty("outbox.file", outbox.getPath());

        Headless.main(new String[] { "--appclassloader", "system", "SMSMIX_InLove", "--propertiesjad", jad.getPath() });
        waitScreen(0);
        // Select skips each of the three splashes
        while (GameCanvas.screenState != 3) {
            waitFor(() -> GameCanvas.subState != 0 || GameCanvas.screenState == 3);
            if (GameCanvas.screenState != 3) {
                press(FIRE);
            }
        }
        waitFor(() -> GameCanvas.subState == 1);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out on screen " + GameCanvas.screenState + " step " + GameCanvas.subState);
            }
            Thread.sleep(20);
        }
    }

    static void waitScreen(int screen) throws InterruptedException {
        waitFor(() -> GameCanvas.screenState == screen);
    }

    /** Waits for the screen and its set-up step to be done. */
    static void waitReady(int screen) throws InterruptedException {
        waitFor(() -> GameCanvas.screenState == screen && GameCanvas.subState != 0);
        Thread.sleep(100);
    }

    static void press(int keyCode) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(150);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void press(int... keyCodes) throws InterruptedException {
        for (int key : keyCodes) {
            press(key);
        }
    }

    /**
     * Answers the open input form. The canvas was suspended when the key that opened the form
     * went up, so it still counts that key as held; a key with no meaning (#) clears it, as the
     * next key on the phone does.
     */
    static void answerForm(Command command) throws InterruptedException {
        GameCanvas.sendScreen.commandAction(command, null);
        press('#');
    }

    /** Moves the menu highlight to the item and opens it. */
    static void openMenuItem(int item) throws InterruptedException {
        waitReady(3);
        while (GameCanvas.menuIndex != item) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** From the menu: the first text of SMS group 1 in the message editor. */
    static void openSmsText() throws InterruptedException {
        Phone.openMenuItem(1);
        Phone.waitReady(11);
        Phone.press(Phone.FIRE);
        Phone.waitReady(41);
        Phone.press(Phone.FIRE);
        Phone.waitReady(51);
    }

    /** Opens the first postcard of the list's section row and waits for its load to end. */
    static void openPostcard(int sectionRow) throws InterruptedException {
        Phone.waitReady(10);
        while (GameCanvas.selectedRow != sectionRow) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitReady(40);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(50);
        Phone.waitFor(() -> GameCanvas.subState == 2);
    }

    static void backToMenu() throws InterruptedException {
        while (GameCanvas.screenState != 3) {
            press(RIGHT_SOFT);
        }
        waitReady(3);
    }

    /** The item's lines joined by spaces, as the text was before wrapping. */
    static String text(TextItem item) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < item.lineCount; i++) {
            text.append(i == 0 ? "" : " ").append(item.getLine(i));
        }
        return text.toString();
    }

    static String outboxText() throws Exception {
        return outbox.exists() ? new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8) : "";
    }

    static void assertScreen(int screen) throws InterruptedException {
        waitScreen(screen);
        assertEquals(screen, GameCanvas.screenState);
    }
}
