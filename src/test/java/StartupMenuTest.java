/*
 * Checks start-up and the main menu on one booted phone. A daemon watcher thread, started before
 * Phone.boot, polls GameController and MenuScreen every few milliseconds and records each menu
 * state with the time it appeared. It also records flags for the loading bar, the splash images
 * and the start-up page text, presses fire on the start-up page, and stops at the main menu. The
 * first test only reads these recordings. The second drives the menu cursor and the exit question
 * with key presses and ends with the MIDlet destroyed.
 */
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up (loading bar, splashes, start-up page) and the main menu with its exit confirmation. */
public class StartupMenuTest {
    /** Start times (ms) of the screens seen after the boot, in order: {state, time}. */
    static final List<long[]> screens = new ArrayList<>();
    static boolean barDuringBoot, barAtMenu, logoImages, titleImage;
    static int logoFrames, bootProgress;
    static String startupPage;
    static long keyPressedAt;

    /**
     * Reads the bytes up to the first zero as ISO-8859-1, so the buffer must hold a zero
     * terminator.
     */
    static String text(byte[] b) {
        int n = 0;
        while (b[n] != 0) n++;
        return new String(b, 0, n, StandardCharsets.ISO_8859_1);
    }

    /** Boots the phone while a watcher records what each start-up screen holds; on the start-up page it presses fire. */
    @BeforeClass
    public static void boot() throws Exception {
        Thread watcher = new Thread(() -> {
            try {
                while (GameController.canvas == null) Thread.sleep(2);
                int last = -1;
                while (true) {
                    GameController m = GameController.midlet;
                    // Boot counts as state 1, or as no timer deadline while no menu state has been
                    // seen yet. During it, the highest loading progress is kept.
                    if (m.state == 1 || MenuScreen.timerDeadline == 0 && last == -1) {
                        // boot: preload steps and the splash image loading
                        if (MainCanvas.loading) { barDuringBoot = true; bootProgress = Math.max(bootProgress, MainCanvas.progress); }
                    } else if (m.state == 2) {
                        int s = MenuScreen.state;
                        // Each new state is stored once with its start time; a run through 0, 2,
                        // 1, 3 gives four entries.
                        if (s != last) {
                            screens.add(new long[] {s, System.currentTimeMillis()});
                            last = s;
                            if (s == 1) startupPage = text(MenuScreen.screenBuffer);
                            // Reaching the main menu ends the watcher, so nothing after that is
                            // recorded.
                            if (s == 3) { barAtMenu = MainCanvas.loading; return; }
                        }
                        if (s == 0) {
                            logoImages = MenuScreen.currentImage != null && MenuScreen.backgroundImage != null;
                            logoFrames = Math.max(logoFrames, MenuScreen.animFrame);
                        }
                        if (s == 2) titleImage = MenuScreen.currentImage != null && MenuScreen.currentImage == MenuScreen.images[6];
                        // Fire is pressed once, 300 ms after the start-up page appeared; a nonzero
                        // keyPressedAt stops any second press.
                        if (s == 1 && keyPressedAt == 0 && System.currentTimeMillis() - screens.get(screens.size() - 1)[1] > 300) {
                            keyPressedAt = System.currentTimeMillis();
                            Phone.press(Phone.FIRE);
                        }
                    }
                    Thread.sleep(3);
                }
            } catch (Exception e) {
                // Rethrown in the watcher thread, this ends only that thread; the test sees it as
                // missing or short recordings.
                throw new RuntimeException(e);
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        Phone.boot();
        // Waits up to 2 s for the watcher to return once boot has reached the menu.
        watcher.join(2000);
    }

    @Test
    public void startUpShowsLoadingBarSplashesAndStartPageThenMenu() throws Exception {
        long[] states = screens.stream().mapToLong(s -> s[0]).toArray();
        assertArrayEquals("screens after boot", new long[] {0, 2, 1, 3}, states);
        // Each duration is the gap between two entries' start times; a logo entry at 1000 ms and a
        // title entry at 5200 ms give 4200, inside 3500 to 6000.
        long logo = screens.get(1)[1] - screens.get(0)[1], title = screens.get(2)[1] - screens.get(1)[1];
        assertTrue("logo splash lasts about 4 s: " + logo, logo > 3500 && logo < 6000);
        assertTrue("logo image and animation strip loaded", logoImages);
        assertEquals("logo animation reaches its last frame", 3, logoFrames);
        assertTrue("title splash lasts about 4 s: " + title, title > 3500 && title < 6000);
        assertTrue("title splash shows the title image", titleImage);
        String page = new String(Files.readAllBytes(Paths.get("src/build/data/startup.txt")), StandardCharsets.UTF_8).strip();
        assertEquals("start-up page text", "\r" + page, startupPage);
        assertFalse("no loading bar over the menu", barAtMenu);
        List<String> bugs = new ArrayList<>();
        // Measured from the fire press to the main menu's entry. Each broken expectation adds a
        // message, and all of them fail together in one assertion.
        long pageLeft = screens.get(3)[1] - keyPressedAt;
        if (pageLeft > 1500)
            bugs.add("the start-up page says 'Press fire for the menu', but after pressing fire it stayed " + pageLeft + " ms");
        if (!barDuringBoot || bootProgress <= 0)
            bugs.add("no loading bar during boot (MainCanvas.loading never set while booting; progress " + bootProgress + ")");
        assertTrue(String.join("; ", bugs), bugs.isEmpty());
    }

    @Test
    public void mainMenuRowsCursorAndExitConfirmation() throws Exception {
        Phone.waitFor("main menu", 5000, () -> MenuScreen.state == 3);
        // Fresh phone: no season and no saved match, so Continue (row 0) and row 5 take no line.
        List<Byte> shown = new ArrayList<>();
        // Hidden rows hold values that are not positive, such as -2 for Continue, so only shown
        // rows are collected.
        for (byte r : MenuScreen.script) if (r > 0) shown.add(r);
        assertEquals("visible rows", Arrays.asList((byte) 38, (byte) 39, (byte) 40, (byte) 41, (byte) 67, (byte) 101), shown);
        assertEquals("Continue hidden", -2, MenuScreen.script[0]);
        assertEquals("cursor on New game", 1, MenuScreen.cursorIndex);
        assertEquals(MenuScreen.getString((byte) 112), MenuScreen.leftLabel);
        assertEquals(MenuScreen.getString((byte) 111), MenuScreen.rightLabel);
        // From row 1, DOWN moves to 2, 3 and 4, skips hidden row 5 to reach 6 and 7, then wraps
        // past hidden row 0 to 1.
        int[] expectDown = {2, 3, 4, 6, 7, 1};   // skips the hidden rows 5 and 0, wraps
        for (int want : expectDown) {
            Phone.press(Phone.DOWN);
            assertEquals("cursor after DOWN", want, MenuScreen.cursorIndex);
        }
        Phone.press(Phone.UP);
        assertEquals("UP wraps to the last row", 7, MenuScreen.cursorIndex);
        Phone.press(Phone.UP);
        assertEquals(6, MenuScreen.cursorIndex);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("exit question", 2000, () -> MenuScreen.state == 21);
        assertArrayEquals("question row", new byte[] {50}, MenuScreen.script);
        assertEquals(MenuScreen.getString((byte) 117), MenuScreen.leftLabel);
        assertEquals(MenuScreen.getString((byte) 116), MenuScreen.rightLabel);
        // On the exit question the right soft key answers No, leaving the game thread running.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("No returns to the menu", 2000, () -> MenuScreen.state == 3);
        assertFalse(MainCanvas.exitRequested);
        assertTrue(GameController.canvas.thread.isAlive());

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("exit question", 2000, () -> MenuScreen.state == 21);
        // The left soft key answers Yes, which ends the game thread, sets exitRequested and
        // destroys the MIDlet.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("game thread ends", 3000, () -> !GameController.canvas.thread.isAlive());
        assertTrue(MainCanvas.exitRequested);
        Phone.waitFor("MIDlet destroyed", 3000,
            () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GameController.midlet);
        assertNull("screens released", MainCanvas.currentScreen);
    }
}
