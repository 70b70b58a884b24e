/*
 * Simulates one ball as static state, using fixed-point x, height and z coordinates that update()
 * advances once per tick. The state code picks the behaviour: 0 idle, 1 loose with bounce physics
 * and pickup checks, 2 a pass homing on a receiver with interception rolls, 3 a shot arc toward a
 * basket that resolves as a make, miss or block, and 4 resting or waiting for the inbounder.
 * startPass, startShot, startTipOff, blockDunk, finishDunk and placeAtUnit set up position,
 * velocity and state. update hands the ball over through GameLogic.setBallHolder, and from then on
 * it skips all movement until ballHolder is -1 again. updateSprites maps the position onto a ball
 * sprite and a floor shadow, and allocate must run before anything indexes position or velocity.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ball {
  /**
   * Selects the branch taken in update(); 0 returns at once, 1 to 4 are described by the cases
   * below, and any other value does nothing.
   */
  public static int state;
  /**
   * Index 1 is the vertical axis: gravity acts on it, the floor is at 768 and the shadow is
   * projected with it set to 0.
   */
  public static int[] position;
  public static int[] velocity;
  public static Sprite ballSprite;
  public static Sprite shadowSprite;
  /**
   * Unit whose shot or dunk is in play; findBlocker, the make and miss bookkeeping in update, and
   * showMessage read it.
   */
  public static int shooterIndex;
  public static int passReceiver;
  /**
   * Counts down from 10 in state 2; the ball is delivered on the tick it reaches 1.
   */
  public static int passTicksLeft;
  public static boolean threePointer;
  public static boolean shotMade;
  public static boolean shotBlocked;
  public static boolean interceptionDone;
  /**
   * Ticks left before a blocked shot is deflected; used only while shotBlocked is set.
   */
  public static int blockCountdown;
  /**
   * Facing of the blocker, used by setDeflectVelocity as a pair index into
   * GameLogic.directionVectors.
   */
  public static short deflectDirection;
  public static int blockerIndex;
  /**
   * While nonzero, pickups in states 1 and 4 are suppressed; update counts it down on every
   * unfrozen tick, even while a unit holds the ball.
   */
  public static int catchDelay;

  /**
   * Must be called before start(), reset() or any method that reads or writes position and
   * velocity.
   */
  public static final void allocate() {
    position = new int[3];
    velocity = new int[3];
  }

  /**
   * Puts the ball at rest (state 4) at height 7680 with upward velocity 1536 and builds both
   * sprites; the shadow is a 5x2 black image. Returns false when either sprite reference is null.
   */
  public static final boolean start() {
    shotMade = true;
    position[0] = 0;
    position[1] = 7680;
    position[2] = 0;
    velocity[0] = 0;
    velocity[1] = 1536;
    velocity[2] = 0;
    catchDelay = 0;
    state = 4;

    // the same point object is handed to both sprites
    IntPoint anchor = new IntPoint(50, 50);
    ballSprite = new Sprite(Assets.images[1], anchor, 1);

    if (ballSprite == null) {
      return false;
    }

    Image image = Image.createImage(5, 2);
    Graphics graphics = image.getGraphics();
    graphics.setColor(0);
    graphics.fillRect(0, 0, 5, 2);

    anchor.set(0, 0);
    shadowSprite = new Sprite(image, anchor, 2);

    if (shadowSprite == null) {
      return false;
    }

    updateSprites();

    if (state == 0) {
      setVisible(false);
    }

    return true;
  }

  public static final int getPosition(int i) {
    return position[i];
  }

  public static final int getVelocity(int i) {
    return velocity[i];
  }

  public static final void clearVelocity() {
    velocity[0] = 0;
    velocity[1] = 0;
    velocity[2] = 0;
  }

  /**
   * Same placement as start() but keeps shotMade and catchDelay, and forces both sprites visible.
   */
  public static final void reset() {
    position[0] = 0;
    position[1] = 7680;
    position[2] = 0;
    velocity[0] = 0;
    velocity[1] = 1536;
    velocity[2] = 0;
    state = 4;
    updateSprites();
    setVisible(true);
  }

  public static final void update() {

    // A frozen tick skips everything, including the catchDelay countdown.
    if (GameLogic.playFrozen) {
      return;
    } else {
      if (catchDelay != 0) {
        --catchDelay;
      }

      // While a unit holds the ball its position is not advanced here.
      if (GameLogic.ballHolder != -1) {
        return;
      }

      switch (state) {
      case 0:
        return;
      case 1:
        // Loose ball: move it under gravity, then test the four units in index order on x, then
        // height, then z. For example, a unit 1200 away in x passes only if it is the controlled
        // unit, because 1200 is at most 1536 but over 1024.
        applyPhysics();

        // The first unit within reach takes the object. The unit chosen by getControlledUnit gets a
        // 1.5x wider box (1536/6144 instead of 1024/4096).
        for (int i = 0; i < 4; ++i) {
          int xDist = Math.abs(MatchScreen.players[i].getPosition(0) - position[0]);
          boolean isControlled = i == GameLogic.getControlledUnit();
          int margin = isControlled ? 1536 : 1024;
          if (xDist <= margin) {
            margin = isControlled ? 6144 : 4096;
            int yDist = Math.abs(MatchScreen.players[i].getPosition(1) - position[1]);
            if (yDist <= margin) {
              margin = isControlled ? 1536 : 1024;
              int zDist = Math.abs(MatchScreen.players[i].getPosition(2) - position[2]);
              if (zDist <= margin) {
                // While catchDelay runs the loop stops at the first unit in reach, so no unit can
                // catch the object.
                if (catchDelay != 0) {
                  break;
                }

                setVisible(false);
                GameLogic.setBallHolder((byte) i);

                // The shot clock restarts only when the pickup changes possession; a teammate's
                // pickup keeps it running.
                if (GameLogic.possession != MatchScreen.players[i].half) {
                  GameLogic.setPossession(MatchScreen.players[i].half);
                  GameLogic.resetShotClock();
                }

                if (MatchScreen.players[i].half == 0) {
                  MatchScreen.players[i].takeControl();
                }

                for (int j = 0; j < 4; ++j) {
                  MatchScreen.players[j].sendAiEvent(4);
                }

                MatchScreen.players[i].receiveBall();
                break;
              }
            }
          }
        }

        // Sprites are refreshed only while the ball is still loose; after a pickup they are
        // hidden, so the case just breaks.
        if (GameLogic.ballHolder == -1) {
          updateSprites();
          return;
        }
        break;
      case 2:
        // When passTicksLeft reaches 1 the object is handed to passReceiver even if it never reached it.
        if (passTicksLeft > 1) {
          int targetX = MatchScreen.players[passReceiver].getPosition(0);
          int targetZ = MatchScreen.players[passReceiver].getPosition(2);
          // Integer division leaves the remaining gap for later ticks; each tick divides by the
          // shrinking passTicksLeft, so the last steps close it exactly.
          int xDelta = (targetX - position[0]) / passTicksLeft;
          int zDelta = (targetZ - position[2]) / passTicksLeft;
          position[0] += xDelta;
          position[2] += zDelta;
          // Height follows its own gravity here. Below 768 the overshoot is reflected, e.g. 700
          // becomes 836, and velocity is flipped, reduced by 136 and scaled by 6/8: -1000 becomes
          // 1000, then 864, then 648.
          velocity[1] -= 136;
          position[1] += velocity[1];
          if (position[1] < 768) {
            position[1] += 2 * (768 - position[1]);
            velocity[1] *= -1;
            velocity[1] -= 136;
            velocity[1] *= 6;
            velocity[1] >>= 3;
          }

          boolean caught;
          if (!interceptionDone) {
            // opposing units close to the ball may intercept it
            for (int unitIndex = 0; unitIndex < 4; ++unitIndex) {
              Unit unit = MatchScreen.players[unitIndex];
              // Only units not on the half that has possession can intercept, and only within 1024
              // of the ball (1048576 is 1024 squared).
              if (unit.half != GameLogic.possession) {
                int dist = GameLogic.distanceSquared(unit.getPosition(0), unit.getPosition(2), position[0], position[2]);
                if (dist <= 1048576) {
                  // The chance falls linearly with distance and peaks at half the steal rating
                  // when the unit is on top of the ball; e.g. at distance 512 with steal rating
                  // 200 it is 128*512/1024*200>>8 = 50.
                  int chance = 128 * (1024 - GameLogic.squareRoot(dist)) / 1024 * unit.getStealRating() >> 8;
                  caught = GameLogic.nextRandomByte() < chance;
                  // A failed roll sets interceptionDone, so no unit gets another interception roll
                  // until a new flight starts.
                  if (!caught) {
                    interceptionDone = true;
                    break;
                  }

                  // A successful interception gives the ball and possession to the intercepting
                  // unit and restarts the shot clock.
                  GameLogic.setBallHolder((byte) unitIndex);
                  GameLogic.setPossession(unit.half);
                  MatchScreen.players[unitIndex].receiveBall();

                  for (int i = 0; i < 4; ++i) {
                    MatchScreen.players[i].sendAiEvent(2);
                  }

                  setVisible(false);
                  if (unit.half == 0) {
                    MatchScreen.players[unitIndex].takeControl();
                  }

                  GameLogic.resetShotClock();
                  break;
                }
              }
            }
          }

          // After an interception the tick still ends here; the next update returns at the
          // ballHolder check.
          --passTicksLeft;
          updateSprites();
          return;
        } else {
          // Delivery: only the receiver gets AI event 1, while other handoffs notify all four
          // units.
          setVisible(false);
          GameLogic.setBallHolder((byte) passReceiver);
          GameLogic.setPossession(MatchScreen.players[passReceiver].half);
          MatchScreen.players[passReceiver].receiveBall();
          MatchScreen.players[passReceiver].sendAiEvent(1);
          return;
        }
      case 3:
        position[0] += velocity[0];
        // Subtracting half of one tick's gravity (68) before velocity drops by 136 gives the exact
        // arc for constant acceleration, matching the lift assumed in startShot().
        position[1] += velocity[1] - 68;
        position[2] += velocity[2];
        velocity[1] -= 136;
        // blockCountdown is 1 after startShot(), so a found blocker deflects the shot on the very
        // next tick.
        if (shotBlocked && --blockCountdown == 0) {
          state = 1;
          setDeflectVelocity();
          GameLogic.sendActionToAll(3);
          GameLogic.unlockShotMeters();
          showMessage(shooterIndex, 3);
        } else if (velocity[1] < 0 && position[1] < 13824) {
          GameLogic.resetShotClock();
          GameLogic.unlockShotMeters();
          if (shotMade) {
            MainCanvas.playSound(3, false);
            // The basket side comes from the sign of x: negative means the basket at -11008, which
            // is also the side credited as team one below.
            GameView.animatingNet = position[0] < 0 ? 0 : 1;
            position[0] = position[0] < 0 ? -11008 : 11584;
            position[1] = 13824;
            position[2] = 0;
            velocity[0] = 0;
            velocity[1] = 0;
            velocity[2] = 0;
            state = 4;
            if (position[0] < 0) {
              if (threePointer) {
                ++GameState.teamOneThreesMade;
                ++GameState.teamOneShotsMade;
              } else {
                ++GameState.teamOneShotsMade;
              }

              // specialMeter fills only on team-one baskets and stops at 3.
              if (GameState.specialMeter < 3) {
                ++GameState.specialMeter;
              }
            } else if (threePointer) {
              ++GameState.teamTwoThreesMade;
              ++GameState.teamTwoShotsMade;
            } else {
              ++GameState.teamTwoShotsMade;
            }

            MatchScreen.players[shooterIndex].countMake();
            GameState.scores[position[0] < 0 ? 0 : 1] += threePointer ? 3 : 2;
            showMessage(shooterIndex, threePointer ? 2 : 1);
            GameLogic.sendActionToAll(5);
            MidiPlayer.traceAnimation = true;
            // Enters phase 2 and clears any inbounder, so state 4 handling waits for a new
            // inbounder to be set.
            GameLogic.startPhase((short) 2);
            GameLogic.inboundPassRequested = false;
            GameLogic.inbounder = -1;
          } else {
            MatchScreen.players[shooterIndex].countMiss();
            showMessage(shooterIndex, threePointer ? 5 : 4);

            if (PersistentState.vibrationEnabled) {
              GameController.display.vibrate(1000);
            }

            // A miss snaps the ball to the rim and relaunches it with a random rebound, then lets
            // it run loose in state 1.
            bounceOffRim();
            state = 1;
            // specialMeter is cleared on a miss only by units 0 and 1, and only before it has
            // reached its cap of 3.
            if (shooterIndex < 2 && GameState.specialMeter != 3) {
              GameState.specialMeter = 0;
            }
          }
        }
        // Runs after every branch of the shot case, including a make and a miss.
        updateSprites();
        break;
      case 4:
        // A resting ball still falls and bounces, but applyPhysics skips the x and z clamps in
        // this state.
        applyPhysics();
        updateSprites();
        // A pickup from rest happens only during phase 2, and only by the unit named by
        // GameLogic.inbounder.
        if (GameState.phase != 2) {
          return;
        }

        // inbounder of -1 means there is no receiver. It is an index into MatchScreen.players
        // otherwise.
        if (GameLogic.inbounder == -1) {
          return;
        }

        // The reach box is 1024 in x and z and 4096 in height, with no widening for the controlled
        // unit.
        Unit receiver = MatchScreen.players[GameLogic.inbounder];
        int offset = Math.abs(receiver.getPosition(0) - position[0]);
        if (offset > 1024) {
          return;
        }

        offset = Math.abs(receiver.getPosition(1) - position[1]);
        if (offset > 4096) {
          return;
        }

        offset = Math.abs(receiver.getPosition(2) - position[2]);
        if (offset > 1024) {
          return;
        }

        // Returns last so the distance checks still run during catchDelay; only the catch itself is
        // blocked.
        if (catchDelay != 0) {
          return;
        }

        setVisible(false);
        GameLogic.setBallHolder(receiver.side);
        GameLogic.setPossession(receiver.half);

        for (int i = 0; i < 4; ++i) {
          MatchScreen.players[i].sendAiEvent(6);
        }

        // traceAnimation, set true by the scoring paths, is cleared once the inbound catch
        // happens.
        MidiPlayer.traceAnimation = false;
        receiver.receiveBall();
        return;
      default:
        break;
      }
    }
  }

  /**
   * Both sprites are offset by -3,-3 and shifted by the camera scroll. The ball's draw layer comes
   * from its z depth, and the shadow is projected at height 0 and drawn one pixel lower.
   */
  public static final void updateSprites() {
    IntPoint projected = GameLogic.projectPoint(position[0], position[1], position[2]);
    projected.x -= 3;
    projected.y -= 3;
    projected.x += CameraScroll.getScrollPos();
    ballSprite.position.set(projected.x, projected.y);
    ballSprite.layer = GameLogic.depthLayer(position[2]);
    projected = GameLogic.projectPoint(position[0], 0, position[2]);
    projected.x -= 3;
    projected.y -= 3;
    projected.x += CameraScroll.getScrollPos();
    shadowSprite.position.set(projected.x, projected.y + 1);
  }

  /**
   * Launches a pass from the passer's position plus the dx, dy, dz offsets; clearing ballHolder
   * lets update run the flight.
   */
  public static final void startPass(int unitIndex, int receiver, int dx, int dy, int dz) {
    Unit unit = MatchScreen.players[unitIndex];
    passReceiver = receiver;
    state = 2;
    GameLogic.setBallHolder((byte) -1);
    passTicksLeft = 10;
    unit.sendAiEvent(0);
    position[0] = unit.getPosition(0) + dx;
    position[1] = unit.getPosition(1) + dy;
    position[2] = unit.getPosition(2) + dz;
    velocity[0] = 0;
    velocity[1] = GameLogic.nextRandomBool() ? 0 : 0;
    velocity[2] = 0;
    // Re-enables interception rolls for this flight.
    interceptionDone = false;

    setVisible(true);
    updateSprites();
  }

  /**
   * Launches a shot whose outcome is rolled at once; the flight in state 3 only plays it out.
   */
  public static final void startShot(int unitIndex, int dx, int dy, int dz) {
    Unit unit = MatchScreen.players[unitIndex];
    state = 3;
    GameLogic.setBallHolder((byte) -1);
    shooterIndex = unitIndex;

    for (int i = 0; i < 4; ++i) {
      MatchScreen.players[i].sendAiEvent(3);
    }

    position[0] = unit.getPosition(0) + dx;
    position[1] = unit.getPosition(1) + dy;
    position[2] = unit.getPosition(2) + dz;
    // Units on half 0 shoot at the basket at -11008, the others at 11584.
    int targetX = unit.half != 0 ? 11584 : -11008;

    // Whether the shot counts as a three-pointer (worth 3 instead of 2) is decided by the
    // shooter's position against the three-point line of its team.
    threePointer = GameLogic.isBeyondThreePointLine(unit.getPosition(0), unit.getPosition(2), unit.half);

    // The divisor is the flight length in ticks: 15 for a three, 12 otherwise.
    int divisor;
    if (threePointer) {
      divisor = 15;
      if (unit.half == 0) {
        GameState.teamOneThreesAttempted++;
        GameState.teamOneShotsAttempted++;
      } else {
        GameState.teamTwoThreesAttempted++;
        GameState.teamTwoShotsAttempted++;
      }
    } else {
      divisor = 12;
      if (unit.half == 0) {
        GameState.teamOneShotsAttempted++;
      } else {
        GameState.teamTwoShotsAttempted++;
      }
    }

    velocity[0] = (targetX - position[0]) / divisor;
    // The lift term is 136*divisor/2, so the height rises by 13824 minus its start after divisor
    // ticks. E.g. height 6144 with divisor 12 gives 640+816 = 1456. After 12 ticks the ball has
    // gained 12*1456-68*144 = 7680 and is back at the rim moving at -176, so the basket check
    // fires on the next tick.
    velocity[1] = (13824 - position[1]) / divisor - (divisor * -136 >> 1);
    velocity[2] = (0 - position[2]) / divisor;
    // The make is rolled here against the shooter's shotChance; a lower roll scores.
    int threshold = unit.shotChance(threePointer);
    short roll = GameLogic.nextRandomByte();
    shotMade = roll < threshold;
    // findBlocker reads shooterIndex, so shooterIndex must be set before this call.
    shotBlocked = findBlocker(false);
    if (shotBlocked) {
      blockCountdown = 1;
      deflectDirection = MatchScreen.players[blockerIndex].getFacing();
      // A block counts for team one only when the blocker is the controlled unit; a team-two block
      // is credited by the blocker's half.
      if (blockerIndex == GameLogic.getControlledUnit()) {
        ++GameState.teamOneBlocks;
      }

      if (MatchScreen.players[blockerIndex].half == 1) {
        GameState.teamTwoBlocks++;
      }
    }

    setVisible(true);
    updateSprites();
  }

  /**
   * Reuses the pass flight with interceptions already off. It changes x only (to -1 or 1 by the
   * unit's side) and leaves ballHolder, height and z as they were.
   */
  public static final void startTipOff(int unitIndex) {
    passReceiver = unitIndex;
    state = 2;
    passTicksLeft = 10;
    interceptionDone = true;
    // Units 0 and 1 make up team 0 (unitIndex / 2 == 0); only they call takeControl().
    if (unitIndex / 2 == 0) {
      MatchScreen.players[unitIndex].takeControl();
    }

    for (int i = 0; i < 4; ++i) {
      MatchScreen.players[i].sendAiEvent(2);
    }

    Unit unit = MatchScreen.players[unitIndex];
    velocity[0] = 0;
    velocity[1] = -1280;
    velocity[2] = 0;
    position[0] = unit.getPosition(0) < 0 ? -1 : 1;
  }

  /**
   * Integrates one tick with the half-gravity correction. Hitting an x or z limit pins the ball
   * there and zeroes that velocity component.
   */
  public static final void applyPhysics() {
    position[0] += velocity[0];
    position[1] += velocity[1] - 68;
    position[2] += velocity[2];
    velocity[1] -= 136;
    // State 4 is exempt from clamping so the object can sit at the inbound spots (x = +-12408),
    // which lie outside the x limits.
    if (state != 4) {
      if (position[0] < GameLogic.minX) {
        position[0] = GameLogic.minX;
        velocity[0] = 0;
      }

      if (position[0] > GameLogic.maxX) {
        position[0] = GameLogic.maxX;
        velocity[0] = 0;
      }

      if (position[2] < GameLogic.minZ) {
        position[2] = GameLogic.minZ;
        velocity[2] = 0;
      }

      if (position[2] > GameLogic.maxZ) {
        position[2] = GameLogic.maxZ;
        velocity[2] = 0;
      }
    }

    // Unlike the pass bounce, the floor bounce clamps height to 768, keeps 5/8 of the reflected
    // speed and halves horizontal speed; e.g. -800 becomes 800, then 664, then 415.
    if (position[1] < 768) {
      position[1] = 768;
      velocity[1] *= -1;
      velocity[1] -= 136;
      velocity[1] *= 5;
      velocity[1] /= 8;
      velocity[0] /= 2;
      velocity[2] /= 2;
    }
  }

  public static final void setVisible(boolean visible) {
    ballSprite.visible = visible;
    shadowSprite.visible = visible;
  }

  /**
   * shooterIndex is set even when the early return fires.
   */
  public static final void blockDunk(int unitIndex, int blocker) {
    Unit unit = MatchScreen.players[unitIndex];
    shooterIndex = unitIndex;
    if (GameLogic.ballHolder != unitIndex) {
      return;
    }

    state = 4;
    GameLogic.setBallHolder((byte) -1);
    setVisible(true);
    position[0] = unit.getPosition(0);
    // Starts the object 10000 above the unit before it is deflected sideways by deflectDirection.
    position[1] = unit.getPosition(1) + 10000;
    position[2] = unit.getPosition(2);
    GameLogic.unlockShotMeters();
    if (blocker == GameLogic.getControlledUnit()) {
      ++GameState.teamOneBlocks;
    }

    if (MatchScreen.players[blocker].half == 1) {
      GameState.teamTwoBlocks++;
    }

    showMessage(shooterIndex, 3);
    GameLogic.sendActionToAll(3);
    deflectDirection = MatchScreen.players[blocker].getFacing();
    // setDeflectVelocity zeroes vertical speed, so the ball drops from 10000 above the unit while
    // drifting in the blocker's facing direction.
    setDeflectVelocity();
    state = 1;
    updateSprites();
  }

  /**
   * Resolves a dunk at once. side = unitIndex >> 1 puts units 0 and 1 at the basket at -11008 and
   * units 2 and 3 at 11584, and also picks the score slot.
   */
  public static final void finishDunk(int unitIndex) {
    MidiPlayer.traceAnimation = true;
    Unit unit = MatchScreen.players[unitIndex];
    shooterIndex = unitIndex;
    int side = unitIndex >> 1;
    if (GameLogic.ballHolder != unitIndex) {
      return;
    }

    state = 4;
    GameLogic.setBallHolder((byte) -1);
    setVisible(true);

    position[0] = side != 0 ? 11584 : -11008;
    position[1] = 13824;
    position[2] = 0;

    // The roll is always taken, even though it is overridden for team 0 below.
    int threshold = unit.shotChance(false);
    short roll = GameLogic.nextRandomByte();
    shotMade = roll < threshold;
    GameLogic.unlockShotMeters();
    // Dunks by team 0 always land, whatever the roll.
    if (unit.half == 0) {
      shotMade = true;
    }

    if (!shotMade) {
      unit.countMiss();
      // With this fixed velocity, bounceOffRim draws upward speed from 1024 to 1792 and horizontal
      // speed from 128 to 224, since sqrt(256*256) = 256 is halved.
      velocity[0] = 256;
      velocity[1] = -2048;
      velocity[2] = 0;
      bounceOffRim();
      if (PersistentState.vibrationEnabled) {
        GameController.display.vibrate(1000);
      }

      GameLogic.sendActionToAll(3);
      state = 1;
      GameLogic.resetShotClock();
    } else {
      MainCanvas.playSound(3, false);
      if (side == 0) {
        // Dunk attempts are counted only on a make, together with the make itself.
        GameState.teamOneShotsAttempted++;
        GameState.teamOneShotsMade++;
        if (GameState.specialMeter < 3) {
          GameState.specialMeter++;
        }
      } else {
        GameState.teamTwoShotsAttempted++;
        GameState.teamTwoShotsMade++;
      }

      unit.countMake();
      GameLogic.sendActionToAll(5);
      MidiPlayer.traceAnimation = true;
      velocity[0] = 0;
      // The scored ball drops from the rim in state 4 under applyPhysics.
      velocity[1] = -1024;
      velocity[2] = 0;
      GameState.scores[side] += 2;
      showMessage(unitIndex, 0);

      GameLogic.startPhase((short) 2);

      GameLogic.inboundPassRequested = false;
      GameLogic.inbounder = -1;
      GameLogic.resetShotClock();
      // The pending flag clears only when it is at its cap of 3, the scoring unit is the one from
      // getControlledUnit, and specialMoveActive is set.
      if (GameState.specialMeter == 3 && unitIndex == GameLogic.getControlledUnit()
          && Unit.specialMoveActive) {
        Unit.specialMoveActive = false;
        GameState.specialMeter = 0;
      }
    }

    updateSprites();
  }

  /**
   * Returns -1 unless a pass is in flight with no holder.
   */
  public static final int getPassReceiver() {
    if (GameLogic.ballHolder != -1) {
      return -1;
    }
    if (state != 2) {
      return -1;
    }
    return passReceiver;
  }

  /**
   * Rolls a block for each of the two opposing units, indices 2*opposite half and the next one,
   * stopping at the first success and storing it in blockerIndex.
   */
  public static final boolean findBlocker(boolean checkHeight) {
    Unit shooter = MatchScreen.players[shooterIndex];

    for (int i = shooter.getOppositeHalf() * 2; i < shooter.getOppositeHalf() * 2 + 2; ++i) {
      Unit target = MatchScreen.players[i];
      int markGap = shooter.getShotMarkTick() - target.getBlockMarkTick();
      int dist = GameLogic.distanceSquared(shooter.getPosition(0), shooter.getPosition(2), target.getPosition(0), target.getPosition(2));
      // Within 2048 units (4194304 is 2048 squared), and the mark gap must lie between -6 and 4.
      if (dist <= 4194304 && markGap <= 4 && markGap >= -6) {
        int baseChance = 140;
        // Shots taken within 4096 of the basket (16777216 is 4096 squared) raise the base chance
        // from 140 to 179.
        if (shooter.distanceToBasket() < 16777216) {
          baseChance = 179;
        }

        int blockRating = target.getBlockRating();
        int rate = GameLogic.blockRateFactor(target.half);
        // Example: base 140 with block rating 200 gives 140*200*256>>16 = 109; a fadeaway uses 171
        // instead of 256 and gives 73. The result is then scaled by rate/256, and a roll at or
        // below it blocks.
        int powerFactor = baseChance * blockRating * (shooter.fadeaway ? 171 : 256) >> 16;

        int rateFactor = powerFactor * rate >> 8;
        if (GameLogic.nextRandomByte() <= rateFactor) {
          blockerIndex = i;
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Snaps the ball to the basket nearest its x and relaunches it. Upward speed is drawn between
   * half and 7/8 of the incoming downward speed, and horizontal speed between half and 7/8 of the
   * incoming one, with a floor of 100.
   */
  public static final void bounceOffRim() {
    position[0] = position[0] < 0 ? -11008 : 11584;
    position[1] = 13824;
    position[2] = 0;
    int halfAbsUpward = -velocity[1] >> 1;
    int highUpward = halfAbsUpward + 3 * halfAbsUpward / 4;
    velocity[1] = GameLogic.randomRange(halfAbsUpward, highUpward);
    int speedX = velocity[0] * velocity[0];
    int speed = velocity[2] * velocity[2];
    speed = GameLogic.squareRoot(speedX + speed);
    if (speed < 100) {
      speed = 100;
    }

    int lowSpeed = speed >> 1;
    int highSpeed = lowSpeed + 3 * lowSpeed / 4;
    int newSpeed = GameLogic.randomRange(lowSpeed, highSpeed);
    // One branch picks a random angle within 8 of 0, or of 16 for the basket at positive x. The
    // other aims from the ball toward a randomly chosen unit, scaling the offsets down by 5 bits.
    if (GameLogic.nextRandomBool()) {
      int angle = GameLogic.randomRange(-8, 8);
      if (position[0] > 0) {
        angle += 16;
      }

      velocity[0] = newSpeed * GameLogic.cosine(angle) >> 8;
      velocity[2] = newSpeed * GameLogic.sine(angle) >> 8;
    } else {
      Unit unit = MatchScreen.players[GameLogic.randomRange(0, 3)];
      velocity[0] = -(newSpeed * (position[0] - unit.getPosition(0)) >> 5 >> 8);
      velocity[2] = newSpeed * (unit.getPosition(2) >> 5) >> 8;
    }
  }

  /**
   * Parks the ball 5120 above the unit at rest in state 4 with no velocity; ballHolder is left
   * unchanged.
   */
  public static final void placeAtUnit(int unitIndex) {
    Unit unit = MatchScreen.players[unitIndex];
    position[0] = unit.getPosition(0);
    position[1] = unit.getPosition(1) + 5120;
    position[2] = unit.getPosition(2);
    velocity[0] = 0;
    velocity[1] = 0;
    velocity[2] = 0;
    state = 4;
    setVisible(true);
  }

  public static final void setPosition(int axis, int value) {
    position[axis] = value;
  }

  public static final void setDeflectVelocity() {
    int speedMultiplier = GameLogic.randomRange(128, 512);
    // directionVectors holds x,z pairs; deflectDirection selects the pair, and the random
    // 128..512 scales it from 0.5x to 2x.
    velocity[0] = GameLogic.directionVectors[deflectDirection * 2 + 0] * speedMultiplier >> 8;
    velocity[1] = 0;
    velocity[2] = GameLogic.directionVectors[deflectDirection * 2 + 1] * speedMultiplier >> 8;
  }

  /**
   * A make or miss streak of 4 or more forces a streak message and resets both streaks.
   * messageType follows the callers: 0 dunk made, 1 two made, 2 three made, 3 blocked, 4 two
   * missed, 5 three missed.
   */
  public static final void showMessage(int unitIndex, int messageType) {
    Unit unit = MatchScreen.players[unitIndex % 4];
    boolean makeStreak = false;
    boolean missStreak = false;
    if (unit.makeStreak >= 4) {
      makeStreak = true;
      unit.resetStreaks();
    }

    if (unit.missStreak >= 4) {
      missStreak = true;
      unit.resetStreaks();
    }

    int resId = 0;

    switch (messageType) {
    case 0:
      if (makeStreak) {
        resId = GameLogic.pickOfTwo(34, 35);
      } else {
        resId = GameLogic.pickOfThree(10, 11, 12);
      }
      break;
    // A made two and a missed two (type 4) show nothing unless a streak is pending.
    case 1:
      if (makeStreak) {
        resId = GameLogic.pickOfTwo(34, 35);
      } else {
        return;
      }
      break;
    case 2:
      if (makeStreak) {
        resId = GameLogic.pickOfTwo(34, 35);
      } else {
        resId = GameLogic.randomRange(0, 7) + 14;
      }
      break;
    case 3:
      resId = GameLogic.randomRange(0, 3) + 22;
      break;
    case 4:
      if (missStreak) {
        resId = 33;
      } else {
        return;
      }
      break;
    case 5:
      if (missStreak) {
        resId = 33;
      } else {
        resId = GameLogic.randomRange(0, 6) + 26;
      }
      break;
    default:
      return;
    }

    // Ids 22 and 23, out of the block range 22 to 25, are shown without the unit's name.
    if (resId == 22 || resId == 23) {
      Tooltip.showMessageById(resId);
    } else {
      Tooltip.showMessage(resId, unit.getName());
    }

    // Every message shown stays up for 30 ticks.
    Tooltip.setMessageTicks(30);
  }
}
