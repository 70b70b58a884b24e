import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** 
 * Game canvas.
 *
 * This is the MIDP Canvas subclass that receives all paint/key events.
 * It owns the match screen (MatchScreen), the menu screen (MenuScreen) and the
 * loading bar, and runs the boot preload sequence (preloadState 0-6) one
 * step per run() iteration.
 */
public final class MainCanvas extends Canvas implements Runnable {
    
    public static int width = 0;
    public static int height = 0;
    /** Cleared when loading the match screen ran out of memory; controls the retry loop. */
    public static boolean loadSucceeded;
    
    /**
     * These starting values last only until the constructor recomputes both from height.
     */
    public static int barY = 61;      // height - 68
    public static int bottomEdge = barY + 68;
    
    public static GameController midlet;
    /** Active screen — MatchScreen match screen, or MenuScreen menu screen. */
    public static Widget currentScreen;
    public static MatchScreen matchScreen;  // match screen
    public static MenuScreen menuScreen;           // menu screen
    
    /** Set by exit(); run() calls midlet.quit() once thread shuts down cleanly. */
    public static boolean exitRequested;
    /** When true, paint() clears the screen to black once the midlet is in state 3. */
    public static boolean clearScreenPending;
    /** Never set; MenuScreen.onShow() reads it to re-enter its state without reloading images. */
    public static boolean resumeMenuState;
    
    /** Gates rendering and key input for the active screen. */
    public static boolean ready;
    /** Arms the block in paint() that triggers the screen swap. */
    public static boolean screenSwitchRequested;
    
    /** When true, paint() shows a message and suppresses normal rendering. */
    public static boolean messageShown;
    public static String message = "";   // message text
    
    public static TextRenderer messageFont;       // font used for messages
    /** HUD font. */
    public static TextRenderer hudFont;
    /** Title/menu font. */
    public static TextRenderer titleFont;
    
    /** Set to true to kill the game thread (e.g. on hideNotify or exit). */
    public static boolean stopped;
    
    // ===== Loading bar data =====
    /** Label string fetched from MenuScreen on the first loading-bar paint. */
    public String loadingText;
    public static int textX = -1; // x of centered loading text (-1 = not yet computed)
    public static int textY;      // y of loading text
    /** Geometry of the progress bar rectangle. */
    public static Rect progressBar;
    /** True while a loading phase is in progress (causes loading bar to draw). */
    public static boolean loading;
    /** If true the loading screen is drawn on an opaque background. */
    public static boolean clearBackground;
    /** Fill fraction of the progress bar, scaled 0-256 (>> 8). */
    public static int progress;
    /** Denominator: progress fills when loadingSteps >= this value. */
    public static int progressMax;
    /** Incremented on each advanceLoading() call. */
    public static int loadingSteps;
    
    // ===== Re-entrancy guard =====
    /** Set true while a screen renders or the screen swap runs; prevents re-entrant renders. */
    public static boolean painting;
    /** When armed, the left soft key saves the match and requests the screen swap. */
    public static boolean pauseArmed;
    
    /** Current position in the preload() 0-6 boot sequence. */
    public static int preloadState;
    /** True while showMatchScreen() runs; handlePause() defers until this clears. */
    public static boolean loadingInProgress;
    /** Set by handlePause() while loading; showMatchScreen() then resumes the midlet. */
    public static boolean pausedWhileLoading;
    
    public Thread thread;

    /**
     * Every flag set here is static, so constructing a canvas resets them for the whole class.
     * thread stays null, so no loop runs until showNotify() starts one.
     */
    public MainCanvas(GameController midlet) {
        this.thread = null;
        this.setFullScreenMode(true);
        ready = false;
        screenSwitchRequested = false;
        exitRequested = false;
        messageShown = false;
        stopped = false;
        clearScreenPending = false;
        this.midlet = midlet;
        // The size is fixed here rather than read from the canvas.
        width  = 176;
        height = 220;
        // With the fixed 220px height, barY is 152 and bottomEdge is 220, the bottom of the
        // screen.
        barY = height - 68;
        bottomEdge = barY + 68;
    }

    /**
     * Begins a loading phase — progress bar and label will be drawn on all
     * subsequent paint() calls until stopLoading() is called.
     *
     * @param clearBgFirst  if true, fillRect the full screen black before drawing the bar
     * @param total         progress ceiling; progress reaches 100% when advanceLoading()
     *                      has been called this many times
     */
    public static final void startLoading(boolean clearBgFirst, int total) {
        // total must be above 0. Once loading is set, advanceLoading() divides by progressMax, and
        // 0 throws ArithmeticException.
        loading = true;
        clearBackground = clearBgFirst;
        loadingSteps = 0;
        progress = 0;
        progressMax = total;
    }

    /**
     * Increments the loading progress counter and recalculates the bar fill fraction.
     * Optionally triggers an immediate game-canvas repaint + serviceRepaints().
     *
     * @param forceServiceRepaints  if true, repaint the game canvas and flush the queue
     */
    public static final void advanceLoading(boolean forceServiceRepaints) {
        // loadingSteps counts every call, even when no loading phase is active. showNotify() reads it
        // to decide whether boot is still under way.
        loadingSteps++;
        if (!loading) return;
        // Fill fraction: clamp loadingSteps to progressMax, shift by 8 (scale to 0-256).
        progress = (Math.min(progressMax, loadingSteps) << 8) / progressMax;
        if (forceServiceRepaints) {
            // This method is static, so it repaints GameController.canvas rather than an instance
            // of its own.
            GameController.canvas.repaint();     // kick the game canvas to paint
            GameController.canvas.serviceRepaints();
        }
    }

    /**
     * Ends the loading phase — subsequent paint() calls will hide the loading bar.
     */
    public static final void stopLoading() {
        loading = false;
    }

    public final void paint(Graphics g) {
        try {
            // While painting is true (a render or the swap thread is running), screen content is
            // skipped, but the loading bar below is still drawn.
            if (!painting) {

            // State 3: clear to black once.
            if (clearScreenPending && midlet.state == 3) {
                clearScreenPending = false;
                // The clip is reset so the fill covers the whole screen, whatever clip this paint
                // arrived with.
                g.setClip(0, 0, width, height);
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                // Returning here also skips the loading bar for this frame.
                return;
            } else if (messageShown) {
                // Message mode — draw the message string on a black background.
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                g.setColor(16777215);
                TextRenderer.drawString(g, message.getBytes(), 10, 10,
                        SpriteManager.viewport, messageFont);
                return;
            } else if (screenSwitchRequested) {
                // Screen swap: consume the flag now and run the transition
                // in a background thread.
                screenSwitchRequested = false;
                // The swap runs off the paint thread so paint() returns at once. painting stays
                // true until advanceState() returns, which keeps this paint() from rendering
                // currentScreen.
                new Thread() {
                    public final void run() {
                        MainCanvas.painting = true;          // prevent nested paint()
                        // The old screen's onLeave() always runs before advanceState(), and it is
                        // skipped when no screen is installed.
                        if (currentScreen != null)
                            currentScreen.onLeave();
                        // With currentScreen null, paint() and the key handlers skip the screen
                        // until another one is assigned.
                        currentScreen = null;
                        midlet.advanceState();
                        MainCanvas.painting = false;
                    }
                }.start();
                // This return also skips the loading bar for this frame.
                return;
            } else if (ready && currentScreen != null) {
                // Normal render tick — update + draw the active screen.
                painting = true;
                // tick() runs before render() with the wall-clock time in ms, so each frame draws
                // the updated state.
                currentScreen.tick(System.currentTimeMillis());
                currentScreen.render(g);
                painting = false;
            }
            }  // end if !painting block (loading bar falls through even when painting)

            // ===== Loading bar (drawn after the screen content, only when loading=true) =====
            if (loading) {
                // Small system font used only for the loading label.
                Font loadFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                // textX stays -1 until the first loading paint. The label text, position and bar
                // rectangle are then fixed for all later loading phases.
                if (textX == -1) {
                    // One-time init: fetch loading string and calculate label position + bar rect.
                    loadingText = MenuScreen.getString((byte) 120);
                    g.setFont(loadFont);
                    int labelWidth = loadFont.stringWidth(loadingText);
                    // For example, width 176 and a 60px label give textX 58 and textY 105, with
                    // the bar at (38, 125) and 100 by 17 in size.
                    textX = (width - labelWidth) / 2;               // horizontally centred
                    textY = height / 2 - 5;
                    // Once built, progressBar is kept and never rebuilt for later loading phases.
                    if (progressBar == null) {
                        progressBar = new Rect(
                                textX - 20,         // left edge, 20px padding each side
                                textY + 20,         // 20px below label position
                                labelWidth + 40, 17
                        );
                    }
                }
                g.setColor(0);
                // Without clearBackground, the bar is drawn over whatever the screen content left
                // this frame.
                if (clearBackground) g.fillRect(0, 0, width, height); // opaque background
                // White fill for bar background.
                g.setColor(16777215);
                g.fillRect(progressBar.x, progressBar.y, progressBar.width, progressBar.height);
                // Black border.
                g.setColor(0);
                g.drawRect(progressBar.x, progressBar.y, progressBar.width, progressBar.height);
                // Blue fill shrinks to `progress` fraction of the bar width.
                g.setColor(13, 134, 255);
                // Example: a 100px wide bar with progress 256 gives 100. The clamp below cuts it
                // to 99, so a fill starting at x + 1 stops just inside the right border.
                int fillWidth = (progressBar.width * progress) >> 8;
                if (fillWidth > progressBar.width - 1) fillWidth = progressBar.width - 1;
                // Height is reduced by one for the same reason: the fill starts at y + 1 and must
                // not cover the bottom border line.
                g.fillRect(progressBar.x + 1, progressBar.y + 1, fillWidth, progressBar.height - 1);
                // Loading label drawn in black.
                g.setColor(0);
                // The font is set on every frame because the setFont call above runs only on the
                // first loading paint.
                g.setFont(loadFont);
                // The label's top sits at textY + 21, one pixel below the bar's top edge at textY
                // + 20, so it is drawn over the bar.
                g.drawString(loadingText, textX, textY + 21, 20); // TOP|LEFT
                // This return skips the state-3 clear below while a render or swap is running.
                if (painting) return;
            }

            // Clear the full screen to black once the midlet is in state 3.
            if (clearScreenPending && midlet.state == 3) {
                clearScreenPending = false;
                g.setClip(0, 0, width, height);
                g.setColor(0);
                g.fillRect(0, 0, width, height);
            }
            } catch (Exception e) {
                // Never let paint() throw.
                System.out.println("in NBaCanvas paint" + e);
                e.printStackTrace();
            }
    }

    public final void run() {
        // A thread that showNotify has replaced leaves too, so one thread runs the loop.
        while (!stopped && thread == Thread.currentThread()) {
            try {
                // Boot stages run only in midlet state 1. In other states the loop only repaints.
                if (midlet.state == 1) {
                    preload();
                    // Stages 0-6 do work and stage 7 hits the default case, so the swap is first
                    // requested once preloadState reaches 8. That takes eight advanceLoading()
                    // calls. While the midlet stays in state 1, it is re-requested on every
                    // iteration.
                    if (preloadState > 7) {
                        // Boot finished — trigger screen transition.
                        screenSwitchRequested = true;
                    } else {
                        preloadState++;
                        // This is the background thread, so only the counter moves here. The
                        // repaint() below picks up the new progress.
                        advanceLoading(false);  // don't force repaint from background thread
                    }
                }
                // This repaints on every iteration in every state, and paint() decides what to
                // draw.
                repaint();
                // 76 ms per iteration is about 13 iterations per second.
                Thread.sleep(76);   // ~13 fps target
            } catch (Exception e) {
                // Any exception, including InterruptedException from sleep, is logged and the loop
                // goes on.
                System.out.println("veeeeeeeeoid run" + e);
            }
        }
        // hideNotify() stops the loop without setting exitRequested, so midlet.quit() is called
        // only after exit().
        if (exitRequested) {
            // quit() is called from the game thread after its loop has ended.
            midlet.quit();
        }
    }

    /**
     * Maps raw key codes to the game key codes.
     *
     * Digit keys (# * 0-9) pass through as-is.
     * All other keys fall through to the MIDP getGameAction() mapping; in
     * state 3 the UP/LEFT/RIGHT/DOWN actions map to the digit keys 2/4/6/8.
     *
     * @param rawCode  raw key code from keyPressed/keyReleased
     * @return game key code used by the active screen's onKeyPressed / onKeyReleased
     */
    private final int translateKey(int rawCode) {
        // Digit codes equal their characters: KEY_NUM0 is 48 through KEY_NUM9 at 57, KEY_STAR is
        // 42 and KEY_POUND is 35. In state 3 the UP action 1 becomes 50, the code of key 2.
        switch (rawCode) {
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                return rawCode;     // digit / special keys pass through unchanged
            default: {
                // Ask MIDP what game action this code maps to.
                int gameKey;
                try {
                    // getGameAction() throws IllegalArgumentException for a code that is not a
                    // valid key.
                    gameKey = this.getGameAction(rawCode);
                } catch (Exception e) {
                    // Some phones throw for unknown codes; fall back to 0.
                    System.out.println("illegal getGameAction(" + rawCode + ")");
                    // 0 matches no MIDP game action constant.
                    gameKey = 0;
                }
                // In state 3: map direction actions to the digit keys.
                if (midlet.state == 3) {
                    switch (gameKey) {
                        // These are the MIDP Canvas constants UP=1, LEFT=2, RIGHT=5 and DOWN=6.
                        // Other actions, such as FIRE, are returned unchanged.
                        case UP: return KEY_NUM2;
                        case LEFT: return KEY_NUM4;
                        case RIGHT: return KEY_NUM6;
                        case DOWN: return KEY_NUM8;
                    }
                }
                // Outside state 3, and for actions that are not directions, the game action itself
                // is returned, for example FIRE as 8.
                return gameKey;
            }
        }
    }

    public final void keyPressed(int rawKey) {
        // Soft keys only clear the soft-key flags while loading.
        if (loading && (rawKey == -6 || rawKey == -7)) {
            // Throughout this class, -6 is handled as the left soft key and -7 as the right.
            MenuScreen.leftSoftKeyPressed = false;
            MenuScreen.rightSoftKeyPressed = false;
            System.out.println("pressed right and left in loading");
            return;
        }
        // Keys are ignored while Tooltip.messageId is 2, 5 or 6.
        if (Tooltip.messageId == 5 || Tooltip.messageId == 6 || Tooltip.messageId == 2) return;
        
        // Disarm pause if the left label is Menu or Next.
        if (MenuScreen.leftLabel.equals("Menu") || MenuScreen.leftLabel.equals("Next")) {
            pauseArmed = false;
        }
        // Left soft key while armed: show the loading bar and request the screen swap.
        if (rawKey == -6 && pauseArmed) {
            // With a total of 7, the single advanceLoading() call below fills 256 / 7 = 36 of 256,
            // about 14%.
            startLoading(false, 7);
            // Forcing the repaint makes the bar visible before suspendMatch() does its work on
            // this key thread.
            advanceLoading(true);       // show bar + force repaint
            // The match is saved before the swap is requested, so the swap cannot start before the
            // save.
            ByteIo.suspendMatch();
            requestScreenSwitch();                   // leave the match for the menus
            // Disarming here means a second left soft key press does not save again.
            pauseArmed = false;
            System.out.println("drawPause drawPause drawPause drawPause drawPause");
            return;
        }
        if (pauseArmed && rawKey == -6) return;
        
        // Highlight soft keys by setting draw flags.
        if (rawKey == -6) {
            // Each press sets the flag for the key pressed and clears the other, so at most one
            // soft key shows as pressed.
            MenuScreen.leftSoftKeyPressed = true;
        } else {
            MenuScreen.leftSoftKeyPressed = false;
        }
        if (rawKey == -7) {
            MenuScreen.rightSoftKeyPressed = true;
        } else {
            MenuScreen.rightSoftKeyPressed = false;
        }
        // Any key clears a message.
        if (messageShown) messageShown = false;
        // Keys reach the screen only once ready is set and a screen is installed.
        if (ready && currentScreen != null) {
            currentScreen.onKeyPressed(translateKey(rawKey));
        }
    }

    /** Key-repeat is not used — this event is intentionally empty. */
    public final void keyRepeated(int rawKey) {}

    /**
     * MIDP key-up event — forwards the released key to the active screen's onKeyReleased().
     */
    public final void keyReleased(int rawKey) {
        // Releases skip the loading, tooltip and pause filters of keyPressed(), so a screen can
        // get a release whose press it never saw.
        if (ready && currentScreen != null) {
            currentScreen.onKeyReleased(translateKey(rawKey));
        }
    }

    /**
     * Posts a screen swap request.
     * The actual transition runs in paint().
     */
    public static final void requestScreenSwitch() {
        // The next paint() that is not painting, not doing the state-3 clear and not showing a
        // message consumes the flag.
        screenSwitchRequested = true;
    }

    /**
     * Sets flags so the game thread exits and calls midlet.quit().
     */
    public final void exit() {
        // stopped ends run()'s loop on its next check, and exitRequested then makes it call
        // midlet.quit().
        exitRequested = true;
        stopped = true;
    }

    /**
     * Makes the menu screen (MenuScreen) the active screen and calls its onShow().
     */
    public final void showMenuScreen() {
        // The menu screen is created once and reused every time it is shown.
        if (menuScreen == null) {
            menuScreen = new MenuScreen();
        }
        currentScreen = menuScreen;
        // currentScreen is assigned first, so paint() and the key handlers can reach the menu
        // while onShow() runs.
        menuScreen.onShow();
    }

    /**
     * Makes the match screen (MatchScreen) the active screen and loads the match.
     * Wraps loadMatch() in a retry loop to tolerate out-of-memory errors.
     */
    public final void showMatchScreen() {
        // This is set before anything else so that a handlePause() during the load defers its
        // resume.
        loadingInProgress = true;
        // matchScreen is normally created in boot stage 2. This null check covers calls after
        // releaseResources() has cleared it.
        if (matchScreen == null) {
            matchScreen = new MatchScreen();
        }
        currentScreen = matchScreen;
        // This repeats until loadMatch() completes without throwing any Error. Images are
        // cleared between attempts.
        do {
            try {
                loadSucceeded = true;
                // Only Errors are caught here. An exception from loadMatch() leaves this method
                // with loadingInProgress still true.
                matchScreen.loadMatch();
            } catch (Error e) {
                loadSucceeded = false;
                System.out.println("ERR : Mem full! Retrying...");
                ImageLoader.clearImages();  // free images, then try again
            }
        } while (!loadSucceeded);
        loadingInProgress = false;
        // handlePause() may have been called during the load above. The resume it deferred is
        // carried out here.
        if (pausedWhileLoading) {
            loadSucceeded = false;
            pausedWhileLoading = false;
            midlet.onResume();
        }
        // This is cleared on both paths, so an old request cannot trigger a resume after a later
        // load.
        pausedWhileLoading = false;
    }

    /**
     * Boot sequence state-machine — called one step per run() iteration.
     * Each invocation executes the stage given by `preloadState`; run()
     * increments it afterwards.
     */
    public final synchronized void preload() {
        // A failing stage is only logged. run() still advances preloadState, so later stages run
        // after an earlier one failed.
        try {
            System.out.println("mPreloadState    " + preloadState);
            switch (preloadState) {
                case 0:
                    // Stage 0: create an IntPoint and initialise Assets data arrays.
                    new IntPoint();
                    Assets.initBuffers();
                    break;
                case 1:
                    // Stage 1: initialise runtime modules.
                    Animator.init();
                    TextRenderer.initScratchRect();
                    AiController.initArrays();
                    ImageLoader.init();
                    Ball.allocate();
                    CameraScroll.initTable();
                    GameLogic.init();
                    Tooltip.allocBuffers();
                    break;
                case 2:
                    // Stage 2: init sprite infrastructure and create the match screen.
                    Unit.clearSpecialMove();
                    Sprite.initScratchRect();
                    SpriteManager.init();
                    matchScreen = new MatchScreen();
                    break;
                case 3:
                    // Stage 3: load images.
                    Assets.loadImages();
                    break;
                case 4:
                    // Stage 4: load record data.
                    PlayerRecord.loadData(1);
                    break;
                case 5:
                    // Stage 5: create fonts and load stored data.
                    messageFont = new TextRenderer(8, TextRenderer.secondaryGlyphMetrics, 1);
                    hudFont = new TextRenderer(7, TextRenderer.primaryGlyphMetrics, 0);
                    // This font is constructed but never stored.
                    new TextRenderer(10, TextRenderer.secondaryGlyphMetrics, 1);              // result unused
                    titleFont = new TextRenderer(9, TextRenderer.primaryGlyphMetrics, 0);
                    ByteIo.load();
                    if (ByteIo.hasPersonal()) {
                        // Data already exists — read it.
                        if (ByteIo.hasGameSave()) {
                            ByteIo.readGameInfo();
                        }
                        ByteIo.loadPersonal();
                        if (ByteIo.hasSeason()) {
                            // RecordSlot.allocate() always runs before loadSeason().
                            RecordSlot.allocate();
                            ByteIo.loadSeason();
                        }
                    } else {
                        // No data yet — reset to defaults.
                        ByteIo.resetAll();
                    }
                    // This runs on both branches, after the stored data is either loaded or reset.
                    ByteIo.checkCareerStats();
                    break;
                case 6:
                    // Stage 6: attach the full-screen viewport.
                    SpriteManager.attach(new Rect(0, 0, width, height), 20, 35);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Log but don't crash — partial preload is better than a freeze.
            System.out.println("preload " + e);
            e.printStackTrace();
        }
    }

    /**
     * Full teardown — stops the game thread, releases images, clears sprite manager,
     * and destroys both screens.
     */
    public final void releaseResources() {
        // stopped is set first so the game thread leaves its loop, though it may still be partway
        // through an iteration.
        stopped = true;
        ImageLoader.release();
        if (menuScreen != null) {
            // Each screen's onLeave() is called before its reference is dropped, as the swap
            // thread in paint() does.
            menuScreen.onLeave();
            menuScreen = null;
        }
        if (matchScreen != null) {
            matchScreen.onLeave();
            matchScreen = null;
        }
        SpriteManager.clear();
        // Clearing currentScreen stops paint() and the key handlers from using the dropped
        // screens.
        currentScreen = null;
        // Only messageFont is dropped; hudFont and titleFont are kept.
        messageFont = null;
    }

    /**
     * Stops any playing sound and updates the active screen for the midlet state:
     *   - State 3: saves the match and removes the match screen's commands.
     *   - State 2: clears the MenuScreen soft key labels.
     */
    public final void handlePause() {
        // Sound stops even when the pause is deferred below.
        stopSounds();
        // showMatchScreen() checks pausedWhileLoading after its retry loop and calls midlet.onResume()
        // then.
        if (loadingInProgress) {
            // showMatchScreen() is in progress; defer the resume until it finishes.
            pausedWhileLoading = true;
            return;
        }
        if (midlet.state == 3) {
            if (matchScreen != null) {
                // The match is saved before its commands are removed.
                ByteIo.suspendMatch();
                matchScreen.removeCommands();
                return;
            }
            return;
        }
        // Only state 2 with an existing menu screen clears the soft key labels; any other state
        // does nothing more.
        if (midlet.state != 2) return;
        if (menuScreen == null) return;         // only when the menu screen exists
        MenuScreen.clearSoftKeys();
    }

    /**
     * Delegates to MidiPlayer.play() only when PersistentState.soundEnabled is set.
     *
     * @param track  MIDI track index to play
     * @param loop   true = loop continuously
     */
    public static final void playSound(int track, boolean loop) {
        // Sound plays only while PersistentState.soundEnabled is true. stopSounds() is not gated.
        if (!PersistentState.soundEnabled) return;
        MidiPlayer.play(track, loop);
    }

    /** Stops all audio by delegating to MidiPlayer.stop(). */
    public static final void stopSounds() {
        MidiPlayer.stop();
    }

    /**
     * MIDP lifecycle: called when the canvas becomes visible.
     * Resumes the midlet, restores MenuScreen state and restarts the event-loop thread.
     */
    public final void showNotify() {
        GameView.lastUpdateTime = 0;
        // stopped must be cleared before the new thread starts, or run() leaves its loop at once.
        stopped = false;
        // onResume() runs on every show, before the boot reset below.
        midlet.onResume();

        // If still mid-boot (fewer than 19 loading steps), restart preload from the beginning.
        if (loadingSteps < 19 && MenuScreen.state <= 0) {
            // Both conditions are needed: boot restarts only when few loading steps were counted
            // and MenuScreen.state is 0 or below.
            preloadState = 0;            // reset state machine
            screenSwitchRequested = false;
            loadingSteps = 0;
            // A negative deadline fails the > 0 test below, so the state-0 branch leaves it in
            // place.
            MenuScreen.timerDeadline = -4000L;
            MenuScreen.currentImage = MenuScreen.logoImage;
        }

        if (MenuScreen.state == 0) {
            // savedSplashTimeLeft holds the splashTimeLeft that hideNotify() saved. It is added to the
            // current time in milliseconds to rebuild the deadline.
            if (MenuScreen.timerDeadline > 0L) {
                MenuScreen.timerDeadline = System.currentTimeMillis() + MenuScreen.savedSplashTimeLeft;
            }
            MenuScreen.currentImage = MenuScreen.logoImage;
        } else if (MenuScreen.state == 2) {
            MenuScreen.currentImage = MenuScreen.titleImage;
        }

        // Restart the preload/repaint thread under the MIDI lock.
        synchronized (MidiPlayer.lock) {
            try {
                // thread is assigned before start(), so the old thread finds it changed and leaves
                // its loop, while the new one passes the check.
                thread = new Thread(this);
                // If start() throws, the error is swallowed and no loop thread runs until the next
                // showNotify().
                thread.start();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * MIDP lifecycle: called when the canvas loses visibility.
     * Stops the render thread by setting stopped=true, saves MenuScreen state,
     * and calls midlet.onPause().
     *
     * The thread exits on its next loop check, not immediately.
     */
    public final void hideNotify() {
        // This sets only stopped, so the thread ends on its next loop check without calling
        // midlet.quit().
        stopped = true;
        // savedState and savedSplashTimeLeft keep the MenuScreen state for showNotify() to restore.
        MenuScreen.savedState = MenuScreen.state;
        // The splash time is saved only in state 0, the only state for which showNotify() rebuilds
        // a deadline.
        if (MenuScreen.state == 0) {
            MenuScreen.savedSplashTimeLeft = MenuScreen.splashTimeLeft;
        }
        if (midlet != null) {
            midlet.onPause();
        }
    }

}
