/*
 * Builds four PNG palette chunks and uses them to decode recoloured copies of eleven image pages
 * into images[palette][index]. init() must run first, because it allocates the tables and fills
 * the CRC lookup. loadAll() calls buildPalettes(), then for each page gets the encoded bytes from
 * Assets into buffer, overwrites the palette chunk at offset 33 and decodes the result. Palettes 0
 * and 1 are made for every page except 5, palettes 2 and 3 for every page except 4 and 6. Loading
 * stops early whenever MainCanvas.pausedWhileLoading is set, and clearImages() and release() drop
 * the decoded images again.
 */
import javax.microedition.lcdui.Image;

public final class ImageLoader {
    /**
     * Maps each page slot to the id passed to Assets.buildAnimData; init() fills it with 0 to 10
     * in order.
     */
    public static byte[] indices;
    /**
     * A null entry means the page is not decoded yet, so loadAll() decodes only missing entries
     * and can pick up again after a pause.
     */
    public static Image[][] images;
    public static byte[] buffer;
    // One PNG PLTE chunk per palette variant, spliced into loaded pages.
    public static byte[][] paletteChunks;
    public static int[] crcTable;
    /**
     * Running CRC-32 state shared by buildPalettes() and updateCrc().
     */
    public static int crc;

    public static final void init() {
        indices = new byte[11];
        for (int i = indices.length - 1; i >= 0; --i) {
            indices[i] = (byte)i;
        }

        images = new Image[4][indices.length];
        crcTable = new int[256];
        buildCrcTable();
        paletteChunks = new byte[4][];
        for (int i = 0; i < 4; ++i) {
            // 252 bytes: a 4-byte length, a 4-byte type, 240 data bytes holding 80 RGB colours and
            // a 4-byte CRC.
            paletteChunks[i] = new byte[252];
        }
    }

    public static final void loadAll() {
        buildPalettes();
        // The pause flag is checked before each page and after each pair of decodes, so a pause
        // leaves images partly filled, and the entries already decoded are skipped on the next
        // call.
        if (MainCanvas.pausedWhileLoading) {
            return;
        }

        Assets.loadGroup(3);
        for (int i = indices.length - 1; i >= 0; --i) {
            if (i == 5) {
                continue;
            }
            if (MainCanvas.pausedWhileLoading) {
                return;
            }
            // Pages run from 10 down, so pages 10 and 9 come from group 3 and pages 8 to 0 from
            // group 2. The second loop calls loadGroup(3) again for the same reason.
            if (i == 8) {
                Assets.loadGroup(2);
            }

            // Both palettes of a page reuse this one buffer, because loadImage() overwrites only
            // its palette bytes before each decode.
            buffer = Assets.buildAnimData(indices[i], paletteChunks[0].length);
            if (images[0][i] == null) {
                loadImage(i, 0);
            }
            if (images[1][i] == null) {
                loadImage(i, 1);
            }

            if (MainCanvas.pausedWhileLoading) {
                return;
            }
            MainCanvas.advanceLoading(true);
        }

        if (MainCanvas.pausedWhileLoading) {
            return;
        }

        Assets.loadGroup(3);
        for (int i = indices.length - 1; i >= 0; --i) {
            if (i == 4 || i == 6) {
                continue;
            }
            if (MainCanvas.pausedWhileLoading) {
                return;
            }
            if (i == 8) {
                Assets.loadGroup(2);
            }

            buffer = Assets.buildAnimData(indices[i], paletteChunks[0].length);
            if (images[2][i] == null) {
                loadImage(i, 2);
            }
            if (images[3][i] == null) {
                loadImage(i, 3);
            }

            if (MainCanvas.pausedWhileLoading) {
                return;
            }
            MainCanvas.advanceLoading(true);
        }
    }

    public static final void loadImage(int index, int palette) {
        // Offset 33 lies just past the 8-byte PNG signature and the 25-byte IHDR chunk, so the
        // page's own palette chunk must sit right after IHDR and have the same 252-byte size.
        System.arraycopy(paletteChunks[palette], 0, buffer, 33, paletteChunks[palette].length);
        images[palette][index] = Assets.createImageFromBytes(buffer, 0, buffer.length);
    }

    public static final void clearFrom(int first) {
        for (int palette = first; palette < 4; ++palette) {
            for (int index = 0; index < indices.length; index++) {
                images[palette][index] = null;
            }
        }
    }

    public static final void clearImages() {
        // Drops the sprite image references of the four players, then palettes 2 and 3; palettes 0
        // and 1 stay decoded.
        for (int i = 0; i < 4; ++i) {
            Unit unit = MatchScreen.players[i];
            unit.motion.sprite.image = null;
        }

        clearFrom(2);
    }

    public static final void release() {
        clearFrom(0);
    }

    public static final void buildPalettes() {
        byte[] source = Assets.archiveBuffer;
        // Reads 1920 bytes, which is 480 colour entries of 4 bytes, into the shared archive
        // buffer.
        Assets.readResource(1, 0, source, 0, 1920, 0);
        // Palette index 0 to 3 stands for team one's player A and B, then team two's player A and
        // B.
        int[] kinds = new int[]{GameState.teamOnePlayerA.skin, GameState.teamOnePlayerB.skin, GameState.teamTwoPlayerA.skin, GameState.teamTwoPlayerB.skin};
        int[] variants = new int[]{GameState.teamOnePlayerA.hair, GameState.teamOnePlayerB.hair, GameState.teamTwoPlayerA.hair, GameState.teamTwoPlayerB.hair};

        for (int palette = 0; palette < 4; palette++) {
            // PLTE chunk header: length 240, then type "PLTE"
            paletteChunks[palette][0] = 0;
            paletteChunks[palette][1] = 0;
            paletteChunks[palette][2] = 0;
            paletteChunks[palette][3] = -16;
            paletteChunks[palette][4] = 80;
            paletteChunks[palette][5] = 76;
            paletteChunks[palette][6] = 84;
            paletteChunks[palette][7] = 69;

            // Skin 1 starts at colour entry 32, and any other skin starts at 64.
            int baseStart = kinds[palette] == 1 ? 32 : 64;
            int xStart;
            int yStart;
            // Palettes 0 and 1 use team one's colour slot 1, palettes 2 and 3 team two's slot 0,
            // and each colour step moves 32 entries from entry 160. Example: jersey colour 2 gives
            // yStart 224.
            if (palette < 2) {
                xStart = 160 + GameState.teamOne.trimColours[1] * 32;
                yStart = 160 + GameState.teamOne.jerseyColours[1] * 32;
            } else {
                xStart = 160 + GameState.teamTwo.trimColours[0] * 32;
                yStart = 160 + GameState.teamTwo.jerseyColours[0] * 32;
            }

            int accentStart;
            // Hair 3 and 2 pick entries 128 and 96, and any other value reuses the skin block.
            if (variants[palette] == 3) {
                accentStart = 128;
            } else if (variants[palette] == 2) {
                accentStart = 96;
            } else {
                accentStart = baseStart;
            }

            int offset = 8;

            // source colors are stored as 4 bytes in BGR order, the palette takes RGB
            int color;
            for (color = 0; color < 8; ++color) {
                paletteChunks[palette][offset] = source[(baseStart + color) * 4 + 2];
                paletteChunks[palette][offset + 1] = source[(baseStart + color) * 4 + 1];
                paletteChunks[palette][offset + 2] = source[(baseStart + color) * 4 + 0];
                offset += 3;
            }
            // Starting at 1 gives palette slots 0 to 7 from the base block and 8 to 14 from the
            // accent block. Slot 15 is fixed, then come 16 jersey, 16 trim and 32 shared colours:
            // 80 in all, exactly filling the 240 data bytes.
            for (color = 1; color < 8; ++color) {
                paletteChunks[palette][offset] = source[(accentStart + color) * 4 + 2];
                paletteChunks[palette][offset + 1] = source[(accentStart + color) * 4 + 1];
                paletteChunks[palette][offset + 2] = source[(accentStart + color) * 4 + 0];
                offset += 3;
            }

            paletteChunks[palette][offset + 0] = -1;
            paletteChunks[palette][offset + 1] = -83;
            paletteChunks[palette][offset + 2] = 53;
            offset += 3;

            for (color = 0; color < 16; ++color) {
                paletteChunks[palette][offset] = source[(yStart + color) * 4 + 2];
                paletteChunks[palette][offset + 1] = source[(yStart + color) * 4 + 1];
                paletteChunks[palette][offset + 2] = source[(yStart + color) * 4 + 0];
                offset += 3;
            }
            for (color = 0; color < 16; ++color) {
                paletteChunks[palette][offset] = source[(xStart + color) * 4 + 2];
                paletteChunks[palette][offset + 1] = source[(xStart + color) * 4 + 1];
                paletteChunks[palette][offset + 2] = source[(xStart + color) * 4 + 0];
                offset += 3;
            }
            for (color = 0; color < 32; ++color) {
                paletteChunks[palette][offset] = source[color * 4 + 2];
                paletteChunks[palette][offset + 1] = source[color * 4 + 1];
                paletteChunks[palette][offset + 2] = source[color * 4 + 0];
                offset += 3;
            }

            // chunk CRC over type and data
            crc = -1;
            // Covers the type and data, bytes 4 to 247, which is the chunk length minus the 4
            // length bytes and the 4 CRC bytes. The start value -1 and the final XOR are the
            // standard CRC-32 conditioning.
            updateCrc(paletteChunks[palette], 4, paletteChunks[palette].length - 8);
            crc ^= -1;
            // The CRC is stored big-endian in the last four bytes, as PNG requires.
            paletteChunks[palette][paletteChunks[palette].length - 4] = (byte)((crc & -16777216) >>> 24);
            paletteChunks[palette][paletteChunks[palette].length - 3] = (byte)((crc & 16711680) >>> 16);
            paletteChunks[palette][paletteChunks[palette].length - 2] = (byte)((crc & 0xff00) >>> 8);
            paletteChunks[palette][paletteChunks[palette].length - 1] = (byte)(crc & 255);

        }
    }

    public static final void buildCrcTable() {
        int length = crcTable.length;

        for (int i = 0; i < length; ++i) {
            int value = i;

            for (int bit = 0; bit < 8; ++bit) {
                if ((value & 1) == 1) {
                    // Reflected CRC-32 polynomial, so each entry is the CRC of one byte value.
                    value = value >>> 1 ^ 0xedb88320;
                } else {
                    value >>>= 1;
                }
            }

            crcTable[i] = value;
        }
    }

    public static final void updateCrc(byte[] data, int offset, int length) {
        for (int i = offset; i < length + offset; ++i) {
            // Masking with 255 keeps only the low byte, so the sign extension of data[i] cannot
            // affect the table index.
            crc = crc >>> 8 ^ crcTable[(crc ^ data[i]) & 255];
        }
    }
}
