/**
 * Running totals stored as a 16-byte record: seven shorts at offsets 0..12, then two counter bytes
 * at 14 and 15.
 */
public final class PlayerStats {
    public static byte[] buffer = new byte[16];
    public static short totalA;
    public static short totalB;
    public static short totalC;
    public static short totalD;
    public static short totalE;
    public static short totalF;
    public static short totalG;
    public static byte counterA;
    public static byte counterB;

    public PlayerStats() {
        reset();
    }

    public static final void reset() {
        totalA = 0;
        totalB = 0;
        totalC = 0;
        totalD = 0;
        totalE = 0;
        totalF = 0;
        totalG = 0;
        counterA = 0;
        counterB = 0;
    }

    /**
     * Writes only to buffer; the caller persists it.
     */
    public static final boolean save() {
        ByteIo.writeShort(totalA, buffer, 0);
        ByteIo.writeShort(totalB, buffer, 2);
        ByteIo.writeShort(totalC, buffer, 4);
        ByteIo.writeShort(totalD, buffer, 6);
        ByteIo.writeShort(totalE, buffer, 8);
        ByteIo.writeShort(totalF, buffer, 10);
        ByteIo.writeShort(totalG, buffer, 12);
        buffer[14] = counterA;
        buffer[15] = counterB;
        return true;
    }

    public static final boolean load() {
        totalA = ByteIo.readShort(buffer, 0);
        totalB = ByteIo.readShort(buffer, 2);
        totalC = ByteIo.readShort(buffer, 4);
        totalD = ByteIo.readShort(buffer, 6);
        totalE = ByteIo.readShort(buffer, 8);
        totalF = ByteIo.readShort(buffer, 10);
        totalG = ByteIo.readShort(buffer, 12);
        counterA = buffer[14];
        counterB = buffer[15];
        return true;
    }

    /**
     * Adds this match's GameState values to the totals. The casts wrap on overflow: 32767 + 1
     * becomes -32768.
     */
    public static final void tick() {
        totalA = (short)(totalA + GameState.scores[0]);
        totalB = (short)(totalB + GameState.shotX);
        totalC = (short)(totalC + GameState.shotY);
        totalD = (short)(totalD + GameState.period);
        totalE = (short)(totalE + GameState.clockSeconds);
        totalF = (short)(totalF + GameState.homeLongShots);
        totalG = (short)(totalG + GameState.awayFouls);
        // In phase 4 (final), gamesPlayed counts the match, and gamesWon counts it only when
        // scores[0] is above scores[1].
        if(GameState.turn == 4) {
            ++counterB;
            if(GameState.scores[0] > GameState.scores[1]) {
                ++counterA;
            }
        }

    }
}
