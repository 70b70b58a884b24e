import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: boots the real MIDlet once per test VM in MicroEmulator's headless host, the way the README starts
 * it, presses the phone's keys through the emulator's event queue, and walks the menus and a match by them.
 */
public final class Phone {
    /**
     * Raw MIDP key codes for the soft keys, arrows and fire.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static boolean started;

    /** Starts the MIDlet and waits for the main menu. */
    public static synchronized void boot() throws Exception {
        // Headless.main starts the MIDlet only once per VM; later calls only wait for the main
        // menu.
        if (!started) {
            started = true;
            // A restarted phone (see restart) keeps its record stores in files under its user.home.
            String rms = System.getProperty("phone.rms", "memory");
            Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "GameController",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        }
        waitFor("main menu", 30000, () -> MenuScreen.state == 3);
    }

    /** Presses and releases a key (raw MIDP key code, for example '5' or LEFT_SOFT). */
    public static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // The key stays down 120 ms before release and the next key waits 120 ms more, so each
        // press can be seen.
        Thread.sleep(120);
        // a key that exited the MIDlet (Yes on the exit question) leaves no display to release it on
        org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (display != null) display.keyReleased(key);
        Thread.sleep(120);
    }

    /** Holds a key down for the given time. */
    public static void hold(int key, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(millis);
        // This release does not check for a missing display, so a held key must not be one that
        // exits the MIDlet.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(120);
    }

    /** Prints a value for run() to hand back under key. */
    public static void print(String key, Object value) {
        // One line per value, after an '@' that run() looks for. Tabs become '|' (a row's label
        // and value read as "Sound|on").
        System.out.println("@" + key + "=" + String.valueOf(value).replace("\t", "|"));
    }

    /**
     * Runs main(String[]) of the given class in a new VM, as a phone whose record stores are files under home, and
     * returns the values it printed; a restart is two such runs with the same home.
     */
    public static Map<String, String> run(Class<?> main, java.io.File home, String... args) throws Exception {
        // The child VM uses the same Java and classpath. phone.rms=file and user.home make its
        // record stores files in home.
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Dphone.rms=file",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(java.util.Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new AssertionError(main.getName() + " failed:\n" + out);
        Map<String, String> values = new HashMap<>();
        for (String line : out.split("\n"))
            if (line.startsWith("@")) values.put(line.substring(1, line.indexOf('=')), line.substring(line.indexOf('=') + 1).trim());
        return values;
    }

    public interface Condition { boolean holds() throws Exception; }

    /** Waits until the condition holds, failing the test after the timeout. */
    public static void waitFor(String what, long timeout, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        // A condition that already holds returns at once; the timeout is checked only after a
        // failed poll, every 50 ms.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Presses a key and waits for the menu state it leads to. */
    public static void key(int key, int state) throws Exception {
        press(key);
        waitFor("menu state " + state, 5000, () -> MenuScreen.state == state);
    }

    /** Moves the cursor of the current menu to row index and selects it with the left soft key. */
    public static void open(int row, int state) throws Exception {
        // At most 10 DOWN presses; the assert fails when the row is never reached.
        for (int i = 0; i < 10 && MenuScreen.cursorIndex != row; i++) press(DOWN);
        assertEquals(row, MenuScreen.cursorIndex);
        key(LEFT_SOFT, state);
    }

    /** The text that MenuScreen composes for row op, under the screen's render lock. */
    public static String row(int op) {
        // composeRow writes the shared screenBuffer, so it is composed and read under the render
        // lock.
        synchronized (MainCanvas.menuScreen) {
            MenuScreen.composeRow((byte) op);
            byte[] b = MenuScreen.screenBuffer;
            int n = 0;
            while (b[n] != 0) n++;
            return new String(b, 0, n, StandardCharsets.ISO_8859_1);
        }
    }

    /** From the main menu into a Quick match: matchup, controls page, the match. */
    public static void quickMatch() throws Exception {
        // Quick match is the row below the first; state 6 is the matchup and 7 the controls page.
        press(DOWN);
        key(LEFT_SOFT, 6);
        key(LEFT_SOFT, 7);
        press(LEFT_SOFT);
        waitFor("the match", 20000, () -> GameController.midlet.state == 3 && !MainCanvas.loading);
    }

    public static boolean iHaveBall() {
        return GameState.phase == 0 && GameLogic.ballHolder == GameLogic.getControlledUnit();
    }

    /** Plays until the user's player holds the ball: calls for our inbound, cuts the other team's possession short. */
    public static void getBall() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!iHaveBall()) {
            assertTrue("the user's team never got the ball", System.currentTimeMillis() < end);
            if (GameState.phase == 2 && GameLogic.possession == 0 && GameLogic.ballHolder >= 0) press('5');
            else if (GameState.phase == 0 && GameLogic.ballHolder >= 2 && GameState.shotClock > 500) GameState.shotClock = 100;
            Thread.sleep(100);
        }
    }

    /** Steers the user's player with the digit keys toward (x, z) until within r, or the ball is lost. */
    public static void runTo(int x, int z, int r) throws Exception {
        // At most 25 steps of 150 ms each; steering stops once the ball is lost.
        for (int i = 0; i < 25 && iHaveBall(); i++) {
            Unit u = MatchScreen.players[GameLogic.getControlledUnit()];
            // Squared distances avoid a square root: r = 1500 compares with 2,250,000.
            if (GameLogic.distanceSquared(u.getPosition(0), u.getPosition(2), x, z) <= r * r) return;
            hold(GameLogic.buttonCodes[GameLogic.getDirectionFromPoints(u.getPosition(0), u.getPosition(2), x, z, false)], 150);
        }
    }

    /**
     * On defence, one step of the user's player toward the point d in front of the other team's ball carrier (on
     * the side of the basket it attacks); first '*' switches to the team-mate when that one is much nearer. Already
     * there, it waits a moment: a caller's loop that reads the game's fields then sees them change.
     */
    public static void guard(int d) throws Exception {
        Unit me = MatchScreen.players[GameLogic.getControlledUnit()], mate = MatchScreen.players[GameLogic.getControlledTeammate()];
        Unit carrier = MatchScreen.players[GameLogic.ballHolder];
        int x = carrier.getPosition(0) + d, z = carrier.getPosition(2), far = GameLogic.distanceSquared(me.getPosition(0), me.getPosition(2), x, z);
        // Twice the mate's squared distance below mine means the mate is nearer by a factor of
        // more than about 1.41.
        if (GameLogic.distanceSquared(mate.getPosition(0), mate.getPosition(2), x, z) * 2 < far) press('*');
        else if (far > 400 * 400)
            hold(GameLogic.buttonCodes[GameLogic.getDirectionFromPoints(me.getPosition(0), me.getPosition(2), x, z, false)], far > 2000 * 2000 ? 250 : 80);
        else Thread.sleep(50);
    }

    /** Gets the ball, runs to the basket and shoots with 5; returns once it scored or another player has the ball. */
    public static void shoot() throws Exception {
        getBall();
        // The user's team shoots at x = -9600, z = 0; 1500 units from it is close enough.
        runTo(-9600, 0, 1500);
        if (!iHaveBall()) return;
        int shooter = GameLogic.ballHolder, home = GameState.scores[0];
        press('5');
        long end = System.currentTimeMillis() + 6000;
        // Waits up to 6 s for a basket, or for another player to hold the ball in live play.
        while (GameState.scores[0] == home && System.currentTimeMillis() < end
            && !(GameState.phase == 0 && GameLogic.ballHolder >= 0 && GameLogic.ballHolder != shooter)) Thread.sleep(50);
    }

    /**
     * From the matchup page (state 6) through a match cut short to the score home-away: set in live play of the
     * second half, whose clock then runs out (a margin of 4 or more, which a shot still in the air cannot undo).
     * Returns on the final's box score.
     */
    public static void playGame(int home, int away) throws Exception {
        key(LEFT_SOFT, 7);
        press(LEFT_SOFT);
        for (int half = 0; half < 2; half++) {
            waitFor("tip-off", 20000, () -> GameController.midlet.state == 3 && GameState.phase == 1 && !MainCanvas.loading);
            press('5');
            waitFor("live play", 5000, () -> GameState.phase == 0);
            if (half == 1) {
                // Scores are bytes, so values above 127 wrap.
                GameState.scores[0] = (byte) home;
                GameState.scores[1] = (byte) away;
            }
            // 300 ms left makes the half end almost at once.
            GameState.gameClock = 300;
            boxScore();
            if (half == 0) press(LEFT_SOFT); // half-time: Continue
        }
        assertEquals("final", 4, GameState.phase);
    }

    /** Next on a season game's final box score: the next game's matchup, or the season-end page. */
    public static void next() throws Exception {
        press(LEFT_SOFT);
        waitFor("the next game or the season's end", 5000, () -> MenuScreen.state == 6 || MenuScreen.state == 15);
    }

    /** Waits for the box score; keys count once its first frame has cleared the match's last message. */
    public static void boxScore() throws Exception {
        // A message id of -1 means the match's last message is gone, so keys now act on the box
        // score.
        waitFor("the box score", 15000, () -> GameController.midlet.state == 2 && MenuScreen.state == 12 && Tooltip.messageId == -1);
    }
}
