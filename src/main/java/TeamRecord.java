/**
 * Team record, parsed from 24 bytes: 0-13 name, 14-17 short name (both zero padded), 18-19 trim
 * and 20-21 jersey colour sets (index 1 for team one, 0 for team two), 22-23 unused. teamIndex,
 * firstPlayerIndex and playerCount are set by ByteIo.load.
 */
public final class TeamRecord {
    /** Raw team table (count plus records) that ByteIo.load parses instead of the archive. */
    public static byte[] sharedBytes = null;
    /**
     * Each name array is one byte longer than the bytes copied into it, so a zero byte always
     * follows even a name that fills every byte.
     */
    public byte[] name = new byte[15];
    public byte[] shortName = new byte[5];
    public byte[] trimColours = new byte[2];
    public byte[] jerseyColours = new byte[2];
    /** Index of the team in ByteIo.teams. */
    public byte teamIndex;
    /** Index of the team's first player record. */
    public short firstPlayerIndex;
    /** Number of player records of the team. */
    public byte playerCount;

    /**
     * r must hold at least 22 bytes; bytes 22 and 23 are never read.
     */
    public TeamRecord(byte[] r) {
        // The caller reuses r for every team, so the bytes are copied.
        System.arraycopy(r, 0, name, 0, 14);
        System.arraycopy(r, 14, shortName, 0, 4);
        trimColours[0] = r[18];
        trimColours[1] = r[19];
        jerseyColours[0] = r[20];
        jerseyColours[1] = r[21];
    }
}
