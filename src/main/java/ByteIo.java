/*
 * Builds team records from a packed team table and assigns each team its run of player records,
 * then fills the two sides of a matchup with a chosen or random team and its first two players.
 * Season slots, playoff seeding and the next playoff opponent are kept in RecordSlot.slots, with
 * the regular games first and the playoff games after them. Game saves, career stats, season slots
 * and personal state each live in their own MIDP record store. Every store method opens its store
 * with openStore, which replaces the shared recordStore field, then reads or rewrites it and
 * closes it with closeStore. load must run first, because it builds teams and creates the Random
 * that randomInt uses. Little-endian short and int helpers pack values into byte arrays.
 */
import java.util.Random;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ByteIo
{
    /**
     * Holds this starting value only until load reads the real count from the team table.
     */
    public static byte teamCount = 29;
    /**
     * Stays null until load parses the tables, and load parses only while it is null; a later load
     * call skips parsing but still makes a new Random, resets state and sets the default matchup.
     */
    public static TeamRecord[] teams = null;
    private static Random random;
    /**
     * readRecords keeps its enumeration here between opening it and reading from it.
     */
    private static RecordEnumeration recordEnum = null;
    /**
     * The store opened by the last openStore call, or null after a failed open or a successful
     * close; every record helper works on whatever this field holds.
     */
    private static RecordStore recordStore = null;
    
    public static final void load() {
        // data starts as the archive buffer that readResource fills; if team or player bytes are
        // already in memory, those arrays are read instead.
        byte[] data = Assets.archiveBuffer;
        // Sized to hold one 24-byte team record or one 25-byte player record.
        final byte[] buffer = new byte[30];
        // Starting at -1 makes sure the first player record starts a new team run and moves
        // teamIndex to 0.
        byte lastTeam = -1;
        int teamIndex = -1;
        if (ByteIo.teams == null) {
            if (TeamRecord.sharedBytes == null) {
                Assets.readResource(1, 10, data, 0, data.length, 0);
            }
            else {
                data = TeamRecord.sharedBytes;
            }
            // 2-byte little-endian count, then 24 bytes per team
            ByteIo.teamCount = (byte)(((data[1] & 0xFF) << 8) + (data[0] & 0xFF));
            // The count is cast to a byte, so low and high bytes 0x1D and 0x00 give 29, while any
            // count above 127 wraps to a negative value.
            ByteIo.teams = new TeamRecord[ByteIo.teamCount];
            for (int teamLoop = 0; teamLoop < ByteIo.teamCount; ++teamLoop) {
                // Team t is copied from offset 24 * t + 2; for example, team 2 takes bytes 50 to
                // 73.
                System.arraycopy(data, 24 * teamLoop + 2, buffer, 0, 24);
                ByteIo.teams[teamLoop] = new TeamRecord(buffer);
                // teamIndex keeps the team's own index in the teams array; season slots and
                // playoff seeding store this value.
                ByteIo.teams[teamLoop].teamIndex = (byte)teamLoop;
            }
            // The in-memory team bytes are released once they have been parsed into TeamRecord
            // objects.
            TeamRecord.sharedBytes = null;
            // The same data buffer is reused for the player table unless the player table is
            // already in memory.
            if (PlayerRecord.playerTable == null) {
                Assets.readResource(1, 16, data, 0, data.length, 0);
            }
            else {
                data = PlayerRecord.playerTable;
            }
            // 25-byte player records grouped by team; byte 14 holds the team
            final short size = (short)(((data[1] & 0xFF) << 8) + (data[0] & 0xFF));
            for (int player = 0; player < size; ++player) {
                // Player p is copied from offset 25 * p + 2; for example, player 4 takes bytes 102
                // to 126.
                System.arraycopy(data, 25 * player + 2, buffer, 0, 25);
                // Runs are matched to teams by order and not by the value of byte 14. Team bytes
                // 5, 5, 7 give team 0 the first index 0 and a count of 2, and team 1 the first
                // index 2 and a count of 1. Player runs must therefore appear in the same order as
                // the team records.
                if (buffer[14] != lastTeam) {
                    lastTeam = buffer[14];
                    ++teamIndex;
                    // firstPlayerIndex holds the index of the team's first player record;
                    // setMatchup and readPlayerInfo use it as that index.
                    ByteIo.teams[teamIndex].firstPlayerIndex = (short)player;
                    ByteIo.teams[teamIndex].playerCount = 0;
                }
                // playerCount ends up as the number of player records in the team's run.
                ++ByteIo.teams[teamIndex].playerCount;
            }
            // Strings are loaded only after the team and player tables are in place.
            MenuScreen.loadStrings();
        }
        // Every load call makes a new Random, and randomInt relies on this field being set.
        ByteIo.random = new Random();
        GameState.resetState();
        // Starts with the teams at indices 23 and 19 as the matchup, which needs at least 24
        // teams.
        setMatchup(23, 19);
    }
    
    /**
     * A negative index leaves that side of the matchup as it was. Each side reads the two records
     * starting at the team's firstPlayerIndex; a team with only one record would get the next
     * team's first player as player B.
     */
    public static final void setMatchup(final int index1, final int index2) {
        if (index1 >= 0) {
            GameState.teamOne = ByteIo.teams[index1];
            final short firstPlayer = ByteIo.teams[index1].firstPlayerIndex;
            readPlayerInfo(GameState.teamOnePlayerA, firstPlayer);
            readPlayerInfo(GameState.teamOnePlayerB, (short)(firstPlayer + 1));
        }
        if (index2 >= 0) {
            GameState.teamTwo = ByteIo.teams[index2];
            final short firstPlayer = ByteIo.teams[index2].firstPlayerIndex;
            readPlayerInfo(GameState.teamTwoPlayerA, firstPlayer);
            readPlayerInfo(GameState.teamTwoPlayerB, (short)(firstPlayer + 1));
        }
    }
    
    public static final void pickRandomTeams() {
        // Any team may become teamOne; pickRandomOpponent(true) then redraws until teamTwo is a
        // different team.
        final int index = randomInt(ByteIo.teamCount);
        GameState.teamOne = ByteIo.teams[index];
        final short firstPlayer = ByteIo.teams[index].firstPlayerIndex;
        readPlayerInfo(GameState.teamOnePlayerA, firstPlayer);
        readPlayerInfo(GameState.teamOnePlayerB, (short)(firstPlayer + 1));
        pickRandomOpponent(true);
    }
    
    /**
     * Redraws until the opponent differs from teamOne. When singleGame is false it must also not
     * appear in any season slot checked by hasPlayed.
     */
    public static final void pickRandomOpponent(final boolean singleGame) {
        // Players are read for every draw, rejected ones included, so the players left in
        // GameState belong to the draw that ends the loop.
        while (true) {
            final int index = randomInt(ByteIo.teamCount);
            GameState.teamTwo = ByteIo.teams[index];
            final short firstPlayer = ByteIo.teams[index].firstPlayerIndex;
            readPlayerInfo(GameState.teamTwoPlayerA, firstPlayer);
            readPlayerInfo(GameState.teamTwoPlayerB, (short)(firstPlayer + 1));
            if (singleGame) {
                if (GameState.teamTwo.teamIndex != GameState.teamOne.teamIndex) {
                    return;
                }
                continue;
            }
            else {
                // In season mode, a team counts as already played if hasPlayed finds it in any
                // slot except the last one.
                if (!hasPlayed(GameState.teamTwo.teamIndex) && GameState.teamTwo.teamIndex != GameState.teamOne.teamIndex) {
                    break;
                }
                continue;
            }
        }
    }
    
    /**
     * Stable bubble sort of season slots by margin, which endSeasonGame sets to the score margin,
     * ascending. opponents carries each slot's opponent team along with it.
     */
    public static final void seedPlayoffs() {
        // Both counts come from the saved personal state.
        final byte playoffGames = PersistentState.playoffGames;
        final byte seasonGames = PersistentState.seasonGames;
        // The arrays are sized to seasonGames, so only regular-season slots are ranked and the
        // playoff slots after them are left out.
        final int[] margins = new int[seasonGames];
        final int[] opponents = new int[seasonGames];
        // Any exception, such as slots being null or shorter than seasonGames, ends seeding
        // without a message; the seeded flag is then not set and nothing is saved.
        try {
            for (int i = 0; i < margins.length; ++i) {
                margins[i] = RecordSlot.slots[i].margin;
                opponents[i] = RecordSlot.slots[i].opponent;
            }
            for (int i = 0; i < margins.length - 1; ++i) {
                for (int j = 0; j < margins.length - 1 - i; ++j) {
                    // Swapping only on a strict less-than keeps slots with equal margins in their
                    // original order.
                    if (margins[j + 1] < margins[j]) {
                        final int temp = margins[j];
                        margins[j] = margins[j + 1];
                        margins[j + 1] = temp;
                        final int temp2 = opponents[j];
                        opponents[j] = opponents[j + 1];
                        opponents[j + 1] = temp2;
                    }
                }
            }
            // Seeds from the first playoffGames entries, lowest margins, in reverse order.
            // With 3 games, opponents are sorted entries 2, 1, 0.
            for (int k = 0; k < playoffGames; ++k) {
                PersistentState.playoffOpponents[k] = (byte)opponents[playoffGames - 1 - k];
            }
            // The seeded flag and the playoff opponents reach the store through savePersonal.
            PersistentState.playoffsSeeded = true;
            savePersonal();
        }
        catch (Exception ex) {}
    }
    
    public static final void playNextOpponent() {
        try {
            // Playoff slot k sits at index seasonGames + k; with 5 season games, the first playoff
            // slot is slots[5].
            for (int next = 0; next < PersistentState.playoffGames; ++next) {
                // Picks the first playoff slot, counted after the regular games, still marked -1
                // as unplayed. If none is unplayed, teamTwo is unchanged.
                if (RecordSlot.slots[next + PersistentState.seasonGames].opponent == -1) {
                    // playoffOpponents holds team indices as written by seedPlayoffs, so they
                    // index teams directly.
                    GameState.teamTwo = ByteIo.teams[PersistentState.playoffOpponents[next]];
                    final short firstPlayer = ByteIo.teams[PersistentState.playoffOpponents[next]].firstPlayerIndex;
                    readPlayerInfo(GameState.teamTwoPlayerA, firstPlayer);
                    readPlayerInfo(GameState.teamTwoPlayerB, (short)(firstPlayer + 1));
                    break;
                }
            }
        }
        catch (Exception ex) {
            System.out.println(String.valueOf(ex) + "HEre exception in getnext play opponent ");
            ex.printStackTrace();
        }
    }
    
    public static final int randomInt(final int n) {
        // Returning 0 for n of 0 avoids the ArithmeticException that % 0 would throw.
        if (n == 0) {
            return 0;
        }
        // nextInt() % n lies between -(n - 1) and n - 1, and abs folds it into 0 to n - 1. For
        // example, -37 % 29 is -8, which becomes 8.
        return Math.abs(ByteIo.random.nextInt() % n);
    }
    
    public static final boolean hasPlayed(final byte team) {
        // i is fixed at slots.length - 1, so the last slot is never checked; with 4 slots, only
        // slots 0, 1 and 2 are scanned. Unplayed slots hold -1, so a team value of -1 would match
        // any empty slot.
        for (int i = RecordSlot.slots.length - 1, j = 0; j < i; ++j) {
            if (RecordSlot.slots[j].opponent == team) {
                return true;
            }
        }
        return false;
    }
    
    public static final void readPlayerInfo(final PlayerRecord player, final short index) {
        try {
            byte[] record;
            // With no player table in memory, each call reads one record straight from resource 16
            // into the shared asset scratch buffer.
            if (PlayerRecord.playerTable == null) {
                record = Assets.scratchBuffer;
                // Player record index is read from byte index * 25 + 2, the same layout as in load.
                Assets.readResource(1, 16, record, index * 25 + 2, 25, 0);
            }
            else {
                // With the table in memory, the 25 bytes are copied into PlayerRecord's own
                // scratch buffer before parsing.
                record = PlayerRecord.scratchBuffer;
                System.arraycopy(PlayerRecord.playerTable, index * 25 + 2, record, 0, 25);
            }
            player.parse(record);
        }
        catch (Exception ex) {
            // Any exception is printed and the method returns, so parse is not called when the
            // read fails.
            System.out.println(String.valueOf("GetPlayerInfoFromBin ") + ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * Stores the value little-endian, low byte first; 0x1234 becomes 0x34 then 0x12.
     */
    public static final void writeShort(final short value, final byte[] array, final int offset) {
        array[offset] = (byte)value;
        array[offset + 1] = (byte)(value >>> 8);
    }
    
    public static final short readShort(final byte[] array, final int offset) {
        // The low byte is masked while the high byte keeps its sign; bytes 0x34, 0x12 give 0x1234,
        // and 0xFF, 0xFF give -1.
        return (short)(0xFF & array[offset] | array[offset + 1] << 8);
    }
    
    /**
     * Stores the value little-endian over four bytes; 0x80000001 becomes 01, 00, 00, 80.
     */
    public static final void writeInt(final int value, final byte[] array, final int offset) {
        array[offset] = (byte)value;
        array[offset + 1] = (byte)(value >>> 8);
        array[offset + 2] = (byte)(value >>> 16);
        array[offset + 3] = (byte)(value >>> 24);
    }
    
    public static final int readInt(final byte[] array, int offset) {
        int value = 0;
        // Shifts of 0, 8, 16 and 24 rebuild the little-endian value, and each byte is masked so
        // that its sign does not spread. The offset is a parameter copy, so the caller's index is
        // not advanced.
        for (int i = 0; i < 32; i += 8) {
            value |= (array[offset++] & 0xFF) << i;
        }
        return value;
    }
    
    public static final void suspendMatch() {
        Tooltip.setMessageTicks(0);
        ImageLoader.clearImages();
        // restartKind is chosen from the match phase; a phase outside 0 to 5 leaves it as it was.
        switch (GameState.phase) {
            case 0: {
                GameState.restartKind = 3;
                break;
            }
            case 1: {
                GameState.restartKind = 0;
                break;
            }
            case 2: {
                GameState.restartKind = 1;
                break;
            }
            case 3: {
                // Each of these phases switches the loading progress maximum between 7 and 31.
                if (MainCanvas.progressMax == 7) {
                    MainCanvas.startLoading(false, 31);
                }
                else {
                    MainCanvas.startLoading(false, 7);
                }
                GameLogic.resetPlay();
                GameState.restartKind = 0;
                break;
            }
            case 4: {
                if (MainCanvas.progressMax == 7) {
                    MainCanvas.startLoading(false, 31);
                }
                else {
                    MainCanvas.startLoading(false, 7);
                }
                GameState.restartKind = 2;
                break;
            }
            case 5: {
                if (MainCanvas.progressMax == 7) {
                    MainCanvas.startLoading(false, 31);
                }
                else {
                    MainCanvas.startLoading(false, 7);
                }
                GameLogic.resetPlay();
                GameState.restartKind = 0;
                break;
            }
        }
        // Index 0 and 2 of each saved entry hold a unit's x and z position, and index 1 holds its
        // facing. Units 0 to 3 map to savedPosition0 to savedPosition3.
        GameState.savedPosition0[0] = MatchScreen.players[0].motion.position[0];
        GameState.savedPosition0[2] = MatchScreen.players[0].motion.position[2];
        GameState.savedPosition1[0] = MatchScreen.players[1].motion.position[0];
        GameState.savedPosition1[2] = MatchScreen.players[1].motion.position[2];
        GameState.savedPosition2[0] = MatchScreen.players[2].motion.position[0];
        GameState.savedPosition2[2] = MatchScreen.players[2].motion.position[2];
        GameState.savedPosition3[0] = MatchScreen.players[3].motion.position[0];
        GameState.savedPosition3[2] = MatchScreen.players[3].motion.position[2];
        GameState.savedPosition0[1] = MatchScreen.players[0].motion.facing;
        GameState.savedPosition1[1] = MatchScreen.players[1].motion.facing;
        GameState.savedPosition2[1] = MatchScreen.players[2].motion.facing;
        GameState.savedPosition3[1] = MatchScreen.players[3].motion.facing;
        // An unset possession becomes team 1. In state 4 with no ball holder, the possession flips
        // between 0 and 1.
        if (GameLogic.possession == -1) {
            GameLogic.setPossession((byte)1);
        }
        else if (Ball.state == 4 && GameLogic.ballHolder == -1) {
            byte team;
            if (GameLogic.possession == 0) {
                team = 1;
            }
            else {
                team = 0;
            }
            GameLogic.setPossession(team);
        }
        // The possession is saved after the adjustment above. The saved holder comes from
        // lastHolder, not from ballHolder.
        GameState.savedPossession = GameLogic.possession;
        GameState.savedBallHolder = GameLogic.lastHolder;
        // The saved flag is set before saveGameInfo writes the buffer.
        GameState.matchSaved = true;
        saveGameInfo();
    }
    
    public static final void resumeMatch() {
        Tooltip.setMessageTicks(0);
        // All restart values used below come from the stored game buffer that readGameInfo just
        // unpacked.
        readGameInfo();
        // Restart kinds 0 and 2 start with play frozen.
        if (GameState.restartKind == 0 || GameState.restartKind == 2) {
            GameLogic.playFrozen = true;
        }
        else {
            GameLogic.playFrozen = false;
        }
        // Kind 0 skips this block, so possession and ball holder are not set from the save here.
        if (GameState.restartKind != 0) {
            // Kind 3 restores the saved ball holder and hands control to that unit. Kinds 1 and 2 derive
            // the holder from the possession and always give unit 0 control.
            if (GameState.restartKind == 3) {
                GameLogic.setPossession(GameState.savedPossession);
                GameLogic.setBallHolder(GameState.savedBallHolder);
                MatchScreen.players[GameState.savedBallHolder].takeControl();
                Ball.setVisible(false);
            }
            else {
                GameLogic.inboundPassRequested = false;
                GameLogic.setPossession(GameState.savedPossession);
                byte holder;
                // Possession other than 0 gives the ball to unit 3, and possession 0 gives it to
                // unit 1; that unit also becomes the inbounder.
                if (GameLogic.possession != 0) {
                    holder = 3;
                }
                else {
                    holder = 1;
                }
                GameLogic.setBallHolder(holder);
                GameLogic.inbounder = GameLogic.ballHolder;
                MatchScreen.players[0].takeControl();
                Ball.setVisible(false);
            }
        }
        // Each unit's frame is reset to -1 and the unit is placed for the restart kind. Its stand
        // script index is its facing plus 8 when it holds the ball, so facing 2 with the ball
        // selects script 10.
        for (int i = 0; i < 4; ++i) {
            final Unit unit = MatchScreen.players[i];
            unit.motion.frame = -1;
            unit.placeForRestart((short)GameState.restartKind);
            unit.setScript(GameLogic.standScripts[unit.getFacing() + (unit.hasBall() ? 8 : 0)]);
        }
    }
    
    /**
     * Besides the career stats, the personal state is saved as well.
     */
    public static final void recordMatchStats() {
        // Career stats must be read before addMatch changes them, then saved.
        readCareerStats();
        PlayerStats.addMatch();
        saveCareerStats();
        savePersonal();
    }
    
    public static final void endSeasonGame() {
        try {
            // store the result in the first unplayed slot
            int n = 0;
            // The loop stops at the first slot whose opponent is -1, writes the result there and
            // leaves n one past that slot. With slots 0 to 2 filled, the result goes into slot 3
            // and n becomes 4. With no free slot, nothing is written and n ends equal to
            // slots.length.
            while (n < RecordSlot.slots.length) {
                if (RecordSlot.slots[n].opponent != -1) {
                    ++n;
                    continue;
                }
                RecordSlot.slots[n].ownScore = GameState.scores[0];
                RecordSlot.slots[n].opponentScore = GameState.scores[1];
                // margin stores the home minus away margin; seedPlayoffs ranks slots by it.
                RecordSlot.slots[n].margin = (short)(GameState.scores[0] - GameState.scores[1]);
                RecordSlot.slots[n].opponent = GameState.teamTwo.teamIndex;
                ++n;
                break;
            }
            // The slot is saved before the season result below is worked out.
            saveSeason();
            // n equal to seasonGames means the game just stored was the last regular-season game.
            if (n == PersistentState.seasonGames) {
                // low byte and high byte hold two packed tallies
                final short tally = RecordSlot.winsAndLosses();
                // Only the low seven bits of each byte are compared. More in the low byte than in
                // the high byte means result 1 and playoff seeding; otherwise result 3.
                if ((tally & 0x7F) > (tally & 0x7F00) >>> 8) {
                    PersistentState.seasonResult = 1;
                    seedPlayoffs();
                }
                else {
                    PersistentState.seasonResult = 3;
                }
            }
            else if (n == RecordSlot.slots.length && GameState.scores[0] > GameState.scores[1]) {
                PersistentState.seasonResult = 2;
            }
            else if (n > PersistentState.seasonGames && GameState.scores[0] < GameState.scores[1]) {
                PersistentState.seasonResult = 4;
            }
            else {
                // Result 0 covers every other case, such as a regular-season game before the last
                // one, or a playoff win before the final slot.
                PersistentState.seasonResult = 0;
            }
            // Saves the season result, along with any seeding done above, to the personal store.
            savePersonal();
        }
        catch (Exception ex) {
            System.out.println(String.valueOf("endSeasonGame()") + ex);
            ex.printStackTrace();
        }
    }
    
    public static final void readGameInfo() {
        try {
            // Any exception while opening, reading or unpacking is printed and then ignored.
            openStore("NBA4GAME");
            if (ByteIo.recordStore != null) {
                readRecords(GameState.saveBuffer);
                GameState.readFromBuffer();
                closeStore();
            }
        }
        catch (Exception ex) {
            System.out.println(String.valueOf("readGameInfo ") + ex);
            ex.printStackTrace();
        }
    }
    
    public static final void saveGameInfo() {
        // The store is rewritten only when writeToBuffer returns true. Its old records are deleted
        // and the buffer is added as one new record.
        if (GameState.writeToBuffer()) {
            openStore("NBA4GAME");
            if (ByteIo.recordStore != null) {
                deleteAllRecords();
                writeRecord(GameState.saveBuffer);
                closeStore();
            }
        }
    }
    
    public static final boolean hasGameSave() {
        // Returns true only if the game save store opens and holds at least one record.
        return hasStore("NBA4GAME");
    }
    
    public static final void readCareerStats() {
        // The stored record is read into the stats buffer and then unpacked by PlayerStats.load.
        openStore("NBA4STT");
        if (ByteIo.recordStore != null) {
            readRecords(PlayerStats.buffer);
            PlayerStats.load();
            closeStore();
        }
    }
    
    public static final void resetCareerStats() {
        PlayerStats.reset();
        PlayerStats.save();
        // PlayerStats.save only fills the buffer here. The store is left empty, so checkCareerStats
        // will reset and rewrite defaults.
        openStore("NBA4STT");
        if (ByteIo.recordStore != null) {
            deleteAllRecords();
            closeStore();
        }
    }
    
    public static final void saveCareerStats() {
        // As with the game save, the store is rewritten only when PlayerStats.save reports true.
        if (PlayerStats.save()) {
            openStore("NBA4STT");
            if (ByteIo.recordStore != null) {
                deleteAllRecords();
                writeRecord(PlayerStats.buffer);
                closeStore();
            }
        }
    }
    
    public static final void checkCareerStats() {
        boolean hasRecord = false;
        // Does the same record-count check as hasStore, with its own error message.
        openStore("NBA4STT");
        if (ByteIo.recordStore != null) {
            try {
                if (ByteIo.recordStore.getNumRecords() != 0) {
                    hasRecord = true;
                }
            }
            catch (Exception ex) {
                System.err.println(String.valueOf("rSSI ") + ex.toString());
            }
            closeStore();
        }
        // An empty career stats store, or one whose record count failed, is replaced with reset
        // defaults.
        if (!hasRecord) {
            PlayerStats.reset();
            saveCareerStats();
        }
    }
    
    public static final void saveSeason() {
        // Slot i is packed at byte i * 7 of the shared storage array, so slot 3 fills bytes 21 to
        // 27. The whole array is then written as one record.
        openStore("NBA4SEA");
        if (ByteIo.recordStore != null) {
            deleteAllRecords();
            for (int i = 0; i < RecordSlot.slots.length; ++i) {
                RecordSlot.save(i * 7, RecordSlot.slots[i]);
            }
            writeRecord(RecordSlot.storage);
            closeStore();
        }
    }
    
    public static final void clearSeason() {
        // Deletes the stored records but keeps the store itself. Clearing the slots makes
        // loadSeason allocate them again.
        openStore("NBA4SEA");
        if (ByteIo.recordStore != null) {
            deleteAllRecords();
            closeStore();
        }
        RecordSlot.slots = null;
    }
    
    public static final void loadSeason() {
        openStore("NBA4SEA");
        if (ByteIo.recordStore != null) {
            // The record is read into the shared storage before the slots are unpacked from it, 7
            // bytes per slot at offset i * 7.
            readRecords(RecordSlot.storage);
            if (RecordSlot.slots == null) {
                RecordSlot.allocate();
            }
            for (int i = 0; i < RecordSlot.slots.length; ++i) {
                RecordSlot.load(i * 7, RecordSlot.slots[i]);
            }
            closeStore();
        }
    }
    
    public static final boolean hasSeason() {
        return hasStore("NBA4SEA");
    }
    
    public static final void savePersonal() {
        // PersistentState.save fills the state buffer and decides whether the store is rewritten
        // at all.
        if (PersistentState.save()) {
            openStore("NBA4PERS");
            if (ByteIo.recordStore != null) {
                deleteAllRecords();
                writeRecord(PersistentState.stateBuffer);
                closeStore();
            }
        }
    }
    
    public static final void loadPersonal() {
        openStore("NBA4PERS");
        if (ByteIo.recordStore != null) {
            // Reads the stored bytes, then lets PersistentState.load unpack them.
            readRecords(PersistentState.stateBuffer);
            PersistentState.load();
            closeStore();
        }
    }
    
    public static final boolean hasPersonal() {
        return hasStore("NBA4PERS");
    }
    
    public static final void resetAll() {
        // The in-memory slots and storage are dropped before the season store is cleared. Personal
        // state is reset and then written back.
        RecordSlot.slots = null;
        RecordSlot.storage = null;
        clearSeason();
        PersistentState.reset();
        savePersonal();
    }
    
    public static final RecordStore openStore(final String name) {
        // The field is cleared first, so a failed open leaves it null. Callers check it before
        // going on.
        ByteIo.recordStore = null;
        try {
            // Passing true creates the store if it does not exist, so opening a missing store
            // gives a new empty one.
            ByteIo.recordStore = RecordStore.openRecordStore(name, true);
        }
        catch (Exception ex) {
            System.err.println(String.valueOf("openRecStore ") + ex.toString());
        }
        return ByteIo.recordStore;
    }
    
    public static final void closeStore() {
        try {
            // The field is cleared only after a successful close; if closing throws, it keeps the
            // old store.
            ByteIo.recordStore.closeRecordStore();
            ByteIo.recordStore = null;
        }
        catch (Exception ex) {
            System.err.println(String.valueOf("cRS ") + ex.toString());
        }
    }
    
    public static final void writeRecord(final byte[] data) {
        try {
            // Adds the whole array as one new record in the current store.
            ByteIo.recordStore.addRecord(data, 0, data.length);
        }
        catch (Exception ex) {
            System.err.println(String.valueOf("wR ") + ex.toString());
        }
    }
    
    public static final boolean readRecords(final byte[] data) {
        try {
            // With no records, no new enumeration is made here, and the loop below uses whatever
            // recordEnum already holds.
            if (ByteIo.recordStore.getNumRecords() > 0) {
                // The enumeration has no filter or comparator and is not kept updated; rebuild
                // makes sure it lists the current records.
                ByteIo.recordEnum = ByteIo.recordStore.enumerateRecords(null, null, false);
                ByteIo.recordEnum.rebuild();
            }
        }
        catch (Exception ex) {
            System.err.println(String.valueOf("rRU ") + ex.toString());
            return false;
        }
        try {
            // Each record is read into data from offset 0, so with several records, each read
            // overwrites the one before. Stores written through this class get one record per
            // save.
            while (ByteIo.recordEnum.hasNextElement()) {
                ByteIo.recordStore.getRecord(ByteIo.recordEnum.nextRecordId(), data, 0);
            }
            ByteIo.recordEnum.destroy();
        }
        catch (Exception ex2) {
            System.err.println(String.valueOf("rRU ") + ex2.toString());
            return false;
        }
        return true;
    }
    
    /**
     * Failures are printed and ignored, so deleteAllRecords goes on with the next id.
     */
    public static final void deleteRecord(final int id) {
        try {
            ByteIo.recordStore.deleteRecord(id);
        }
        catch (Exception ex) {
            System.err.println(String.valueOf("dR ") + ex.toString());
        }
    }
    
    public static final void deleteAllRecords() {
        try {
            if (ByteIo.recordStore.getNumRecords() > 0) {
                // A local enumeration is used here, so the shared recordEnum is left alone. Its
                // ids are gathered by rebuild before any delete.
                final RecordEnumeration recordEnumeration = ByteIo.recordStore.enumerateRecords(null, null, false);
                recordEnumeration.rebuild();
                while (recordEnumeration.hasNextElement()) {
                    deleteRecord(recordEnumeration.nextRecordId());
                }
                recordEnumeration.destroy();
            }
        }
        catch (Exception ex) {
            System.err.println(String.valueOf("dAR ") + ex.toString());
        }
    }
    
    /**
     * A missing store is created empty by openStore, so missing, empty and unreadable stores all
     * return false.
     */
    public static final boolean hasStore(final String name) {
        boolean hasRecord = false;
        openStore(name);
        if (ByteIo.recordStore != null) {
            try {
                if (ByteIo.recordStore.getNumRecords() != 0) {
                    hasRecord = true;
                }
            }
            catch (Exception ex) {
                System.err.println(String.valueOf(name) + "dddddd " + ex.toString());
            }
            closeStore();
        }
        return hasRecord;
    }
}
