import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The season's tallies and playoff seeding (ByteIo + RecordSlot + PersistentState): each result goes to the next
 * slot, a winning regular season seeds the playoffs, any playoff loss ends the season, winning them all takes the
 * title. coins is the season status: 0 go on, 1 made the playoffs, 2 champions, 3 missed, 4 eliminated.
 */
public class SeasonRulesTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    /** A new season as the settings screen starts it (Texts state 4). */
    private static void newSeason(int games, int playoffs) {
        ByteIo.resetAll();
        PersistentState.version = (byte) games;
        PersistentState.lives = (byte) playoffs;
        RecordSlot.allocate();
        ByteIo.saveSeason();
    }

    /** A season match ends as Texts state 12 records it; returns the season status. */
    private static int play(int opponent, int home, int away) {
        GameState.playerTwo = ByteIo.teams[opponent];
        GameState.scores[0] = (byte) home;
        GameState.scores[1] = (byte) away;
        ByteIo.endSeasonGame();
        return PersistentState.coins;
    }

    private static void assertSlot(int i, int home, int away, int opponent) {
        RecordSlot s = RecordSlot.slots[i];
        assertEquals("slot " + i, home + "-" + away + " margin " + (home - away) + " vs " + opponent,
            s.posX + "-" + s.posY + " margin " + s.count + " vs " + s.state);
    }

    @Test
    public void winningSeasonSeedsThePlayoffsAndWinningThemAllTakesTheTitle() {
        int user = GameState.playerOne.role;
        newSeason(3, 3);
        assertEquals(0, play(4, 80, 70));
        assertSlot(0, 80, 70, 4);
        assertEquals(-1, RecordSlot.slots[1].state);
        // the next regular-season opponent is neither the user's team nor one already played
        for (int i = 0; i < 200; i++) {
            ByteIo.advanceTurn(false);
            assertTrue("drew " + GameState.playerTwo.role, GameState.playerTwo.role != user && GameState.playerTwo.role != 4);
        }
        assertEquals(0, play(9, 60, 65));
        assertEquals(1, play(12, 70, 68));
        assertEquals("2 won (low byte), 1 lost (high byte)", 2 + 256, RecordSlot.usedCount());
        // seeds: the regular-season opponents from the best margin to the worst
        assertTrue(PersistentState.tutorialDone);
        assertArrayEquals(new byte[] {4, 12, 9, -1, -1, -1, -1}, PersistentState.keyBuffer);

        // the phone restarted: the boot reads the season and the settings back
        PersistentState.reset();
        ByteIo.loadPersonal();
        RecordSlot.allocate();
        ByteIo.loadSeason();
        assertEquals(1, PersistentState.coins);
        assertTrue(PersistentState.tutorialDone);
        assertArrayEquals(new byte[] {4, 12, 9, -1, -1, -1, -1}, PersistentState.keyBuffer);
        assertSlot(1, 60, 65, 9);
        assertSlot(2, 70, 68, 12);

        int[] seeds = {4, 12, 9};
        for (int k = 0; k < 3; k++) {
            ByteIo.playNextOpponent();
            PlayerRecord team = ByteIo.teams[seeds[k]];
            assertSame("playoff game " + k, team, GameState.playerTwo);
            assertEquals(team.pointsTotal, GameState.benchHome.exp);
            assertEquals(team.pointsTotal + 1, GameState.benchAway.exp);
            assertEquals("status after playoff game " + k, k < 2 ? 0 : 2, play(seeds[k], 90, 80 + k));
            assertSlot(3 + k, 90, 80 + k, seeds[k]);
        }
    }

    @Test
    public void evenSeasonMissesThePlayoffsAndAPlayoffLossEliminates() {
        newSeason(10, 3);
        for (int g = 0; g < 10; g++) {
            int status = play(g, g % 2 == 0 ? 50 : 40, 45);
            assertEquals("status after game " + g, g < 9 ? 0 : 3, status);
        }
        assertEquals("wins shown on the season-over page", 5, RecordSlot.usedCount() & 0x7f);
        assertFalse(PersistentState.tutorialDone);
        assertArrayEquals(new byte[] {-1, -1, -1, -1, -1, -1, -1}, PersistentState.keyBuffer);

        newSeason(3, 3);
        play(1, 50, 45);
        play(2, 50, 47);
        assertEquals("2-1 makes the playoffs", 1, play(3, 40, 42));
        assertEquals(0, play(1, 60, 50));
        assertEquals("a playoff loss eliminates", 4, play(2, 50, 60));
    }
}
