import static org.junit.Assert.*;

import org.junit.Test;

/** The clock running out: half-time, the second half, the final, their box scores and the career stats. */
public class HalfTimeFinalTest {

    /** The box score's rows show the score and the counts the match kept, and those counts add up to the score. */
    static void boxScoreShowsTheMatch() {
        // Every basket counts 2 in ShotsMade, and a three adds 1 more through ThreesMade. Four
        // baskets, one of them a three, give 2*4 + 1 = 9.
        assertEquals("home: 2 a basket, 1 more a three", GameState.scores[0], 2 * GameState.teamOneShotsMade + GameState.teamOneThreesMade);
        assertEquals("away", GameState.scores[1], 2 * GameState.teamTwoShotsMade + GameState.teamTwoThreesMade);
        assertEquals(GameState.scores[0] + "\tPoints\t" + GameState.scores[1], Phone.row(69));
        assertEquals(pct(GameState.teamOneShotsMade, GameState.teamOneShotsAttempted) + "\tField goal %\t" + pct(GameState.teamTwoShotsMade, GameState.teamTwoShotsAttempted),
            Phone.row(70));
        assertEquals(pct(GameState.teamOneThreesMade, GameState.teamOneThreesAttempted) + "\t3-point %\t" + pct(GameState.teamTwoThreesMade, GameState.teamTwoThreesAttempted),
            Phone.row(71));
        assertEquals(GameState.teamOneSteals + "\tSteals\t" + GameState.teamTwoSteals, Phone.row(72));
        assertEquals(GameState.teamOneBlocks + "\tBlocks\t" + GameState.teamTwoBlocks, Phone.row(73));
    }

    static String pct(int made, int tried) {
        // "--" is shown when there were no attempts, which avoids dividing by zero. Integer
        // division truncates, so 2 of 3 shows 66.
        return tried == 0 ? "--" : String.valueOf(made * 100 / tried);
    }

    /** In live play: shoots until the user's team scores. */
    static void score() throws Exception {
        int home = GameState.scores[0];
        // Up to 8 attempts are made, so a team that never scores fails the assert instead of
        // looping forever.
        for (int i = 0; i < 8 && GameState.scores[0] == home; i++) Phone.shoot();
        assertTrue("the user's team scored", GameState.scores[0] > home);
    }

    @Test
    public void halfTimeThenFinal() throws Exception {
        Phone.boot();
        ByteIo.readCareerStats();
        int played = PlayerStats.gamesPlayed, points = PlayerStats.points;
        Phone.quickMatch();

        // first half: a basket, then the clock runs out: half-time box score, Continue
        Phone.press('5');
        Phone.waitFor("live play", 5000, () -> GameState.phase == 0);
        score();
        Phone.waitFor("live play", 30000, () -> GameState.phase == 0);
        // A nearly spent clock ends the half at once.
        GameState.gameClock = 300;
        Phone.boxScore();
        assertEquals("half-time", 3, GameState.phase);
        // Heading row 103 marks the half-time box score.
        assertEquals("heading row", 103, MenuScreen.script[0]);
        assertEquals("Continue", MenuScreen.leftLabel);
        assertTrue("the match is saved to go on", GameState.matchSaved);
        boxScoreShowsTheMatch();
        byte home = GameState.scores[0], away = GameState.scores[1];
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("second half tip-off", 20000, () -> GameController.midlet.state == 3 && !MainCanvas.loading);
        assertEquals(1, GameState.phase);
        assertEquals("second half", 1, GameState.period);
        // For 12 game minutes this is 360000, half of 12 * 60000.
        assertEquals("a full half on the clock", PersistentState.gameMinutes * 30000, GameState.gameClock);
        assertEquals(home, GameState.scores[0]);
        assertEquals(away, GameState.scores[1]);

        // second half: a basket so that nobody is tied, then the clock runs out: the final
        Phone.press('5');
        Phone.waitFor("live play", 5000, () -> GameState.phase == 0);
        while (true) {
            // Scoring only when the teams are tied leaves a lead intact, so a final can be
            // reached.
            if (GameState.scores[0] == GameState.scores[1]) score();
            Phone.waitFor("live play", 30000, () -> GameState.phase == 0);
            GameState.gameClock = 300;
            Phone.boxScore();
            // Phase 5 is the overtime break; any other phase ends the loop.
            if (GameState.phase != 5) break;
            // tied after all: overtime break, go on
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("overtime tip-off", 20000, () -> GameController.midlet.state == 3 && GameState.phase == 1);
            Phone.press('5');
            Phone.waitFor("live play", 5000, () -> GameState.phase == 0);
        }
        assertEquals("final", 4, GameState.phase);
        assertEquals("finished", 3, GameState.period);
        assertEquals("Menu", MenuScreen.leftLabel);
        boxScoreShowsTheMatch();
        int scored = GameState.scores[0];

        // Menu: back to the main menu, the game counted in the career stats, no Continue
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("main menu", 5000, () -> MenuScreen.state == 3);
        // -2 in the first script row hides Continue.
        assertEquals("Continue hidden after a final", -2, MenuScreen.script[0]);
        // Resetting before reading makes the values come from storage rather than from memory.
        PlayerStats.reset();
        ByteIo.readCareerStats();
        assertEquals("games played", played + 1, PlayerStats.gamesPlayed);
        assertEquals("points", points + scored, PlayerStats.points);
    }
}
