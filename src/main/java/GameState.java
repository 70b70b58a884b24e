/**
 * The match in progress: phase, scores, clocks, statistics, the two teams and their four players,
 * and saveBuffer, the record that lets a suspended match resume after a restart.
 */
public final class GameState {
    /** Match phase 0-6, set by GameLogic.startSequence. */
    public static int turn = 0;
    public static byte[] scores = new byte[2];
    /** Game clock and shot clock in ms. */
    public static int clockMillis = 0;
    public static int gameTime = 0;
    /** Period: 0 first half, 1 second half, 2 overtime, 3 finished. */
    public static int cameraMode = 0;
    /** Number of overtime breaks. */
    public static int lastEvent = 0;
    /** True while a suspended match is saved and waits to be resumed. */
    public static boolean overtime = false;
    /** How the saved match restarts: 0 tip-off, 1 inbound, 2 final, 3 countdown. */
    public static int courtSide = 0;
    /** Saved GameLogic.queuedBeat and GameLogic.previousBeat. */
    public static byte halfIndex = 0;
    public static byte saveVersion = 0;
    /** Team one's meter 0-3; at 3 the special move is available. */
    public static int pendingFlag = 0;
    /** Saved x, facing and z of units 0 to 3. */
    public static int[] homeShots = new int[3];
    public static int[] awayShots = new int[3];
    public static int[] homeFreeThrows = new int[3];
    public static int[] awayFreeThrows = new int[3];
    /**
     * Statistics of team one and team two: shots attempted, 3-point attempts, shots made,
     * 3-pointers made, steals, blocks.
     */
    public static int period, homeLongShots, clockSeconds, awayFouls, ballHolder, timeouts, playClock, pointsScored;
    public static int shotX, assists, shotY, rebounds;
    public static PlayerRecord playerOne = null;
    public static PlayerRecord playerTwo = null;
    /** Team one's two players, then team two's. */
    public static RecordHeader statsHome = new RecordHeader();
    public static RecordHeader statsAway = new RecordHeader();
    public static RecordHeader benchHome = new RecordHeader();
    public static RecordHeader benchAway = new RecordHeader();
    /** Layout: see writeToBuffer. */
    public static byte[] saveBuffer = new byte[100];

    /** A fresh match: nothing saved, scores and statistics 0, full first-half and shot clocks. */
    public static final void resetState() {
        turn = courtSide = cameraMode = lastEvent = pendingFlag = 0;
        halfIndex = saveVersion = 0;
        overtime = false;
        scores[0] = scores[1] = 0;
        clockMillis = PersistentState.maxHealth * 30000;
        gameTime = 24000;
        period = homeLongShots = clockSeconds = awayFouls = ballHolder = timeouts = playClock = pointsScored = 0;
        shotX = assists = shotY = rebounds = 0;
    }

    /** Team one's side and players as the settings store them. */
    public static final void loadRoster() {
        playerOne = ByteIo.teams[PersistentState.checkpoint];
        ByteIo.readPlayerInfo(statsHome, PersistentState.score);
        ByteIo.readPlayerInfo(statsAway, PersistentState.stage);
    }

    public static final RecordHeader getTeamStats(int side) {
        return new RecordHeader[] {statsHome, statsAway, benchHome, benchAway}[side];
    }

    /** Saved value i (0 x, 1 facing, 2 z) of unit side. */
    public static final int getTeamStat(int side, int i) {
        return new int[][] {homeShots, awayShots, homeFreeThrows, awayFreeThrows}[side][i];
    }

    /**
     * 0 phase, 1 restartKind, 2 savedPossession, 3 savedBallHolder, 4 matchSaved, 5 period,
     * 6 overtimeCount, 7 specialMeter, 8-9 scores, 10-13 gameClock, 14-17 shotClock,
     * 18-41 the twelve statistics as
     * shorts, 42-43 the two team indexes, 44-51 the four player record indexes (shorts), 52-99 x,
     * facing and z of units 0 to 3 (ints). Little-endian.
     */
    public static final boolean writeToBuffer() {
        byte[] b = saveBuffer;
        b[0] = (byte)turn;
        b[1] = (byte)courtSide;
        b[2] = halfIndex;
        b[3] = saveVersion;
        b[4] = (byte)(overtime ? 1 : 0);
        b[5] = (byte)cameraMode;
        b[6] = (byte)lastEvent;
        b[7] = (byte)pendingFlag;
        b[8] = scores[0];
        b[9] = scores[1];
        ByteIo.writeInt(clockMillis, b, 10);
        ByteIo.writeInt(gameTime, b, 14);
        int[] stats = {period, homeLongShots, clockSeconds, awayFouls, ballHolder, timeouts, playClock, pointsScored, shotX, assists, shotY, rebounds};
        for (int i = 0; i < 12; i++) {
            ByteIo.writeShort((short)stats[i], b, 18 + 2 * i);
        }
        b[42] = playerOne.role;
        b[43] = playerTwo.role;
        for (int i = 0; i < 4; i++) {
            ByteIo.writeShort(getTeamStats(i).exp, b, 44 + 2 * i);
            for (int j = 0; j < 3; j++) {
                ByteIo.writeInt(getTeamStat(i, j), b, 52 + 12 * i + 4 * j);
            }
        }
        return true;
    }

    /** Reads saveBuffer back and rebuilds the teams and players from their indexes. */
    public static final boolean readFromBuffer() {
        byte[] b = saveBuffer;
        turn = b[0];
        courtSide = b[1];
        halfIndex = b[2];
        saveVersion = b[3];
        overtime = b[4] != 0;
        cameraMode = b[5];
        lastEvent = b[6];
        pendingFlag = b[7];
        scores[0] = b[8];
        scores[1] = b[9];
        clockMillis = ByteIo.readInt(b, 10);
        gameTime = ByteIo.readInt(b, 14);
        period = ByteIo.readShort(b, 18);
        homeLongShots = ByteIo.readShort(b, 20);
        clockSeconds = ByteIo.readShort(b, 22);
        awayFouls = ByteIo.readShort(b, 24);
        ballHolder = ByteIo.readShort(b, 26);
        timeouts = ByteIo.readShort(b, 28);
        playClock = ByteIo.readShort(b, 30);
        pointsScored = ByteIo.readShort(b, 32);
        shotX = ByteIo.readShort(b, 34);
        assists = ByteIo.readShort(b, 36);
        shotY = ByteIo.readShort(b, 38);
        rebounds = ByteIo.readShort(b, 40);
        playerOne = ByteIo.teams[b[42]];
        playerTwo = ByteIo.teams[b[43]];
        int[][] units = {homeShots, awayShots, homeFreeThrows, awayFreeThrows};
        for (int i = 0; i < 4; i++) {
            ByteIo.readPlayerInfo(getTeamStats(i), ByteIo.readShort(b, 44 + 2 * i));
            for (int j = 0; j < 3; j++) {
                units[i][j] = ByteIo.readInt(b, 52 + 12 * i + 4 * j);
            }
        }
        return true;
    }
}
