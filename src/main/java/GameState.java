/**
 * The match in progress: phase, scores, clocks, statistics, the two teams and their four players,
 * and saveBuffer, the record that lets a suspended match resume after a restart.
 */
public final class GameState {
    /** Match phase 0-6, set by GameLogic.startPhase. */
    public static int phase = 0;
    /**
     * Each score is one signed byte, saved as-is at offsets 8 and 9, so only -128 to 127 survive a
     * save.
     */
    public static byte[] scores = new byte[2];
    /** Game clock and shot clock in ms. */
    public static int gameClock = 0;
    public static int shotClock = 0;
    /** Period: 0 first half, 1 second half, 2 overtime, 3 finished. */
    public static int period = 0;
    /** Number of overtime breaks. */
    public static int overtimeCount = 0;
    /** True while a suspended match is saved and waits to be resumed. */
    public static boolean matchSaved = false;
    /** How the saved match restarts: 0 tip-off, 1 inbound, 2 final, 3 countdown. */
    public static int restartKind = 0;
    /** Saved GameLogic.possession and GameLogic.lastHolder. */
    public static byte savedPossession = 0;
    public static byte savedBallHolder = 0;
    /** Team one's meter 0-3; at 3 the special move is available. */
    public static int specialMeter = 0;
    /** Saved x, facing and z of units 0 to 3. */
    public static int[] savedPosition0 = new int[3];
    public static int[] savedPosition1 = new int[3];
    public static int[] savedPosition2 = new int[3];
    public static int[] savedPosition3 = new int[3];
    /**
     * Statistics of team one and team two: shots attempted, 3-point attempts, shots made,
     * 3-pointers made, steals, blocks.
     */
    public static int teamOneShotsAttempted, teamOneThreesAttempted, teamOneShotsMade, teamOneThreesMade, teamTwoShotsAttempted, teamTwoThreesAttempted, teamTwoShotsMade, teamTwoThreesMade;
    public static int teamOneSteals, teamTwoSteals, teamOneBlocks, teamTwoBlocks;
    public static TeamRecord teamOne = null;
    public static TeamRecord teamTwo = null;
    /** Team one's two players, then team two's. */
    public static PlayerRecord teamOnePlayerA = new PlayerRecord();
    public static PlayerRecord teamOnePlayerB = new PlayerRecord();
    public static PlayerRecord teamTwoPlayerA = new PlayerRecord();
    public static PlayerRecord teamTwoPlayerB = new PlayerRecord();
    /** Layout: see writeToBuffer. */
    public static byte[] saveBuffer = new byte[100];

    /** A fresh match: nothing saved, scores and statistics 0, full first-half and shot clocks. */
    public static final void resetState() {
        // restartKind 0 is the tip-off restart and period 0 the first half, so a reset match
        // starts from the opening.
        phase = restartKind = period = overtimeCount = specialMeter = 0;
        savedPossession = savedBallHolder = 0;
        matchSaved = false;
        scores[0] = scores[1] = 0;
        // This is half the configured minutes, in ms. gameMinutes 8 gives 240000 ms, a 4-minute
        // first half.
        gameClock = PersistentState.gameMinutes * 30000;
        // 24000 ms is a 24-second shot clock.
        shotClock = 24000;
        teamOneShotsAttempted = teamOneThreesAttempted = teamOneShotsMade = teamOneThreesMade = teamTwoShotsAttempted = teamTwoThreesAttempted = teamTwoShotsMade = teamTwoThreesMade = 0;
        teamOneSteals = teamTwoSteals = teamOneBlocks = teamTwoBlocks = 0;
    }

    /** Team one's side and players as the settings store them. */
    public static final void loadRoster() {
        teamOne = ByteIo.teams[PersistentState.teamIndex];
        ByteIo.readPlayerInfo(teamOnePlayerA, PersistentState.playerAIndex);
        ByteIo.readPlayerInfo(teamOnePlayerB, PersistentState.playerBIndex);
    }

    public static final PlayerRecord getPlayer(int side) {
        // side must be 0 to 3, or this throws ArrayIndexOutOfBoundsException. The order decides
        // which player lands in which save slot.
        return new PlayerRecord[] {teamOnePlayerA, teamOnePlayerB, teamTwoPlayerA, teamTwoPlayerB}[side];
    }

    /** Saved value i (0 x, 1 facing, 2 z) of unit side. */
    public static final int getSavedPosition(int side, int i) {
        // side must be 0 to 3 and i 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
        return new int[][] {savedPosition0, savedPosition1, savedPosition2, savedPosition3}[side][i];
    }

    /**
     * 0 phase, 1 restartKind, 2 savedPossession, 3 savedBallHolder, 4 matchSaved, 5 period,
     * 6 overtimeCount, 7 specialMeter, 8-9 scores, 10-13 gameClock, 14-17 shotClock,
     * 18-41 the twelve statistics as
     * shorts, 42-43 the two team indexes, 44-51 the four player record indexes (shorts), 52-99 x,
     * facing and z of units 0 to 3 (ints). Little-endian.
     */
    public static final boolean writeToBuffer() {
        // teamOne and teamTwo must be set before this runs, or the team index writes throw
        // NullPointerException. The int fields written as single bytes keep only their low 8 bits.
        byte[] b = saveBuffer;
        b[0] = (byte)phase;
        b[1] = (byte)restartKind;
        b[2] = savedPossession;
        b[3] = savedBallHolder;
        b[4] = (byte)(matchSaved ? 1 : 0);
        b[5] = (byte)period;
        b[6] = (byte)overtimeCount;
        b[7] = (byte)specialMeter;
        b[8] = scores[0];
        b[9] = scores[1];
        ByteIo.writeInt(gameClock, b, 10);
        ByteIo.writeInt(shotClock, b, 14);
        int[] stats = {teamOneShotsAttempted, teamOneThreesAttempted, teamOneShotsMade, teamOneThreesMade, teamTwoShotsAttempted, teamTwoThreesAttempted, teamTwoShotsMade, teamTwoThreesMade, teamOneSteals, teamTwoSteals, teamOneBlocks, teamTwoBlocks};
        for (int i = 0; i < 12; i++) {
            // The short cast keeps the low 16 bits, so a count above 32767 reads back negative.
            // Stat 11, teamTwoBlocks, fills bytes 40-41.
            ByteIo.writeShort((short)stats[i], b, 18 + 2 * i);
        }
        b[42] = teamOne.teamIndex;
        b[43] = teamTwo.teamIndex;
        for (int i = 0; i < 4; i++) {
            ByteIo.writeShort(getPlayer(i).playerIndex, b, 44 + 2 * i);
            for (int j = 0; j < 3; j++) {
                // Value j of unit i sits at 52 + 12i + 4j. Unit 3's z is at 96-99, the last four
                // bytes of the 100-byte buffer.
                ByteIo.writeInt(getSavedPosition(i, j), b, 52 + 12 * i + 4 * j);
            }
        }
        return true;
    }

    /** Reads saveBuffer back and rebuilds the teams and players from their indexes. */
    public static final boolean readFromBuffer() {
        // Offsets and the statistic order must match writeToBuffer exactly. Single bytes are read
        // sign-extended, so a value written as 128 to 255 comes back as -128 to -1.
        byte[] b = saveBuffer;
        phase = b[0];
        restartKind = b[1];
        savedPossession = b[2];
        savedBallHolder = b[3];
        matchSaved = b[4] != 0;
        period = b[5];
        overtimeCount = b[6];
        specialMeter = b[7];
        scores[0] = b[8];
        scores[1] = b[9];
        gameClock = ByteIo.readInt(b, 10);
        shotClock = ByteIo.readInt(b, 14);
        teamOneShotsAttempted = ByteIo.readShort(b, 18);
        teamOneThreesAttempted = ByteIo.readShort(b, 20);
        teamOneShotsMade = ByteIo.readShort(b, 22);
        teamOneThreesMade = ByteIo.readShort(b, 24);
        teamTwoShotsAttempted = ByteIo.readShort(b, 26);
        teamTwoThreesAttempted = ByteIo.readShort(b, 28);
        teamTwoShotsMade = ByteIo.readShort(b, 30);
        teamTwoThreesMade = ByteIo.readShort(b, 32);
        teamOneSteals = ByteIo.readShort(b, 34);
        teamTwoSteals = ByteIo.readShort(b, 36);
        teamOneBlocks = ByteIo.readShort(b, 38);
        teamTwoBlocks = ByteIo.readShort(b, 40);
        // A team index written as 128 or more reads back negative and throws here.
        teamOne = ByteIo.teams[b[42]];
        teamTwo = ByteIo.teams[b[43]];
        int[][] units = {savedPosition0, savedPosition1, savedPosition2, savedPosition3};
        for (int i = 0; i < 4; i++) {
            // The four existing PlayerRecord objects are passed in, and the player fields are
            // never reassigned.
            ByteIo.readPlayerInfo(getPlayer(i), ByteIo.readShort(b, 44 + 2 * i));
            for (int j = 0; j < 3; j++) {
                // This writes into the existing position arrays, so any reference to
                // savedPosition0-3 held elsewhere sees the restored values.
                units[i][j] = ByteIo.readInt(b, 52 + 12 * i + 4 * j);
            }
        }
        return true;
    }
}
