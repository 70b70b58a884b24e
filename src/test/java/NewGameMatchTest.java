import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game chosen through the menus, then a match played with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameMatchTest {

    /**
     * The unit the user steers: GameLogic.getControlledUnit indexes MatchScreen.players.
     */
    static Unit me() {
        return MatchScreen.players[GameLogic.getControlledUnit()];
    }

    /** Into a Quick match unless a_ left one running. */
    static void toMatch() throws Exception {
        // Methods run in name order, so b_, c_ and d_ reuse the match (midlet state 3) that a_
        // left running; run alone, each boots and starts a Quick match itself.
        if (GameController.midlet == null || GameController.midlet.state != 3) {
            Phone.boot();
            Phone.quickMatch();
        }
    }

    @Test
    public void a_newGameThroughSettingsAndChoice() throws Exception {
        Phone.boot();
        // With no saved match the cursor starts on row op 38; a saved one would put it on Continue
        // (37).
        assertEquals("no saved match: the cursor starts on New game", 38, MenuScreen.script[MenuScreen.cursorIndex]);
        Phone.key(Phone.LEFT_SOFT, 4);
        // settings: games (1 <-> 3), minutes, difficulty
        assertEquals(44, MenuScreen.script[MenuScreen.cursorIndex]);
        // RIGHT and LEFT switch the season between 1 and 3 games, and the playoffs follow it: 3
        // games gives 3 playoff games, 1 gives 0.
        Phone.press(Phone.RIGHT);
        assertEquals(3, PersistentState.seasonGames);
        assertEquals("a season has playoffs", 3, PersistentState.playoffGames);
        Phone.press(Phone.LEFT);
        assertEquals(1, PersistentState.seasonGames);
        assertEquals(0, PersistentState.playoffGames);
        Phone.press(Phone.DOWN);
        assertEquals("playoffs are skipped for a single game", 47, MenuScreen.script[MenuScreen.cursorIndex]);
        Phone.press(Phone.RIGHT);
        assertEquals(8, PersistentState.gameMinutes);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(1, PersistentState.difficulty);
        Phone.key(Phone.LEFT_SOFT, 5);
        // team and players
        assertEquals(53, MenuScreen.script[MenuScreen.cursorIndex]);
        int team = GameState.teamOne.teamIndex;
        Phone.press(Phone.RIGHT);
        assertEquals(team + 1, GameState.teamOne.teamIndex);
        assertEquals("the new team's first player", GameState.teamOne.firstPlayerIndex, GameState.teamOnePlayerA.playerIndex);
        Phone.press(Phone.DOWN);
        assertEquals(55, MenuScreen.script[MenuScreen.cursorIndex]);
        Phone.press(Phone.RIGHT);
        // Both players are kept here so the match can be checked to start with exactly this pair.
        short p1 = GameState.teamOnePlayerA.playerIndex, p2 = GameState.teamOnePlayerB.playerIndex;
        assertTrue("P1 moves past P2 to another player", p1 != GameState.teamOne.firstPlayerIndex && p1 != p2);
        assertTrue(p1 < GameState.teamOne.firstPlayerIndex + GameState.teamOne.playerCount);
        Phone.press(Phone.DOWN);
        // Two DOWN presses move from P1 to the opponent row (op 54), passing over P2's successor
        // rows without stopping.
        Phone.press(Phone.DOWN);
        assertEquals("the cursor skips the blank row and the heading", 54, MenuScreen.script[MenuScreen.cursorIndex]);
        int opp = GameState.teamTwo.teamIndex;
        Phone.press(Phone.LEFT);
        assertEquals(opp - 1, GameState.teamTwo.teamIndex);
        Phone.key(Phone.LEFT_SOFT, 6);
        assertEquals(team + 1, PersistentState.teamIndex);
        assertEquals(p1, PersistentState.playerAIndex);
        Phone.key(Phone.LEFT_SOFT, 7);
        // State 19 is the keys page; its Select saves the settings and starts loading the match.
        Phone.key(Phone.LEFT_SOFT, 19);
        Phone.waitFor("the match", 20000, () -> GameController.midlet.state == 3 && !MainCanvas.loading);
        assertEquals("tip-off", 1, GameState.phase);
        assertEquals(team + 1, GameState.teamOne.teamIndex);
        assertEquals(opp - 1, GameState.teamTwo.teamIndex);
        assertEquals(p1, GameState.teamOnePlayerA.playerIndex);
        assertEquals(p2, GameState.teamOnePlayerB.playerIndex);
        // The clock counts milliseconds of one half: 8 minutes in two halves is 4 minutes, 240000
        // ms, written as 8 * 30000.
        assertEquals("halves of 8 / 2 minutes", 8 * 30000, GameState.gameClock);
        assertEquals(0, GameState.scores[0] + GameState.scores[1]);
    }

    @Test
    public void b_match() throws Exception {
        toMatch();
        assertEquals(1, GameState.phase);
        // The tip-off waits for '5'; half a second without it must leave the phase at 1.
        Thread.sleep(500);
        assertEquals("no play before the jump", 1, GameState.phase);
        Phone.press('5');
        Phone.waitFor("tip-off jump and live play", 5000, () -> GameState.phase == 0);

        // the game clock runs in live play
        int clock = GameState.gameClock;
        Thread.sleep(1000);
        // One second of live play must take at least 700 ms off the clock, which leaves 300 ms for
        // scheduling slack.
        assertTrue("game clock " + clock + " -> " + GameState.gameClock, GameState.gameClock <= clock - 700);

        // the user's player runs while an arrow key is held
        Phone.waitFor("user's player free", 3000, () -> !me().motion.uninterruptible);
        Unit u = me();
        int x = u.getPosition(0), z = u.getPosition(2);
        // a steal stands the robbed carrier still (Animator's steal opcode); Up, the first direction, runs him again
        synchronized (MainCanvas.matchScreen) {
            u.resetStance();
        }
        Phone.hold(Phone.UP, 700);
        assertTrue("moved up (-z) from standing: " + z + " -> " + u.getPosition(2), u.getPosition(2) < z - 1000);
        z = u.getPosition(2);
        Phone.hold(Phone.DOWN, 700);
        assertTrue("moved down (+z): " + z + " -> " + u.getPosition(2), u.getPosition(2) > z + 1000);
        x = u.getPosition(0);
        Phone.hold(Phone.LEFT, 700);
        assertTrue("moved left (-x): " + x + " -> " + u.getPosition(0), u.getPosition(0) < x - 1000);

        // pass to the team-mate with '*'
        boolean passed = false;
        // Up to three tries, because a pass can be intercepted or end with another unit.
        for (int i = 0; i < 3 && !passed; i++) {
            Phone.getBall();
            int from = GameLogic.ballHolder;
            Phone.press('*');
            Phone.waitFor("the pass to leave", 3000, () -> GameLogic.ballHolder != from);
            // A holder of -1 means the ball is in flight. Units 0 and 1 are the user's team, so
            // from ^ 1 is the team-mate (0 and 1 swap).
            Phone.waitFor("the pass to arrive", 3000, () -> GameLogic.ballHolder != -1);
            passed = GameLogic.ballHolder == (from ^ 1);
            if (passed) assertEquals("the receiver is now the user's player", from ^ 1, GameLogic.getControlledUnit());
        }
        assertTrue("a pass reached the team-mate", passed);

        // shoot with 5 near the basket until a basket counts
        int home = GameState.scores[0];
        // Up to six attempts; each Phone.shoot returns after a basket or a lost ball.
        for (int i = 0; i < 6 && GameState.scores[0] == home; i++) Phone.shoot();
        assertTrue("a basket scored 2 or 3", GameState.scores[0] - home >= 2);

        // the shot clock runs while the ball is held; at 0 (violation) the other team inbounds
        Phone.getBall();
        int away = GameState.scores[1];
        // 1500 ms forces a quick violation; after 500 ms it must read 1200 or less, which leaves
        // 200 ms of slack.
        GameState.shotClock = 1500;
        Thread.sleep(500);
        assertTrue("shot clock 1500 -> " + GameState.shotClock, GameState.shotClock <= 1200);
        Phone.waitFor("shot-clock violation", 5000, () -> GameState.phase == 2);
        assertEquals(away, GameState.scores[1]);
        assertEquals("the user's team still in possession when the whistle went", 0, GameLogic.possession);
        // A holder of 2 or more is one of the other team's units.
        Phone.waitFor("the other team's inbound", 10000, () -> GameLogic.possession == 1 && GameLogic.ballHolder >= 2);
        assertTrue("a new shot clock for the other team", GameState.shotClock > 20000);
    }

    /**
     * The other team's ball carrier decides where to go in AiController STATE_ATTACK once over half court; its
     * "make room" step aims at its position mirrored through the basket, which from near half court lies in its
     * own half. Carried back there, the carrier must go on deciding (the game prints "AiController.update()" when its AI
     * tick fails).
     */
    @Test
    public void c_cpuCarrierBackInItsOwnHalfKeepsDeciding() throws Exception {
        toMatch();
        if (GameState.phase == 1) Phone.press('5');
        long end = System.currentTimeMillis() + 30000;
        while (!(GameState.phase == 0 && GameLogic.ballHolder >= 2
                && MatchScreen.players[GameLogic.ballHolder].ai.state == AiController.STATE_ATTACK)) {
            assertTrue("the other team never set up an attack", System.currentTimeMillis() < end);
            // Shortening the user's shot clock makes the user's team lose the ball, so the other
            // team can attack.
            if (Phone.iHaveBall() && GameState.shotClock > 500) GameState.shotClock = 100; // hand the ball over
            // In phase 2, with the user's team to inbound, '5' puts the ball back in play.
            if (GameState.phase == 2 && GameLogic.possession == 0 && GameLogic.ballHolder >= 0) Phone.press('5');
            Thread.sleep(50);
        }
        Unit carrier = MatchScreen.players[GameLogic.ballHolder];
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        // The game's failure message goes to System.out, so it is captured here. The finally block
        // restores the stream even when sleeping is interrupted.
        System.setOut(new java.io.PrintStream(log, true));
        try {
            // Axis 0 is x. x = -2000 puts the carrier back in its own half, the case the class
            // comment describes.
            carrier.motion.setPositionAxis(0, -2000);
            // Setting STATE_ATTACK again makes the carrier decide anew from its new position.
            carrier.ai.setState(AiController.STATE_ATTACK);
            Thread.sleep(500);
        } finally {
            System.setOut(out);
        }
        assertFalse("the carrier's AI tick failed:\n" + log, log.toString().contains("AiController.update()"));
    }

    /**
     * A pass that the other team intercepts stays with the interceptor: with the user's player and the receiver both
     * on the ball in flight, the passing team never takes it back in the same tick.
     */
    @Test
    public void d_anInterceptedPassStaysIntercepted() throws Exception {
        toMatch();
        if (GameState.phase == 1) Phone.press('5');
        Phone.waitFor("live play", 20000, () -> GameState.phase == 0);
        int intercepted = 0;
        // The game tick is kept out while positions, possession and the pass are set and
        // Ball.update runs directly.
        synchronized (MainCanvas.matchScreen) {
            Unit[] p = MatchScreen.players;
            for (int i = 0; i < 300; i++) {
                // u takes only 0 and 3, so unit 0 and the receiver both stand on the passer's
                // (unit 2's) spot.
                for (int u = 0; u < 4; u += 3) {
                    p[u].motion.setPositionAxis(0, p[2].getPosition(0));
                    p[u].motion.setPositionAxis(2, p[2].getPosition(2));
                }
                GameLogic.setPossession((byte) 1);
                Ball.startPass(2, 3, 0, 0, 0);
                Ball.update();
                // The ball is still in flight this tick, so nobody took it.
                if (GameLogic.ballHolder == -1) continue;
                intercepted++;
                // Whoever holds it must be of half 0. The receiver also stands on the ball, so a
                // holder of half 1 means the passing team took it back.
                assertEquals("the ball went back to the passing team", 0, p[GameLogic.ballHolder].half);
            }
        }
        assertTrue("no interception in 300 passes", intercepted > 0);
    }
}
