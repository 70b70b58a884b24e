/*
 * Drives the menu pages of a booted phone and compares what they show with the build's data files
 * and the menu's own strings. Boot happens once for the class. Each test starts at the main menu
 * (state 3) and leaves by the right soft key, so the next test finds the main menu again. screen()
 * reads the zero-terminated screenBuffer, and one test draws text straight into an image to
 * inspect its pixels.
 */
import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.Manifest;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The text pages: About, the help menu with its two pages, and the tips page of main-menu row 101. */
public class PagesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Before
    public void atMainMenu() throws Exception {
        Phone.waitFor("main menu", 3000, () -> MenuScreen.state == 3);
    }

    static String screen() {
        byte[] b = MenuScreen.screenBuffer;
        int n = 0;
        while (b[n] != 0) n++;
        // ISO-8859-1 maps each byte to one character, so the page is compared byte for byte.
        return new String(b, 0, n, StandardCharsets.ISO_8859_1);
    }

    static String data(String file) throws Exception {
        // Read from the working directory and trimmed, so surrounding whitespace in the files does
        // not matter.
        return new String(Files.readAllBytes(Paths.get("src/build/data", file)), StandardCharsets.UTF_8).strip();
    }

    @Test
    public void aboutPageShowsManifestVersion() throws Exception {
        String version;
        try (FileInputStream in = new FileInputStream("target/classes/META-INF/MANIFEST.MF")) {
            version = new Manifest(in).getMainAttributes().getValue("MIDlet-Version");
        }
        assertEquals("1.0.0", version);
        Phone.open(6, 13);
        // The page opens with a carriage return, then the about text, then string 121 followed by
        // the manifest version, then string 122.
        assertEquals("\r" + data("about.txt") + "\n\n" + MenuScreen.getString((byte) 121) + version + "\n\n"
            + MenuScreen.getString((byte) 122), screen());
        assertEquals(MenuScreen.getString((byte) 118), MenuScreen.rightLabel);
        Phone.key(Phone.RIGHT_SOFT, 3);
    }

    @Test
    public void helpMenuAndItsPages() throws Exception {
        Phone.open(3, 8);
        assertArrayEquals("help rows", new byte[] {60, 61, 62, 63}, MenuScreen.script);
        assertEquals(0, MenuScreen.cursorIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor("how-to-play page", 3000, () -> MenuScreen.state == 9);
        assertEquals("\r" + data("rules.txt"), screen());
        // The page is longer than the screen: DOWN scrolls while held and stops on release, UP scrolls back.
        Phone.waitFor("page drawn", 2000, () -> (MenuScreen.scrollFlags & 2) != 0);
        Phone.hold(Phone.DOWN, 500);
        int scrolled = MenuScreen.scrollY;
        assertTrue("scrolled down: " + scrolled, scrolled < 0);
        // Unchanged after the pause, which shows scrolling stopped when the key was released.
        Thread.sleep(300);
        assertEquals("stops on release", scrolled, MenuScreen.scrollY);
        // Held three times as long as DOWN, so it reaches the top; the 0 shows it stops there.
        Phone.hold(Phone.UP, 1500);
        assertEquals("back at the top", 0, MenuScreen.scrollY);
        Phone.key(Phone.RIGHT_SOFT, 8);
        Phone.open(1, 10);
        assertEquals("\r" + data("keys.txt"), screen());
        Phone.key(Phone.RIGHT_SOFT, 8);
        Phone.key(Phone.RIGHT_SOFT, 3);
    }

    /** A tab on a page's second line pushes the rest of that line to the right edge. */
    @Test
    public void tabOnASecondLineJustifiesThatLine() throws Exception {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(100, 40);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.fillRect(0, 0, 100, 40);
        synchronized (MainCanvas.menuScreen) {
            TextRenderer.drawString(g, "A\nB\tC\0".getBytes(StandardCharsets.ISO_8859_1), 0, 0, new Rect(0, 0, 100, 40), MenuScreen.textStyle);
        }
        int h = MenuScreen.textStyle.lineHeight, lit = 0;
        int[] right = new int[25 * h];
        // Reads the rightmost 25 pixels (x 75 to 99) of the second text line, rows h to 2h - 1.
        image.getRGB(right, 0, 25, 75, h, 25, h);
        // A pixel counts as lit when any RGB bit is set; the alpha byte is ignored.
        for (int p : right) if ((p & 0xFFFFFF) != 0) lit++;
        assertTrue("C drawn at the right end of the second line", lit > 0);
    }

    @Test
    public void tipsPage() throws Exception {
        Phone.open(7, 17);
        assertEquals("\r" + MenuScreen.getString((byte) 102), screen());
        assertEquals(MenuScreen.getString((byte) 118), MenuScreen.rightLabel);
        Phone.key(Phone.RIGHT_SOFT, 3);
    }
}
