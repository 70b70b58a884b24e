import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas and switches between the boot (state 1), the menus (state 2) and the
 * match (state 3).
 */
public final class GameController extends MIDlet {

    /** The game canvas. */
    public static MainCanvas canvas;
    public static GameController midlet;
    public static Display display;
    /** True until the menus are shown for the first time (MenuScreen then plays the splash screens). */
    public static boolean running;
    /** Locale of the strings and pages; one language ships. */
    public static int localeIndex;

    /** 1 boot, 2 menus, 3 match. */
    public int state;
    /** Follows state once the menus are shown. */
    public int paused;

    protected final void startApp() {
        // startApp is called again on every resume, so the null check keeps setup to the first
        // call and later calls only show the canvas again.
        if (canvas == null) {
            midlet = this;
            display = Display.getDisplay(this);
            running = true;
            localeIndex = 0;
            state = 1;
            canvas = new MainCanvas(this);
            MainCanvas.ready = true;
            // The boot's 19 loading steps: 8 preload stages and the 11 splash images.
            MainCanvas.startLoading(true, 19);
        }
        display.setCurrent(canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        canvas.releaseResources();
        MainCanvas.stopSounds();
    }

    /** Called from the canvas' swap thread: boot -> menus -> match -> menus. */
    public final void advanceState() {
        // Boot and match both lead to the menus, so only state 2 moves on to the match.
        if (state == 2) {
            state = 3;
            canvas.showMatchScreen();
        } else {
            state = 2;
            paused = 2;
            canvas.showMenuScreen();
            // This is cleared only after showMenuScreen, so the first menu screen still sees it
            // true and plays the splash screens.
            running = false;
        }
    }

    public final void quit() {
        // Resources and sounds are released before notifyDestroyed, because the MIDlet may not run
        // again after that call.
        destroyApp(true);
        notifyDestroyed();
    }

    /** The canvas is hidden: stop the sound and save a match in progress. */
    public final void onPause() {
        canvas.handlePause();
    }

    /** The canvas is shown again: a paused match goes back to the menus, where Continue resumes it. */
    public final void onResume() {
        // Only a match in progress leaves its screen on resume. Boot and menus just carry on.
        if (state == 3) {
            MainCanvas.requestScreenSwitch();
        }
    }
}
