import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Career stats page (help menu row 62) and its reset confirmation (row 63, state 16). */
public class OptionsStatsTest {
    static int storedRecords() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("NBA4STT", true);
        try {
            return rs.getNumRecords();
        } finally {
            rs.closeRecordStore();
        }
    }

    static String[] statRows() {
        String[] rows = new String[7];
        for (int i = 0; i < 7; i++) rows[i] = Phone.row(69 + i);
        return rows;
    }

    @Test
    public void careerStatsPageShowsTotalsAndResetClearsThem() throws Exception {
        Phone.boot();
        // A finished match as the box score's Next records it (turn 4: final): 21-15 win, 9 of 20 shots,
        // 1 of 4 threes, 3 steals, 2 blocks.
        GameState.scores[0] = 21;
        GameState.scores[1] = 15;
        GameState.period = 20;
        GameState.clockSeconds = 9;
        GameState.homeLongShots = 4;
        GameState.awayFouls = 1;
        GameState.shotX = 3;
        GameState.shotY = 2;
        GameState.turn = 4;
        ByteIo.startNewGame();
        GameState.resetState();
        PlayerStats.reset();   // the page must read the totals back from the store

        Phone.open(3, 8);
        Phone.open(2, 11);
        assertArrayEquals(new byte[] {68, 69, 70, 71, 72, 73, 74, 75}, Texts.scoreScript);
        assertEquals("\r" + Texts.getString((byte) 68), Phone.row(68));
        String[] won = {"Points\t21", "Field goal %\t45", "3-point %\t25", "Steals\t3", "Blocks\t2", "Games won\t1",
            "Games played\t1"};
        assertArrayEquals(won, statRows());
        Phone.key(Phone.RIGHT_SOFT, 8);

        Phone.open(3, 16);
        assertArrayEquals(new byte[] {43}, Texts.script);
        assertEquals(Texts.getString((byte) 117), Texts.leftLabel);
        assertEquals(Texts.getString((byte) 116), Texts.rightLabel);
        Phone.key(Phone.RIGHT_SOFT, 8);    // No: nothing changes
        assertEquals(1, storedRecords());
        assertEquals(21, PlayerStats.totalA);

        Phone.open(3, 16);
        Phone.key(Phone.LEFT_SOFT, 8);     // Yes
        assertEquals("stats store emptied", 0, storedRecords());
        Phone.open(2, 11);
        String[] cleared = {"Points\t0", "Field goal %\t--", "3-point %\t--", "Steals\t0", "Blocks\t0", "Games won\t0",
            "Games played\t0"};
        assertArrayEquals(cleared, statRows());
        Phone.key(Phone.RIGHT_SOFT, 8);
    }
}
