/*
 * Checks GameLogic's static helpers against hand-worked values: the random ranges, the integer
 * square root, the three-point test for each team's half, the eight- and six-way facings, squared
 * distances, and the 256-scaled sine and cosine. Each test calls the static methods directly, with
 * no match or screen set up.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The court geometry and random ranges the match rules rest on, through GameLogic's own static methods. Facings
 * 0..7 are -z, +x-z, +x, +x+z, +z, -x+z, -x, -x-z; team 0 attacks the basket at x -11008, team 1 the one at +11584.
 */
public class GameLogicTest {

    @Test
    public void randomRangesAreInclusiveAtBothEnds() {
        boolean[] seen = new boolean[5];
        boolean zero = false, top = false;
        // 5000 draws make it near certain that each of the five values and both ends of the byte
        // range turn up.
        for (int i = 0; i < 5000; i++) {
            int r = GameLogic.randomRange(-2, 2);
            assertTrue("randomRange(-2, 2) gave " + r, r >= -2 && r <= 2);
            seen[r + 2] = true;
            short b = GameLogic.nextRandomByte();
            assertTrue("nextRandomByte gave " + b, b >= 0 && b <= 255);
            zero |= b == 0;
            top |= b == 255;
        }
        assertArrayEquals("every value of -2..2 drawn", new boolean[] {true, true, true, true, true}, seen);
        assertTrue("0 and 255 both drawn", zero && top);
        // Equal bounds leave only one value.
        assertEquals(7, GameLogic.randomRange(7, 7));
    }

    @Test
    public void integerSquareRootIsTheExactFloor() {
        assertEquals(0, GameLogic.squareRoot(0));
        assertEquals(0, GameLogic.squareRoot(-9));
        for (int n = 1; n < 70000; n++) floorRoot(n);
        // These are values on either side of perfect squares, the court's squared diagonal from
        // the distance test, and Integer.MAX_VALUE.
        for (int n : new int[] {4096 * 4096 - 1, 4096 * 4096, 6912 * 6912 + 1, 742916096, Integer.MAX_VALUE}) floorRoot(n);
    }

    private static void floorRoot(int n) {
        long r = GameLogic.squareRoot(n);
        // Done in long so that (r + 1) squared cannot overflow when n is near Integer.MAX_VALUE.
        assertTrue("squareRoot(" + n + ") = " + r, r * r <= n && (r + 1) * (r + 1) > n);
    }

    @Test
    public void threePointLineAroundTheBasketEachTeamAttacks() {
        for (int half = 0; half < 2; half++) {
            // The arc is centred at x ±10560 on the side of the basket the team attacks, and
            // toMidcourt points from that centre back towards midcourt.
            int centre = half != 0 ? 10560 : -10560, toMidcourt = half != 0 ? -1 : 1;
            int own = half != 0 ? 11584 : -11008, other = half != 0 ? -11008 : 11584;
            String team = "team " + half + ": ";
            assertFalse(team + "under its basket", GameLogic.isBeyondThreePointLine(own, 0, half));
            // 6912 is the arc radius: a point exactly on it does not count, and one unit further
            // out does.
            assertFalse(team + "on the line", GameLogic.isBeyondThreePointLine(centre + toMidcourt * 6912, 0, half));
            assertTrue(team + "just beyond the line", GameLogic.isBeyondThreePointLine(centre + toMidcourt * 6913, 0, half));
            assertFalse(team + "on the line at the side", GameLogic.isBeyondThreePointLine(centre, -6912, half));
            // The squared distance 1 + 6912 * 6912 is just over the radius squared.
            assertTrue(team + "beyond the line at the side", GameLogic.isBeyondThreePointLine(centre + toMidcourt, 6912, half));
            assertTrue(team + "midcourt", GameLogic.isBeyondThreePointLine(288, 0, half));
            assertTrue(team + "under the other basket", GameLogic.isBeyondThreePointLine(other, 0, half));
        }
    }

    @Test
    public void directionsFromPointsOverTheEightFacings() {
        int[][] unit = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
        for (int f = 0; f < 8; f++) {
            int dx = unit[f][0] * 3000, dz = unit[f][1] * 3000;
            assertEquals("facing " + f, f, GameLogic.getDirectionFromPoints(-500, 200, -500 + dx, 200 + dz, false));
            short six = GameLogic.getDirectionFromPoints(-500, 200, -500 + dx, 200 + dz, true);
            // Straight up and straight down have no six-way facing; with dx 0 they turn to the +x
            // diagonals, 1 and 3.
            assertEquals("six-way facing " + f, f == 0 ? 1 : f == 4 ? 3 : f, six);
            // a pass or a run along facing f's unit vector goes back to f
            assertEquals("directionVectors " + f, f, GameLogic.getDirectionIndex(GameLogic.directionVectors[2 * f], GameLogic.directionVectors[2 * f + 1], false));
        }
        // six-way: straight up or down turns to the diagonal on dx's side, never 0 or 4
        assertEquals(7, GameLogic.getDirectionFromPoints(0, 0, -1, -900, true));
        assertEquals(5, GameLogic.getDirectionFromPoints(0, 0, -1, 900, true));
        assertEquals(1, GameLogic.getDirectionFromPoints(0, 0, 1, -900, true));
        // sector edges at 22.5 degrees
        assertEquals(2, GameLogic.getDirectionFromPoints(0, 0, 1000, 400, false));
        assertEquals(3, GameLogic.getDirectionFromPoints(0, 0, 1000, 420, false));
        assertEquals(0, GameLogic.getDirectionFromPoints(0, 0, 400, -1000, false));
        assertEquals(1, GameLogic.getDirectionFromPoints(0, 0, 420, -1000, false));
    }

    @Test
    public void distancesAndAngleTables() {
        assertEquals(25, GameLogic.distanceSquared(1, 2, 4, 6));
        assertEquals(25, GameLogic.distanceSquared(4, 6, 1, 2));
        // 24064 squared plus 12800 squared is 742916096, which still fits in an int.
        assertEquals(24064 * 24064 + 12800 * 12800, GameLogic.distanceSquared(-12032, -6400, 12032, 6400));
        // 32nds of a circle, angle 0 is +x and 8 is +z; negative and large angles wrap
        for (int a = -40; a <= 72; a++) {
            // Angle a is in 32nds of a circle, so it is a * PI / 16 radians; a = 8 gives sin 1,
            // which scales to 256.
            assertEquals("sine " + a, (int) Math.round(256 * Math.sin(a * Math.PI / 16)), GameLogic.sine(a));
            assertEquals("cosine " + a, (int) Math.round(256 * Math.cos(a * Math.PI / 16)), GameLogic.cosine(a));
        }
    }
}
