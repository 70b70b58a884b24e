import static org.junit.Assert.*;

import org.junit.Test;

/** Defence as a user plays it: in front of the other team's carrier, 0 steals the ball. */
public class StealTest {

    @Test
    public void stealInFrontOfTheCarrier() throws Exception {
        Phone.boot();
        Phone.quickMatch();
        long end = System.currentTimeMillis() + 120000;
        while (GameState.shotX == 0) {
            assertTrue("no steal within two minutes", System.currentTimeMillis() < end);
            if (Phone.iHaveBall() || GameState.turn == 1 || GameState.turn == 2 && GameLogic.queuedBeat == 0) {
                Phone.press('5');
            } else if (GameState.turn == 0 && GameLogic.currentBeat >= 2) {
                Unit me = DroneRegistry.players[GameLogic.getQualityBit()], carrier = DroneRegistry.players[GameLogic.currentBeat];
                int slot = carrier.getCurrentSlot();
                int x = carrier.getPosition(0) + GameLogic.ballTable[slot * 2] * 6, z = carrier.getPosition(2) + GameLogic.ballTable[slot * 2 + 1] * 6;
                if (GameLogic.distanceSquared(me.getPosition(0), me.getPosition(2), x, z) > 1024 * 1024)
                    Phone.hold(GameLogic.buttonCodes[GameLogic.getDirectionFromPoints(me.getPosition(0), me.getPosition(2), x, z, false)], 100);
                else
                    Phone.press('0');
            } else {
                Thread.sleep(50);
            }
        }
        assertTrue("the stealer holds the ball and the user controls him", Phone.iHaveBall());
    }
}
