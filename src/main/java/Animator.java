/*
 * Drives one on-court unit's animation and movement from compact short-array scripts. Each update
 * runs the script interpreter until an opcode sets a wait, then applies velocity, gravity and
 * court limits. If the frame changed, it also looks up the sprite image and the per-frame box in
 * tables that initBoxes loads. The script, box, marker-image and fire-strip tables are static and
 * shared by every instance, so init must run before start, because start ends in updateSprite,
 * which reads boxes. World position is projected to the screen to place the body sprite and, at
 * ground level beneath it, a marker sprite whose state comes from control, ball holding and shot
 * chance.
 */
import javax.microedition.lcdui.Image;

public final class Animator
{
  /**
   * Body sprite; update swaps its image and bounds whenever frame or subFrame changes.
   */
  public Sprite sprite;
  /**
   * Ground marker drawn one layer below sprite; it is hidden while markerState is 0.
   */
  public Sprite markerSprite;
  /**
   * Zero-based index into boxes, boxLayout and ImageLoader.images[side], derived from the high
   * byte of frame.
   */
  public int sequence;
  /**
   * Index of the current six-value box entry inside boxes[sequence]; getSpritePoint reads the
   * anchor from entries +4 and +5.
   */
  public int frameOffset;
  /**
   * Set to -1 by start and reset, so the first frame an opcode sets always counts as a change in
   * update.
   */
  public short frame;
  public byte subFrame;
  /**
   * -1 means no script; getScript then falls back to scripts[0].
   */
  public int scriptId;
  /**
   * Script index where the interpreter resumes on the next runScript call.
   */
  public int scriptPos;
  /**
   * Decremented once per runScript and opcodes run only when it reaches 0. ANI_END sets -1 so it
   * stays negative until setScriptId restores 1.
   */
  public int waitTicks;
  /**
   * When true, applyPhysics skips both the per-tick 68 sink and the 136 velocity loss.
   */
  public boolean gravityOff;
  public boolean uninterruptible;
  /**
   * Player index 0–3 into MatchScreen.players and ImageLoader.images. side/2 selects the team half
   * for court limits, and side^1 is the teammate used as pass receiver.
   */
  public byte side;
  /**
   * Direction 0–7 indexing jumpFrames, armsFrames, GameLogic.standScripts and the ANI_SHOOT_DIR
   * argument triples.
   */
  public short facing;
  public short heldSlot;
  /**
   * x, height y and depth z in world units. applyPhysics keeps y at 0 or above.
   */
  public int[] position = new int[3];
  public int[] velocity = new int[3];
  /**
   * GameLogic.frameCounter values captured by ANI_MARK_TIME and compared in the block test of
   * ANI_SETBLOCKVELS.
   */
  public int shotMarkTick;
  public int blockMarkTick;
  /**
   * 0 hides the marker, and 1–6 select markerImages[state-1].
   */
  public int markerState;
  /**
   * When nonzero and the marker is shown, computeMarkerState returns this value instead of
   * recalculating.
   */
  public int lockedMarkerState;
  public static Image[] markerImages;
  /**
   * Fire-strip cell and half-rate toggle, shared by all animators and reset whenever any instance
   * starts.
   */
  public static int fireFrame;
  public static int fireToggle;
  public static short[][] scripts;
  /**
   * Per sequence, six ints per sub-frame: x, y, width, height, anchor x, anchor y.
   */
  public static int[][] boxes;
  /**
   * Scratch points reused by ANI_SETBLOCKVELS; their y component holds a world z coordinate.
   */
  public static IntPoint targetPoint;
  public static IntPoint offsetVector;
  /**
   * Rows of {start in archive buffer, value count, sub-frames per frame}, one per sequence.
   */
  public static int[][] boxLayout;
  /**
   * Indexed by facing in ANI_JUMPFRAME, so it must be assigned before any script reaches that
   * opcode.
   */
  public static short[] jumpFrames = null;

  /**
   * Indexed by facing in ANI_JUMP_DOWN_FRAME, with the same requirement as jumpFrames.
   */
  public static short[] armsFrames = null;

  public static final void init()
  {
    // Reads the box archive first so boxes exist before any start call projects a sprite.
    initBoxes();
    scripts = new short[83][];
    targetPoint = new IntPoint();
    offsetVector = new IntPoint();
  }

  public final boolean start(byte side, int layer) 
  {
    // Marker images are cached once from Assets and then shared by all instances.
    if (markerImages == null)
      markerImages = Assets.markerImages;
    fireFrame = 0;
    fireToggle = 1;

    // Puts the same script state as reset in place before the sprites exist.
    this.sequence = 0;
    this.scriptId = -1;
    this.heldSlot = -1;
    this.scriptPos = 0;
    this.waitTicks = 1;
    this.frame = -1;
    this.subFrame = 0;
    this.side = side;
    this.uninterruptible = false;
    this.gravityOff = false;
    // Both sprites start on markerImages[0]. update replaces the main image once the first frame is set.
    this.sprite = new Sprite(markerImages[0], layer);
    this.markerSprite = new Sprite(markerImages[0], 0);
    // Places the unit and computes its first sprite position. This needs sprite and markerSprite
    // to be created just above.
    applySide();
    // Always returns true.
    return true;
  }
  public final void reset() {
    // Clears script and frame state but keeps side, position, velocity and sprites.
    this.sequence = 0;
    this.scriptId = -1;
    this.heldSlot = -1;
    this.scriptPos = 0;
    this.waitTicks = 1;
    this.frame = -1;
    this.subFrame = 0;
    this.uninterruptible = false;
    this.gravityOff = false;
  }

  public final short[] getScript(int scriptIndex) {
    // Any id outside 0–82, including the -1 left by reset, runs scripts[0].
    if ((scriptIndex < 0) || (scriptIndex >= 83)) {
      return scripts[0];
    }
    return scripts[scriptIndex];
  }

  public final void applySide()
  {
    // Sides 2 and 3 mirror sides 0 and 1 in x and z; for example, side 1 starts at x 3840, z 2048
    // and side 3 at x -3840, z -2048. Any other side keeps its facing and starts at the centre.
    switch (this.side)
    {
    case 0:
      this.facing = 6;
      this.position[0] = 1536;
      this.position[2] = 0;
      break;
    case 1:
      this.facing = 7;
      this.position[0] = 3840;
      this.position[2] = 2048;
      break;
    case 2:
      this.facing = 2;
      this.position[0] = -1536;
      this.position[2] = 0;
      break;
    case 3:
      this.facing = 3;
      this.position[0] = -3840;
      this.position[2] = -2048;
      break;
    default:
      this.position[0] = 0;
      this.position[2] = 0;
    }

    this.position[1] = 0;
    // Clearing markerState before updateSprite hides the marker until update recomputes it.
    this.markerState = 0;
    updateSprite();
    this.velocity[0] = this.velocity[1] = this.velocity[2] = 0;
  }

  public final void update()
  {
    // Snapshot taken before runScript so a frame change made by any opcode this tick is detected.
    short prevFrame = this.frame;
    byte prevSub = this.subFrame;

    // Script runs before physics so velocities set by opcodes move the unit in the same tick.
    runScript();
    boolean spriteDirty = applyPhysics();

    if ((this.frame != prevFrame) || (this.subFrame != prevSub)) {
      // high byte of the frame is the 1-based sequence, low byte the frame inside it
      this.sequence = (((this.frame & 0xFF00) >> 8) - 1);
      short frameIndex = (short)(this.frame & 0xFF);

      // The image depends on both the player side and the animation sequence.
      this.sprite.image = ImageLoader.images[this.side][this.sequence];

      // Example: frame 0x0302 gives sequence 2 and frame index 2. boxLayout[2][2] is 2 sub-frames,
      // so subFrame 1 gives offset 2*2*6 + 1*6 = 30, the last entry of that 36-value row.
      this.frameOffset = (frameIndex * boxLayout[this.sequence][2] * 6 + this.subFrame * 6);

      // After initBoxes, entries +2 and +3 already hold width and height rather than right and
      // bottom edges.
      this.sprite.bounds.setBounds(boxes[this.sequence][this.frameOffset], boxes[this.sequence][(this.frameOffset + 1)], boxes[this.sequence][(this.frameOffset + 2)], boxes[this.sequence][(this.frameOffset + 3)]);

      spriteDirty = true;
    }

    int newMarkerState;
    if ((newMarkerState = computeMarkerState()) != this.markerState) {
      this.markerState = newMarkerState;
      spriteDirty = true;
    }
    // The sprite is repositioned only when movement, frame or marker changed this tick.
    if (spriteDirty) {
      updateSprite();
    }
    // Only the user-controlled unit's marker animates the fire strip while the special meter is at
    // 3.
    if ((GameState.specialMeter == 3) && (this.side == GameLogic.getControlledUnit()))
    {
      // The fire strip frame advances only every second call. It cycles 0–4 in 25-pixel-wide cells.
      if (fireToggle == 1)
        fireToggle = 0;
      else
      {
        fireToggle = 1;
        fireFrame = ++fireFrame % 5;
        this.markerSprite.bounds.setBounds(fireFrame * 25, 0, 25, 10);
      }
    }
  }

  public final void setScriptId(int scriptId) {
    // Setting waitTicks to 1 makes the next runScript decrement it to 0 and execute from position
    // 0 at once.
    this.scriptId = scriptId;
    this.scriptPos = 0;
    this.waitTicks = 1;
  }

  public final void setPositionAxis(int axis, int value) {
    // Writes the axis directly with no court clamping.
    this.position[axis] = value;
    updateSprite();
  }

  public final void setMarkerLocked(boolean locked) {
    if (locked) {
      // The locked state is cleared first so that computeMarkerState recalculates instead of
      // echoing the old locked value.
      this.lockedMarkerState = 0;
      this.lockedMarkerState = computeMarkerState();
      this.markerState = this.lockedMarkerState;
    } else {
      this.lockedMarkerState = 0;
    }
  }

  public final int computeMarkerState()
  {
    // The unit is read only for its shot chance.
    Unit unit = MatchScreen.players[this.side];
    boolean showMarker;
    // Sides 0 and 1 show a marker when they are the user's unit. Sides 2 and 3 show one only
    // when they hold the ball.
    showMarker = this.side < 2 ? this.side == GameLogic.getControlledUnit() : this.side == GameLogic.ballHolder;

    // A side that does not meet its show condition always gets 0, even if it holds the ball.
    int state = 0;
    if (showMarker) {
      if (this.lockedMarkerState != 0) {
        state = this.lockedMarkerState;
      }
      else if ((this.side != GameLogic.ballHolder) && (this.side == GameLogic.getControlledUnit()))
      {
        // The controlled unit without the ball always gets plain state 1.
        state = 1;
      }
      else {
        int score;
        // The meter maps as follows: below 76 gives 1, 76–181 gives 2, and otherwise 3. Sides 2
        // and 3 shift to 4–6, which updateSprite uses as markerImages[state-1].
        state = ((score = unit.currentShotChance()) < 76) || (this.side != GameLogic.ballHolder) ? 1 : score < 182 ? 2 : 3;

        if (this.side > 1) {
          state += 3;
        }
      }
    }
    return state;
  }

  public final boolean applyPhysics()
  {
    boolean dirty = false;
    // Computed before the limits are chosen; it also decides whether the outer court clamp is
    // skipped later.
    boolean inbounding = (GameState.phase == 2) && (this.side == GameLogic.inbounder);

    Unit holder = null;
    if (GameLogic.ballHolder != -1) {
      holder = MatchScreen.players[GameLogic.ballHolder];
    }
    // The reference x is the holder's when the ball is held and the loose ball's otherwise.
    int ballX = holder != null ? holder.getPosition(0) : Ball.getPosition(0);

    int loX;
    int hiX;
    int loZ;
    int hiZ;
    if ((GameState.phase == 2) && (this.side == GameLogic.inbounder))
    {
      loX = -24064;
      hiX = 24064;
      loZ = -12800;
      hiZ = 12800;
      Tooltip.setMessageTicks(0);
    }
    else if ((GameState.phase == 2) && (this.side == (GameLogic.inbounder ^ 0x1)))
    {
      // The inbounder's teammate is confined to one half: sides 0 and 1 to x 1–12032, sides 2 and
      // 3 to x -12032 to -1.
      loX = this.side / 2 != 0 ? -12032 : 1;
      hiX = this.side / 2 != 0 ? -1 : 12032;
      loZ = -6400;
      hiZ = 6400;
      Tooltip.setMessageTicks(0);
    }
    else if ((this.side / 2 == GameLogic.possession) && ((this.side / 2 != 0 ? ballX > 0 : ballX < 0)) && (Ball.state != 4))
    {
      // A team in possession is held on the half the ball is on, unless Ball.state is 4; for
      // example, side 0 with the ball at x -500 is limited to x -12032 to -1.
      loX = this.side / 2 != 0 ? 1 : -12032;
      hiX = this.side / 2 != 0 ? 12032 : -1;
      loZ = -6400;
      hiZ = 6400;
    }
    else
    {
      loX = -12032;
      hiX = 12032;
      loZ = -6400;
      hiZ = 6400;
    }

    // A unit at rest on the ground skips all movement and returns false.
    if ((this.velocity[0] != 0) || (this.velocity[1] != 0) || (this.velocity[2] != 0) || (this.position[1] != 0)) {
      int dampX = 0;
      int dampZ = 0;
      if ((this.side != GameLogic.getControlledUnit()) && (GameLogic.ballHolder == -1) && (Ball.state == 1)) {
        // This damps horizontal movement by 30% for AI-controlled units in this state. For
        // example, a velocity of 100 gives a damping of -30, so the actor moves 70.
        dampX = this.velocity[0] * -3 / 10;
        dampZ = this.velocity[2] * -3 / 10;
      }

      int nx = this.position[0] + this.velocity[0] + dampX;
      // With gravityOff false, each moving tick sinks 68 on top of the velocity and the velocity
      // itself loses 136 while airborne. With gravityOff true, y keeps its velocity unchanged.
      int ny = this.position[1] + this.velocity[1] + (this.gravityOff ? 0 : -68);

      int nz = this.position[2] + this.velocity[2] + dampZ;
      Unit self;
      if ((self = MatchScreen.players[this.side]).isAiControlled()) {
        // stop at the goal instead of moving past it
        int cx = self.ai.targetX;
        int cz = self.ai.targetZ;
        // The product is positive only when the step crosses the target; for example, old 0,
        // target 100 and new 150 give 50*100 > 0, so x snaps to 100.
        if ((nx - cx) * (cx - this.position[0]) > 0) {
          nx = cx;
        }
        if ((nz - cz) * (cz - this.position[2]) > 0) {
          nz = cz;
        }
      }
      // A unit already outside a limit is not pulled back but cannot move further out; for
      // example, with loX 1 and x -500, a step to -600 stays at -500, while a step to -400 is
      // allowed.
      int newX = this.position[0] < loX ? Math.max(this.position[0], nx) : Math.max(loX, nx);

      int finalX = this.position[0] > hiX ? Math.min(this.position[0], newX) : Math.min(hiX, newX);

      this.position[0] = finalX;
      // Landing also zeroes the vertical velocity so the next jump starts cleanly.
      if (ny <= 0) {
        ny = 0;
        this.velocity[1] = 0;
      }
      this.position[1] = ny;

      int newZ = this.position[2] < loZ ? Math.max(this.position[2], nz) : Math.max(loZ, nz);

      int finalZ = this.position[2] > hiZ ? Math.min(this.position[2], newZ) : Math.min(hiZ, newZ);

      this.position[2] = finalZ;
      // Velocity loses 136 only after the move, so the new value takes effect next tick.
      if ((this.position[1] > 0) && (!this.gravityOff)) {
        this.velocity[1] -= 136;
      }
      // While this unit is the inbounder the outer court limits are skipped, so only the wider
      // ±24064 / ±12800 box applies.
      if (!inbounding) {
        this.position[0] = Math.max(this.position[0], -12032);
        this.position[0] = Math.min(this.position[0], 12032);
        this.position[2] = Math.max(this.position[2], -6400);
        this.position[2] = Math.min(this.position[2], 6400);
      }
      // Reported dirty whenever the movement step runs, even if clamping left the position
      // unchanged.
      dirty = true;
    }
    return dirty;
  }

  public final IntPoint getSpritePoint(boolean anchored)
  {
    // The ground point at height 0 places the marker; offsets 13 and 5 roughly centre its 25x10
    // cell.
    IntPoint ground = GameLogic.projectPoint(this.position[0], 0, this.position[2]);
    ground.x += CameraScroll.getScrollPos();
    this.markerSprite.position.set(ground.x - 13, ground.y - 5);

    // This call also moves markerSprite as a side effect, even when the caller needs only the body
    // point.
    IntPoint air = GameLogic.projectPoint(this.position[0], this.position[1], this.position[2]);
    air.x += CameraScroll.getScrollPos();
    if (anchored) {
      // The frame's anchor from the current box entry shifts the image so the anchor sits on the
      // projected point.
      air.x -= boxes[this.sequence][(this.frameOffset + 4)];
      air.y -= boxes[this.sequence][(this.frameOffset + 5)];
    }
    return air;
  }

  public final void updateSprite()
  {
    this.sprite.position.copyFrom(getSpritePoint(true));

    int layer;
    // Layer is kept at least 4 so the marker's layer-1 stays at 3 or above.
    if ((layer = GameLogic.depthLayer(this.position[2])) <= 3) {
      layer = 4;
    }
    this.sprite.layer = layer;
    this.markerSprite.layer = (layer - 1);
    this.markerSprite.visible = (this.markerState != 0);
    if (this.markerState != 0)
      if ((GameState.specialMeter == 3) && (this.side < 2)) {
        // markerImages[6] is used only for sides 0 and 1 in this state. Its bounds are left for the
        // fire strip cycle in update to set.
        this.markerSprite.image = markerImages[6];
      }
      else {
        this.markerSprite.bounds.setBounds(0, 0, 25, 10);
        this.markerSprite.image = markerImages[(this.markerState - 1)];
      }
  }

  // Interprets the current animation script until an opcode sets a wait.
  public final void runScript()
  {
    // Arguments are read from the script words right after each opcode. The cursor pos is written
    // back to scriptPos only at the end.
    short[] script = getScript(this.scriptId);
    int pos = this.scriptPos;
    Unit unit = MatchScreen.players[this.side];

    // Opcodes that leave waitTicks at 0 fall through to the next opcode in the same tick. Frame
    // opcodes set a duration, and wait opcodes set 1 or more, ending the loop.
    for (this.waitTicks -= 1; this.waitTicks == 0; ) {
      // Any word that is not a known opcode is treated as a frame, subFrame, wait triple by the
      // default branch.
      switch (script[pos]) {
      case 0:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_NOP");
        }
        pos++;
        break;
      case 6144:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_ZEROVELS");
        }
        this.heldSlot = -1;
        this.velocity[0] = 0;
        this.velocity[1] = 0;
        this.velocity[2] = 0;
        pos++;
        break;
      case 6177:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_END");
        }
        this.waitTicks = -1;
        break;
      case 6149:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_REPEAT");
        }
        // Rewinds within the current script; the loop continues at once from position 0.
        pos = 0;
        break;
      case 6150:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_GOTO");
        }
        pos++;
        // The argument is the new script id, and execution continues there in the same tick.
        this.scriptId = script[pos];
        this.scriptPos = 0;
        script = getScript(this.scriptId);
        pos = this.scriptPos;
        break;
      case 6151: {
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_CJUMP");
        }
        pos++;
        boolean cond = false;
        // Layout is condition code, target if true, target if false. An unknown code counts as
        // false, and a chosen target of -1 skips both targets and continues in this script.
        switch (script[pos++]) {
        case 0:
          cond = this.facing < 4;
          break;
        case 1:
          cond = this.side == GameLogic.ballHolder;
          break;
        }
        if ((cond ? script[pos] : script[(pos + 1)]) == -1)
        {
          pos += 2;
        } else {
          this.scriptId = (cond ? script[pos] : script[(pos + 1)]);
          this.scriptPos = 0;
          script = getScript(this.scriptId);
          pos = this.scriptPos;
        }
        break;
      }
      case 6155:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_WAITHITGROUND");
        }
        // Setting waitTicks to 1 exits the loop without advancing, so this opcode is re-tested
        // next tick until the unit has landed.
        if ((this.velocity[1] != 0) || (this.position[1] != 0)) {
          this.waitTicks = 1;
        }
        else {
          pos++;
        }
        break;
      case 6156:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_WAITARCTOP");
        }
        // Same retry scheme as ANI_WAITHITGROUND; it continues once vertical velocity is 0 or
        // negative.
        if (this.velocity[1] > 0)
          this.waitTicks = 1;
        else
          pos++;
        break;
      case 6157:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_UNINT");
        }
        pos++;
        this.uninterruptible = true;
        break;
      case 6158:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_INT");
        }
        pos++;
        this.uninterruptible = false;
        break;
      case 6160:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_GRAVITY");
        }
        pos++;
        // Argument 0 turns gravity off and any other value turns it on.
        this.gravityOff = (script[(pos++)] == 0);
        break;
      case 6161: {
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_ADJUST");
        }
        pos++;
        short dx = script[(pos++)];
        short dy = script[(pos++)];
        short dz = script[(pos++)];
        // Moves the position directly, with no clamping until the next applyPhysics.
        this.position[0] += dx;
        this.position[1] += dy;
        this.position[2] += dz;
        break;
      }
      case 6145:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_SETVELS");
        }
        pos++;
        this.velocity[0] = script[(pos++)];
        this.velocity[1] = script[(pos++)];
        this.velocity[2] = script[(pos++)];
        break;
      case 6154: {
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_PASS");
        }
        pos++;
        int receiver = this.side ^ 0x1;

        short dx = script[(pos++)];

        short dy = script[(pos++)];

        short dz = script[(pos++)];
        // Arguments are consumed even when this unit does not hold the ball, keeping pos aligned.
        if (this.side == GameLogic.ballHolder) {
          Ball.startPass(this.side, receiver, dx, dy, dz);

          if (GameState.phase == 2) {
            // A pass during phase 2 ends the inbound by starting phase 0.
            GameLogic.startPhase((short)0);
          }
          // On sides 0 and 1 the user's control moves to the teammate.
          if (this.side < 2)
            MatchScreen.players[unit.getTeammateIndex()].takeControl();
        }
        break;
      }
      case 6152: {
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_SHOOT");
        }
        pos++;
        short dx = script[(pos++)];
        short dy = script[(pos++)];
        short dz = script[(pos++)];

        if (this.side == GameLogic.ballHolder)
          Ball.startShot(this.side, dx, dy, dz);
        else {
          this.lockedMarkerState = 0;
        }
        unit.clearFadeaway();
        break;
      }
      case 6153: {
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_SHOOT_DIR");
        }
        pos++;
        // eight argument triples, one per facing
        int idx = pos + 3 * this.facing;

        short dx = script[(idx++)];
        short dy = script[(idx++)];
        short dz = script[(idx++)];

        // Skips the remaining triples so pos ends after all 24 arguments; for example, with facing
        // 2, idx ends at pos+9 and pos becomes pos+9+15 = pos+24.
        pos = idx + 3 * (7 - this.facing);
        if (this.side == GameLogic.ballHolder)
          Ball.startShot(this.side, dx, dy, dz);
        else {
          this.lockedMarkerState = 0;
        }
        unit.clearFadeaway();
        break;
      }
      case 6159: {
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_DUNKVELS");
        }
        pos++;
        short div = script[(pos++)];
        int offX = 101 * script[(pos++)];
        int offY = 256 * script[(pos++)];
        int offZ = 101 * script[(pos++)];
        // Goal x depends on side; div is the tick count to reach it and must be nonzero.
        int goalX = this.side < 2 ? -11008 : 11584;

        this.velocity[0] = ((goalX - (this.position[0] + offX)) / div);

        // Adds 68 per tick of flight to offset gravity; for example, with div 10 and offY 0 this
        // is 13824/10 + 680 = 2062.
        this.velocity[1] = ((13824 - offY) / div - div * -136 / 2);

        this.velocity[2] = ((0 - (this.position[2] + offZ)) / div);
        break;
      }
      case 6162:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_DUNKBALL");
        }
        pos++;
        Ball.finishDunk(this.side);
        break;
      case 6148: {
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_SETNETXZVELS");
        }
        pos++;
        short div = script[(pos++)];
        // Here the target x is chosen by the unit's team half, not by side.
        int targetX = unit.half != 0 ? 10560 : -9984;

        this.velocity[0] = ((targetX - this.position[0]) / div);
        this.velocity[2] = ((0 - this.position[2]) / div);
        break;
      }
      case 6147:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_SETVELSXZ");
        }
        pos++;
        this.velocity[0] = script[(pos++)];
        this.velocity[2] = script[(pos++)];
        break;
      case 6167:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_MFRAME");
        }
        pos++;
        // Explicit form of the default frame triple.
        this.frame = script[(pos++)];
        this.subFrame = (byte)script[(pos++)];
        this.waitTicks = script[(pos++)];
        break;
      case 6146:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_SETYVEL");
        }
        pos++;
        this.velocity[1] = script[(pos++)];
        break;
      case 6169:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_JUMPFRAME");
        }
        pos++;
        // The frame comes from the facing table; only subFrame and wait are script arguments.
        this.frame = jumpFrames[this.facing];
        this.subFrame = (byte)script[(pos++)];
        this.waitTicks = script[(pos++)];
        break;
      case 6179:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_JUMP_DOWN_FRAME");
        }
        pos++;
        this.frame = armsFrames[this.facing];
        this.subFrame = (byte)script[(pos++)];
        this.waitTicks = script[(pos++)];
        break;
      case 6168: {
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_SETBLOCKVELS");
        }
        pos++;
        // The jump height is always set. Horizontal velocities change only when someone holds the
        // ball.
        this.velocity[1] = 1066;
        if (GameLogic.ballHolder != -1)
        {
          Unit other = MatchScreen.players[GameLogic.ballHolder];
          // The target is the basket the ball holder attacks, chosen by their half.
          targetPoint.set(other.half != 0 ? 11584 : -11008, 0);

          int dist = GameLogic.distanceSquared(other.getPosition(0), other.getPosition(2), targetPoint.x, targetPoint.y);

          int distance = GameLogic.squareRoot(dist);
          int tx;
          int tz;
          // A distance squared of 16777216 equals 4096 squared. The shooter is committed when this
          // unit's jump mark is more than 6 frames after the shooter's shot mark, or when it is not shooting.
          // Otherwise a block roll against the threshold is made.
          if (dist <= 16777216) {
            if ((this.blockMarkTick - other.getShotMarkTick() > 6) || (!other.isLayupOrDunk())) {
              other.markDefenderJump();
              tx = targetPoint.x;
              tz = targetPoint.y;
            } else {
              tx = targetPoint.x;
              tz = targetPoint.y;
              int threshold = 179 * unit.getBlockRating() * GameLogic.blockRateFactor(unit.half) >> 16;

              int roll = GameLogic.nextRandomByte();
              if (roll < threshold) {
                unit.dunkBlockPending = true;
              }
            }
          } else if (distance <= 2048) {
            // At 4096 to 2048 distance the unit heads to the midpoint between the holder and the
            // basket.
            tx = other.getPosition(0) + targetPoint.x >> 1;
            tz = other.getPosition(2) + targetPoint.y >> 1;
          } else {
            offsetVector.set(targetPoint.x - other.getPosition(0), targetPoint.y - other.getPosition(2));

            int len = GameLogic.squareRoot(offsetVector.x * offsetVector.x + offsetVector.y * offsetVector.y);

            // The offset is scaled to a length of 1024 toward the target. len is zero only if the
            // shooter is exactly at the target, which the distance <= 2048 branch is reached before.
            offsetVector.x = (offsetVector.x * 1024 / len);
            offsetVector.y = (offsetVector.y * 1024 / len);
            tx = other.getPosition(0) + offsetVector.x;
            tz = other.getPosition(2) + offsetVector.y;
          }

          // The velocity covers the gap in 15 ticks and is capped to speed 128; for example, a dx
          // of 3000 gives 200, which scales to 128.
          this.velocity[0] = ((tx - this.position[0]) / 15);

          this.velocity[2] = ((tz - this.position[2]) / 15);
          int speed;
          if ((speed = GameLogic.squareRoot(this.velocity[0] * this.velocity[0] + this.velocity[2] * this.velocity[2])) > 128)
          {
            this.velocity[0] = (this.velocity[0] * 128 / speed);
            this.velocity[2] = (this.velocity[2] * 128 / speed);
          }
        }
        break;
      }
      case 6170:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_STAND");
        }
        // Switches to the standing script for this facing, using the second set of eight when
        // holding the ball. The new script starts in the same tick.
        this.scriptId = GameLogic.standScripts[(this.facing + (unit.hasBall() ? 8 : 0))];

        this.scriptPos = 0;
        script = getScript(this.scriptId);
        pos = this.scriptPos;
        this.heldSlot = -1;
        break;
      case 6171:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_CROUCH");
        }
        // Chooses exactly the same script as ANI_STAND.
        this.scriptId = GameLogic.standScripts[(this.facing + (unit.hasBall() ? 8 : 0))];

        this.scriptPos = 0;
        script = getScript(this.scriptId);
        pos = this.scriptPos;
        this.heldSlot = -1;
        break;
      case 6176:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_SETSTUFFEDFRAME");
        }
        pos++;
        // Forces sub-frame 2 for one tick while keeping the current frame.
        this.subFrame = 2;
        this.waitTicks = 1;
        break;
      case 6163: {
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_STEAL");
        }
        pos++;
        // A steal is tried only in phase 0 against an opponent holding the ball, from a relative
        // direction of 0–2 or 6–7, and only when that holder is interruptible.
        if ((GameState.phase == 0) && (GameLogic.ballHolder != -1)) {
          Unit other = MatchScreen.players[GameLogic.ballHolder];
          if (other.half != unit.half) {
            short direction;
            if ((((direction = other.getRelativeDirection(this.side)) <= 2) || (direction >= 6)) && (!other.isUninterruptible()))
            {
              int dist = GameLogic.distanceSquared(this.position[0], this.position[2], other.getPosition(0), other.getPosition(2));

              // 14155776 is about 3762 squared and 9437184 equals 3072 squared. The user-controlled
              // unit gets the longer reach.
              if (dist <= 14155776)
                if ((dist <= 9437184) || (this.side == GameLogic.getControlledUnit()))
                {
                  int rating = unit.getStealRating();
                  int rate = GameLogic.stealRateFactor(unit.half);
                  // 128*rating*256 >> 16 is rating/2, then scaled by rate/256; for example, rating
                  // 200 and rate 128 give base 100 and chance 50.
                  int base = 128 * rating * 256 >> 16;
                  int chance = base * rate >> 8;
                  if (GameLogic.nextRandomByte() < chance)
                  {
                    GameLogic.setBallHolder(this.side);
                    GameLogic.setPossession(unit.half);
                    if (this.side < 2) {
                      unit.takeControl();
                    }
                    GameLogic.sendActionToAll(2);
                    other.resetStance();
                    GameLogic.resetShotClock();
                    if (unit.half == 0)
                      GameState.teamOneSteals += 1;
                    else
                      GameState.teamTwoSteals += 1;
                    // pos returns to this.scriptPos, the position this call began from unless a
                    // jump opcode set it to 0.
                    pos = this.scriptPos;
                  }
                }
            }
          }
        }
        break;
      }
      case 6172: {
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_TURN_TOWARD_NET");
        }
        pos++;
        short target = unit.directionToBasket(true);
        if (this.facing != target) {
          // turn the shorter way round, skipping the straight up and down facings
          short diff;
          // diff is facing minus target mod 8. Above 4 it steps +1, otherwise -1 (as +7); for
          // example, facing 1 and target 3 give diff 6, which steps to 2.
          short step = (short)((diff = (short)((this.facing + 8 - target) % 8)) > 4 ? 1 : 7);
          do
          {
            // Only one step is taken per execution, or two when the first lands on facing 0 or 4.
            this.facing = ((short)((this.facing + step) % 8));
          }while ((this.facing == 0) || (this.facing == 4));
        }
        break;
      }
      case 6178:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_SPECIAL_MOVE");
        }
        // Skips the opcode and its single argument without acting.
        pos += 2;
        break;
      case 6165: {
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_AI_WAIT");
        }
        pos++;
        int delay = script[(pos++)];
        // No wait is applied in phase 2. Difficulty 0 adds 5 ticks and difficulty 2 removes 3; for
        // example, a delay of 4 becomes 1.
        if (GameState.phase != 2) {
          switch (PersistentState.difficulty) {
          case 0:
            delay += 5;
            break;
          case 2:
            delay -= 3;
          }

          if (unit.side != GameLogic.getControlledUnit()) {
            // The wait applies only to units other than the user-controlled one. For that unit,
            // execution continues immediately.
            this.waitTicks = delay;
          }
        }
        break;
      }
      case 6166:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_MARK_TIME");
        }
        pos++;
        // Argument 0 records the shot mark and 1 the block mark. Other values are consumed and
        // ignored.
        switch (script[(pos++)])
        {
        case 0:
          this.shotMarkTick = GameLogic.frameCounter;
          break;
        case 1:
          this.blockMarkTick = GameLogic.frameCounter;
        }

        break;
      case 6173:
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_FASTLITTLEGUY");
        }
        // Consumes only the opcode.
        pos++;

        break;
      case 6174: {
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_SHOTLOCK");
        }
        pos++;
        boolean want;
        // Argument 0 locks only for units the user does not control, 1 only for the user's unit,
        // and any other value always locks.
        switch (script[(pos++)])
        {
        case 0:
          want = unit.side != GameLogic.getControlledUnit();
          break;
        case 1:
          want = unit.side == GameLogic.getControlledUnit();
          break;
        default:
          want = true;
        }

        if (want) {
          unit.setShotLock(true);
        }
        break;
      }
      case 6175: {
        if (MidiPlayer.traceAnimation) {
          System.out.println("ANI_BLOCKDUNK");
        }
        pos++;
        // The pending flag is consumed whether or not the block lands, so each successful roll
        // allows one attempt.
        if ((unit.dunkBlockPending) && (!Unit.specialMoveActive)) {
          unit.dunkBlockPending = false;
          Unit other;
          // 5308416 is 2304 squared, the reach within which the dunk can be blocked.
          if ((GameLogic.ballHolder != -1) && ((other = MatchScreen.players[GameLogic.ballHolder]).half != unit.half) && (other.isLayupOrDunk()) && (other.distanceToUnit(this.side) <= 5308416))
          {
            Ball.blockDunk(other.side, this.side);
            Ball.catchDelay = 5;
            // Forces the blocked shooter into script 82, the last valid script id.
            other.setScript(82);
          }
        }
        break;
      }
      default:
        if (MidiPlayer.traceAnimation) {
          System.out.println("default");
        }
        // The word just read is the frame itself, followed by subFrame and wait.
        this.frame = script[(pos++)];
        this.subFrame = (byte)script[(pos++)];
        this.waitTicks = script[(pos++)];
      }

    }

    // Saving pos lets the next call resume after the opcodes run this tick.
    this.scriptPos = pos;
  }

  // Loads the per-sequence frame boxes; each frame entry is six values: x, y, right, bottom, anchor x, anchor y.
  public static final void initBoxes() {
    // Each start equals the previous start plus its length; for example, row 4 starts at 144 with
    // 54 values and 3 sub-frames, giving 3 frames.
    boxLayout = new int[][] { { 0, 36, 1 }, { 36, 36, 1 }, { 72, 36, 2 }, { 108, 36, 2 }, { 144, 54, 3 }, { 198, 54, 3 }, { 252, 54, 3 }, { 306, 72, 2 }, { 378, 72, 2 }, { 450, 108, 3 }, { 558, 108, 3 } };

    boxes = new int[boxLayout.length][];
    // The box data is read into Assets.archiveBuffer. Each layout row is {start in buffer, length,
    // sub-frames per frame}, and each byte is read as unsigned 0–255.
    Assets.readResource(1, 2, Assets.archiveBuffer, 0, -1, 0);
    for (int row = boxLayout.length - 1; row >= 0; row--) {
      // Rows are sized exactly to their value count, so frameOffset must stay below
      // boxLayout[row][1].
      boxes[row] = new int[boxLayout[row][1]];
      for (int col = boxes[row].length - 1; col >= 0; col--) {
        boxes[row][col] = (Assets.archiveBuffer[(col + boxLayout[row][0])] & 0xFF);
      }
    }
    // turn right and bottom edges into width and height
    for (int row = boxLayout.length - 1; row >= 0; row--) {
      // Frame count is length / sub-frames / 6; for example, row 9 gives 108/3/6 = 6 frames.
      for (int frameIndex = boxLayout[row][1] / boxLayout[row][2] / 6 - 1; frameIndex >= 0; frameIndex--) {
        for (int sub = boxLayout[row][2] - 1; sub >= 0; sub--) {
          int base = frameIndex * boxLayout[row][2] * 6 + sub * 6;
          // For example, x 10 with right edge 40 becomes width 30; getSpritePoint's anchors in
          // entries +4 and +5 are left unchanged.
          boxes[row][(base + 2)] -= boxes[row][base];
          boxes[row][(base + 3)] -= boxes[row][(base + 1)];
        }
      }
    }
  }
}
