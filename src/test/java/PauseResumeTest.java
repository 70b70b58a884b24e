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
        String units = "";
        for (Unit u : DroneRegistry.players) units += u.getPosition(0) + "," + u.getPosition(2) + "," + u.getCurrentSlot() + ";";
        return "SCORE=" + GameState.scores[0] + "-" + GameState.scores[1] + " CLOCK=" + GameState.clockMillis
            + " SHOT=" + GameState.gameTime + " HOLDER=" + holder + " TEAMS=" + GameState.playerOne.role
            + "-" + GameState.playerTwo.role + " HALF=" + GameState.cameraMode + " " + counts() + " UNITS=" + units;
    }

    /** The meter and the box score's counts. */
    static String counts() {
        return "METER=" + GameState.pendingFlag + " COUNTS=" + java.util.Arrays.asList(GameState.period,
            GameState.homeLongShots, GameState.clockSeconds, GameState.awayFouls, GameState.ballHolder, GameState.timeouts,
            GameState.playClock, GameState.pointsScored, GameState.shotX, GameState.assists, GameState.shotY, GameState.rebounds);
    }

    /** Pauses in live play while a player holds the ball; returns the saved match, seen from the main menu. */
    static String pause() throws Exception {
        Phone.waitFor("live play with the ball held", 30000, () -> GameState.turn == 0 && GameLogic.currentBeat >= 0);
        int home = GameState.scores[0], clock = GameState.clockMillis, holder = GameLogic.currentBeat;
        String counts = counts();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("main menu", 10000, () -> GameController.midlet.state == 2 && Texts.state == 3);
        assertTrue("the match is saved", GameState.overtime && ByteIo.hasGameSave());
        assertEquals("Continue is shown and chosen", 37, Texts.script[Texts.cursorIndex]);
        assertEquals("saved score", home, GameState.scores[0]);
        assertTrue("saved clock " + clock + " -> " + GameState.clockMillis, GameState.clockMillis <= clock && GameState.clockMillis > clock - 600);
        assertEquals("saved ball holder", holder, GameState.saveVersion);
        assertEquals("saved meter and counts", counts, counts());
        return snapshot(GameState.saveVersion);
    }

    /** Continue from the main menu: the countdown, then live play. */
    static String resume() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the 3-2-1 countdown", 20000, () -> GameController.midlet.state == 3 && GameState.turn == 6);
        assertFalse("the save is used up", GameState.overtime);
        String s = snapshot(GameLogic.currentBeat);
        Phone.waitFor("live play after the countdown", 6000, () -> GameState.turn == 0);
        int clock = GameState.clockMillis;
        Phone.waitFor("the clock to run again", 3000, () -> GameState.clockMillis < clock);
        return s;
    }

    /** One run of the phone: "play" starts a match, scores, pauses, resumes and pauses again; "resume" continues. */
    public static void main(String[] args) {
        try {
            Phone.boot();
            if (args[0].equals("play")) {
                Phone.quickMatch();
                Phone.waitFor("tip-off", 5000, () -> GameState.turn == 1);
                // paused at the tip-off, the match goes on with the tip-off
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitFor("main menu", 10000, () -> GameController.midlet.state == 2 && Texts.state == 3);
                assertEquals("Continue after a pause at the tip-off", 37, Texts.script[Texts.cursorIndex]);
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitFor("the tip-off again", 20000, () -> GameController.midlet.state == 3 && !Display2.loading);
                assertEquals(1, GameState.turn);
                Phone.press('5');
                Phone.waitFor("live play", 5000, () -> GameState.turn == 0);
                int home = GameState.scores[0];
                for (int i = 0; i < 8 && GameState.scores[0] == home; i++) Phone.shoot();
                assertTrue("the user's team scored", GameState.scores[0] > home);
                Phone.print("PAUSED1", pause());
                Phone.print("RESUMED1", resume());
            } else {
                assertEquals("Continue is shown and chosen after the restart", 37, Texts.script[Texts.cursorIndex]);
                Phone.print("RESUMED2", resume());
                return;
            }
            Phone.print("PAUSED2", pause());
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.exit(1);
        } finally {
            System.exit(0);
        }
    }

    @Test
    public void pauseThenContinueAlsoAfterRestart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        Map<String, String> run1 = Phone.run(PauseResumeTest.class, home, "play");
        Map<String, String> run2 = Phone.run(PauseResumeTest.class, home, "resume");
        assertTrue("scored before the pause: " + run1, !run1.get("PAUSED1").startsWith("SCORE=0-"));
        assertEquals("resumed as paused", run1.get("PAUSED1"), run1.get("RESUMED1"));
        assertEquals("resumed after the restart as paused", run1.get("PAUSED2"), run2.get("RESUMED2"));
    }
}
