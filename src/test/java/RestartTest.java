import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Settings, options and career stats kept in the record stores across a restart, then the stats reset from the
 * help menu: two runs of the phone on one home directory.
 */
public class RestartTest {
    /** One run of the phone: "1" on a fresh phone sets everything, "2" after the restart reads it back. */
    public static void main(String[] args) throws Exception {
        try {
            Phone.boot();
            // The exit code tells Phone.run whether this run passed; any other code becomes an
            // AssertionError carrying the output.
            if (args[0].equals("1")) firstRun(); else secondRun();
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.exit(1);
        }
    }

    static void firstRun() throws Exception {
        Phone.open(4, 18);                             // Options
        // Read before the toggles, to show the defaults of a fresh phone.
        Phone.print("fresh.options", Phone.row(64) + "," + Phone.row(93));
        Phone.press(Phone.RIGHT);                      // sound off
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);                       // vibration off
        Phone.print("options", Phone.row(64) + "," + Phone.row(93));
        Phone.key(Phone.RIGHT_SOFT, 3);

        Phone.open(1, 4);                              // New game: settings
        Phone.press(Phone.RIGHT);                      // season of 3 games (3 playoff games)
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);                      // 8 minutes
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);                      // normal
        Phone.print("settings", Phone.row(44) + "," + Phone.row(45) + "," + Phone.row(47) + "," + Phone.row(48));
        Phone.key(Phone.LEFT_SOFT, 5);
        Phone.press(Phone.RIGHT);                      // the next team
        Phone.key(Phone.LEFT_SOFT, 6);
        // A finished match as the box score's Next records it at a final: 30-20, 12 of 25 shots, 1 of 4 threes,
        // 4 steals, 2 blocks.
        GameState.scores[0] = 30;
        GameState.scores[1] = 20;
        GameState.teamOneShotsAttempted = 25;
        GameState.teamOneShotsMade = 12;
        GameState.teamOneThreesAttempted = 4;
        GameState.teamOneThreesMade = 1;
        GameState.teamOneSteals = 4;
        GameState.teamOneBlocks = 2;
        GameState.phase = 4;
        ByteIo.recordMatchStats();
        // resetState clears the written values, so the match about to start begins from zero.
        GameState.resetState();
        Phone.key(Phone.LEFT_SOFT, 7);
        Phone.key(Phone.LEFT_SOFT, 19);                // Select on the keys page saves the settings and starts
        // pauseArmed must be set first, or the left soft key would not pause.
        Phone.waitFor("tip-off", 20000, () -> GameController.midlet.state == 3 && MainCanvas.pauseArmed);
        Phone.press(Phone.LEFT_SOFT);                  // pause: the match is saved, back to the menu
        Phone.waitFor("menu", 20000, () -> GameController.midlet.state == 2 && MenuScreen.state == 3);
        // Printed to check that the chosen team survives the restart and the stats reset.
        Phone.print("teamIndex", PersistentState.teamIndex);
    }

    static void secondRun() throws Exception {
        Phone.print("settings", PersistentState.seasonGames + "," + PersistentState.playoffGames + "," + PersistentState.gameMinutes + ","
            + PersistentState.difficulty);
        Phone.open(4, 18);
        Phone.print("options", Phone.row(64) + "," + Phone.row(93));
        Phone.key(Phone.RIGHT_SOFT, 3);
        Phone.open(3, 8);                              // Help: career stats (row 2), reset them (row 3)
        Phone.open(2, 11);
        Phone.print("stats", statRows());
        Phone.key(Phone.RIGHT_SOFT, 8);
        Phone.open(3, 16);
        // No returns to the help menu (state 8) and must leave the record store as it was.
        Phone.key(Phone.RIGHT_SOFT, 8);                // No: nothing changes
        Phone.print("kept", storedRecords());
        Phone.open(3, 16);
        Phone.key(Phone.LEFT_SOFT, 8);                 // Yes
        Phone.print("reset", storedRecords());
        Phone.open(2, 11);
        Phone.print("cleared", statRows());
        Phone.key(Phone.RIGHT_SOFT, 8);
        Phone.key(Phone.RIGHT_SOFT, 3);
        // Reloading from the store shows that the reset removed only the stats, not the chosen
        // team.
        ByteIo.loadPersonal();
        Phone.print("teamIndex", PersistentState.teamIndex);
    }

    static String statRows() {
        String rows = "";
        // Ops 69 to 75 are the seven career-stat rows, from Points to Games played.
        for (int op = 69; op <= 75; op++) rows += Phone.row(op) + ",";
        return rows;
    }

    static int storedRecords() throws Exception {
        // Created if absent, so an emptied store reads as 0 records instead of failing.
        RecordStore rs = RecordStore.openRecordStore("NBA4STT", true);
        try {
            return rs.getNumRecords();
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void settingsOptionsAndStatsSurviveARestart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        Map<String, String> one = Phone.run(RestartTest.class, home, "1");
        Map<String, String> two = Phone.run(RestartTest.class, home, "2");
        assertEquals("fresh phone", "Sound|on,Vibration|on", one.get("fresh.options"));
        assertEquals("toggled", "Sound|off,Vibration|off", one.get("options"));
        assertEquals("Season|3 games,Playoffs|3 games,Game length|8 min,Difficulty|Normal", one.get("settings"));

        assertEquals("options read back", one.get("options"), two.get("options"));
        // In order: season games, playoff games, game minutes, difficulty.
        assertEquals("settings read back", "3,3,8,1", two.get("settings"));
        assertEquals("career stats read back",
            "Points|30,Field goal %|48,3-point %|25,Steals|4,Blocks|2,Games won|1,Games played|1,", two.get("stats"));
        assertEquals("No keeps the stats", "1", two.get("kept"));
        assertEquals("Yes empties the store", "0", two.get("reset"));
        assertEquals("Points|0,Field goal %|--,3-point %|--,Steals|0,Blocks|0,Games won|0,Games played|0,", two.get("cleared"));
        assertEquals("the chosen team plays on", one.get("teamIndex"), two.get("teamIndex"));
    }
}
