/**
 * Each sheet ends where the next begins; the last runs to the end of the file.
 */
public interface TableOffsets {
    /**
     * Start of each of the 11 sprite sheets in /anims.mrg (18069 bytes; byte 0 is padding). Slots
     * grow with the number of frame cells (160 bytes a cell) and stay within the 3844 bytes that
     * ImageLoader's scratch buffer leaves for one sheet.
     */
    int[] offsets = new int[]{1, 961, 1921, 2881, 3841, 5281, 6721, 8161, 10081, 12001, 14881};
}
