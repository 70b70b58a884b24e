import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The match's moves, pressed as a user presses them, in one new game of 12 minutes (halves of 6). */
public class MovesTest {

    /** New game of 12 minutes, the user's team with its two best blockers (P2 moved on to the third player). */
    @BeforeClass
    public static void match() throws Exception {
        Phone.boot();
        Phone.key(Phone.LEFT_SOFT, 4);             // New game: settings
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);                   // 12 minutes
        Phone.key(Phone.LEFT_SOFT, 5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);                   // P2: the team's third player
        Phone.key(Phone.LEFT_SOFT, 6);
        Phone.key(Phone.LEFT_SOFT, 7);
        Phone.press(Phone.LEFT_SOFT);
        // Loading must also have finished, or key presses can arrive before the match takes them.
        Phone.waitFor("tip-off", 20000, () -> GameController.midlet.state == 3 && GameState.phase == 1 && !MainCanvas.loading);
        Phone.press('5');
        Phone.waitFor("live play", 5000, () -> GameState.phase == 0);
    }

    /**
     * On defence, in front of the other team's ball carrier, 5 as the carrier goes up to shoot: the rating roll
     * decides, so until a block counts and knocks the ball loose. Our possessions are handed over and theirs
     * hurried by the shot clock.
     */
    @Test
    public void fiveNextToAShooterBlocks() throws Exception {
        long end = System.currentTimeMillis() + 240000;
        int blocks = GameState.teamOneBlocks;
        while (GameState.teamOneBlocks == blocks) {
            assertTrue("no block in 4 minutes", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Restarts in the user's possession are moved on with 5, so play continues.
            if (GameState.phase == 2 && GameLogic.possession == 0 && GameLogic.ballHolder >= 0) Phone.press('5');
            if (GameState.phase != 0 || GameLogic.ballHolder < 0) continue;
            // Units 0 and 1 are the user's team. Their possessions are cut to 100 on the shot
            // clock so they turn over, and the other team's to 6000 so it shoots sooner.
            int ours = GameLogic.ballHolder < 2 ? 100 : 6000;
            if (GameState.shotClock > ours) GameState.shotClock = ours;
            if (GameLogic.ballHolder < 2) continue;
            Unit carrier = MatchScreen.players[GameLogic.ballHolder];
            // A carrier that is not shooting and is on the ground (height 0) is only guarded.
            if (!carrier.isLayupOrDunk() && carrier.getPosition(1) == 0) {
                Phone.guard(600);
                continue;
            }
            Phone.press('5');
            // This wait ends once the other team no longer holds the ball: after the shot, or once
            // it is loose.
            Phone.waitFor("the shot", 5000, () -> GameLogic.ballHolder < 2);
            Thread.sleep(150);
        }
        // a shot flies for about a second; the blocked one is knocked loose at once
        assertEquals("the blocked ball is loose", 1, Ball.state);
    }

    /**
     * Three baskets of the user's team in a row fill the meter (a miss empties it, so shots until it is full); then
     * '#' with the ball takes the special dunk from where the player stands: 2 points, and the meter empties.
     */
    @Test
    public void hashWithTheMeterFullDunks() throws Exception {
        long end = System.currentTimeMillis() + 180000;
        // The meter is full at 3.
        while (GameState.specialMeter < 3) {
            assertTrue("the meter not full in 3 minutes", System.currentTimeMillis() < end);
            Phone.shoot();
        }
        Phone.getBall();
        int home = GameState.scores[0];
        Phone.press('#');
        Phone.waitFor("the special dunk", 5000, () -> GameState.scores[0] != home);
        assertEquals(home + 2, GameState.scores[0]);
        assertEquals("the meter emptied", 0, GameState.specialMeter);
    }

    /** In front of the other team's ball carrier, 0 steals the ball: the rating roll decides, so until one counts. */
    @Test
    public void zeroInFrontOfTheCarrierSteals() throws Exception {
        long end = System.currentTimeMillis() + 240000;
        int steals = GameState.teamOneSteals;
        while (GameState.teamOneSteals == steals) {
            assertTrue("no steal in 4 minutes", System.currentTimeMillis() < end);
            // Anything other than the other team's live possession is moved on with 5.
            if (Phone.iHaveBall() || GameState.phase == 1 || GameState.phase == 2 && GameLogic.possession == 0) {
                Phone.press('5');
            } else if (GameState.phase == 0 && GameLogic.ballHolder >= 2) {
                // waits between the carrier and the basket it attacks; 0 once close and in the carrier's front half
                Unit me = MatchScreen.players[GameLogic.getControlledUnit()], carrier = MatchScreen.players[GameLogic.ballHolder];
                int side = carrier.getRelativeDirection(me.side);
                // Relative sides 0-2 and 6-7 are the carrier's front half, and 2048 is the closing
                // distance.
                if (GameLogic.distanceSquared(me.getPosition(0), me.getPosition(2), carrier.getPosition(0), carrier.getPosition(2)) < 2048 * 2048
                        && (side <= 2 || side >= 6))
                    Phone.press('0');
                else
                    Phone.guard(600);
            } else {
                Thread.sleep(50);
            }
        }
        // A counted steal must also hand control to the stealer.
        assertTrue("the stealer holds the ball and the user controls him", Phone.iHaveBall());
    }
}
