import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The season's rules, through the menus and the box score's Next with matches cut short to a set score: the next
 * opponent is neither the user's team nor one already met, New game over a season erases it, and a season with
 * more losses than wins misses the playoffs, the season-end page saying how many games were won of how many.
 */
public class SeasonRulesTest {

    @Test
    public void drawsErasesAndMissesThePlayoffs() throws Exception {
        Phone.boot();
        Phone.key(Phone.LEFT_SOFT, 4);            // New game: settings
        Phone.press(Phone.RIGHT);                  // a season of 3 games
        Phone.key(Phone.LEFT_SOFT, 5);
        Phone.key(Phone.LEFT_SOFT, 6);
        int user = GameState.teamOne.teamIndex, met = GameState.teamTwo.teamIndex;
        Phone.playGame(50, 40);
        Phone.next();
        // the next opponent: neither the user's team nor the one already met (drawn under the render lock: the draw
        // reads players through the buffer the screen composes its rows in)
        synchronized (MainCanvas.menuScreen) {
            // Two hundred draws make a repeat of either excluded team very likely to show if the
            // draw allowed one.
            for (int i = 0; i < 200; i++) {
                ByteIo.pickRandomOpponent(false);
                assertTrue("drew " + GameState.teamTwo.teamIndex, GameState.teamTwo.teamIndex != user && GameState.teamTwo.teamIndex != met);
            }
        }

        // Cancel: the main menu goes on with the season; New game asks to erase it, Yes does
        Phone.key(Phone.RIGHT_SOFT, 3);
        // Cancel lands on the main menu with the cursor on Continue, so the first season is still
        // held.
        assertEquals("Continue", 37, MenuScreen.script[MenuScreen.cursorIndex]);
        Phone.open(1, 14);
        Phone.key(Phone.LEFT_SOFT, 4);
        // Only the erase question's Yes gets here, so a season still held means Yes did not erase
        // it.
        assertFalse("the season was erased", ByteIo.hasSeason());

        // a new season of 3 games: 1 won, 2 lost
        Phone.press(Phone.RIGHT);
        Phone.key(Phone.LEFT_SOFT, 5);
        Phone.key(Phone.LEFT_SOFT, 6);
        Phone.playGame(50, 40);
        Phone.next();
        // Two losses against one win gives more losses than wins, which must miss the playoffs.
        Phone.playGame(40, 50);
        Phone.next();
        Phone.playGame(40, 50);
        Phone.next();
        assertEquals(15, MenuScreen.state);
        assertEquals("\rSeason over.\nYou won 1 of 3 games and missed the playoffs.", Phone.row(-10));
        Phone.key(Phone.LEFT_SOFT, 3);             // Menu: the season is over
        // -2 marks a row that takes no line, so Continue is gone once the season ends.
        assertEquals("Continue hidden", -2, MenuScreen.script[0]);
        assertFalse(ByteIo.hasSeason());
    }
}
