/**
 * Each entry ends where the next begins. Players (16) span 11658 to 16658, which is the 5000 bytes
 * loadData allocates.
 */
public interface ResourceOffsets {
    /**
     * Start of each of the 32 entries of /data.mrg (41618 bytes): 0 colours, 1 marker palettes,
     * 2 frame boxes, 3-4 unused, 5-9 string tables, 10 teams, 11-15 start-up pages, 16 players,
     * 17-21 About pages, 22-26 and 27-31 help pages, one per language (only English is filled).
     */
    int[] resourceOffsets = new int[]{0, 1920, 1992, 2658, 2658, 2658, 8658, 8658, 8658, 8658, 8658, 9658, 11658, 11658, 11658, 11658, 11658, 16658, 18658, 18658, 18658, 18658, 18658, 22658, 22658, 22658, 22658, 22658, 26658, 26658, 26658, 26658};
}
