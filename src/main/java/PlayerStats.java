/**
 * Adds team one's match statistics to running totals kept in static fields and maps them to and
 * from a 16-byte buffer. addMatch() folds in the current GameState figures. save() writes seven
 * two-byte counters at offsets 0 to 12 and then gamesWon and gamesPlayed at 14 and 15, and load()
 * reads the same layout back. Neither method touches storage, and the constructor only calls
 * reset().
 */
public final class PlayerStats {
    /**
     * 16 bytes: seven two-byte counters plus two single-byte game counts.
     */
    public static byte[] buffer = new byte[16];
    public static short points;
    public static short steals;
    public static short blocks;
    public static short shotsAttempted;
    public static short shotsMade;
    public static short threesAttempted;
    public static short threesMade;
    public static byte gamesWon;
    public static byte gamesPlayed;

    public PlayerStats() {
        reset();
    }

    public static final void reset() {
        points = 0;
        steals = 0;
        blocks = 0;
        shotsAttempted = 0;
        shotsMade = 0;
        threesAttempted = 0;
        threesMade = 0;
        gamesWon = 0;
        gamesPlayed = 0;
    }

    public static final boolean save() {
        ByteIo.writeShort(points, buffer, 0);
        ByteIo.writeShort(steals, buffer, 2);
        ByteIo.writeShort(blocks, buffer, 4);
        ByteIo.writeShort(shotsAttempted, buffer, 6);
        ByteIo.writeShort(shotsMade, buffer, 8);
        ByteIo.writeShort(threesAttempted, buffer, 10);
        ByteIo.writeShort(threesMade, buffer, 12);
        // Both game counts are bytes, so incrementing past 127 wraps them to -128.
        buffer[14] = gamesWon;
        buffer[15] = gamesPlayed;
        return true;
    }

    public static final boolean load() {
        points = ByteIo.readShort(buffer, 0);
        steals = ByteIo.readShort(buffer, 2);
        blocks = ByteIo.readShort(buffer, 4);
        shotsAttempted = ByteIo.readShort(buffer, 6);
        shotsMade = ByteIo.readShort(buffer, 8);
        threesAttempted = ByteIo.readShort(buffer, 10);
        threesMade = ByteIo.readShort(buffer, 12);
        gamesWon = buffer[14];
        gamesPlayed = buffer[15];
        return true;
    }

    /**
     * Adds this match's GameState values to the totals. The casts wrap on overflow: 32767 + 1
     * becomes -32768.
     */
    public static final void addMatch() {
        // These totals grow on every call whatever the phase, so calling addMatch() twice for one
        // match counts its figures twice; only the game counts below depend on phase 4.
        points = (short)(points + GameState.scores[0]);
        steals = (short)(steals + GameState.teamOneSteals);
        blocks = (short)(blocks + GameState.teamOneBlocks);
        shotsAttempted = (short)(shotsAttempted + GameState.teamOneShotsAttempted);
        shotsMade = (short)(shotsMade + GameState.teamOneShotsMade);
        threesAttempted = (short)(threesAttempted + GameState.teamOneThreesAttempted);
        threesMade = (short)(threesMade + GameState.teamOneThreesMade);
        // In phase 4 (final), gamesPlayed counts the match, and gamesWon counts it only when
        // scores[0] is above scores[1].
        if(GameState.phase == 4) {
            ++gamesPlayed;
            if(GameState.scores[0] > GameState.scores[1]) {
                ++gamesWon;
            }
        }

    }
}
