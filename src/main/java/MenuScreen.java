/*
 * Runs the menu front end as a state machine keyed by the static int state. gotoState stores a
 * state, and initState picks that state's row script from screenScripts, sets the soft-key
 * commands, images and timer, and fills screenBuffer for text pages. render draws the background,
 * the splash images, the rows built by composeRow and the soft-key labels, then forwards queued
 * soft-key presses to handleCommand. Arrow keys move cursorIndex or change the option under it.
 * FIRE, soft keys or an expired timer set actionRequested, and tick consumes it to run the current
 * state's action, usually another gotoState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Only lastFireRelease belongs to an instance. Every other field is static, so all instances share
 * one cursor, one script and one state.
 */
public final class MenuScreen extends Widget {
  /**
   * Filled on first use by loadStrings from the resource slot of the current locale. It stays
   * loaded until something sets it back to null, so a later locale change has no effect here.
   */
  public static byte[] stringTable;
  public static final byte[] twoSpaces;
  public static final byte[] fourSpaces;
  /**
   * Shared 100-byte scratch array returned by getStringBytes. Every getStringBytes or getString
   * call overwrites it, so returned bytes are only good until the next lookup.
   */
  public static byte stringBuffer[];
  public static boolean titleTunePending;
  /**
   * Fixed slots. Slot 0 is the menu background and 2 and 3 are screen images, all set by
   * loadImages. Slots 4 to 6 are the splash images, loaded only when GameController.running. Slots
   * 7 and 8 are the soft-key backgrounds, loaded on first draw. onLeave empties every slot.
   */
  public static Image[] images;
  /**
   * Held-key flags for text pages. moveCursorDown and moveCursorUp set them, onKeyReleased clears
   * them, and tick repeats the move on every tick while one is set.
   */
  public static boolean scrollForward;
  public static boolean scrollBack;
  /**
   * Index 0 is the left soft key and 1 the right. handleCommand matches a command against these
   * entries with ==, so the same Command objects must be passed back.
   */
  public static Command[] softKeyCommands;
  public static Command cmdQuit;
  public static Command cmdSelect;
  public static Command cmdNext;
  public static Command cmdContinue;
  public static Command cmdMenu;
  public static Command cmdNo;
  public static Command cmdYes;
  public static Command cmdBack;
  /**
   * Index into script, not a row id. It stays between firstIndex and lastIndex, which the move
   * methods wrap around.
   */
  public static int cursorIndex;
  public static boolean backgroundDrawn;
  /**
   * Holds the main-menu row (38 or 39) waiting for confirmation in state 20.
   */
  public static byte pendingAction;
  /**
   * One-shot request. tick clears it before acting, so each press or timeout runs the state's
   * action at most once.
   */
  public static boolean actionRequested;
  /**
   * A value of 0 means no timer. A negative value is a delay in milliseconds that tick turns into
   * an absolute time on its next call. A positive value is the time, from tick's now argument, at
   * which actionRequested is raised.
   */
  public static long timerDeadline;
  public static byte[] pageBuffer;
  public static byte[] script;
  /**
   * Rows and wrapped text are drawn inside this rectangle, with row offsets counted from its top.
   */
  public static Rect contentRect;
  public static int scrollX;
  public static int scrollY;
  /**
   * Pixels scrollY moves per tick while an arrow key is held on a text page.
   */
  public static int scrollStep;
  /**
   * In state 0 tick sets it to 0 to 3 from the splash time left, and drawSplash uses it as the
   * frame number. On menu rows render advances it modulo 10.
   */
  public static int animFrame;
  /**
   * render flips this on each highlighted-row draw, so animFrame advances on every second draw.
   */
  public static int animToggle;
  /**
   * Set to Assets.scratchBuffer by the constructor. It holds the row composeRow is building or, on
   * text pages, the whole page that initState assembled. Composing rows therefore overwrites page
   * text.
   */
  public static byte[] screenBuffer;
  public static TextRenderer textStyle;
  public static TextRenderer highlightStyle;
  public static int lineHeight;
  public static Image backgroundImage;
  /**
   * Current state number, also the index into screenScripts. Set it only through gotoState so that
   * initState runs.
   */
  public static int state;
  public static int savedState;
  public static int savedSplashTimeLeft;
  public static int splashTimeLeft;
  public static byte[] textPageScript;
  public static byte[] mainMenuScript;
  public static byte[] settingsScript;
  public static byte[] teamChoiceScript;
  public static byte[] matchupScript;
  public static byte[] helpMenuScript;
  public static byte[] careerStatsScript;
  public static byte[] boxScoreScript;
  public static byte[] eraseSeasonScript;
  public static byte[] resetStatsScript;
  public static byte[] soundOptionsScript;
  public static byte[] overwriteMatchScript;
  public static byte[] exitScript;
  /**
   * Text drawn by drawSoftKeys. An empty string means no image and no label on that side.
   */
  public static String leftLabel;
  public static String rightLabel;
  /**
   * Set by setSoftKeys and by tick on a main-menu choice. Only the splash states 0 to 2 clear it,
   * so otherwise the soft keys are redrawn on every render.
   */
  public static boolean labelsDirty;
  public static Image leftSoftImage;
  public static Image rightSoftImage;
  /**
   * Set outside this class. render runs the matching command after drawing, handling right before
   * left, and then clears both flags.
   */
  public static boolean leftSoftKeyPressed;
  public static boolean rightSoftKeyPressed;
  public static Image logoImage;
  public static Image titleImage;
  /**
   * Indexed by state number and built in the constructor, so it holds the very arrays created in
   * the static block.
   */
  public static byte[][] screenScripts;
  /**
   * The lowest and highest selectable indexes in script. initState raises firstIndex to 1 when
   * main-menu row 0 is hidden.
   */
  public static int firstIndex;
  public static int lastIndex;
  /**
   * Bits returned by TextRenderer.drawWrapped. Value 2 makes render draw the lower arrow and lets
   * moveCursorDown scroll. Value 1 does the same for the upper arrow and moveCursorUp.
   */
  public static int scrollFlags;
  /**
   * initState sets -1 for a new page. render passes the current value to drawWrapped and then
   * stores -2, so only the first draw after initState sees -1.
   */
  public static int wrapMode;
  /**
   * Set by composeRow for the row just built. render reads it right after drawing that row.
   */
  public static boolean showPointer;
  /**
   * Written by tick in state 3 and by initState in state 6. handleCommand reads it in states 6 and
   * 14.
   */
  public static boolean skipTeamChoice;
  public static boolean startupShown;
  /**
   * drawSplash uses these as pixel positions. render reuses them as the row offset inside
   * contentRect, resetting both before the rows.
   */
  public static int drawX;
  public static int drawY;
  /**
   * The image for the current state. Text pages and row pointers also cut small pieces out of it
   * through clip windows.
   */
  public static Image currentImage;
  public static Font labelFont;
  /**
   * The 14-pixel strip at the bottom of a 176x220 screen where drawSoftKeys writes labels.
   */
  public static Rect labelRect;
  /**
   * Time of the last FIRE release. onKeyPressed ignores FIRE for 300 ms after it.
   */
  public long lastFireRelease;

  /**
   * Every command label comes from the string table, so the first getString call loads it here.
   * The script arrays must already exist from the static block, because screenScripts copies their
   * references. Because it keeps those references, in-place edits initState makes to
   * mainMenuScript show up in screenScripts[3]. Setting lastFireRelease to now also blocks FIRE
   * for the first 300 ms.
   */
  public MenuScreen() {
    lastFireRelease = System.currentTimeMillis();
    cmdQuit = new Command(MenuScreen.getString((byte) 111), Command.EXIT, 1);
    cmdSelect = new Command(MenuScreen.getString((byte) 112), Command.OK, 1);
    cmdNext = new Command(MenuScreen.getString((byte) 113), Command.OK, 1);
    cmdContinue = new Command(MenuScreen.getString((byte) 114), Command.OK, 1);
    cmdMenu = new Command(MenuScreen.getString((byte) 115), Command.OK, 1);
    cmdNo = new Command(MenuScreen.getString((byte) 116), Command.BACK, 1);
    cmdYes = new Command(MenuScreen.getString((byte) 117), Command.OK, 1);
    cmdBack = new Command(MenuScreen.getString((byte) 118), Command.BACK, 1);
    // The position in this array is the state number: 22 entries for states 0 to 21. States 0, 2
    // and 7 draw no rows. States 1, 9, 10, 13, 15, 17 and 19 share textPageScript and draw
    // screenBuffer as a wrapped page.
    screenScripts = (new byte[][] {
            null, MenuScreen.textPageScript, null, MenuScreen.mainMenuScript, MenuScreen.settingsScript, MenuScreen.teamChoiceScript, MenuScreen.matchupScript, null, MenuScreen.helpMenuScript, MenuScreen.textPageScript, MenuScreen.textPageScript, MenuScreen.careerStatsScript, MenuScreen.boxScoreScript, MenuScreen.textPageScript, MenuScreen.eraseSeasonScript, MenuScreen.textPageScript,
            MenuScreen.resetStatsScript, MenuScreen.textPageScript, MenuScreen.soundOptionsScript, MenuScreen.textPageScript, MenuScreen.overwriteMatchScript, MenuScreen.exitScript
    });
    actionRequested = false;
    animFrame = 0;
    animToggle = 1;
    // This is an alias, not a copy: anything else that writes Assets.scratchBuffer changes what
    // the menu draws.
    screenBuffer = Assets.scratchBuffer;
  }

  /**
   * Empties each images slot but keeps the array, so onShow can fill it again. It also drops the
   * script and buffers, stops sounds and clears the PlayerRecord buffer. Until onShow runs again,
   * render has no background image in slot 0.
   */
  public final void onLeave() {
    MenuScreen.clearSoftKeys();
    pageBuffer = null;
    script = null;
    currentImage = null;
    for(int i = 0; i < images.length; i++) {
      images[i] = null;
    }

    MainCanvas.stopSounds();
    PlayerRecord.clearBuffer();
  }

  /**
   * A null side stores null in softKeyCommands and an empty label, which drawSoftKeys treats as no
   * key and handleCommand ignores. Both labels are marked for redraw, and MainCanvas.pauseArmed is
   * reset on every change.
   */
  public static final void setSoftKeys(Command left, Command right) {
    softKeyCommands[0] = left;
    softKeyCommands[1] = right;
    if(left != null) {
      leftLabel = left.getLabel();
    }
    else {
      leftLabel = "";
    }
    if(right != null) {
      rightLabel = right.getLabel();
    }
    else {
      rightLabel = "";
    }
    labelsDirty = true;
    MainCanvas.pauseArmed = false;
  }

  /**
   * If either slot 7 or 8 is empty, both soft-key images are loaded again. The left image is
   * anchored BOTTOM|LEFT (36) at (0,220) and the right one BOTTOM|RIGHT (40) at (176,220). The
   * right label is right-aligned with a 2-pixel margin: a label measuring 30 pixels starts at x
   * 144.
   */
  public static final void drawSoftKeys(Graphics graphics) {
    try {
      graphics.setFont(labelFont);

      if(images[7] == null || images[8] == null) {
        images[7] = Assets.loadImage(2, 27);
        leftSoftImage = images[7];
        images[8] = Assets.loadImage(2, 28);
        rightSoftImage = images[8];
      }
      // If either image failed to load, no soft key is drawn at all.
      if(leftSoftImage != null && rightSoftImage != null) {
        graphics.setColor(0);
        // Clips and positions here are fixed to a 176x220 screen rather than MainCanvas.width and
        // height.
        graphics.setClip(0, 0, 176, 220);
        if(!leftLabel.equals("")) {
          graphics.drawImage(leftSoftImage, 0, 220, 36);
          TextRenderer.drawString(graphics, leftLabel.getBytes(), 2, 1, labelRect, highlightStyle);
        }
        graphics.setClip(0, 0, 176, 220);
        if(!rightLabel.equals("")) {
          graphics.drawImage(rightSoftImage, 176, 220, 40);
          TextRenderer.drawString(graphics, rightLabel.getBytes(), 176 - TextRenderer.measureLine(rightLabel.getBytes(), 0, highlightStyle) - 2, 1, labelRect, highlightStyle);
        }
      }
    }
    catch(Exception exception) {
      // Any failure while drawing is printed and swallowed, so render goes on to run the queued
      // commands.
      System.out.println((new StringBuffer()).append(exception).append(" ").toString());
      exception.printStackTrace();
    }
  }

  /**
   * Only the labels are emptied. softKeyCommands keeps its entries until the next setSoftKeys.
   */
  public static final void clearSoftKeys() {
    leftLabel = "";
    rightLabel = "";
  }

  /**
   * In state 0, drawY centres a 72-pixel-high block: 220 high with offsetY 0 gives 74.
   * currentImage is drawn TOP|LEFT (20) 54 pixels below that. With animFrame 0 the clip stops at a
   * 105x76 box and nothing more is drawn. Otherwise a 37x54 window, 34 pixels right, shows frame
   * animFrame of the backgroundImage strip. Frame 1 starts at strip x 0 and frame 3 at x 74. Other
   * states centre currentImage (anchor 3, HCENTER|VCENTER), moved by both offsets.
   */
  public static final void drawSplash(Graphics graphics, int offsetX, int offsetY) {
    // drawX adds only half of offsetX. On a 176-pixel screen, a 100-pixel image with offsetX 0
    // starts at 38.
    drawX = (MainCanvas.width - currentImage.getWidth() + offsetX) / 2;
    if(state == 0) {
      drawY = (MainCanvas.height - 72 + offsetY) / 2;
      if(animFrame == 0) {
        graphics.setClip(drawX, drawY, 105, 76);
      }
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
      graphics.drawImage(currentImage, drawX, drawY + 54, 20);
      if(animFrame == 0) {
        return;
      }
      drawX += 34;
      graphics.setClip(drawX, drawY, 37, 54);
      graphics.drawImage(backgroundImage, drawX - (animFrame - 1) * 37, drawY, 20);
    }
    else {
      graphics.drawImage(currentImage, MainCanvas.width / 2 + offsetX, MainCanvas.height / 2 + offsetY, 3);
    }
  }

  /**
   * Every call sets backgroundImage back to images[0], replacing the splash strip. render
   * therefore skips this in states 0 and 2.
   */
  public static final void drawBackground(Graphics graphics) {
    backgroundImage = images[0];
    graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
    graphics.drawImage(backgroundImage, MainCanvas.width / 2, MainCanvas.height / 2, 3);
  }

  /**
   * The full-screen fill, white in state 0 and black otherwise, runs once per state because
   * initState clears backgroundDrawn. The order is background, splash, rows, soft keys, queued
   * commands. A command that changes state here shows on the next frame.
   */
  public final synchronized void render(Graphics graphics) {
    graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
    if(!backgroundDrawn) {
      if(state == 0) {
        graphics.setColor(16777215);
      }
      else {
        graphics.setColor(0);
      }
      graphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
      backgroundDrawn = true;
    }
    // States 0 and 2 draw only the splash. States 7 and 15 draw the menu background and then
    // currentImage centred 10 or 70 pixels below the screen centre.
    if(state == 0 || state == 2) {
      drawSplash(graphics, 0, 0);
    }
    else {
      drawBackground(graphics);
    }
    if(state == 7) {
      drawSplash(graphics, 0, 10);
    }
    else
    if(state == 15) {
      drawSplash(graphics, 0, 70);
    }
    if(script != null) {
      // -10 marks a free-text page that is wrapped and scrolled instead of a menu
      if(script[0] == -10) {
        // drawWrapped gets the page text, the scroll offsets and the shared wrapMode, and returns
        // which scroll arrows are needed.
        scrollFlags = TextRenderer.drawWrapped(graphics, screenBuffer, scrollX, scrollY, contentRect, wrapMode, textStyle);
        wrapMode = -2;
        if((scrollFlags & 2) != 0) {
          // Each arrow is an 11x6 window cut from currentImage. On a 176-wide screen the clip
          // starts at x 83. The image sits at x 71 for the lower arrow, showing image columns 12
          // to 22. It sits at x 60 for the upper one, showing columns 23 to 33, three pixels lower
          // in the image.
          graphics.setClip(MainCanvas.width / 2 - 5, contentRect.bottom + 3, 11, 6);
          graphics.drawImage(currentImage, MainCanvas.width / 2 - 5 - 12, contentRect.bottom + 3, 20);
        }
        if((scrollFlags & 1) != 0) {
          graphics.setClip(MainCanvas.width / 2 - 5, contentRect.y - 6 - 3, 11, 6);
          graphics.drawImage(currentImage, MainCanvas.width / 2 - 5 - 23, contentRect.y - 9 - 3, 20);
        }
      }
      else {
        // Each positive row id is a string index. Rows are laid out top to bottom, one lineHeight
        // apart.
        drawX = 0;
        drawY = 0;
        for(int i = 0; i < script.length; i++) {
          if(script[i] > 0) {
            // The cursor bar is skipped in the listed states, which show rows without a highlight.
            // The bar is 10 pixels high, starting 1 pixel above the row, with a 5-pixel margin
            // each side.
            if(i == cursorIndex && state != 6 && state != 11 && state != 12 && state != 14 && state != 16 && state != 20 && state != 21 && state != 15 && state != 17 && state != 19) {
              if(animToggle == 0) {
                animFrame = ++animFrame % 10;
                animToggle = 1;
              }
              else {
                animToggle = 0;
              }
              graphics.setClip(5, contentRect.y + drawY - 1, MainCanvas.width - 10, 10);
              graphics.setColor(8912896);
              graphics.fillRect(5, contentRect.y + drawY - 1, MainCanvas.width - 10, 10);
            }

            // Fills screenBuffer with this row's text and decides showPointer before anything is
            // drawn.
            composeRow(script[i]);
            // The cursor row uses highlightStyle, except in states 11, 16, 20 and 21, where it
            // keeps textStyle. States 6, 12, 14, 17 and 19 draw the cursor row like any other row.
            if(i == cursorIndex && state != 6 && state != 12 && state != 14 && state != 17 && state != 19) {
              if(!(state == 11 | state == 16 | state == 20 | state == 21)) {
                TextRenderer.drawString(graphics, screenBuffer, drawX, drawY, contentRect, highlightStyle);
              }
              if(state == 11 | state == 16 | state == 20 | state == 21) {
                TextRenderer.drawString(graphics, screenBuffer, drawX, drawY, contentRect, textStyle);
              }
            }
            else {
              // Box-score rows in state 12 use MainCanvas.messageFont. Each non-cursor row also
              // resets Tooltip.messageId to -1.
              if(state == 12) {
                TextRenderer.drawString(graphics, screenBuffer, drawX, drawY, contentRect, MainCanvas.messageFont);
              }
              else {
                TextRenderer.drawString(graphics, screenBuffer, drawX, drawY, contentRect, textStyle);
              }
              Tooltip.messageId = -1;
            }
            // The pointer is drawn for rows where composeRow set showPointer, just right of
            // contentRect.
            if(showPointer) {
              graphics.setClip(contentRect.right + 4, contentRect.y + drawY + 1, 6, 9);
              graphics.drawImage(currentImage, graphics.getClipX() - 6, graphics.getClipY(), 20);
            }
          }
          // Rows above -2 take a line, so -1 leaves a blank gap. Rows of -2 and below take no
          // space, which is how initState hides mainMenuScript rows.
          if(script[i] > -2)
            drawY += lineHeight;
        }
      }
    }
    // Soft keys are drawn after the rows, so they cover any text that reaches the bottom strip.
    if(labelsDirty)
      drawSoftKeys(graphics);
    if(rightSoftKeyPressed)
      handleCommand(softKeyCommands[1]);
    if(leftSoftKeyPressed)
      handleCommand(softKeyCommands[0]);
    // Both flags are cleared even when handleCommand has just changed state, so one press runs one
    // command.
    rightSoftKeyPressed = false;
    leftSoftKeyPressed = false;
  }

  /**
   * The string table size comes from two consecutive resourceOffsets entries: offsets 1000 and
   * 1800 give an 800-byte table. The slot is 5 plus the locale index.
   */
  public static final void loadStrings() {
    if(stringTable == null) {
      int slot = 5 + GameController.localeIndex;
      stringTable = new byte[ResourceOffsets.resourceOffsets[slot + 1] - ResourceOffsets.resourceOffsets[slot]];
      Assets.readResource(1, slot, stringTable, 0, -1, 0);
    }
  }

  /**
   * With stored offsets 40 and 46, six bytes are copied and stringBuffer[6] becomes 0. The result
   * is the shared stringBuffer, not a new array.
   */
  public static final byte[] getStringBytes(byte index) {
    if(stringTable == null)
      MenuScreen.loadStrings();
    // entry n spans from the offset stored at 2n+2 to the offset stored at 2n+4
    short start = ByteIo.readShort(stringTable, index * 2 + 2);
    short end = ByteIo.readShort(stringTable, index * 2 + 4);
    System.arraycopy(stringTable, start, stringBuffer, 0, end - start);
    stringBuffer[end - start] = 0;
    return stringBuffer;
  }

  /**
   * The String is built from stringTable with the platform's default encoding. stringBuffer is
   * filled as well, which overwrites any earlier getStringBytes result.
   */
  public static final String getString(byte index) {
    if(stringTable == null)
      MenuScreen.loadStrings();
    short start = ByteIo.readShort(stringTable, index * 2 + 2);
    short end = ByteIo.readShort(stringTable, index * 2 + 4);
    System.arraycopy(stringTable, start, stringBuffer, 0, end - start);
    stringBuffer[end - start] = 0;
    return new String(stringTable, start, end - start);
  }

  /**
   * The row id is also the string index of the row's label, which is loaded into screenBuffer
   * before any value is appended. -10 loads nothing. showPointer is reset for every row.
   */
  public static final void composeRow(byte rowId) {
    showPointer = false;
    if(rowId == -10) {
      return;
    }
    ByteStrings.setString(screenBuffer, MenuScreen.getStringBytes(rowId));
    // Rows without a case here show only their label.
    switch(rowId) {
      case 44:
        showPointer = true;
        writeSeasonGames();
        break;
      case 45:
        writePlayoffGames();
        // Row 45 shows its pointer only while playoffGames is above 0, matching the cursor skipping it
        // when playoffGames is 0.
        if(PersistentState.playoffGames > 0)
          showPointer = true;
        break;
      case 47:
        showPointer = true;
        writeGameLength();
        break;
      case 48:
        showPointer = true;
        writeDifficulty();
        break;
      case 53:
        if(state == 5)
          showPointer = true;
        writeTeamName((byte)0);
        break;
      case 54:
        // Row 54 has a pointer only when seasonGames is 1; with more games the cursor in state 5
        // skips it.
        if(state == 5 && PersistentState.seasonGames == 1)
          showPointer = true;
        writeTeamName((byte)1);
        break;
      case 55:
        if(state == 5)
          showPointer = true;
        writePlayerName((byte)0);
        break;
      case 56:
        if(state == 5)
          showPointer = true;
        writePlayerName((byte)1);
        break;
      case 57:
        writePlayerName((byte)2);
        break;
      case 58:
        writePlayerName((byte)3);
        break;
      case 64:
        showPointer = true;
        // Appends one of two string entries after the label, chosen by the sound flag.
        if(PersistentState.soundEnabled)
          ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 66));
        else
          ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 65));
        break;
      case 68:
        // Puts byte 13 in front of the label, the same lead byte initState writes before text
        // pages.
        ByteStrings.insertChar(screenBuffer, 0, (byte) 13);
        break;
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
        // Rows 69 to 75 append a value after the label, or wrap it with both teams' values outside
        // state 11.
        writeStatRow(rowId);
        break;

      case 93:
        showPointer = true;
        if(PersistentState.vibrationEnabled)
          ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 66));
        else
          ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 65));
        break;

      case 103:
        writeBoxScoreHeading();
        break;

      default:
        break;
    }
  }

  /**
   * Left is softKeyCommands[0] and right is [1]. In most states the left key sets actionRequested
   * so that tick performs the state's action, and the right key jumps straight to another state.
   * Exceptions are swallowed.
   */
  public static final void handleCommand(Command command) {
    if(command == null) {
      return;
    }
    try {
      switch(state) {

        // In the main menu the left key selects the row under the cursor through tick, and the
        // right key goes to the quit confirmation, state 21.
        case 3:
          if(command == softKeyCommands[0])
            actionRequested = true;
          else
          if(command == softKeyCommands[1])
            gotoState(21);
          break;

        // Leaving the settings screen with the right key also puts seasonGames back to 1 and
        // playoffGames to 0 before returning to the main menu.
        case 4:
          if(command == softKeyCommands[0])
            actionRequested = true;
          else
          if(command == softKeyCommands[1]) {
            PersistentState.seasonGames = 1;
            PersistentState.playoffGames = 0;
            gotoState(3);
          }
          break;

        case 5:
          if(command == softKeyCommands[0])
            actionRequested = true;
          else
          if(command == softKeyCommands[1])
            gotoState(4);
          break;

        // The right key returns to the main menu if skipTeamChoice is set, otherwise to team
        // choice, state 5.
        case 6:
          if(command == softKeyCommands[0])
            actionRequested = true;
          else
          if(command == softKeyCommands[1])
            if(skipTeamChoice)
              gotoState(3);
            else
              gotoState(5);
          break;

        case 7:
          if(command == softKeyCommands[0])
            actionRequested = true;
          else
          if(command == softKeyCommands[1])
            gotoState(6);
          break;

        case 8:
          if(command == softKeyCommands[0])
            actionRequested = true;
          else
          if(command == softKeyCommands[1])
            gotoState(3);
          break;

        // These states set no right command in initState, so only the left key acts.
        case 12:
        case 15:
          if(command == softKeyCommands[0])
            actionRequested = true;
          break;

        // These states have no left command. The right key raises a request, and tick then returns
        // to state 8 (from 9, 10 and 11) or state 3 (from 13 and 17).
        case 9:
        case 10:
        case 11:
        case 13:
        case 17:
          if(command == softKeyCommands[1])
            actionRequested = true;
          break;

        case 14:
          // The right key makes tick go back to the main menu.
          if(command == softKeyCommands[1]) {
            actionRequested = true;
            break;
          }
          else
          if(command == softKeyCommands[0]) {
            // Left resets all data and then follows the path chosen on the main menu: a quick match
            // when skipTeamChoice is set, otherwise state 4.
            ByteIo.resetAll();
            if(skipTeamChoice)
              startQuickMatch();
            else
              gotoState(4);
          }
          break;

        case 16:
          // Both keys lead through tick to state 8, but only the left key resets the career stats
          // first.
          if(command == softKeyCommands[0]) {
            ByteIo.resetCareerStats();
            actionRequested = true;
          }
          else
          if(command == softKeyCommands[1])
            actionRequested = true;
          break;

        case 18:
          // The left key makes tick save settings and stay here. The right key saves and returns
          // to the main menu.
          if(command == softKeyCommands[0])
            actionRequested = true;
          else
          if(command == softKeyCommands[1]) {
            ByteIo.savePersonal();
            gotoState(3);
          }
          break;

        case 20:
          if(command == softKeyCommands[0]) {
            // pendingAction is the main-menu row that asked for confirmation: 38 loads and goes to
            // state 4, 39 starts a quick match. The early return skips the outer break.
            switch(pendingAction) {
              case 38:
                if(MainCanvas.matchScreen != null)
                  MainCanvas.matchScreen.onLeave();
                ByteIo.load();
                ByteIo.saveGameInfo();
                ByteIo.setMatchup(23, 19);
                gotoState(4);
                break;

              case 39:
                startQuickMatch();
                break;

              default:
                break;
            }
            return;
          }
          else
          if(command == softKeyCommands[1])
            gotoState(3);
          break;

        case 21:
          // The right key cancels. The left key clears the labels and exits through
          // GameController.canvas.
          if(command == softKeyCommands[1]) {
            gotoState(3);
          }
          else
          if(command == softKeyCommands[0]) {
            MenuScreen.clearSoftKeys();
            GameController.canvas.exit();
          }
          break;

        default:
          break;
      }
    }
    catch(Exception exception) {
      return;
    }
  }

  /**
   * Clears the scroll, cursor and timer fields, loads the state's script, then runs state-specific
   * setup for soft keys, images, timers and page text. gotoState calls it, and so does onShow on
   * resume. It always returns true.
   */
  public static final boolean initState() {
    textStyle = MainCanvas.hudFont;
    highlightStyle = MainCanvas.titleFont;
    scrollBack = false;
    scrollForward = false;
    actionRequested = false;
    state = state;
    MenuScreen.clearSoftKeys();
    // lastIndex is the script's last index, or 0 when the state has no rows.
    script = screenScripts[state];
    if(script != null) {
      lastIndex = script.length - 1;
    }
    else {
      lastIndex = 0;
    }
    firstIndex = 0;
    cursorIndex = firstIndex;
    scrollY = 0;
    scrollX = 0;
    scrollFlags = 0;
    wrapMode = -1;
    timerDeadline = 0L;
    // Text pages are read into Assets.archiveBuffer through this reference before being copied
    // into screenBuffer.
    pageBuffer = Assets.archiveBuffer;
    switch(state) {

      case 0:
        // A 4-second timer, armed on the next tick. In state 0, tick also derives the splash frame
        // from the time left.
        timerDeadline = -4000L;
        currentImage = images[4];
        logoImage = currentImage;
        backgroundImage = images[5];
        labelsDirty = false;
        break;

      case 1:
        textStyle = MainCanvas.messageFont;
        timerDeadline = -4000L;
        currentImage = images[2];
        labelsDirty = false;
        break;

      case 2:
        titleTunePending = true;
        if(titleTunePending) {
          titleTunePending = false;
          MainCanvas.playSound(1, false);
        }
        timerDeadline = -4000L;
        currentImage = images[6];
        titleImage = currentImage;
        labelsDirty = false;
        break;

      case 3:
        // mainMenuScript is edited in place. Row 0 becomes 37 when seasonGames is above 1, or when a
        // saved match is before phase 4. Otherwise it becomes -2, which takes no line and is skipped, and
        // the cursor starts at row 1. Row 5 is always hidden. tick later tests script[0] == 37.
        if(PersistentState.seasonGames > 1) {
          mainMenuScript[0] = 37;
        }
        else
        if(GameState.matchSaved && GameState.phase != 4) {
          mainMenuScript[0] = 37;
        }
        else {
          firstIndex = 1;
          cursorIndex = firstIndex;
          mainMenuScript[0] = -2;
        }
        mainMenuScript[5] = -2;
        MainCanvas.stopLoading();
        // The right key is cmdQuit, which handleCommand maps to state 21.
        MenuScreen.setSoftKeys(cmdSelect, cmdQuit);
        break;

      case 4:
        MenuScreen.setSoftKeys(cmdSelect, cmdBack);
        currentImage = images[2];
        break;

      case 5:
        MenuScreen.setSoftKeys(cmdSelect, cmdBack);
        currentImage = images[2];
        // Starts on index 1 (row 53), because the move methods never stop on row 51 in state 5.
        cursorIndex++;
        break;

      case 6:
        // Set only for a multi-game season with a nonzero result from winsAndLosses. It is not
        // cleared here.
        if(PersistentState.seasonGames > 1 && RecordSlot.winsAndLosses() != 0)
          skipTeamChoice = true;
        MenuScreen.setSoftKeys(cmdContinue, cmdBack);
        break;

      case 7:
        MenuScreen.setSoftKeys(cmdContinue, cmdBack);
        currentImage = images[3];
        break;

      case 8:
        MenuScreen.setSoftKeys(cmdSelect, cmdBack);
        break;

      case 9:
        // No left command, so handleCommand only reacts to the right key. The page is byte 13
        // followed by the locale resource text.
        MenuScreen.setSoftKeys(null, cmdBack);
        // readResource returns the length read. A 0 is written after it so the page ends the same way
        // the string entries do.
        int end = Assets.readResource(1, 22 + GameController.localeIndex, pageBuffer, 0, -1, 0);
        pageBuffer[end] = 0;
        ByteStrings.setChar(screenBuffer, (byte) 13);
        ByteStrings.appendString(screenBuffer, pageBuffer);
        currentImage = images[2];
        PlayerRecord.loadData(2);
        break;

      case 10:
        MenuScreen.setSoftKeys(null, cmdBack);
        end = Assets.readResource(1, 27 + GameController.localeIndex, pageBuffer, 0, -1, 0);
        pageBuffer[end] = 0;
        ByteStrings.setChar(screenBuffer, (byte) 13);
        ByteStrings.appendString(screenBuffer, pageBuffer);
        currentImage = images[2];
        PlayerRecord.loadData(2);
        break;

      case 11:
        MenuScreen.setSoftKeys(null, cmdBack);
        // Starts below the row 68 header. readCareerStats fills PlayerStats for writeStatRow.
        cursorIndex++;
        ByteIo.readCareerStats();
        break;

      case 12:
        // The left label depends on the situation: continue for an unfinished saved match, menu
        // for a single game, next for a season.
        if(GameState.matchSaved && GameState.phase != 4) {
          MenuScreen.setSoftKeys(cmdContinue, null);
        }
        else
        if(PersistentState.seasonGames == 1) {
          MenuScreen.setSoftKeys(cmdMenu, null);
        }
        else {
          MenuScreen.setSoftKeys(cmdNext, null);
        }
        break;

      case 13:
        MenuScreen.setSoftKeys(null, cmdBack);
        end = Assets.readResource(1, 17 + GameController.localeIndex, pageBuffer, 0, -1, 0);
        pageBuffer[end] = 0;
        ByteStrings.setChar(screenBuffer, (byte) 13);
        ByteStrings.appendString(screenBuffer, pageBuffer);
        // The page text is followed by a blank line, string 121 with the MIDlet-Version
        // application property, another blank line and string 122. Each blank line is two newline
        // bytes (10).
        String versionLine = (new StringBuffer()).append(MenuScreen.getString((byte) 121)).append(((MIDlet)GameController.midlet).getAppProperty("MIDlet-Version")).toString();
        ByteStrings.appendString(screenBuffer, new byte[] {
          10, 10
        });
        ByteStrings.appendString(screenBuffer, versionLine.getBytes());
        String footerLine = MenuScreen.getString((byte) 122);
        ByteStrings.appendString(screenBuffer, new byte[] {
          10, 10
        });
        ByteStrings.appendString(screenBuffer, footerLine.getBytes());
        currentImage = images[2];
        PlayerRecord.loadData(2);
        break;

      case 14:
        MenuScreen.setSoftKeys(cmdYes, cmdNo);
        break;

      case 16:
        MenuScreen.setSoftKeys(cmdYes, cmdNo);
        break;

      case 15:
        MenuScreen.setSoftKeys(cmdMenu, null);
        ByteStrings.setChar(screenBuffer, (byte) 13);
        // seasonResult 1 to 4 each append a message and load an image. Any other value leaves only
        // the lead byte, and currentImage keeps its previous value.
        switch(PersistentState.seasonResult) {
          default:
            break;

          case 1:
            ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 76));
            currentImage = Assets.loadImage(2, 24);
            break;

          case 2:
            ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 83));
            currentImage = Assets.loadImage(2, 26);
            break;

          case 3:
            ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 81));
            // replace each '%' placeholder with its number
            end = ByteStrings.indexOfChar(screenBuffer, (byte) 37);
            ByteStrings.deleteRange(screenBuffer, end, 1);
            // The first placeholder takes the games won masked to 0..127, so 130 shows as 2.
            // The second takes seasonGames.
            ByteStrings.insertInt(screenBuffer, end, RecordSlot.winsAndLosses() & 0x7f);
            end = ByteStrings.indexOfChar(screenBuffer, (byte) 37);
            ByteStrings.deleteRange(screenBuffer, end, 1);
            ByteStrings.insertInt(screenBuffer, end, PersistentState.seasonGames);
            currentImage = Assets.loadImage(2, 25);
            break;

          case 4:
            ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 82));
            currentImage = Assets.loadImage(2, 25);
            break;
        }
        break;

      case 17:
        MenuScreen.setSoftKeys(null, cmdBack);
        ByteStrings.setChar(screenBuffer, (byte) 13);
        ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 102));
        break;

      case 18:
        MenuScreen.setSoftKeys(null, cmdBack);
        currentImage = images[2];
        break;

      case 19:
        // Half-second delay, after which tick hands control to MainCanvas. No soft keys are shown.
        timerDeadline = -500L;
        ByteStrings.setChar(screenBuffer, (byte) 13);
        break;

      case 20:
      case 21:
        MenuScreen.setSoftKeys(cmdYes, cmdNo);
        break;
    }
    // Read after the switch because state 1 swaps textStyle for MainCanvas.messageFont.
    lineHeight = textStyle.lineHeight;
    // The next render repaints the whole screen for the new state.
    backgroundDrawn = false;
    return true;
  }

  public final void tick(long now) {
    // On a text page a key press sets these flags, so scrolling repeats every tick until
    // onKeyReleased sees the release.
    if(scrollForward)
      MenuScreen.moveCursorDown();
    else
    if(scrollBack)
      MenuScreen.moveCursorUp();
    // For example, if the first tick comes at now 10000 with -4000 stored, the deadline becomes
    // 14000. In state 0 with no request, 3500 ms left gives frame 0, 2500 gives 1, 1500 gives 2
    // and 800 gives 3.
    if(timerDeadline != 0L) {
      // a negative deadline is a delay still to be started
      if(timerDeadline < 0L)
        timerDeadline = now + -timerDeadline;
      else
      if(timerDeadline < now) {
        actionRequested = true;
        timerDeadline = 0L;
      }
      // A request made while more than a second of the timer remains is not acted on at once. The
      // deadline moves to 500 ms from now, the request is dropped, and the timeout raises it
      // again. This holds for state 0 as well.
      if(state != 0 || actionRequested) {
        if(actionRequested) {
          if(timerDeadline - now > 1000L) {
            timerDeadline = now + 500L;
            animFrame = 3;
            actionRequested = false;
          }
        }
      }
      else {
        if(timerDeadline - now <= 1000L)
          animFrame = 3;
        else
        if(timerDeadline - now <= 2000L)
          animFrame = 2;
        else
        if(timerDeadline - now <= 3000L)
          animFrame = 1;
        else
          animFrame = 0;
        splashTimeLeft = (int)(timerDeadline - now);
      }
    }
    // From here a request is consumed: both it and the timer are cleared before the state's
    // action.
    if(!actionRequested)
      return;
    actionRequested = false;
    timerDeadline = 0L;
    switch(state) {

      case 2:
        gotoState(1);
        return;

      case 0:
        gotoState(2);
        return;

      case 1:
        startupShown = true;
        gotoState(3);
        return;

      case 7:
        // repaint followed by serviceRepaints paints state 19 at once, before
        // MainCanvas.startLoading begins its work.
        ByteIo.savePersonal();
        gotoState(19);
        GameController.canvas.repaint();
        GameController.canvas.serviceRepaints();
        MainCanvas.startLoading(true, 31);
        return;

      case 17:
        gotoState(3);
        return;

      case 13:
        gotoState(3);
        return;

      case 9:
      case 10:
      case 11:
        gotoState(8);
        return;

      case 8:
        MainCanvas.stopLoading();
        // The action depends on the row id under the cursor. Ids without a case do nothing.
        switch(script[cursorIndex]) {

          case 60:
            gotoState(9);
            break;

          case 61:
            gotoState(10);
            break;

          case 62:
            gotoState(11);
            break;

          case 63:
            gotoState(16);
            break;

          default:
            break;
        }
        return;

      case 19:
        // Labels are cleared before MainCanvas.requestScreenSwitch so no stale soft keys remain.
        MenuScreen.clearSoftKeys();
        MainCanvas.requestScreenSwitch();
        return;

      case 3:
        labelsDirty = true;
        // skipTeamChoice is cleared each time a main-menu row is chosen. Row 39 sets it again, and
        // states 6 and 14 read it to choose where the next step leads.
        skipTeamChoice = false;
        switch(script[cursorIndex]) {

          case 37:
            // An unfinished saved match is resumed through the loading screen. Otherwise the next
            // season game is set up.
            if(GameState.matchSaved && GameState.phase != 4) {
              MainCanvas.clearScreenPending = false;
              gotoState(19);
              GameController.canvas.repaint();
              GameController.canvas.serviceRepaints();
              MainCanvas.startLoading(true, 31);
              break;
            }
            MenuScreen.startNextSeasonGame();
            break;

          case 39:
            skipTeamChoice = true;
            if(PersistentState.seasonGames > 1) {
              gotoState(14);
              break;
            }
            // Rows 38 and 39 ask for confirmation through state 20 when the menu's first row is
            // 37, and keep the choice in pendingAction. With seasonGames above 1 they go to state 14
            // instead.
            if(script[0] == 37) {
              pendingAction = 39;
              gotoState(20);
              break;
            }
            MenuScreen.startQuickMatch();
            break;

          case 38:
            if(PersistentState.seasonGames > 1) {
              gotoState(14);
              break;
            }
            if(script[0] == 37) {
              pendingAction = 38;
              gotoState(20);
              break;
            }
            // The same load sequence as pendingAction 38 in handleCommand state 20, reached here
            // when row 0 is hidden.
            if(MainCanvas.matchScreen != null)
              MainCanvas.matchScreen.onLeave();
            ByteIo.load();
            ByteIo.saveGameInfo();
            ByteIo.setMatchup(23, 19);
            gotoState(4);
            break;

          case 40:
            gotoState(8);
            break;

          case 41:
            gotoState(18);
            break;

          case 67:
            gotoState(13);
            break;

          case 101:
            gotoState(17);
            break;

          default:
            break;
        }
        return;

      case 12:
        // After a finished match, phase 4, stats are recorded. A season game either ends the
        // season in state 15 or starts the next game. A single game returns to the main menu. Any
        // other phase resumes play through the loading screen.
        if(GameState.phase == 4) {
          ByteIo.readGameInfo();
          ByteIo.recordMatchStats();
          if(PersistentState.seasonGames != 1) {
            ByteIo.endSeasonGame();
            if(PersistentState.seasonResult != 0) {
              gotoState(15);
              return;
            }
            MenuScreen.startNextSeasonGame();
            return;
          }
          gotoState(3);
          return;
        }
        gotoState(19);
        GameController.canvas.repaint();
        GameController.canvas.serviceRepaints();
        MainCanvas.startLoading(false, 31);
        return;

      case 15:
        // Results 2, 3 and 4 wipe all saved data. Result 1 and any other value keep it.
        switch(PersistentState.seasonResult) {

          case 1:
          default:
            break;

          case 2:
            ByteIo.resetAll();
            break;

          case 3:
            ByteIo.resetAll();
            break;

          case 4:
            ByteIo.resetAll();
            break;
        }
        PlayerRecord.loadData(2);
        gotoState(3);
        return;

      case 16:
        gotoState(8);
        return;

      case 14:
        gotoState(3);
        return;

      case 4:
        // Only a multi-game season gets a record slot and a season save before team choice.
        if(PersistentState.seasonGames > 1) {
          RecordSlot.allocate();
          ByteIo.saveSeason();
        }
        gotoState(5);
        return;

      case 5:
        // Stores the chosen team and both players so later sessions start from them.
        PersistentState.teamIndex = GameState.teamOne.teamIndex;
        PersistentState.playerAIndex = GameState.teamOnePlayerA.playerIndex;
        PersistentState.playerBIndex = GameState.teamOnePlayerB.playerIndex;
        gotoState(6);
        return;

      case 18:
        // No state change: the settings screen stays open after saving.
        ByteIo.savePersonal();
        return;

      case 6:
        gotoState(7);
        // Uses break rather than return, which has the same effect as the last case.
        break;
    }
  }

  /**
   * On menus the cursor steps down until it reaches a selectable row. Past lastIndex it restarts
   * at firstIndex - 1, so the next step tests firstIndex. With firstIndex 1 and lastIndex 7 in
   * state 3, moving down from 4 passes row 5 (-2) and stops at 6. Moving down from 7 gives 8, then
   * 0, then stops at 1.
   */
  public static final void moveCursorDown() {
    if(script != null) {
      // equals on arrays compares identity, so only the textPageScript array itself counts as a
      // scrolling text page. There the keys move scrollY by scrollStep instead of moving the
      // cursor, and only while render reported more text in that direction.
      if(!script.equals(MenuScreen.textPageScript)) {
        do {
          cursorIndex++;
          if(cursorIndex > lastIndex) {
            if(firstIndex != lastIndex) {
              cursorIndex = firstIndex - 1;
              continue;
            }
            cursorIndex = firstIndex;
            break;
          }
          // A row is selectable unless it is -1. State 5 also skips 51 and 52, and skips 54 when
          // seasonGames is above 1. State 3 skips -2. Every other state skips 45 while playoffGames is 0. The
          // loop stops only on a selectable row.
          if(script[cursorIndex] != -1 && (state == 5 ? script[cursorIndex] != 51 && script[cursorIndex] != 52 && (PersistentState.seasonGames <= 1 || script[cursorIndex] != 54) : state != 3 ? script[cursorIndex] != 45 || PersistentState.playoffGames != 0 : script[cursorIndex] != -2))
            break;
        
        }
        while(true);
      }
      else {
        scrollForward = true;
        if((scrollFlags & 2) != 0)
          scrollY -= scrollStep;
      }
      // After a move, landing on row 68 pushes the cursor one further, so the career header cannot
      // stay selected. On text pages cursorIndex stays 0 and script[0] is -10, so this never
      // applies.
      if(script[cursorIndex] == 68)
        cursorIndex++;
    }
  }

  /**
   * Mirrors moveCursorDown. Below firstIndex it restarts at lastIndex + 1, so the next step tests
   * lastIndex. In state 11, moving up from index 1 lands on row 68, and the check after the loop
   * sends the cursor to lastIndex, wrapping to the bottom.
   */
  public static final void moveCursorUp() {
    if(script != null) {
      if(!script.equals(MenuScreen.textPageScript)) {
        do {
          cursorIndex--;
          if(cursorIndex < firstIndex) {
            if(firstIndex != lastIndex) {
              cursorIndex = lastIndex + 1;
              continue;
            }
            cursorIndex = lastIndex;
            break;
          }
          if(script[cursorIndex] != -1 && (state == 5 ? script[cursorIndex] != 51 && script[cursorIndex] != 52 && (PersistentState.seasonGames <= 1 || script[cursorIndex] != 54) : state != 3 ? script[cursorIndex] != 45 || PersistentState.playoffGames != 0 : script[cursorIndex] != -2))
            break;
        
        }
        while(true);
      }
      else {
        scrollBack = true;
        if((scrollFlags & 1) != 0)
          scrollY += scrollStep;
      }
      if(script[cursorIndex] == 68)
        cursorIndex = lastIndex;
    }
  }

  /**
   * Turning vibration on gives a one-second vibration through the Display.
   */
  public static final void toggleVibrate() {
    PersistentState.vibrationEnabled = !PersistentState.vibrationEnabled;
    if(PersistentState.vibrationEnabled) {
      GameController.display.vibrate(1000);
      System.out.println("came to toggle vibrate");
    }
  }

  /**
   * Turning sound on plays sound 3. Turning it off stops all sounds.
   */
  public static final void toggleSound() {
    PersistentState.soundEnabled = !PersistentState.soundEnabled;
    if(PersistentState.soundEnabled)
      MainCanvas.playSound(3, false);
    else
      MainCanvas.stopSounds();
  }

  /**
   * Handles the left key for the option under the cursor in states 4, 5 and 18. State 7 and every
   * other state ignore it.
   */
  public final void decreaseOption() {
    if(state == 7)
      return;
    if(state == 4) {
      switch(script[cursorIndex]) {

        case 44:
          // Stepping down cycles seasonGames 10, 5, 3, 1 and wraps back to 10. Reaching 1 forces playoffGames
          // to 0, and leaving 1 sets playoffGames to 3.
          if(PersistentState.seasonGames == 1) {
            PersistentState.seasonGames = 10;
            PersistentState.playoffGames = 3;
            break;
          }
          if(PersistentState.seasonGames == 3) {
            PersistentState.seasonGames = 1;
            PersistentState.playoffGames = 0;
            break;
          }
          if(PersistentState.seasonGames == 5) {
            PersistentState.seasonGames = 3;
            break;
          }
          if(PersistentState.seasonGames == 10)
            PersistentState.seasonGames = 5;
          break;

        case 45:
          // Both directions toggle playoffGames between 3 and 5. With seasonGames 1 playoffGames stays 0.
          if(PersistentState.seasonGames == 1) {
            PersistentState.playoffGames = 0;
            break;
          }
          if(PersistentState.playoffGames == 3) {
            PersistentState.playoffGames = 5;
            break;
          }
          PersistentState.playoffGames = 3;
          break;

        case 47:
          // Game length cycles 12, 8, 4 and wraps to 12. A value outside these three is left as it
          // is.
          if(PersistentState.gameMinutes == 4)
            PersistentState.gameMinutes = 12;
          else
          if(PersistentState.gameMinutes == 8)
            PersistentState.gameMinutes = 4;
          else
          if(PersistentState.gameMinutes == 12)
            PersistentState.gameMinutes = 8;
          break;

        case 48:
          // Both directions step difficulty forward through 0, 1, 2.
          PersistentState.difficulty++;
          PersistentState.difficulty %= 3;
          break;

        default:
          break;
      }
      return;
    }
    if(state == 5) {
      int teamIndex;
      int rosterIndex;
      switch(script[cursorIndex]) {

        case 53:
          // Team indexes wrap from 0 to teamCount - 1. setMatchup gets -1 for the other side.
          teamIndex = GameState.teamOne.teamIndex;
          if(teamIndex == 0)
            teamIndex = ByteIo.teamCount - 1;
          else
            teamIndex--;
          ByteIo.setMatchup(teamIndex, -1);
          break;

        case 54:
          teamIndex = GameState.teamTwo.teamIndex;
          if(teamIndex == 0)
            teamIndex = ByteIo.teamCount - 1;
          else
            teamIndex--;
          ByteIo.setMatchup(-1, teamIndex);
          break;

        case 55:
          rosterIndex = GameState.teamOnePlayerA.playerIndex;
          // Roster indexes stay within teamOne.firstPlayerIndex .. firstPlayerIndex + playerCount - 1 and wrap at the
          // ends. They pass over the index held by the other side, so the two never match. With
          // firstPlayerIndex 10 and playerCount 5, stepping down from 10 gives 14, or 13 if the other side holds 14.
          do {
            if(rosterIndex == GameState.teamOne.firstPlayerIndex)
              rosterIndex = GameState.teamOne.firstPlayerIndex + GameState.teamOne.playerCount - 1;
            else
              rosterIndex--;
          } while(GameState.teamOnePlayerB.playerIndex == rosterIndex);
          ByteIo.readPlayerInfo(GameState.teamOnePlayerA, (short)rosterIndex);
          break;

        case 56:
          rosterIndex = GameState.teamOnePlayerB.playerIndex;
          do {
            if(rosterIndex == GameState.teamOne.firstPlayerIndex)
              rosterIndex = GameState.teamOne.firstPlayerIndex + GameState.teamOne.playerCount - 1;
            else
              rosterIndex--;
          } while(GameState.teamOnePlayerA.playerIndex == rosterIndex);
          ByteIo.readPlayerInfo(GameState.teamOnePlayerB, (short)rosterIndex);
          break;

        default:
          break;
      }
      return;
    }
    if(state == 18) {
      if(script[cursorIndex] == 64) {
        toggleSound();
        return;
      }
      if(script[cursorIndex] == 93)
        toggleVibrate();
    }
  }

  /**
   * Handles the right key, mirroring decreaseOption: the cycles run the other way, and the toggles
   * and difficulty step are the same.
   */
  public final void increaseOption() {
    if(state == 7)
      return;
    if(state == 4) {
      switch(script[cursorIndex]) {
        case 44:
          // Stepping up cycles 1, 3, 5, 10 and wraps to 1, with the same playoffGames rules as
          // decreaseOption.
          if(PersistentState.seasonGames == 1) {
            PersistentState.seasonGames = 3;
            PersistentState.playoffGames = 3;
            break;
          }
          if(PersistentState.seasonGames == 3) {
            PersistentState.seasonGames = 5;
            break;
          }
          if(PersistentState.seasonGames == 5) {
            PersistentState.seasonGames = 10;
            break;
          }
          if(PersistentState.seasonGames == 10) {
            PersistentState.seasonGames = 1;
            PersistentState.playoffGames = 0;
          }
          break;

        case 45:
          if(PersistentState.seasonGames == 1) {
            PersistentState.playoffGames = 0;
            break;
          }
          if(PersistentState.playoffGames == 3) {
            PersistentState.playoffGames = 5;
            break;
          }
          PersistentState.playoffGames = 3;
          break;

        case 47:
          // Game length cycles 4, 8, 12 and wraps to 4.
          if(PersistentState.gameMinutes == 4)
            PersistentState.gameMinutes = 8;
          else
          if(PersistentState.gameMinutes == 8)
            PersistentState.gameMinutes = 12;
          else
          if(PersistentState.gameMinutes == 12)
            PersistentState.gameMinutes = 4;
          break;

        case 48:
          PersistentState.difficulty++;
          PersistentState.difficulty %= 3;
          break;

        default:
          break;
      }
      return;
    }
    if(state == 5) {
      int teamIndex;
      int rosterIndex;
      switch(script[cursorIndex]) {

        case 53:
          // Team indexes wrap from teamCount - 1 to 0.
          teamIndex = GameState.teamOne.teamIndex;
          if(teamIndex == ByteIo.teamCount - 1)
            teamIndex = 0;
          else
            teamIndex++;
          ByteIo.setMatchup(teamIndex, -1);
          break;

        case 54:
          teamIndex = GameState.teamTwo.teamIndex;
          if(teamIndex == ByteIo.teamCount - 1)
            teamIndex = 0;
          else
            teamIndex++;
          ByteIo.setMatchup(-1, teamIndex);
          break;

        case 55:
          // Mirrors the downward walk. With firstPlayerIndex 10 and playerCount 5, stepping up
          // from 14 gives 10, or 11 if the other side holds 10.
          rosterIndex = GameState.teamOnePlayerA.playerIndex;
          do {
            if(rosterIndex == GameState.teamOne.firstPlayerIndex + GameState.teamOne.playerCount - 1)
              rosterIndex = GameState.teamOne.firstPlayerIndex;
            else
              rosterIndex++;
          } while(GameState.teamOnePlayerB.playerIndex == rosterIndex);
          ByteIo.readPlayerInfo(GameState.teamOnePlayerA, (short)rosterIndex);
          break;

        case 56:
          rosterIndex = GameState.teamOnePlayerB.playerIndex;
          do {
            if(rosterIndex == GameState.teamOne.firstPlayerIndex + GameState.teamOne.playerCount - 1)
              rosterIndex = GameState.teamOne.firstPlayerIndex;
            else
              rosterIndex++;
          } while(GameState.teamOnePlayerA.playerIndex == rosterIndex);
          ByteIo.readPlayerInfo(GameState.teamOnePlayerB, (short)rosterIndex);
          break;

        default:
          break;
      }
      return;
    }
    if(state == 18) {
      if(script[cursorIndex] == 64) {
        toggleSound();
        return;
      }
      if(script[cursorIndex] == 93)
        toggleVibrate();
    }
  }

  /**
   * Appends the count and then one of two suffix strings, chosen by whether the count is 1.
   */
  public static final void writeSeasonGames() {
    ByteStrings.appendByte(screenBuffer, PersistentState.seasonGames);
    if(PersistentState.seasonGames == 1) {
      ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 87));
    }
    else {
      ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 88));
    }
  }

  /**
   * A count of 0 shows string 46 in place of a number, the same entry writeStatRow uses when
   * nothing was attempted.
   */
  public static final void writePlayoffGames() {
    if(PersistentState.playoffGames == 0) {
      ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 46));
      return;
    }
    ByteStrings.appendByte(screenBuffer, PersistentState.playoffGames);
    ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 88));
  }

  /**
   * Appends the minutes and then string 89.
   */
  public static final void writeGameLength() {
    ByteStrings.appendByte(screenBuffer, PersistentState.gameMinutes);
    ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 89));
  }

  /**
   * Difficulty 0, 1 and 2 select strings 90, 91 and 92. Any other value appends nothing.
   */
  public static final void writeDifficulty() {
    if(PersistentState.difficulty == 0)
      ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 90));
    else
    if(PersistentState.difficulty == 1)
      ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 91));
    else
    if(PersistentState.difficulty == 2)
      ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 92));
  }

  /**
   * Restarts screenBuffer with byte 13, discarding the label composeRow loaded, and appends a
   * heading chosen by GameState.phase. Phases other than 3, 4 and 5 leave only that byte.
   */
  public static final void writeBoxScoreHeading() {
    ByteStrings.setChar(screenBuffer, (byte) 13);
    if(GameState.phase == 3) {
      ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 103));
      return;
    }
    if(GameState.phase == 5) {
      ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 104));
      return;
    }
    if(GameState.phase == 4) {
      ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 105));
      return;
    }
    else {
      return;
    }
  }

  /**
   * In state 12 the label is replaced by both short names separated by a tab byte (9). Elsewhere
   * the label is followed by two spaces and the full name of the chosen team.
   */
  public static final void writeTeamName(byte team) {
    if(state == 12) {
      ByteStrings.setString(screenBuffer, GameState.teamOne.shortName);
      ByteStrings.appendChar(screenBuffer, (byte) 9);
      ByteStrings.appendString(screenBuffer, GameState.teamTwo.shortName);
      return;
    }
    ByteStrings.appendString(screenBuffer, twoSpaces);
    if(team == 0) {
      ByteStrings.appendString(screenBuffer, GameState.teamOne.name);
      return;
    }
    else {
      ByteStrings.appendString(screenBuffer, GameState.teamTwo.name);
      return;
    }
  }

  /**
   * Indents with four spaces. A player number outside 0 to 3 appends only the spaces.
   */
  public static final void writePlayerName(byte player) {
    ByteStrings.appendString(screenBuffer, fourSpaces);
    switch(player) {
      default:
        break;

      case 0:
        ByteStrings.appendString(screenBuffer, GameState.teamOnePlayerA.name);
        break;

      case 1:
        ByteStrings.appendString(screenBuffer, GameState.teamOnePlayerB.name);
        break;

      case 2:
        ByteStrings.appendString(screenBuffer, GameState.teamTwoPlayerA.name);
        break;

      case 3:
        ByteStrings.appendString(screenBuffer, GameState.teamTwoPlayerB.name);
        break;
    }
  }

  /**
   * In state 11 each row appends one career value. Percentages use integer division: 7 made of 9
   * attempted gives 700 / 9 = 77. Elsewhere each row becomes team one's value, a tab, the label,
   * then team two's value: scores 12 and 9 give 12, tab, label, 9. Rows 74 and 75 have no case
   * there and keep only the label.
   */
  public static final void writeStatRow(int stat) {
    if(state == 11) {
      switch(stat) {

          case 69:
          ByteStrings.appendInt(screenBuffer, PlayerStats.points);
          break;

          case 70:
          if(PlayerStats.shotsAttempted == 0) {
            ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 46));
            break;
          }
          ByteStrings.appendInt(screenBuffer, PlayerStats.shotsMade * 100 / PlayerStats.shotsAttempted);
          break;

          case 71:
          if(PlayerStats.threesAttempted == 0) {
            ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 46));
            break;
          }
          ByteStrings.appendInt(screenBuffer, PlayerStats.threesMade * 100 / PlayerStats.threesAttempted);
          break;

          case 72:
          ByteStrings.appendInt(screenBuffer, PlayerStats.steals);
          break;

          case 73:
          ByteStrings.appendInt(screenBuffer, PlayerStats.blocks);
          break;

          case 74:
          ByteStrings.appendByte(screenBuffer, PlayerStats.gamesWon);
          break;

          case 75:
          ByteStrings.appendByte(screenBuffer, PlayerStats.gamesPlayed);
          break;

        default:
          break;
      }
      return;
    }
    switch(stat) {

        case 69:
        ByteStrings.insertChar(screenBuffer, 0, (byte) 9);
        ByteStrings.insertInt(screenBuffer, 0, GameState.scores[0]);
        ByteStrings.appendInt(screenBuffer, GameState.scores[1]);
        break;

        case 70:
        ByteStrings.insertChar(screenBuffer, 0, (byte) 9);
        if(GameState.teamOneShotsAttempted == 0)
          ByteStrings.insertString(screenBuffer, 0, MenuScreen.getStringBytes((byte) 46));
        else
          ByteStrings.insertInt(screenBuffer, 0, (GameState.teamOneShotsMade * 100) / GameState.teamOneShotsAttempted);
        if(GameState.teamTwoShotsAttempted == 0)
          ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 46));
        else
          ByteStrings.appendInt(screenBuffer, (GameState.teamTwoShotsMade * 100) / GameState.teamTwoShotsAttempted);
        break;

        case 71:
        ByteStrings.insertChar(screenBuffer, 0, (byte) 9);
        if(GameState.teamOneThreesAttempted == 0)
          ByteStrings.insertString(screenBuffer, 0, MenuScreen.getStringBytes((byte) 46));
        else
          ByteStrings.insertInt(screenBuffer, 0, (GameState.teamOneThreesMade * 100) / GameState.teamOneThreesAttempted);
        if(GameState.teamTwoThreesAttempted == 0)
          ByteStrings.appendString(screenBuffer, MenuScreen.getStringBytes((byte) 46));
        else
          ByteStrings.appendInt(screenBuffer, (GameState.teamTwoThreesMade * 100) / GameState.teamTwoThreesAttempted);
        break;

        case 72:
        ByteStrings.insertChar(screenBuffer, 0, (byte) 9);
        ByteStrings.insertInt(screenBuffer, 0, GameState.teamOneSteals);
        ByteStrings.appendInt(screenBuffer, GameState.teamTwoSteals);
        break;

        case 73:
        ByteStrings.insertChar(screenBuffer, 0, (byte) 9);
        ByteStrings.insertInt(screenBuffer, 0, GameState.teamOneBlocks);
        ByteStrings.appendInt(screenBuffer, GameState.teamTwoBlocks);
        break;

        default:
        break;
    }
  }

  public final boolean onShow() {
    // When paused is 2 and resumeMenuState is set, the current state is set up again without
    // reloading images, and resumeMenuState is cleared so this happens once.
    if(MainCanvas.midlet.paused == 2 && MainCanvas.resumeMenuState) {
      MainCanvas.resumeMenuState = false;
      initState();
      return true;
    }
    loadImages();
    // Chooses the first state. State 0 when GameController.running. With a saved match, state 12
    // for phases 3, 4 and 5 after readGameInfo, otherwise state 3. State 3 when paused is 2. State
    // 0 in every other case.
    if(GameController.running) {
      MenuScreen.gotoState(0);
    }
    else
    if(GameState.matchSaved) {
      ByteIo.readGameInfo();
      if(GameState.phase == 3 || GameState.phase == 5) {
        MenuScreen.gotoState(12);
      }
      else
      if(GameState.phase == 4) {
        MenuScreen.gotoState(12);
      }
      else {
        MenuScreen.gotoState(3);
      }
    }
    else
    if(MainCanvas.midlet.paused == 2) {
      MenuScreen.gotoState(3);
    }
    else {
      MenuScreen.gotoState(0);
    }
    return true;
  }

  /**
   * Loads images in order and advances the loading bar after each step. images[3] is read from the
   * start of Assets.archiveBuffer right after loadGroup(5), and its length comes from consecutive
   * imageOffsets entries. The second group holds two images back to back: images[5] at offset 0
   * and images[4] starting where images[5] ends.
   */
  private void loadImages() {
    images[0] = Assets.loadImage(2, 23);
    MainCanvas.advanceLoading(true);
    images[2] = Assets.images[3];
    MainCanvas.advanceLoading(true);
    Assets.loadGroup(5);
    MainCanvas.advanceLoading(true);
    int end = 17 + GameController.localeIndex;
    // Image byte lengths are the differences between consecutive imageOffsets entries.
    int length = ImageOffsets.imageOffsets[end + 1] - ImageOffsets.imageOffsets[end];
    images[3] = Assets.createImageFromBytes(Assets.archiveBuffer, 0, length);
    MainCanvas.advanceLoading(true);
    MainCanvas.advanceLoading(true);
    if(GameController.running) {
      Assets.loadGroup(6);
      MainCanvas.advanceLoading(true);
      length = ImageOffsets.imageOffsets[15] - ImageOffsets.imageOffsets[14];
      images[5] = Assets.createImageFromBytes(Assets.archiveBuffer, 0, length);
      MainCanvas.advanceLoading(true);
      int buffOffset = length;
      length = ImageOffsets.imageOffsets[16] - ImageOffsets.imageOffsets[15];
      images[4] = Assets.createImageFromBytes(Assets.archiveBuffer, buffOffset, length);
      MainCanvas.advanceLoading(true);
      images[6] = Assets.loadImage(2, 16);
      MainCanvas.advanceLoading(true);
      pageBuffer = Assets.archiveBuffer;
      // Builds a text page in screenBuffer: byte 13 followed by the locale resource, ending with a
      // 0 byte.
      end = Assets.readResource(1, 11 + GameController.localeIndex, pageBuffer, 0, -1, 0);
      pageBuffer[end] = 0;
      ByteStrings.setChar(screenBuffer, (byte) 13);
      ByteStrings.appendString(screenBuffer, pageBuffer);
      MainCanvas.advanceLoading(true);
    }
    MainCanvas.advanceLoading(true);
    MainCanvas.stopLoading();
  }

  /**
   * Compares against the Canvas game-action constants. Up and down move the cursor or scroll, and
   * left and right change the option under the cursor.
   */
  public final void onKeyPressed(int key) {
    switch(key) {
      case Canvas.UP:
        MenuScreen.moveCursorUp();
        break;
      case Canvas.LEFT:
        decreaseOption();
        break;
      case Canvas.RIGHT:
        increaseOption();
        break;
      case Canvas.DOWN:
        MenuScreen.moveCursorDown();
        break;
      case Canvas.FIRE:
        // A FIRE press within 300 ms of the last FIRE release is ignored.
        if(System.currentTimeMillis() > lastFireRelease + 300L)
          actionRequested = true;
        break;
      case 3:
      case 4:
      case 7:
      default:
        break;
    }
  }

  /**
   * Releasing up or down stops held scrolling. Releasing FIRE stamps lastFireRelease for the 300
   * ms guard.
   */
  public final void onKeyReleased(int key) {
    switch(key) {
      case Canvas.UP:
        scrollBack = false;
        return;
      case Canvas.DOWN:
        scrollForward = false;
        return;
      case Canvas.LEFT:
        return;
      case 3:
      case 4:
      case 7:
      default:
        return;
      case Canvas.RIGHT:
        return;
      case Canvas.FIRE:
        lastFireRelease = System.currentTimeMillis();
        break;
    }
  }

  /**
   * state must be stored before initState, which reads it to choose the script and setup.
   */
  public static final void gotoState(int newState) {
    state = newState;
    MenuScreen.initState();
  }

  /**
   * Closes any match screen, loads data, clears the season and saves game info before opening
   * state 6.
   */
  public static final void startQuickMatch() {
    if(MainCanvas.matchScreen != null) {
      MainCanvas.matchScreen.onLeave();
    }
    ByteIo.load();
    ByteIo.clearSeason();
    ByteIo.saveGameInfo();
    gotoState(6);
  }

  /**
   * The order matters: state is reset and saved, then the personal settings, roster and season are
   * loaded before choosing the opponent. Seeded playoffs take the next opponent. Otherwise the
   * opponent is random, with the flag true for a single game.
   */
  public static final void startNextSeasonGame() {
    if(MainCanvas.matchScreen != null) {
      MainCanvas.matchScreen.onLeave();
    }
    GameState.resetState();
    ByteIo.saveGameInfo();
    ByteIo.loadPersonal();
    GameState.loadRoster();
    ByteIo.loadSeason();
    if(PersistentState.playoffsSeeded) {
      ByteIo.playNextOpponent();
    }
    else {
      ByteIo.pickRandomOpponent(PersistentState.seasonGames == 1);
    }
    MenuScreen.gotoState(6);
  }

  static {
    stringTable = null;
    stringBuffer = new byte[100];
    images = new Image[9];
    softKeyCommands = (new Command[] { null, null });
    cmdQuit = null;
    cmdSelect = null;
    cmdNext = null;
    cmdContinue = null;
    cmdMenu = null;
    cmdNo = null;
    cmdYes = null;
    cmdBack = null;
    lineHeight = 0;
    backgroundImage = null;
    // Row scripts hold string indexes of row labels. -1 is a blank, unselectable gap and -2 is a
    // hidden row that takes no space. The single -10 marks a wrapped text page.
    textPageScript = new byte[] {-10};
    mainMenuScript = new byte[] {37, 38, 39, 40, 41, -2, 67, 101};
    settingsScript = new byte[] {44, 45, 47, 48};
    // Rows 51 and 52 are drawn but the cursor never stops on them in state 5.
    teamChoiceScript = new byte[] {51, 53, 55, 56, -1, 52, 54};
    matchupScript = new byte[] {53, 55, 56, -1, 54, 57, 58};
    helpMenuScript = new byte[] {60, 61, 62, 63};
    careerStatsScript = new byte[] {68, 69, 70, 71, 72, 73, 74, 75};
    boxScoreScript = new byte[] {103, -1, 53, 69, 70, 71, 72, 73};
    eraseSeasonScript = new byte[] {42};
    resetStatsScript = new byte[] {43};
    soundOptionsScript = new byte[] {64, 93};
    overwriteMatchScript = new byte[] {49};
    exitScript = new byte[] {50};
    leftLabel = "";
    rightLabel = "";
    leftSoftImage = null;
    rightSoftImage = null;
    firstIndex = 0;
    lastIndex = 0;
    scrollFlags = 0;
    labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    labelRect = new Rect(0, 207, 176, 14);
    twoSpaces = (new byte[] {
      32, 32
    });
    fourSpaces = (new byte[] {
      32, 32, 32, 32
    });
    titleTunePending = false;
    cursorIndex = 0;
    backgroundDrawn = false;
    actionRequested = false;
    pageBuffer = null;
    script = null;
    // This runs at class initialisation, so MainCanvas.width and height must already hold the screen
    // size. On 176x220 the arguments are 15, 52, 146 and 153.
    contentRect = new Rect(15, 52, MainCanvas.width - 30, MainCanvas.height - 37 - 30);
    scrollX = 0;
    scrollY = 0;
    // Text pages scroll 8 pixels per tick while an arrow key is held.
    scrollStep = 8;
    animFrame = 0;
    // Starts at 0 here, but the constructor sets it to 1.
    animToggle = 0;
    screenBuffer = null;
    savedState = 0;
    savedSplashTimeLeft = 0;
    splashTimeLeft = 0;
    labelsDirty = false;
    leftSoftKeyPressed = false;
    rightSoftKeyPressed = false;
    logoImage = null;
    titleImage = null;
    wrapMode = 0;
    showPointer = false;
    skipTeamChoice = false;
    startupShown = false;
  }
}
