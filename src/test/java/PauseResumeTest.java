import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

/**
 * Pause in a match (left soft key) saves it and returns to the menu; Continue resumes it with the 3-2-1 countdown,
 * in the same session and after the phone is restarted. Each run is its own VM (main below) on one home.
 */
public class PauseResumeTest {

    /** The match as the save keeps it; holder is the unit with the ball. */
    static String snapshot(int holder) {
        // Each unit's x, z and facing; the runs compare these strings whole.
        String units = "";
        for (Unit u : MatchScreen.players) units += u.getPosition(0) + "," + u.getPosition(2) + "," + u.getFacing() + ";";
        return "SCORE=" + GameState.scores[0] + "-" + GameState.scores[1] + " CLOCK=" + GameState.gameClock
            + " SHOT=" + GameState.shotClock + " HOLDER=" + holder + " TEAMS=" + GameState.teamOne.teamIndex
            + "-" + GameState.teamTwo.teamIndex + " HALF=" + GameState.period + " " + counts() + " UNITS=" + units;
    }

    /** The meter and the box score's counts. */
    static String counts() {
        return "METER=" + GameState.specialMeter + " COUNTS=" + java.util.Arrays.asList(GameState.teamOneShotsAttempted,
            GameState.teamOneThreesAttempted, GameState.teamOneShotsMade, GameState.teamOneThreesMade, GameState.teamTwoShotsAttempted, GameState.teamTwoThreesAttempted,
            GameState.teamTwoShotsMade, GameState.teamTwoThreesMade, GameState.teamOneSteals, GameState.teamTwoSteals, GameState.teamOneBlocks, GameState.teamTwoBlocks);
    }

    /** Pauses in live play while a player holds the ball; returns the saved match, seen from the main menu. */
    static String pause() throws Exception {
        Phone.waitFor("live play with the ball held", 30000, () -> GameState.phase == 0 && GameLogic.ballHolder >= 0);
        // Read just before the pause, to compare with what the save kept.
        int home = GameState.scores[0], clock = GameState.gameClock, holder = GameLogic.ballHolder;
        String counts = counts();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("main menu", 10000, () -> GameController.midlet.state == 2 && MenuScreen.state == 3);
        assertTrue("the match is saved", GameState.matchSaved && ByteIo.hasGameSave());
        assertEquals("Continue is shown and chosen", 37, MenuScreen.script[MenuScreen.cursorIndex]);
        assertEquals("saved score", home, GameState.scores[0]);
        // The clock may still run for up to 600 ms between this read and the pause.
        assertTrue("saved clock " + clock + " -> " + GameState.gameClock, GameState.gameClock <= clock && GameState.gameClock > clock - 600);
        assertEquals("saved ball holder", holder, GameState.savedBallHolder);
        assertEquals("saved meter and counts", counts, counts());
        // The saved holder is used because the live ballHolder after leaving the match need not be
        // the one that was paused.
        return snapshot(GameState.savedBallHolder);
    }

    /** Continue from the main menu: the countdown, then live play. */
    static String resume() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        // The snapshot is taken in the countdown (phase 6), before live play can move anything.
        Phone.waitFor("the 3-2-1 countdown", 20000, () -> GameController.midlet.state == 3 && GameState.phase == 6);
        // Continue clears matchSaved, so the save cannot be resumed twice.
        assertFalse("the save is used up", GameState.matchSaved);
        String s = snapshot(GameLogic.ballHolder);
        Phone.waitFor("live play after the countdown", 6000, () -> GameState.phase == 0);
        int clock = GameState.gameClock;
        Phone.waitFor("the clock to run again", 3000, () -> GameState.gameClock < clock);
        return s;
    }

    /** One run of the phone: "play" starts a match, scores, pauses, resumes and pauses again; "resume" continues. */
    public static void main(String[] args) {
        try {
            Phone.boot();
            if (args[0].equals("play")) {
                Phone.quickMatch();
                Phone.waitFor("tip-off", 5000, () -> GameState.phase == 1);
                // paused at the tip-off, the match goes on with the tip-off
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitFor("main menu", 10000, () -> GameController.midlet.state == 2 && MenuScreen.state == 3);
                assertEquals("Continue after a pause at the tip-off", 37, MenuScreen.script[MenuScreen.cursorIndex]);
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitFor("the tip-off again", 20000, () -> GameController.midlet.state == 3 && !MainCanvas.loading);
                assertEquals(1, GameState.phase);
                Phone.press('5');
                Phone.waitFor("live play", 5000, () -> GameState.phase == 0);
                int home = GameState.scores[0];
                // Up to eight attempts; PAUSED1 must not show a home score of 0.
                for (int i = 0; i < 8 && GameState.scores[0] == home; i++) Phone.shoot();
                assertTrue("the user's team scored", GameState.scores[0] > home);
                Phone.print("PAUSED1", pause());
                Phone.print("RESUMED1", resume());
            } else {
                assertEquals("Continue is shown and chosen after the restart", 37, MenuScreen.script[MenuScreen.cursorIndex]);
                Phone.print("RESUMED2", resume());
                return;
            }
            Phone.print("PAUSED2", pause());
        } catch (Throwable t) {
            // Traces go to stdout, which Phone.run merges with stderr into the failure message.
            // System.exit(1) does not return, so the finally block runs only after success.
            t.printStackTrace(System.out);
            System.exit(1);
        } finally {
            System.exit(0);
        }
    }

    @Test
    public void pauseThenContinueAlsoAfterRestart() throws Exception {
        // A fresh home per test, so the file record stores start empty.
        File home = Files.createTempDirectory("phone").toFile();
        Map<String, String> run1 = Phone.run(PauseResumeTest.class, home, "play");
        Map<String, String> run2 = Phone.run(PauseResumeTest.class, home, "resume");
        assertTrue("scored before the pause: " + run1, !run1.get("PAUSED1").startsWith("SCORE=0-"));
        assertEquals("resumed as paused", run1.get("PAUSED1"), run1.get("RESUMED1"));
        assertEquals("resumed after the restart as paused", run1.get("PAUSED2"), run2.get("RESUMED2"));
    }
}
