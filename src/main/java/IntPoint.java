/** A mutable integer point: a screen position or a 2-D vector. */
public final class IntPoint {
    public int x;
    public int y;

    public IntPoint() {
    }

    public IntPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Copies p's coordinates, so later changes to either point leave the other as it was.
     */
    public IntPoint(IntPoint p) {
        this.x = p.x;
        this.y = p.y;
    }

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(IntPoint p) {
        this.x = p.x;
        this.y = p.y;
    }

    /**
     * Shifts the point in place by the given offsets, with no new object made.
     */
    public final void translate(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }
}
