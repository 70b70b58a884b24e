/*
 * Reads entries from three packed resource archives and turns them into images or raw bytes.
 * readResource finds an entry through an offset table and streams a byte range of it into a
 * destination array. loadGroup uses it to fill the shared archiveBuffer with a fixed range of
 * entries and records which range in loadedGroup. loadImages and buildAnimData cut entries out of
 * archiveBuffer, and may splice extra bytes after a 33-byte header in scratchBuffer. initBuffers
 * must run first, since every other method uses the arrays it creates.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Assets implements TableOffsets, ResourceOffsets, ImageOffsets {
    /**
     * Any failure to decode prints a message and returns null, so callers store null instead of
     * catching an exception.
     */
    public static final Image createImageFromBytes(byte[] bytes, int offset, int length)
    {
        try
        {
            return Image.createImage(bytes, offset, length);
        }
        catch (Exception e)
        {
            System.out.println(new StringBuffer().append("Can't load image from array with length ").append(offset).append(" ").append(length).toString());

            return null;
        }
    }

    public static final Image loadImage(int group, int index)
    {
        // Reads the whole entry into archiveBuffer at 0 without updating loadedGroup. A failed
        // read returns -1, which makes decoding fail and yields null.
        int length = readResource(group, index, archiveBuffer, 0, -1, 0);
        return createImageFromBytes(archiveBuffer, 0, length);
    }

    public static final void initBuffers()
    {
        scratchBuffer = new byte[4096];
        archiveBuffer = new byte[25600];
        images = new Image[17];
        markerImages = new Image[7];
        loadedGroup = -1;
        archiveNames = new String[3];
        // The order fixes readResource's group numbers: 0, 1 and 2 select these archives in this
        // order.
        archiveNames[0] = "/anims.mrg";
        archiveNames[1] = "/data.mrg";
        archiveNames[2] = "/images.mrg";
    }

    /**
     * Copies an entry of the loaded archive into the scratch buffer, leaving a gap
     * of the given size after its 33-byte header.
     */
    public static final byte[] buildAnimData(int index, int gap)
    {
        int length;
        if (index == 10)
        {
            // Entry 10 is the last of archive 0's 11 entries, so it runs to that archive's end at
            // 18069, the same size readResource uses.
            length = 18069 - offsets[index];
        }
        else
        {
            length = offsets[index + 1] - offsets[index];
        }

        int shift = 0;
        if (loadedGroup == 3)
        {
            // Group 3 holds archive 0 from entry 9 onward at buffer position 0, so offsets are
            // rebased. If entry 9 began at 1000, entry 10 at 1500 would sit at 500.
            shift = -offsets[9];
        }

        System.arraycopy(archiveBuffer, offsets[index] + shift, scratchBuffer, 0, 33);
        System.arraycopy(archiveBuffer, offsets[index] + 33 + shift, scratchBuffer, 33 + gap, length - 33);

        // The shared buffer itself is returned, so the next call or loadImages overwrites the
        // result.
        return scratchBuffer;
    }

    /**
     * Reads part of an archive entry into dest; a length of -1 reads the whole entry.
     */
    public static final int readResource(int group, int index, byte[] dest, int offset, int length, int destOffset)
    {
        int[] table = null;
        int count;
        int archiveSize;
        switch (group)
        {
            case 0:
                table = offsets;
                count = 11;
                archiveSize = 18069;
                break;
            case 1:
                table = resourceOffsets;
                count = 32;
                archiveSize = 41618;
                break;
            case 2:
                table = imageOffsets;
                count = 29;
                archiveSize = 56425;
                break;
            default:
                return -1;
        
        }

        if (length == -1)
        {
            // A whole-entry length is the gap to the next entry's start. An index at or past the
            // last entry is clamped to the last one, which runs to the archive end.
            if (index < count - 1)
            {
                length = table[index + 1] - table[index];
            }
            else
            {
                index = count - 1;
                length = archiveSize - table[index];
            }
        }

        try
        {
            InputStream stream = GameController.midlet.getClass().getResourceAsStream(archiveNames[group]);
            stream.skip(table[index] + offset);

            int read;
            int chunk;
            // A single read may return fewer bytes than asked, so reading repeats until length
            // bytes arrive or the stream ends. The count actually read is returned.
            for (read = stream.read(dest, destOffset, length); read < length && (chunk = stream.read(dest, destOffset + read, length - read)) != -1; read += chunk)
            {
                ;
            }

            stream.close();

            return read;
        }
        catch (Exception e)
        {
            // A missing archive, or a dest too short for destOffset plus length, ends here with
            // -1.
            return -1;
        }
    }

    public static final void loadImages()
    {
        // images[0] marks the images as loaded, so the archive is read only once.
        if (images[0] == null)
        {
            loadGroup(1);

            for (int i = 10; i >= 0; --i)
            {
                images[i] = createImageFromBytes(archiveBuffer, imageOffsets[i], imageOffsets[i + 1] - imageOffsets[i]);
            }

            // Three 24-byte palette chunks are read to the end of the archive buffer.
            int paletteStart = archiveBuffer.length - 72;
            readResource(1, 1, archiveBuffer, 0, 72, paletteStart);
            // Entry 11's header goes to scratch position 0 and its body to 57, leaving a 24-byte
            // gap at 33 for each chunk, as buildAnimData does with gap 24. Entries 11 to 13 must
            // end before paletteStart, because those buffer bytes were just overwritten.
            int length = imageOffsets[12] - imageOffsets[11];

            int palette;
            System.arraycopy(archiveBuffer, imageOffsets[11], scratchBuffer, 0, 33);
            System.arraycopy(archiveBuffer, 33 + imageOffsets[11], scratchBuffer, 24 + 33, length - 33);

            for (palette = 2; palette >= 0; --palette)
            {
                System.arraycopy(archiveBuffer, paletteStart + palette * 24, scratchBuffer, 33, 24);
                markerImages[palette] = createImageFromBytes(scratchBuffer, 0, scratchBuffer.length);
            }

            length = imageOffsets[13] - imageOffsets[12];
            System.arraycopy(archiveBuffer, imageOffsets[12], scratchBuffer, 0, 33);
            System.arraycopy(archiveBuffer, 33 + imageOffsets[12], scratchBuffer, 24 + 33, length - 33);

            for (palette = 2; palette >= 0; --palette)
            {
                System.arraycopy(archiveBuffer, paletteStart + palette * 24, scratchBuffer, 33, 24);
                markerImages[palette + 3] = createImageFromBytes(scratchBuffer, 0, scratchBuffer.length);
            }

            length = imageOffsets[14] - imageOffsets[13];
            // Entry 13 needs no chunk and is decoded in place.
            markerImages[6] = createImageFromBytes(archiveBuffer, imageOffsets[13], length);
        }
    }

    /**
     * Overwrites archiveBuffer from 0 with a fixed range of entries. These group numbers are not
     * readResource's, and values other than 1 to 6 read nothing.
     */
    public static final void loadGroup(int group)
    {
        loadedGroup = group;
        if (loadedGroup == 1)
        {
            readResource(2, 0, archiveBuffer, -1, imageOffsets[14], 0);
        }
        else if (loadedGroup == 2)
        {
            readResource(0, 0, archiveBuffer, -1, offsets[9], 0);
        }
        else if (loadedGroup == 3)
        {
            readResource(0, 9, archiveBuffer, 0, 18069 - offsets[9], 0);
        }
        else if (loadedGroup == 4)
        {
            readResource(1, 4, archiveBuffer, 0, resourceOffsets[11 + GameController.localeIndex] - resourceOffsets[4], 0);
        }
        else if (loadedGroup == 5)
        {
            int index = 17 + GameController.localeIndex;
            readResource(2, index, archiveBuffer, 0, imageOffsets[index + 2] - imageOffsets[index], 0);
        }
        else if (loadedGroup == 6)
        {
            readResource(2, 14, archiveBuffer, 0, imageOffsets[16] - imageOffsets[14], 0);
        }
    }

    public static Image[] images;
    public static Image[] markerImages;
    public static String[] archiveNames;
    public static byte[] scratchBuffer;
    /**
     * 25600 bytes; loadImages also keeps its three 24-byte chunks in the last 72.
     */
    public static byte[] archiveBuffer;
    


    /**
     * -1 until loadGroup runs; buildAnimData rebases offsets when it is 3.
     */
    public static int loadedGroup;

    
}
