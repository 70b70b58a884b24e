/*
 * Checks the built archives against the game's own readers after one boot for the whole class. One
 * test looks up every string id the code uses, including the positive rows of the menu scripts,
 * and reports all empty ones together. Another reads each entry of the three archives through
 * Assets.readResource and compares it byte by byte with the raw resource file. The last two decode
 * every image and walk the team table, checking that each team's players follow on from the
 * previous team's and together cover the player count.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The built archives read back through the game's own readers: strings, entry offsets, images, teams, players. */
public class ArchiveTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Runs once before any test, and resource() needs GameController.midlet to be set by then.
        Phone.boot();
    }

    @Test
    public void stringTableHoldsEveryIdTheCodeUses() {
        // popups, commentary (10-12, 14-21, 22-25, 26-32, 33-35), row suffixes, season texts, labels
        StringBuilder empty = new StringBuilder();
        int[] named = {1, 2, 3, 5, 6, 7, 8, 9, 36, 37, 46, 65, 66, 76, 81, 82, 83, 87, 88, 89, 90, 91, 92, 102, 103,
            104, 105, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122};
        for (int id = 10; id <= 35; id++) if (id != 13) nonEmpty(id, empty);
        for (int id : named) nonEmpty(id, empty);
        byte[][] scripts = {MenuScreen.mainMenuScript, MenuScreen.settingsScript, MenuScreen.teamChoiceScript, MenuScreen.matchupScript, MenuScreen.helpMenuScript,
            MenuScreen.careerStatsScript, MenuScreen.boxScoreScript, MenuScreen.eraseSeasonScript, MenuScreen.resetStatsScript, MenuScreen.soundOptionsScript,
            MenuScreen.overwriteMatchScript, MenuScreen.exitScript};
        // Only positive script bytes are treated as string ids; zero and negative rows are
        // skipped.
        for (byte[] script : scripts) for (byte row : script) if (row > 0) nonEmpty(row, empty);
        // Comparing the collected ids with the empty string makes one failure name every empty id
        // at once, for example "13 40 ".
        assertEquals("empty strings", "", empty.toString());
    }

    private static void nonEmpty(int id, StringBuilder empty) {
        // An id counts as empty if either its String form or its zero-terminated byte form has
        // length zero.
        if (MenuScreen.getString((byte) id).isEmpty() || ByteStrings.length(MenuScreen.getStringBytes((byte) id)) == 0) empty.append(id).append(' ');
    }

    @Test
    public void everyArchiveEntryReadsBackWhole() throws Exception {
        int[][] tables = {TableOffsets.offsets, ResourceOffsets.resourceOffsets, ImageOffsets.imageOffsets};
        String[] names = Assets.archiveNames;
        // g is both the index into Assets.archiveNames and the archive number passed to
        // readResource, so the tables must be listed in the same order as those names.
        for (int g = 0; g < 3; g++) {
            byte[] file = resource(names[g]);
            int[] t = tables[g];
            for (int i = 0; i < t.length; i++) {
                // An entry ends where the next one begins; the last one runs to the end of the
                // file.
                int end = i + 1 < t.length ? t[i + 1] : file.length;
                assertTrue(names[g] + " offset " + i + " ascending, within the file", t[i] <= end && end <= file.length);
                byte[] dest = new byte[end - t[i]];
                // the last entry runs to the archive size written in Assets, which must be the file's
                assertEquals(names[g] + " entry " + i + " length", dest.length, Assets.readResource(g, i, dest, 0, -1, 0));
                for (int k = 0; k < dest.length; k++)
                    if (dest[k] != file[t[i] + k]) fail(names[g] + " entry " + i + " differs at byte " + k);
            }
            // an index past the end reads the last entry
            assertEquals(file.length - t[t.length - 1], Assets.readResource(g, t.length + 2, new byte[file.length], 0, -1, 0));
        }
        // Archive number 3 lies past the three archives, and readResource must return -1 for it.
        assertEquals(-1, Assets.readResource(3, 0, new byte[8], 0, -1, 0));
    }

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = GameController.midlet.getClass().getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void imagesDecode() throws Exception {
        for (int i = 0; i <= 10; i++) decoded("images[" + i + "]", Assets.images[i]);
        for (int i = 0; i < 7; i++) decoded("markerImages[" + i + "]", Assets.markerImages[i]);
        // entries 11 and 12 are stored without a palette (markerImages above); the rest decode as they are
        byte[] file = resource("/images.mrg");
        for (int i = 13; i < 29; i++) {
            // Entry 28 is the last, so it ends at the file's length rather than at a following
            // offset.
            int end = i < 28 ? ImageOffsets.imageOffsets[i + 1] : file.length, start = ImageOffsets.imageOffsets[i];
            decoded("images.mrg entry " + i, Assets.createImageFromBytes(file, start, end - start));
        }
    }

    private static void decoded(String what, Image image) {
        assertNotNull(what, image);
        assertTrue(what + " width " + image.getWidth(), image.getWidth() > 0 && image.getHeight() > 0);
    }

    @Test
    public void teamAndPlayerTablesLineUp() throws Exception {
        byte[] players = resource("/data.mrg");
        // The player table opens with a two-byte count, and its 25-byte records start two bytes
        // after base.
        int base = ResourceOffsets.resourceOffsets[16], count = ByteIo.readShort(players, base), next = 0;
        for (int t = 0; t < ByteIo.teams.length; t++) {
            TeamRecord team = ByteIo.teams[t];
            String name = "team " + t + " " + new String(team.name, 0, ByteStrings.length(team.name));
            assertTrue(name + " names", team.name[0] > ' ' && team.shortName[0] > ' ');
            for (byte kit : new byte[] {team.trimColours[0], team.trimColours[1], team.jerseyColours[0], team.jerseyColours[1]})
                assertTrue(name + " kit colour set " + kit, kit >= 0 && kit <= 9);
            // its players follow the previous team's, at least the two starters
            assertEquals(name + " first player", next, team.firstPlayerIndex);
            assertTrue(name + " players " + team.playerCount, team.playerCount >= 2);
            for (int k = next; k < next + team.playerCount; k++) {
                // Byte 14 of each record holds its team's index; for player 3 that byte is at base
                // + 2 + 75 + 14 = base + 91.
                assertEquals("player " + k + " team", t, players[base + 2 + 25 * k + 14]);
                PlayerRecord player = new PlayerRecord();
                ByteIo.readPlayerInfo(player, (short) k);
                assertEquals("player " + k + " index", k, player.playerIndex);
                assertTrue("player " + k + " name", player.name[0] > ' ');
            }
            next += team.playerCount;
        }
        // next now sums every team's playerCount, which must equal the count stored at the head of
        // the table.
        assertEquals("every player belongs to a team", count, next);
    }
}
