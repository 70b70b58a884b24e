import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text renderer.  It draws strings from a glyph image, supports multiple
 * lines and line wrapping, and handles extra characters outside the regular
 * glyph range through separate offset and width tables.
 */
public final class TextRenderer
{
    /** Shared glyph metrics table. */
    public static short[] primaryGlyphMetrics;

    /** Second shared glyph metrics table. */
    public static short[] secondaryGlyphMetrics;

    /**
     * Codes of the extra characters outside the regular glyph range, in the
     * same order as their offset and width tables.
     */
    public static final byte[] charCodes =
    {
        -95, -65, -63, -60, -56, -55, -45, -38, -33, -32, -31, -28, -25, -24, -23, -22,
        -19, -13, -10, -7, -6, -4, -47, -15, -20
    };

    /** Offset of each extra character glyph in the glyph image. */
    public static final int[][] offsetTables =
    {
        {420, 422, 427, 433, 439, 444, 449, 455, 461, 467, 472, 477, 482, 487, 492, 497, 502, 505, 510, 515, 520, 525, 530, 536, 542},
        {402, 403, 407, 413, 419, 425, 431, 437, 443, 448, 453, 458, 463, 468, 473, 478, 483, 485, 490, 495, 500, 505, 510, 515, 520}
    };

    /** Width of each extra character glyph. */
    public static final int[][] advanceTables =
    {
        {2, 5, 6, 6, 5, 5, 6, 6, 6, 5, 5, 5, 5, 5, 5, 5, 3, 5, 5, 5, 5, 5, 6, 6, 3},
        {1, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 5, 5, 5, 5, 5, 5, 5, 2}
    };

    /**
     * Fills both metric tables. The glyph sheets (images 7 and 9 for the primary font, 8 and 10 for
     * the secondary one) hold codes 33 to 126 side by side at these widths from x 0, skipping over
     * the extra characters' block given by offsetTables.
     */
    static
    {
        // Glyph widths of DejaVu Sans Bold 9 px (primary) and DejaVu Sans 9 px (secondary); digits
        // share one width so that numbers keep their place.
        byte[][] widths =
        {
            {2, 3, 6, 5, 8, 7, 1, 3, 3, 5, 5, 2, 3, 2, 3, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 2, 2, 6, 6, 6, 4, 8, 7, 5, 6, 6, 5, 5, 6, 7, 2, 3, 6, 5, 7, 6, 6, 5, 6, 6, 5, 6, 6, 7, 9, 7, 6, 6, 3, 3, 3, 4, 5, 2, 5, 5, 4, 5, 5, 4, 5, 5, 2, 3, 5, 2, 8, 5, 5, 5, 5, 4, 4, 3, 5, 6, 8, 6, 6, 4, 4, 1, 4, 6},
            {1, 3, 6, 5, 8, 6, 1, 2, 2, 5, 5, 1, 2, 1, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 6, 6, 6, 4, 8, 6, 5, 5, 5, 4, 4, 5, 5, 1, 2, 5, 4, 6, 5, 5, 4, 5, 5, 5, 5, 5, 6, 7, 6, 5, 5, 2, 3, 2, 4, 5, 2, 4, 4, 4, 4, 4, 4, 4, 4, 1, 2, 4, 1, 7, 4, 4, 4, 4, 3, 3, 4, 4, 5, 7, 5, 5, 4, 3, 1, 3, 6}
        };
        // Line height and space width of each font.
        int[][] sizes = {{12, 3}, {11, 2}};
        short[][] metrics = new short[2][];

        for (int font = 0; font < 2; font++)
        {
            short[] m = metrics[font] = new short[2 + 2 * widths[font].length];
            m[0] = (short)sizes[font][0];
            m[1] = (short)sizes[font][1];
            int extrasStart = offsetTables[font][0];
            int extrasEnd = offsetTables[font][24] + advanceTables[font][24];

            for (int i = 0, x = 0; i < widths[font].length; i++)
            {
                // A glyph that would overlap the extra characters goes after them.
                if (x + widths[font][i] > extrasStart && x < extrasEnd)
                {
                    x = extrasEnd;
                }
                m[2 + 2 * i] = (short)x;
                m[3 + 2 * i] = widths[font][i];
                x += widths[font][i];
            }
        }

        primaryGlyphMetrics = metrics[0];
        secondaryGlyphMetrics = metrics[1];
    }

    /** Glyph image. */
    public Image glyphImage = null;

    /** Short array containing the metrics for each glyph. */
    public short[] glyphMetrics = null;

    /** Height of each line. */
    public int lineHeight;

    /** Offset of each line. */
    public short[] lineStarts = null;

    /** Line buffer. */
    public byte[] lineBuffer = null;

    /** Use stored line start info. */
    public boolean useStoredLines = false;

    //----------------------------------------------------------------
    // TextRenderer class members
    //----------------------------------------------------------------

    /** Static scratch rect used for drawing string. */
    public static Rect scratchRect;

    /** Glyph offsets. */
    private int[] glyphOffsets;

    /** Glyph advances (width). */
    private int[] advances;

    /**
     * Constructor.  Performs general initialization of required
     * variables.
     *
     * @param    glyphImageResource    Font glyph image resource index.
     * @param    glyphMetrics          Glyph metrics.
     * @param    glyphIndex            Character glyph set index.
     */
    public TextRenderer(int glyphImageResource, short[] glyphMetrics, int glyphIndex)
    {
        // Set font glyph image.
        this.glyphImage = Assets.images[glyphImageResource];

        // Assign glyph metrics.
        this.glyphMetrics = glyphMetrics;

        // Height of one line in the current font.
        this.lineHeight = this.glyphMetrics[0];

        // Allocate space for line starting offsets and temporary line buffer.
        this.lineStarts = new short[100];
        // Both buffers hold 100 entries; drawWrapped stores the text length in lineStarts[99], so
        // at most 99 line starts fit, and one line copied into lineBuffer must be shorter than 100
        // bytes to leave room for its terminator.
        this.lineBuffer = new byte[100];

        // Assign glyph offset and advance tables.
        this.glyphOffsets = TextRenderer.offsetTables[glyphIndex];
        // glyphIndex picks a row of the extra-character tables, so it must be 0 or 1; each row
        // lines up entry for entry with charCodes.
        this.advances = TextRenderer.advanceTables[glyphIndex];
    }

    /**
     * Initialize the scratch rectangle used for drawing strings.
     */
    public static final void initScratchRect()
    {
        // Must run before any drawString call, since drawString clips each glyph through this
        // shared rectangle; sharing it also means drawing is not reentrant across threads.
        TextRenderer.scratchRect = new Rect();
    }

    /**
     * Find the index of the specified character.
     *
     * @param    charCode  Character code to search for.
     *
     * @return   Index of the specified character, or -1 if not found.
     */
    private static int findCharIndex(byte charCode)
    {
        // Start with invalid character index.
        int charIndex = -1;

        // Search for the character index of the specified character code.
        for (int i = 0; i < TextRenderer.charCodes.length; i++)
        {
            // Test for a character code match.
            if (TextRenderer.charCodes[i] == charCode)
            {
                // Store the character index.
                charIndex = i;
                // The first match wins, so a duplicate code in charCodes would shadow every later
                // entry.
                break;
            }
        }

        // Linear scan over 25 entries per lookup; the result indexes glyphOffsets and advances
        // directly.
        return charIndex;
    }

    /**
     * Render the specified string at the specified screen offset.
     *
     * @param    g                Device context.
     * @param    str              Input string to render.
     * @param    screenX          Screen x-coordinate to draw at.
     * @param    screenY          Screen y-coordinate to draw at.
     * @param    bounds           Bounding rectangle in which to draw string.
     * @param    textRenderer     Text renderer used to draw string.
     */
    public static final void drawString(Graphics g, byte[] str, int screenX, int screenY, Rect bounds, TextRenderer textRenderer)
    {
        // Check for possible null data.
        if ((textRenderer.glyphImage == null) || (textRenderer.glyphMetrics == null))
        {
            // No setup to draw string data.
            return;
        }

        // Whether the first tab still takes the leftover space.
        boolean justified = true;

        // For each character in the string.
        for (int y = bounds.y + screenY, x0 = bounds.x + screenX, extraIndex = 0, curChar = 0, lineStart = 0, len = ByteStrings.length(str); curChar < len; ++curChar)
        {
            // Check for active drawing within rectangle bounds.
            if ((y + textRenderer.lineHeight >= bounds.y) && (y <= bounds.bottom))
            {
                // Get current character code.
                byte charCode = str[curChar];

                // Check for special character mapped to valid character.
                if (charCode == -96)
                {
                    // Use regular space for special character.
                    charCode = 32;
                }

                // Compute current character index.
                int charIndex = (charCode - 32);

                // Compute relative offset to metric width of current character.
                int offset = (charIndex * 2);

                //Checks for valid character.
                if ((charIndex >= 0) && (offset < textRenderer.glyphMetrics.length))
                {
                    // Get the width of the current character in the current font.
                    short charWidth = textRenderer.glyphMetrics[offset + 1];

                    //Check for null space character.
                    if (charCode != 32)
                    {
                        // Set drawing region in which to clip.
                        TextRenderer.scratchRect.setBounds(x0, y, charWidth, textRenderer.lineHeight);

                        // Check for drawing area intersection.
                        if (TextRenderer.scratchRect.intersect(bounds) == true)
                        {
                            // Set clipping region using scratch rectangle.
                            g.setClip(TextRenderer.scratchRect.x, TextRenderer.scratchRect.y, TextRenderer.scratchRect.width, TextRenderer.scratchRect.height);

                            // Draw image (of entire font) at offset of current character.
                            g.drawImage(textRenderer.glyphImage, x0 - textRenderer.glyphMetrics[offset], y, Graphics.LEFT | Graphics.TOP);
                        }
                    }

                    // Increment drawing offset to draw next character after the current width.
                    x0 = x0 + charWidth + 1;
                }
                else
                {
                    //Check for new-line character.
                    if (charCode == 10)
                    {
                        // Move down by line height.
                        y = y + textRenderer.lineHeight;

                        // Set beginning of line in which to write next character.
                        x0 = bounds.x + screenX;

                        // Tabs and centring on the new line measure that line.
                        lineStart = curChar + 1;
                        justified = true;
                    }
                    else
                    {
                        //Check for tabs.
                        if (charCode == 9)
                        {
                            // Tab spacing is measured on the line that holds the tab.
                            int totalWidth = TextRenderer.measureLine(str, lineStart, textRenderer);
                            // numTabs is at least 1 here because the current character is itself a
                            // tab.
                            int numTabs = TextRenderer.countTabs(str, lineStart, textRenderer);
                            // Space left over for the line, e.g. width 120, screenX 10 and text
                            // width 80 give 30; with 4 tabs each tab adds 7 and the first one adds
                            // the remainder 2.
                            int availableWidth = (bounds.width - screenX);

                            // Figure out how much extra space there is for justification.
                            x0 = x0 + ((availableWidth - totalWidth) / numTabs);

                            // Add leftover to the first tab.
                            if (justified == true)
                            {
                                // Add leftover to first tab.
                                x0 = x0 + ((availableWidth - totalWidth) % numTabs);

                                // Only the first tab on a line takes the remainder, so the
                                // shares sum exactly to the leftover.
                                justified = false;
                            }
                        }
                        else
                        {
                            //Check for carriage return (center).
                            if (charCode == 13)
                            {
                                // Find the width of the string.
                                int totalWidth = measureLine(str, lineStart, textRenderer);
                                // Centering uses the same available width as tabs; a line that is
                                // too wide or leaves only one pixel stays left aligned.
                                int availableWidth = (bounds.width - screenX);

                                // Center string if possible.
                                if ((availableWidth - totalWidth) > 1)
                                {
                                    // Move drawing location to center.
                                    x0 = x0 + ((availableWidth - totalWidth) / 2);
                                }
                            }
                            else
                            {
                                // Find offset of current character in font.
                                extraIndex = findCharIndex((byte)(charCode & 0xFF));

                                // Check integrity of found character.
                                if (extraIndex != -1)
                                {
                                    // Get width of current character.
                                    int w0 = textRenderer.advances[extraIndex];

                                    // Set drawing region in which to clip.
                                    TextRenderer.scratchRect.setBounds(x0, y, w0, textRenderer.lineHeight);

                                    // Check for drawing area intersection.
                                    if (TextRenderer.scratchRect.intersect(bounds) == true)
                                    {
                                        // Set clipping region using scratch rectangle.
                                        g.setClip(TextRenderer.scratchRect.x, TextRenderer.scratchRect.y, TextRenderer.scratchRect.width, TextRenderer.scratchRect.height);

                                        // Draw image (of entire font) at offset of current character.
                                        g.drawImage(textRenderer.glyphImage, x0 - textRenderer.glyphOffsets[extraIndex], y, Graphics.LEFT | Graphics.TOP);
                                    }

                                    // Increment drawing offset to draw next character after the current width.
                                    x0 = x0 + w0 + 1;
                                }
                                else
                                {
                                    // Characters outside both tables take no horizontal space and
                                    // are only logged.
                                    System.out.println("Char not found :- " + (char)(charCode) + ", " + (charCode & 0xFF));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Render the specified string at the specified screen offset,
     * allowing for word-wrap.
     *
     * @param    g                 Device context.
     * @param    str               Input string to render.
     * @param    offsetX           Screen x-coordinate to draw at.
     * @param    offsetY           Screen y-coordinate to draw at.
     * @param    bounds            Bounding rectangle in which to draw string.
     * @param    offset            Line mode: -1 splits and stores the lines,
     *                             -2 draws from the stored lines.
     * @param    textRenderer      Text renderer used to draw string.
     *
     * @return   Flag indicating whether output lines are off-screen.
     */
    public static final byte drawWrapped(Graphics g, byte[] str, int offsetX, int offsetY, Rect bounds, int offset, TextRenderer textRenderer)
    {
        // Width allocated for text.
        int restrictWidth = bounds.width - offsetX;

        // Retain data to use for scrollable area.
        int orgX = offsetX;
        // orgY is the moving draw position, while offsetY is kept for the border and the return
        // flags.
        int orgY = offsetY;

        // Line offset information.
        int centered = 0, lineEnd = 0, last = 0, boxed = 0;

        // Compute first line based on offset.
        int lineIndex = Math.abs(offsetY / textRenderer.lineHeight);

        // Checks for split lines.
        if (offset == -1)
        {
            // Parse line start indices into text string.
            TextRenderer.splitLines(str, restrictWidth, textRenderer);

            // Set storage flag.
            textRenderer.useStoredLines = true;

            // Set last value.
            textRenderer.lineStarts[99] = (short)ByteStrings.length(str);

            return (byte)0;
        }
        else
        {
            // Check for drawing from stored lines.
            if (offset == -2)
            {
                // All lines should already be split.
                textRenderer.useStoredLines = true;

                // Text length stored when the lines were split.
                last = textRenderer.lineStarts[99];

                // Remainder offset into the first visible line.
                orgY = orgY % textRenderer.lineHeight;
            }
            else
            {
                // Compute lines on-the-fly.
                textRenderer.useStoredLines = false;

                // Text length to consume.
                last = ByteStrings.length(str);
            }
        }

        // Compute start line.
        offset = ((orgY < -textRenderer.lineHeight) ? textRenderer.lineStarts[lineIndex] : 0);

        // Check for modifier characters.
        if (str[0] == 13)
        {
            // A leading 13 centers every wrapped line; drawString sees it again because it is put
            // back at the front of each lineBuffer.
            centered = 1;

            // Skip this character during regular print.
            if (offset == 0)
            {
                // offset is 0 only when drawing from the start, so the marker byte is skipped only
                // there; a stored start taken from lineStarts already lies past the markers.
                ++offset;
            }

            // Reading str[1] assumes the text has at least two bytes after a leading marker.
            if (str[1] == 8)
            {
                // A leading 8 after the centering marker turns on the black background and the
                // border.
                boxed = 1;

                // Skip this character during regular print.
                if (offset == 1)
                {
                    ++offset;
                }
            }
        }
        else if (str[0] == 8)
        {
            // Markers may appear in either order; both orders set the same flags.
            boxed = 1;

            // Skip this character during regular print.
            if (offset == 0)
            {
                // Same skip as for the centering marker, so the marker byte is never drawn as
                // text.
                ++offset;
            }

            // Reading str[1] assumes the text has at least two bytes after a leading marker.
            if (str[1] == 13)
            {
                // A centering marker in second place is handled the same as in first place.
                centered = 1;

                // Skip this character during regular print.
                if (offset == 1)
                {
                    // The second marker is skipped only when the first one was, keeping offset on
                    // the first text byte.
                    ++offset;
                }
            }
        }

        // Place holder for clipping area.
        Rect rect = new Rect();

        // Check for background fill modifier (\b).
        if (boxed == 1)
        {
            // Set erasing color.
            g.setColor(0);

            // Set clipped region.
            rect.setBounds(bounds.x + orgX, bounds.y + orgY, bounds.width, textRenderer.lineHeight / 2);

            // Check for visible clip rect.
            if (rect.intersect(bounds) == true)
            {
                // Set clipping region.
                g.setClip(rect.x, rect.y, rect.width, rect.height);

                // Clear entire line.
                g.fillRect(bounds.x + orgX, bounds.y + orgY, bounds.width, textRenderer.lineHeight / 2);
            }

            // Modify offset accordingly to account for filled region.
            orgY += textRenderer.lineHeight / 2;
        }

        // Check for text to be printed.
        do
        {
            // Check for no stored line starts.
            if (textRenderer.useStoredLines == false)
            {
                // Find acceptable length.
                lineEnd = findLineBreak(str, offset, restrictWidth, textRenderer);
            }
            else
            {
                // Continuing from where we left off last print.
                offset = textRenderer.lineStarts[lineIndex];

                // Increment index into stored lines.
                ++lineIndex;

                // Get offset of next line.
                lineEnd = textRenderer.lineStarts[lineIndex] - 1;
            }

            // Store part of current text.
            System.arraycopy(str, offset, textRenderer.lineBuffer, 0, lineEnd - offset);

            // Null terminate.
            textRenderer.lineBuffer[lineEnd - offset] = (byte)0;

            // Check for background fill modifier (\b).
            if (boxed == 1)
            {
                // Set erasing color.
                g.setColor(0);

                // Set clipped region.
                rect.setBounds(bounds.x + orgX, bounds.y + orgY, bounds.width, textRenderer.lineHeight);

                // Check for visible clip rect.
                if (rect.intersect(bounds) == true)
                {
                    // Set clipping region.
                    g.setClip(rect.x, rect.y, rect.width, rect.height);

                    // Clear entire line.
                    g.fillRect(bounds.x + orgX, bounds.y + orgY, bounds.width, textRenderer.lineHeight);
                }
            }

            // Check for centering modifier (\r).
            if (centered == 1)
            {
                // Add in initial skipped character.
                ByteStrings.insertChar(textRenderer.lineBuffer, 0, (byte)13);
            }

            // Draw text.
            TextRenderer.drawString(g, textRenderer.lineBuffer, orgX, orgY, bounds, textRenderer);

            // lineEnd points at the break byte (a space, newline or end), so the next line starts one
            // past it and the break byte itself is never drawn.
            offset = lineEnd;

            // Increment print-line.
            offset++;

            // Move down to next line.
            orgY += textRenderer.lineHeight;
        }
        while ((orgY <= bounds.height) && (lineEnd < last));

        // Check for background fill modifier (\b).
        if (boxed == 1)
        {
            // Set erasing color.
            g.setColor(0);

            // Set clipped region.
            rect.setBounds(bounds.x + orgX, bounds.y + orgY, bounds.width, textRenderer.lineHeight / 2);

            // Check for visible clip rect.
            if (rect.intersect(bounds) == true)
            {
                // Set clipping region.
                g.setClip(rect.x, rect.y, rect.width, rect.height);

                // Clear last bit of line.
                g.fillRect(bounds.x + orgX, bounds.y + orgY, bounds.width, textRenderer.lineHeight / 2);
            }

            // Modify offset accordingly to account for filled region.
            orgY += textRenderer.lineHeight / 2;

            // Set border color.
            g.setColor(240, 240, 240);

            // Set clipped region covering the drawn text.
            rect.setBounds(bounds.x + offsetX, bounds.y + offsetY, bounds.width, orgY);

            // Check for visible clip rect.
            if (rect.intersect(bounds) == true)
            {
                // Set clipping region, including the border's last pixel.
                g.setClip(rect.x, rect.y, rect.width + 1, rect.height + 1);

                // Draw border around the text.
                g.drawRect(bounds.x, bounds.y, bounds.width, orgY);
            }
        }

        // Bit 1 means text starts above the area and bit 2 means it runs past the bottom, so a
        // value of 3 means the text can scroll both ways.
        byte retVal = (byte)0;

        // Check for invalid screen locations.
        if (offsetY < 0)
        {
            // Out of screen to the top.
            retVal = (byte)1;
        }

        // orgY here includes the half line of padding added when the background is on.
        if (orgY > bounds.height)
        {
            // Beyond the bottom of the screen.
            retVal |= (byte)2;
        }

        // Splitting mode always returns 0 early and never reaches here.
        return retVal;
    }

    /**
     * Measure total width of provided string.
     *
     * @param    str               Input string.
     * @param    from              Index of the line's first byte.
     * @param    textRenderer      Text renderer.
     *
     * @return   Total width of rendered string.
     */
    public static final int measureLine(byte[] str, int from, TextRenderer textRenderer)
    {
        // Width of input string.
        int w = 0;

        // For each character in the string.
        for (int x = from, len = ByteStrings.length(str); x < len; ++x)
        {
            // Check for end of line.
            if ((str[x] == 10) || (str[x] == 0))
            {
                // End of line has been reached.
                break;
            }

            // Get current character code.
            byte charCode = str[x];

            // Check for special character mapped to valid character.
            if (charCode == -96)
            {
                // Use regular space for special character.
                charCode = 32;
            }

            // Compute current character index.
            int charIndex = (charCode - 32);

            // Compute relative offset to metric width of current character.
            int offset = (charIndex * 2);

            //Checks for valid character.
            if ((charIndex >= 0) && (offset < textRenderer.glyphMetrics.length))
            {
                // Get the width of the current character in the current font.
                w = w + textRenderer.glyphMetrics[offset + 1] + 1;
            }
            else
            {
                // Find index of current character in font.
                int extraIndex = findCharIndex((byte)(charCode & 0xFF));

                // Extra characters add their table width and the one-pixel gap, as drawString
                // advances after each glyph.
                if (extraIndex != -1)
                {
                    // A code in neither table adds no width, matching drawString, which skips it.
                    w = w + textRenderer.advances[extraIndex] + 1;
                }
            }
        }

        // Width stops at the next newline or zero byte, so only the line starting at from is
        // measured.
        return w;
    }

    /**
     * Count number of tabs in a single row of text.
     *
     * @param    str               Input string.
     * @param    from              Index of the line's first byte.
     * @param    textRenderer      Text renderer.
     *
     * @return   Number of tabs on this line.
     */
    public static final int countTabs(byte[] str, int from, TextRenderer textRenderer)
    {
        // Number of tabs in current line.
        int t = 0;

        // For each character in the string.
        for (int x = from, len = ByteStrings.length(str); x < len; ++x)
        {
            // Tabs.
            if (str[x] == 9)
            {
                // Counting stops at the same end-of-line bytes as measureLine, so both describe
                // the same line.
                t++;
            }
            else
            {
                // There are two end of line characters: \n and \0.
                if ((str[x] == 10) || (str[x] == 0))
                {
                    // We've reached the end of this line.
                    break;
                }
            }
        }

        // Zero is returned for a line with no tabs; callers divide by this value.
        return t;
    }

    /**
     * Generates line breaks in text string.
     *
     * @param    str               Input string.
     * @param    offset            Start location of string to scan.
     * @param    wrapWidth         Total width to allow.
     * @param    textRenderer      Text renderer.
     *
     * @return   Index at which the line breaks.
     */
    public static final int findLineBreak(byte[] str, int offset, int wrapWidth, TextRenderer textRenderer)
    {
        //Total width of text.
        int widthSum = 0;

        // Reduce the usable width by four pixels.
        wrapWidth = wrapWidth - 4;

        // Index of the last space found.
        int lastWhite = -1;

        // For each character in the string.
        int x, len;
        // The loop ends at the string length, a newline or a zero byte; x is then returned as the
        // end of the last line.
        for (x = offset, len = ByteStrings.length(str); x < len; ++x)
        {
            // Get current character code.
            byte charCode = str[x];

            // Check for special character mapped to valid character.
            if (charCode == -96)
            {
                // Use regular space for special character.
                charCode = 32;
            }

            // Compute current character index.
            int charIndex = (charCode - 32);

            // Compute relative offset to metric width of current character.
            int offset2 = (charIndex * 2);

            // Find index of current character in fiont.
            int extraIndex = -1;

            // Checks for valid character.
            if ((charIndex >= 0) && (offset2 < textRenderer.glyphMetrics.length) || ((extraIndex = findCharIndex((byte)(charCode & 0xFF))) != -1))
            {
                // Check for non-supported characters.
                if (extraIndex != -1)
                {
                    // A code is first checked against the regular glyph range and only looked up
                    // in charCodes if that check fails, so extraIndex is -1 for every regular glyph.
                    widthSum = widthSum + textRenderer.advances[extraIndex];
                }
                else
                {
                    // Get the width of the current character in the current font.
                    widthSum = widthSum + textRenderer.glyphMetrics[offset2 + 1];
                }

                // Check for egde of line and multiple words.
                if (widthSum > wrapWidth && lastWhite != -1)
                {
                    // Break the line at the last space.
                    return lastWhite;
                }

                // Check for word seperators.
                if (charCode == 32)
                {
                    // We have found a word.
                    lastWhite = x;
                }

                // Check for word spacing adjustment.
                if (widthSum > 0)
                {
                    //Add spacing between characters.
                    widthSum += 1;
                }
            }
            else
            {
                // Check for end of line.  There are two possible end of line
                // characters: (\n) and (\0).
                if ((charCode == 10) || (charCode == 0))
                {
                    // We have reached the end of this string.
                    break;
                }
            }
        }

        // If no space came before the width ran out, the whole remainder is returned, so a single
        // long word overflows instead of being split.
        return x;
    }

    /**
     * Parses multi-line string into set of individual lines by storing
     * the start index of each line.
     *
     * @param    str               Input string.
     * @param    wrapWidth         Width in which to wrap text.
     * @param    textRenderer      Text renderer.
     */
    public static final void splitLines(byte[] str, int wrapWidth, TextRenderer textRenderer)
    {
        // Starting line start offset.
        int offset = 0;

        // Line number.
        int lineNumber = 0;

        // End index of the current line.
        int endIndex = 0;

        // Check for modifier characters.
        if (str[0] == 13)
        {
            // Skip this character during regular print.
            offset++;

            // Reading str[1] assumes the text has at least two bytes after a leading marker.
            if (str[1] == 8)
            {
                // Skip this character during regular print.
                offset++;
            }
        }
        else if (str[0] == 8)
        {
            // Skip this character during regular print.
            offset++;

            // The marker skipping here matches drawWrapped, so stored line starts never point at a
            // marker byte.
            if (str[1] == 13)
            {
                // Skip this character during regular print.
                offset++;
            }
        }

        // Loop for each line of text.
        do
        {
            // Find end of current line.
            endIndex = findLineBreak(str, offset, wrapWidth, textRenderer);

            // Copy current line to temporary buffer.
            System.arraycopy(str, offset, textRenderer.lineBuffer, 0, (endIndex - offset));

            // Null terminate.
            textRenderer.lineBuffer[endIndex - offset] = (byte)0;

            // Store beginning of current line.
            textRenderer.lineStarts[lineNumber++] = (short)offset;

            // Continue iteration to next line.
            offset = endIndex;

            // Move to next line start.
            offset++;
        }
        while (endIndex < ByteStrings.length(str));

        // Store line offset after last line.
        textRenderer.lineStarts[lineNumber] = (short)offset;
    }
}
