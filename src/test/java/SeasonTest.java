import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A season of three games: results stored, standings, playoff seeding, the season-end page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonTest {

    /** From the matchup page (state 6): into the match, half-time, then a lead and the final. */
    static void playGame() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("controls", 5000, () -> Texts.state == 7);
        Phone.press(Phone.LEFT_SOFT);
        while (true) {
            Phone.waitFor("tip-off", 20000, () -> GameController.midlet.state == 3 && GameState.turn == 1 && !Display2.loading);
            Phone.press('5');
            Phone.waitFor("live play", 5000, () -> GameState.turn == 0);
            if (GameState.cameraMode > 0) {
                for (int i = 0; i < 10 && GameState.scores[0] <= GameState.scores[1]; i++) Phone.shoot();
                assertTrue("the user's team leads", GameState.scores[0] > GameState.scores[1]);
            }
            Phone.waitFor("live play", 30000, () -> GameState.turn == 0);
            GameState.clockMillis = 300;
            Phone.boxScore();
            if (GameState.turn == 4) return;
            Phone.press(Phone.LEFT_SOFT); // half-time or overtime: Continue
        }
    }

    @Test
    public void seasonOfThreeGames() throws Exception {
        Phone.boot();
        Phone.press(Phone.LEFT_SOFT); // New game
        Phone.waitFor("settings", 5000, () -> Texts.state == 4);
        Phone.press(Phone.RIGHT);
        assertEquals(3, PersistentState.version);
        assertEquals(3, PersistentState.lives);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("team choice", 5000, () -> Texts.state == 5);
        assertEquals("3 games and 3 playoff games", 6, RecordSlot.slots.length);
        assertTrue("the season is stored", ByteIo.hasSeason());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("matchup", 5000, () -> Texts.state == 6);

        int[] opponents = new int[3];
        for (int g = 0; g < 3; g++) {
            opponents[g] = GameState.playerTwo.role;
            for (int k = 0; k < g; k++) assertTrue("a new opponent each game", opponents[k] != opponents[g]);
            playGame();
            assertEquals("Next", Texts.leftLabel);
            byte home = GameState.scores[0], away = GameState.scores[1];
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("the next game or the season's end", 5000, () -> Texts.state == 6 || Texts.state == 15);
            assertEquals(g < 2 ? 6 : 15, Texts.state);
            // the result, read back from the season store
            RecordSlot.slots[g] = new RecordSlot();
            ByteIo.loadSeason();
            RecordSlot r = RecordSlot.slots[g];
            assertEquals(opponents[g], r.state);
            assertEquals(home, r.posX);
            assertEquals(away, r.posY);
            assertEquals(home - away, r.count);
            assertEquals("later slots unplayed", -1, RecordSlot.slots[g + 1].state);
        }

        // three wins: the playoffs, seeded from the standings by margin, easiest first
        assertEquals("made the playoffs", 1, PersistentState.coins);
        assertTrue(PersistentState.tutorialDone);
        java.util.Set<Integer> seeds = new java.util.HashSet<>();
        for (int k = 0; k < 3; k++) seeds.add((int) PersistentState.keyBuffer[k]);
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(opponents[0], opponents[1], opponents[2])), seeds);
        for (int k = 0; k < 2; k++) {
            assertTrue("seeded by margin", margin(PersistentState.keyBuffer[k]) >= margin(PersistentState.keyBuffer[k + 1]));
        }
        ByteIo.loadPersonal();
        assertTrue("seeding stored", PersistentState.tutorialDone);

        // Menu: the season goes on; Continue leads to the first playoff game against the first seed
        assertEquals("Menu", Texts.leftLabel);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("main menu", 5000, () -> Texts.state == 3);
        assertEquals("Continue", 37, Texts.script[Texts.cursorIndex]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("playoff matchup", 5000, () -> Texts.state == 6);
        assertEquals(PersistentState.keyBuffer[0], GameState.playerTwo.role);
    }

    /** Runs after seasonOfThreeGames (left on the playoff matchup): New game over the season asks to erase it. */
    @Test
    public void thenNewGameOverTheSeasonErasesIt() throws Exception {
        if (GameController.midlet == null) Phone.boot();
        if (Texts.state == 6) {
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("main menu", 5000, () -> Texts.state == 3);
        }
        while (Texts.script[Texts.cursorIndex] != 38) Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("erase the season?", 5000, () -> Texts.state == 14);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("settings", 5000, () -> Texts.state == 4);
        assertEquals("the season was erased", -1, PersistentState.keyBuffer[0]);
    }

    static int margin(int team) {
        for (int i = 0; i < 3; i++) if (RecordSlot.slots[i].state == team) return RecordSlot.slots[i].count;
        return Integer.MIN_VALUE;
    }
}
