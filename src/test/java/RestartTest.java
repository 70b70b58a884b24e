import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

/**
 * Settings, options, season and career stats kept in the record stores across a restart: two runs of the phone
 * on one home directory.
 */
public class RestartTest {
    static String row(int op) {
        synchronized (Display2.gameScreen) {
            Texts.executeOpcode((byte) op);
            byte[] b = Texts.screenBuffer;
            int n = 0;
            while (b[n] != 0) n++;
            return new String(b, 0, n, StandardCharsets.ISO_8859_1);
        }
    }

    static void key(int key, int state) throws Exception {
        Phone.press(key);
        Phone.waitFor("state " + state, 3000, () -> Texts.state == state);
    }

    static void open(int row, int state) throws Exception {
        for (int i = 0; i < 10 && Texts.cursorIndex != row; i++) Phone.press(Phone.DOWN);
        key(Phone.LEFT_SOFT, state);
    }

    static void print(String key, Object value) {
        System.out.println("@" + key + "=" + String.valueOf(value).replace("\t", "|"));
    }

    /** One run of the phone: "1" on a fresh phone sets everything, "2" after the restart reads it back. */
    public static void main(String[] args) throws Exception {
        try {
            Phone.boot();
            if (args[0].equals("1")) firstRun(); else secondRun();
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.exit(1);
        }
    }

    static void firstRun() throws Exception {
        open(4, 18);                                   // Options
        print("fresh.options", row(64) + "," + row(93));
        Phone.press(Phone.RIGHT);                      // sound off
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);                       // vibration off
        print("options", row(64) + "," + row(93));
        key(Phone.RIGHT_SOFT, 3);

        open(1, 4);                                    // New game: settings
        Phone.press(Phone.RIGHT);                      // season of 3 games (3 playoff games)
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);                      // 8 minutes
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);                      // normal
        print("settings", row(44) + "," + row(45) + "," + row(47) + "," + row(48));
        key(Phone.LEFT_SOFT, 5);
        Phone.press(Phone.RIGHT);                      // the next team
        key(Phone.LEFT_SOFT, 6);
        print("team", row(53));
        // The first season game ends 30-20, recorded as the box score's Next does at a final.
        GameState.scores[0] = 30;
        GameState.scores[1] = 20;
        GameState.period = 25;
        GameState.clockSeconds = 12;
        GameState.shotX = 4;
        GameState.turn = 4;
        ByteIo.startNewGame();
        ByteIo.endSeasonGame();
        print("slot0", RecordSlot.slots[0].posX + "-" + RecordSlot.slots[0].posY + " vs " + RecordSlot.slots[0].state);
        GameState.resetState();
        key(Phone.LEFT_SOFT, 7);
        key(Phone.LEFT_SOFT, 19);                      // Select on the keys page saves the settings and starts
        Phone.waitFor("tip-off", 20000, () -> GameController.midlet.state == 3 && Display2.pauseArmed);
        Phone.press(Phone.LEFT_SOFT);                  // pause: the match is saved, back to the menu
        Phone.waitFor("menu", 20000, () -> GameController.midlet.state == 2 && Texts.state == 3);
        print("teamIndex", PersistentState.checkpoint);
    }

    static void secondRun() throws Exception {
        print("menu.row0", Texts.script[0]);
        print("settings", PersistentState.version + "," + PersistentState.lives + "," + PersistentState.maxHealth + ","
            + PersistentState.bonus);
        print("slots", RecordSlot.slots.length + "," + RecordSlot.slots[1].state);
        print("slot0", RecordSlot.slots[0].posX + "-" + RecordSlot.slots[0].posY + " vs " + RecordSlot.slots[0].state);
        open(4, 18);
        print("options", row(64) + "," + row(93));
        key(Phone.RIGHT_SOFT, 3);
        open(3, 8);
        open(2, 11);
        StringBuilder stats = new StringBuilder();
        for (int op = 69; op <= 75; op++) stats.append(row(op)).append(',');
        print("stats", stats);
        key(Phone.RIGHT_SOFT, 8);
        key(Phone.RIGHT_SOFT, 3);
        ByteIo.loadPersonal();
        print("teamIndex", PersistentState.checkpoint);
    }

    static Map<String, String> parse(String out) {
        Map<String, String> m = new HashMap<>();
        for (String line : out.split("\n"))
            if (line.startsWith("@")) m.put(line.substring(1, line.indexOf('=')), line.substring(line.indexOf('=') + 1).trim());
        return m;
    }

    @Test
    public void settingsOptionsSeasonAndStatsSurviveARestart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        Map<String, String> one = parse(Phone.run(RestartTest.class, home, "1"));
        Map<String, String> two = parse(Phone.run(RestartTest.class, home, "2"));
        assertEquals("fresh phone", "Sound|on,Vibration|on", one.get("fresh.options"));
        assertEquals("toggled", "Sound|off,Vibration|off", one.get("options"));
        assertEquals("Season|3 games,Playoffs|3 games,Game length|8 min,Difficulty|Normal", one.get("settings"));
        assertTrue(one.get("slot0"), one.get("slot0").startsWith("30-20 vs "));

        assertEquals("options read back", one.get("options"), two.get("options"));
        assertEquals("Continue shown for the season", "37", two.get("menu.row0"));
        assertEquals("settings read back", "3,3,8,1", two.get("settings"));
        assertEquals("3 + 3 season slots, the second unplayed", "6,-1", two.get("slots"));
        assertEquals("season result read back", one.get("slot0"), two.get("slot0"));
        assertEquals("career stats read back",
            "Points|30,Field goal %|48,3-point %|--,Steals|4,Blocks|0,Games won|1,Games played|1,", two.get("stats"));
        assertEquals("the chosen team plays on", one.get("teamIndex"), two.get("teamIndex"));
    }
}
