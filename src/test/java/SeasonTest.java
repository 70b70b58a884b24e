import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * A season of three games, won by margins of 12, 20 and 4, then, after the phone restarts, its playoffs as the
 * record stores keep them: against the seeds from the best margin to the worst, all won take the title, a loss
 * ends the season. Each run of the phone is its own VM (main below); the playoffs are played on two copies of
 * the phone's home.
 */
public class SeasonTest {

    /** One run of the phone: "season" plays the regular season on a fresh phone, "win" or "lose" its playoffs. */
    public static void main(String[] args) {
        try {
            Phone.boot();
            // Any argument other than "season" or "win" plays the playoffs to lose.
            if (args[0].equals("season")) season(); else playoffs(args[0].equals("win"));
            System.exit(0);
        } catch (Throwable t) {
            // The stack trace goes to standard output and exit status 1 marks the run as failed
            // for the parent test.
            t.printStackTrace(System.out);
            System.exit(1);
        }
    }

    static void season() throws Exception {
        Phone.key(Phone.LEFT_SOFT, 4);             // New game: settings
        Phone.press(Phone.RIGHT);                   // 3 games and 3 playoff games
        Phone.key(Phone.LEFT_SOFT, 5);
        Phone.key(Phone.LEFT_SOFT, 6);
        String opponents = "", results = "";
        // The margins are chosen so that the seed order by margin (20, 12, 4) differs from the
        // play order: second, first, third opponent.
        for (int margin : new int[] {12, 20, 4}) {
            opponents += GameState.teamTwo.teamIndex + " ";
            // For example, a margin of 12 plays 52-40.
            Phone.playGame(40 + margin, 40);
            results += GameState.teamTwo.teamIndex + ":" + GameState.scores[0] + "-" + GameState.scores[1] + " ";
            Phone.next();
        }
        Phone.print("opponents", opponents);
        Phone.print("results", results);
        assertEquals("\rYou made the playoffs!\nWin every playoff game to take the title.", Phone.row(-10));
    }

    static void playoffs(boolean win) throws Exception {
        // read back at the boot
        String results = "", seeds = "";
        // This reads what the record stores held at boot, not anything played in this run.
        for (int g = 0; g < 3; g++) {
            RecordSlot r = RecordSlot.slots[g];
            // The stored margin must be own score minus opponent score, e.g. 52-40 gives 12.
            assertEquals("margin", r.ownScore - r.opponentScore, r.margin);
            results += r.opponent + ":" + r.ownScore + "-" + r.opponentScore + " ";
            seeds += PersistentState.playoffOpponents[g] + " ";
        }
        Phone.print("results", results);
        Phone.print("seeds", seeds);
        assertEquals("Continue", 37, MenuScreen.script[MenuScreen.cursorIndex]);
        Phone.key(Phone.LEFT_SOFT, 6);
        String met = "";
        // The loop stops as soon as the state leaves 6, so a loss ends it after one game and at
        // most three games are played.
        for (int k = 0; k < 3 && MenuScreen.state == 6; k++) {
            met += GameState.teamTwo.teamIndex + " ";
            Phone.playGame(win ? 50 : 40, win ? 40 : 50);
            Phone.next();
        }
        Phone.print("met", met);
        assertEquals(win ? "\rCHAMPIONS!\nYour team won the title!" : "\rKnocked out of the playoffs.\nBetter luck next season!",
            Phone.row(-10));
        Phone.key(Phone.LEFT_SOFT, 3);             // Menu: the season is over
        Phone.print("over", MenuScreen.script[0] + " " + ByteIo.hasSeason());
    }

    @Test
    public void seasonThenItsPlayoffsAfterARestart() throws Exception {
        Path home = Files.createTempDirectory("phone"), copy = Files.createTempDirectory("phone");
        Map<String, String> season = Phone.run(SeasonTest.class, home.toFile(), "season");
        try (Stream<Path> files = Files.walk(home)) {
            // Files.walk lists a directory before its contents, so each directory is copied
            // (created) before the files copied into it.
            for (Path f : (Iterable<Path>) files::iterator) if (!f.equals(home)) Files.copy(f, copy.resolve(home.relativize(f)));
        }
        Map<String, String> won = Phone.run(SeasonTest.class, home.toFile(), "win");
        // Both playoff runs start from the same stores the season left, one in each home.
        Map<String, String> lost = Phone.run(SeasonTest.class, copy.toFile(), "lose");

        String[] opponents = season.get("opponents").split(" ");
        assertEquals("a new opponent each game", 3, new java.util.HashSet<>(java.util.Arrays.asList(opponents)).size());
        assertEquals("results read back", season.get("results"), won.get("results"));
        // Opponents sorted by margin: 20 (second game), 12 (first), 4 (third).
        assertEquals("seeds by margin", opponents[1] + " " + opponents[0] + " " + opponents[2], won.get("seeds"));
        assertEquals("the playoffs against the seeds in turn", won.get("seeds"), won.get("met"));
        // The losing run meets only the first seed.
        assertEquals("the first seed, then out", opponents[1], lost.get("met"));
        assertEquals("Continue hidden, the season erased", "-2 false", won.get("over"));
        assertEquals("-2 false", lost.get("over"));
    }
}
