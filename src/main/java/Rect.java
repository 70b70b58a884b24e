/**
 * Rectangle class used in drawing.  Consists of xy coordinate pair, two
 * right-side coordinates, and two size coordinates.
 */
public final class Rect
{
    /** Left x-coordinate. */
    public int x;

    /** Top y-coordinate. */
    public int y;

    /** Right x-coordinate. */
    public int right;

    /** Bottom y-coordinate. */
    public int bottom;

    /** Rectangle width. */
    public int width;

    /** Rectangle height. */
    public int height;

    /**
     * Constructor that initializes rectangle coordinates to zero.
     */
    public Rect()
    {
        // An all-zero rectangle with right equal to x still passes intersect when its corner lies
        // inside the other rectangle.
        this.x = 0;
        this.y = 0;

        // right and bottom are exclusive ends: x + width and y + height.
        this.right = 0;
        this.bottom = 0;

        // All six fields must stay consistent; every setter updates the edges together with the
        // size.
        this.width = 0;
        this.height = 0;
    }

    /**
     * Constructor that initializes rectangle values.
     *
     * @param    x    Left x-coordinate of rectangle.
     * @param    y    Top y-coordinate of rectangle.
     * @param    w    Width of rectangle.
     * @param    h    Height of rectangle.
     */
    public Rect(int x, int y, int w, int h)
    {
        // Width and height are not checked, so a negative size gives an edge left of or above the
        // origin.
        this.x = x;
        this.y = y;

        // Worked example: x 10 and w 5 give right 15.
        this.right = x + w;
        this.bottom = y + h;

        // Width and height are stored along with the edges so callers need no subtraction.
        this.width = w;
        this.height = h;
    }

    /**
     * Copy constructor.
     *
     * @param    rect    Other rectangle to copy.
     */
    public Rect(Rect rect)
    {
        // A field-by-field copy, so the two rectangles change independently afterwards.
        this.x = rect.x;
        this.y = rect.y;

        // The edges are copied as stored, not recomputed from the size.
        this.right = rect.right;
        this.bottom = rect.bottom;

        // The copy is exact even if the source fields are inconsistent with each other.
        this.width = rect.width;
        this.height = rect.height;
    }

    /**
     * Set the top-left point that defines rectangle bounds.
     *
     * @param    x    Left x-coordinate.
     * @param    y    Top y-coordinate.
     */
    public final void setPosition(int x, int y)
    {
        // Update x-coordinate if and only if it has changed.
        if (this.x != x)
        {
            // Set the new x-coordinate.
            this.x = x;

            // Update the right coordinate.
            this.right = x + this.width;
        }

        // Update y-coordinate if and only if it has changed.
        if (this.y != y)
        {
            // Set the new y-coordinate.
            this.y = y;

            // Update the bottom coordinate.
            this.bottom = y + this.height;
        }
    }

    /**
     * Set rectangle bounds.
     *
     * @param    x    Left x-coordinate.
     * @param    y    Top y-coordinate.
     * @param    w    Width.
     * @param    h    Height.
     */
    public final void setBounds(int x, int y, int w, int h)
    {
        // Set left coordinates.
        this.x      = x;
        // Every setter changes all six fields, keeping edges and size consistent.
        this.y      = y;

        // Set right coordinates.
        this.right  = x + w;
        // Worked example: y 4 and h 8 give bottom 12.
        this.bottom = y + h;

        // Set dimensions.
        this.width  = w;
        // A zero size is kept; intersect can still report overlap along a shared edge.
        this.height = h;
    }

    /**
     * Test for rectangle intersection.  If two rectangles intersect, this
     * rectangle will become the rectangle defined by the intersection.
     * Otherwise, this rectangle will remain the same and method will return
     * false.
     *
     * @param    r2    Second rectangle to intersect.
     *
     * @return   True if the rectangles intersect.
     */
    public final boolean intersect(Rect r2)
    {
        // The edges are cached first because this.right and this.bottom are overwritten below.
        int r1x2 = this.right;
        int r1y2 = this.bottom;
        // r2 is only read, never changed.
        int r2x2 = r2.right;
        int r2y2 = r2.bottom;

        // Check for rectangle intersection.
        if ((r1x2 >= r2.x) && (this.x <= r2x2) && (r1y2 >= r2.y) && (this.y <= r2y2))
        {
            // Intersection has been found.  Compute rectangle data.
            this.x = ((this.x > r2.x) ? this.x : r2.x);
            // The result is the larger of the two left or top edges.
            this.y = ((this.y > r2.y) ? this.y : r2.y);
            // The result is the smaller of the two right or bottom edges.
            this.right = ((this.right < r2x2) ? this.right : r2x2);
            this.bottom = ((this.bottom < r2y2) ? this.bottom : r2y2);

            // Compute width and height.  Note that width and height should
            // never be negative since bounds overlap each other.
            this.width = (this.right - this.x);
            // Rectangles that only touch give a width or height of 0 but still return true, so
            // callers may set an empty clip.
            this.height = (this.bottom - this.y);

            // On success this rectangle becomes the overlap, so callers must reset it before the
            // next test.
            return true;
        }

        // On failure this rectangle is left as it was.
        return false;
    }
}
