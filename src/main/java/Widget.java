import javax.microedition.lcdui.Graphics;

/**
 * Screen element driven by the frame loop: time ticks, painting, key presses and releases, and
 * leaving the screen.
 */
public abstract class Widget {

    public abstract void tick(long time);

    public abstract void render(Graphics graphics);

    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    public abstract void onLeave();
}
