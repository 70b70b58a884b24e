/**
 * A player's record, parsed from 25 bytes.
 */
public final class PlayerRecord
{
    /** The player's name, zero terminated. */
    public byte[] name      = new byte[15];
    /**
     * Each stat is one signed byte, read from offsets 15 to 21 of the record.
     */
    public byte twoPointRating    = 0;
    /**
     * Ratings are Java signed bytes, so a stored value from 128 to 255 reads as -128 to -1.
     */
    public byte blockRating   = 0;
    public byte skin    = 0;
    public byte stealRating     = 0;
    public byte threePointRating     = 0;
    public byte hair      = 0;
    public byte insideBonus    = 0;
    /**
     * Read from offsets 23 and 24; byte 22 is not read by parse.
     */
    public short playerIndex    = 0;

    /** The player table (data entry 16), or null while records are read from the archive. */
    public static byte[] playerTable;

    /** Scratch buffer. */
    public static byte[] scratchBuffer = new byte[25];

    /**
     * Constructor.
     */
    public PlayerRecord()
    {
        // No setup is needed; the fields start with their default values.
        return;
    }

    /**
     * This function parses a player record.
     *
     * @param    r   Record buffer.
     */
    public final void parse(byte[] r)
    {
        // Get name data (trim whitespace from end of name).
        int index = 13;
        // The name takes at most 14 bytes (0 to 13); trailing spaces are trimmed, but at least one
        // byte is always kept, even if it is a space.
        for (; index > 0; index--)
        {
            // Check for ASCII spaces.
            if (r[index] != 32)
            {
                // index now marks the last byte that is not a space, so the copy length is index +
                // 1.
                break;
            }
        }

        // Copy length of name data.
        System.arraycopy(r, 0, this.name, 0, index + 1);

        // Null terminate string.
        this.name[index + 1] = 0;

        // Read the player's ratings.
        this.twoPointRating  = r[15];
        // Fields sit at fixed offsets, so the record layout must stay in step with these indexes.
        this.blockRating  = r[16];
        // Byte 14, between the name and the ratings, is not read here; ArchiveTest expects it to
        // hold the player's team index.
        this.skin = r[17];
        this.stealRating     = r[18];
        this.threePointRating      = r[19];
        this.hair   = r[20];
        // Offset 21 is the last stat. playerIndex at 23-24 must equal the record's position in the
        // table, as ArchiveTest checks.
        this.insideBonus    = r[21];
        // Only the 14-byte name and this 25-byte span are read, which matches the size of
        // scratchBuffer.
        this.playerIndex    = ByteIo.readShort(r, 23);
    }

    /**
     * This function loads the record data into the record buffer.
     *
     * @param    mode    1 to allocate a new buffer; otherwise the shared
     *                   buffer is used.
     */
    public static final void loadData(int mode)
    {
        // Check for initial data load.
        if (mode == 1)
        {
            // Allocate a buffer sized to the record data.
            PlayerRecord.playerTable = new byte[ResourceOffsets.resourceOffsets[17] - ResourceOffsets.resourceOffsets[16]];
        }
        else
        {
            // Use pre-allocated buffer for new data load.
            PlayerRecord.playerTable = Assets.archiveBuffer;
        }

        // Load the record data.
        Assets.readResource(1, 16, PlayerRecord.playerTable, 0, -1, 0);
    }

    /**
     * Clears the player table buffer.
     */
    public static final void clearBuffer()
    {
        // Dropping the reference frees a buffer allocated for this class; in shared-buffer mode it
        // only detaches the alias to Assets.archiveBuffer.
        PlayerRecord.playerTable = null;
    }
}
