import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game chosen through the menus, then a match played with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameMatchTest {

    static Unit me() {
        return DroneRegistry.players[GameLogic.getQualityBit()];
    }

    /** Into a Quick match unless a_ left one running. */
    static void toMatch() throws Exception {
        if (GameController.midlet == null || GameController.midlet.state != 3) {
            Phone.boot();
            Phone.quickMatch();
        }
    }

    @Test
    public void a_newGameThroughSettingsAndChoice() throws Exception {
        Phone.boot();
        assertEquals("no saved match: the cursor starts on New game", 38, Texts.script[Texts.cursorIndex]);
        Phone.key(Phone.LEFT_SOFT, 4);
        // settings: games (1 <-> 3), minutes, difficulty
        assertEquals(44, Texts.script[Texts.cursorIndex]);
        Phone.press(Phone.RIGHT);
        assertEquals(3, PersistentState.version);
        assertEquals("a season has playoffs", 3, PersistentState.lives);
        Phone.press(Phone.LEFT);
        assertEquals(1, PersistentState.version);
        assertEquals(0, PersistentState.lives);
        Phone.press(Phone.DOWN);
        assertEquals("playoffs are skipped for a single game", 47, Texts.script[Texts.cursorIndex]);
        Phone.press(Phone.RIGHT);
        assertEquals(8, PersistentState.maxHealth);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(1, PersistentState.bonus);
        Phone.key(Phone.LEFT_SOFT, 5);
        // team and players
        assertEquals(53, Texts.script[Texts.cursorIndex]);
        int team = GameState.playerOne.role;
        Phone.press(Phone.RIGHT);
        assertEquals(team + 1, GameState.playerOne.role);
        assertEquals("the new team's first player", GameState.playerOne.pointsTotal, GameState.statsHome.exp);
        Phone.press(Phone.DOWN);
        assertEquals(55, Texts.script[Texts.cursorIndex]);
        Phone.press(Phone.RIGHT);
        short p1 = GameState.statsHome.exp, p2 = GameState.statsAway.exp;
        assertTrue("P1 moves past P2 to another player", p1 != GameState.playerOne.pointsTotal && p1 != p2);
        assertTrue(p1 < GameState.playerOne.pointsTotal + GameState.playerOne.extra);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("the cursor skips the blank row and the heading", 54, Texts.script[Texts.cursorIndex]);
        int opp = GameState.playerTwo.role;
        Phone.press(Phone.LEFT);
        assertEquals(opp - 1, GameState.playerTwo.role);
        Phone.key(Phone.LEFT_SOFT, 6);
        assertEquals(team + 1, PersistentState.checkpoint);
        assertEquals(p1, PersistentState.score);
        Phone.key(Phone.LEFT_SOFT, 7);
        Phone.key(Phone.LEFT_SOFT, 19);
        Phone.waitFor("the match", 20000, () -> GameController.midlet.state == 3 && !Display2.loading);
        assertEquals("tip-off", 1, GameState.turn);
        assertEquals(team + 1, GameState.playerOne.role);
        assertEquals(opp - 1, GameState.playerTwo.role);
        assertEquals(p1, GameState.statsHome.exp);
        assertEquals(p2, GameState.statsAway.exp);
        assertEquals("halves of 8 / 2 minutes", 8 * 30000, GameState.clockMillis);
        assertEquals(0, GameState.scores[0] + GameState.scores[1]);
    }

    @Test
    public void b_match() throws Exception {
        toMatch();
        assertEquals(1, GameState.turn);
        Thread.sleep(500);
        assertEquals("no play before the jump", 1, GameState.turn);
        Phone.press('5');
        Phone.waitFor("tip-off jump and live play", 5000, () -> GameState.turn == 0);

        // the game clock runs in live play
        int clock = GameState.clockMillis;
        Thread.sleep(1000);
        assertTrue("game clock " + clock + " -> " + GameState.clockMillis, GameState.clockMillis <= clock - 700);

        // the user's player runs while an arrow key is held
        Phone.waitFor("user's player free", 3000, () -> !me().motion.uninterruptible);
        Unit u = me();
        int x = u.getPosition(0), z = u.getPosition(2);
        // a steal stands the robbed carrier still (Animator's steal opcode); Up, the first direction, runs him again
        synchronized (Display2.loadScreen) {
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
        for (int i = 0; i < 3 && !passed; i++) {
            Phone.getBall();
            int from = GameLogic.currentBeat;
            Phone.press('*');
            Phone.waitFor("the pass to leave", 3000, () -> GameLogic.currentBeat != from);
            Phone.waitFor("the pass to arrive", 3000, () -> GameLogic.currentBeat != -1);
            passed = GameLogic.currentBeat == (from ^ 1);
            if (passed) assertEquals("the receiver is now the user's player", from ^ 1, GameLogic.getQualityBit());
        }
        assertTrue("a pass reached the team-mate", passed);

        // shoot with 5 near the basket until a basket counts
        int home = GameState.scores[0];
        for (int i = 0; i < 6 && GameState.scores[0] == home; i++) Phone.shoot();
        assertTrue("a basket scored 2 or 3", GameState.scores[0] - home >= 2);

        // the shot clock runs while the ball is held; at 0 (violation) the other team inbounds
        Phone.getBall();
        int away = GameState.scores[1];
        GameState.gameTime = 1500;
        Thread.sleep(500);
        assertTrue("shot clock 1500 -> " + GameState.gameTime, GameState.gameTime <= 1200);
        Phone.waitFor("shot-clock violation", 5000, () -> GameState.turn == 2);
        assertEquals(away, GameState.scores[1]);
        assertEquals("the user's team still in possession when the whistle went", 0, GameLogic.queuedBeat);
        Phone.waitFor("the other team's inbound", 10000, () -> GameLogic.queuedBeat == 1 && GameLogic.currentBeat >= 2);
        assertTrue("a new shot clock for the other team", GameState.gameTime > 20000);
    }

    /**
     * The other team's ball carrier decides where to go in DroneController STATE_BOUNCE once over half court; its
     * "make room" step aims at its position mirrored through the basket, which from near half court lies in its
     * own half. Carried back there, the carrier must go on deciding (the game prints "updateDrone()" when its AI
     * tick fails).
     */
    @Test
    public void c_cpuCarrierBackInItsOwnHalfKeepsDeciding() throws Exception {
        toMatch();
        if (GameState.turn == 1) Phone.press('5');
        long end = System.currentTimeMillis() + 30000;
        while (!(GameState.turn == 0 && GameLogic.currentBeat >= 2
                && DroneRegistry.players[GameLogic.currentBeat].queue.state == DroneController.STATE_BOUNCE)) {
            assertTrue("the other team never set up an attack", System.currentTimeMillis() < end);
            if (Phone.iHaveBall() && GameState.gameTime > 500) GameState.gameTime = 100; // hand the ball over
            if (GameState.turn == 2 && GameLogic.queuedBeat == 0 && GameLogic.currentBeat >= 0) Phone.press('5');
            Thread.sleep(50);
        }
        Unit carrier = DroneRegistry.players[GameLogic.currentBeat];
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(log, true));
        try {
            carrier.motion.setPositionAxis(0, -2000);
            carrier.queue.setState(DroneController.STATE_BOUNCE);
            Thread.sleep(500);
        } finally {
            System.setOut(out);
        }
        assertFalse("the carrier's AI tick failed:\n" + log, log.toString().contains("updateDrone()"));
    }

    /**
     * A pass that the other team intercepts stays with the interceptor: with the user's player and the receiver both
     * on the ball in flight, the passing team never takes it back in the same tick.
     */
    @Test
    public void d_anInterceptedPassStaysIntercepted() throws Exception {
        toMatch();
        if (GameState.turn == 1) Phone.press('5');
        Phone.waitFor("live play", 20000, () -> GameState.turn == 0);
        int intercepted = 0;
        synchronized (Display2.loadScreen) {
            Unit[] p = DroneRegistry.players;
            for (int i = 0; i < 300; i++) {
                for (int u = 0; u < 4; u += 3) {
                    p[u].motion.setPositionAxis(0, p[2].getPosition(0));
                    p[u].motion.setPositionAxis(2, p[2].getPosition(2));
                }
                GameLogic.setQueuedBeat((byte) 1);
                GameLogic2.startAttack(2, 3, 0, 0, 0);
                GameLogic2.update();
                if (GameLogic.currentBeat == -1) continue;
                intercepted++;
                assertEquals("the ball went back to the passing team", 0, p[GameLogic.currentBeat].half);
            }
        }
        assertTrue("no interception in 300 passes", intercepted > 0);
    }
}
