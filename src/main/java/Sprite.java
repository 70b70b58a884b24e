import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite drawn from a region of an image.
 */
public final class Sprite
{
    /** Image that contains all or a portion of this sprite. */
    public Image image = null;

    /** Bounding rectangle that determines which portion of image to draw. */
    public Rect bounds = null;

    /** Position of this sprite. */
    public IntPoint position = null;

    /** Index of layer on which to draw this sprite. */
    public int layer = -1;

    /** Determines whether or not the sprite should be drawn. */
    public boolean visible = true;

    //----------------------------------------------------------------
    // Sprite class members
    //----------------------------------------------------------------

    /** Static scratch rectangle. */
    public static Rect scratchRect;

    /**
     * Constructor that initializes sprite at the origin and on a given
     * layer.
     */
    public Sprite(Image image, int layer)
    {
        // Set image data.
        this.image = image;

        // Set position to origin.
        this.position = new IntPoint(0, 0);

        // Set visible area.
        this.bounds = new Rect(0, 0, image.getWidth(), image.getHeight());

        // Set layer.
        this.layer = layer;

        // Add to sprite manager.
        SpriteManager.add(this);
    }

    /**
     * Constructor that initializes sprite with source image and position
     * on a given layer.
     */
    public Sprite(Image image, IntPoint position, int layer)
    {
        // Set image data.
        this.image = image;

        // Set visible area to full image area.
        this.bounds = new Rect(0, 0, image.getWidth(), image.getHeight());

        // Set position data.
        if (position == null)
        {
            // Default position to origin.
            this.position = new IntPoint(0, 0);
        }
        else
        {
            // The position is copied, so later changes to the caller's point do not move this
            // sprite.
            this.position = new IntPoint(position);
        }

        // Set layer.
        this.layer = layer;

        // Add to sprite manager.
        SpriteManager.add(this);
    }

    /**
     * Constructor that initializes sprite with source image, position and
     * visible area on a given layer.
     */
    public Sprite(Image image, IntPoint position, Rect bounds, int layer)
    {
        // Set image data.
        this.image = image;

        // Set visible area.
        if (bounds == null)
        {
            // Make whole area visible.
            this.bounds = new Rect(0, 0, image.getWidth(), image.getHeight());
        }
        else
        {
            // The bounds are copied so the caller can reuse its rectangle; bounds.x and y give the
            // source offset inside the image.
            this.bounds = new Rect(bounds);
        }

        // Set position data.
        if (position == null)
        {
            // Default position to origin.
            this.position = new IntPoint(0, 0);
        }
        else
        {
            // The position is copied, so later changes to the caller's point do not move this
            // sprite.
            this.position = new IntPoint(position);
        }

        // Set layer.
        this.layer = layer;

        // Add to sprite manager.
        SpriteManager.add(this);
    }

    /**
     * Initialize the scratch rectangle used for painting sprites.
     */
    public static final void initScratchRect()
    {
        // Must run before any paint call; every sprite clips through this one shared rectangle, so
        // painting is not reentrant.
        Sprite.scratchRect = new Rect();
    }

    /**
     * Paint routine.  If the sprite is visible, its image will be drawn
     * to the display, clipped to the sprite's bounds.
     *
     * @param    g    Current device context.
     */
    public final void paint(Graphics g)
    {
        // Check for sprite disable (visible: false).
        if (this.visible == false)
        {
            // No drawing to be done with this sprite.
            return;
        }

        // Check for valid image source.
        if (this.image == null)
        {
            // Do nothing and return.  No drawing to be done.
            return;
        }

        // Set drawing region in which to clip.
        Sprite.scratchRect.setBounds(this.position.x, this.position.y, this.bounds.width, this.bounds.height);

        // Check for drawing area intersection.
        if (Sprite.scratchRect.intersect(SpriteManager.viewport) == true)
        {
            // Set clipping region using scratch rectangle.
            g.setClip(Sprite.scratchRect.x, Sprite.scratchRect.y, Sprite.scratchRect.width, Sprite.scratchRect.height);

            // Perform a full composite paint of current sprite.
            g.drawImage(this.image, this.position.x - this.bounds.x, this.position.y - this.bounds.y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
