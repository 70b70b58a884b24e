/**
 * Runs one player unit on the court: it turns key codes into animation scripts, hands
 * non-controlled units to their AI, and computes shot chances and squared distances from
 * positions. Input comes through pressKey, releaseKey and handleAction, which pick script ids from
 * GameLogic tables and set facing and heldSlot on the Animator. update() is the per-frame tick: it
 * counts down feint and delayed-release timers, runs the AI or the delayed key release, then
 * advances the animator. Units find each other through MatchScreen.players and GameLogic globals:
 * half is side >> 1, the teammate is side ^ 1 and the opponents are side ^ 2 and side ^ 3. A shot
 * chance can be frozen with setShotLock and is dropped once another unit holds the ball.
 */
public final class Unit {
    /**
     * Compared with GameLogic.ballHolder and the controlled unit, and used to look up this unit's
     * data in GameState; tryStart sets it.
     */
    public byte side;
    /**
     * Derived as side >> 1 in tryStart, so sides 0 and 1 share half 0 and sides 2 and 3 share half
     * 1; it is compared with GameLogic.possession to choose offense or defense.
     */
    public byte half;
    public Animator motion = null;
    public AiController ai;
    /**
     * pendingSlot and its frame are the first press of a possible feint, which checkFeint pairs
     * with a later press; a pendingSlot of -1 means no press is waiting.
     */
    private int pendingSlotTick;
    private short pendingSlot;
    /**
     * Set by checkFeint to the first slot of the last completed feint.
     */
    public short previousMove;
    /**
     * Set to 2 by a completed feint and lowered by one on each unfrozen update, so isFeinting
     * stays true for two ticks.
     */
    private short feintTicks;
    public boolean fadeaway;
    /**
     * -1 means unlocked; any other value is returned by shotChance unchanged.
     */
    private int lockedShotChance;
    /**
     * countMake and countMiss each add one to their own streak and zero the other, so at most one
     * of the two is nonzero.
     */
    public short makeStreak;
    public short missStreak;
    /**
     * Frame of the last markDefenderJump call; a close shot started less than 6 frames later is
     * mirrored.
     */
    private int defenderJumpTick;
    public boolean dunkBlockPending;
    /**
     * Set to 20 by takeControl while a direction is held; update counts it down only while this
     * unit is the controlled one.
     */
    public int delayTicks;
    /**
     * Static, so one flag is shared by all units.
     */
    public static boolean specialMoveActive;

    /**
     * Side and half stay 0 until tryStart binds the unit.
     */
    public Unit() {
        this.motion = new Animator();
        this.ai = new AiController();
    }

    public static final void clearSpecialMove() {
        specialMoveActive = false;
    }

    /**
     * Binds the unit to a side and returns whether the animator could start on it.
     */
    public final boolean tryStart(byte side) {
        this.side = side;
        // For example side 3 gives half 1 and side 1 gives half 0.
        this.half = (byte)(side >> 1);
        this.delayTicks = 0;
        // Clearing the pending slot keeps the first press after a start from pairing with an old
        // press as a feint.
        this.pendingSlot = -1;
        // If start fails, the unit is left unbound from its AI controller and its shot lock is not
        // cleared.
        if (!this.motion.start(this.side, 1)) {
            return false;
        }
        // These steps run only after a successful start, since they set the script and marker on
        // the started animator.
        this.setDefaultMotion();
        this.ai.setPlayer(this);
        this.setShotLock(false);
        this.resetStreaks();
        this.defenderJumpTick = 0;
        this.dunkBlockPending = false;
        return true;
    }

    /**
     * Unlike tryStart, this keeps side and half and leaves delayTicks and the pending feint slot
     * as they are.
     */
    public final void reset() {
        this.motion.reset();
        this.ai.reset();
        this.setShotLock(false);
        this.resetStreaks();
        this.defenderJumpTick = 0;
        this.dunkBlockPending = false;
        this.setDefaultMotion();
    }

    /**
     * Half 1 gets script 14 and half 0 gets script 18; the animator is then advanced once and
     * placed for its side, so the pose takes effect before the next tick.
     */
    public final void setDefaultMotion() {
        int n;
        if (this.half != 0) {
            n = 14;
        }
        else {
            n = 18;
        }
        this.motion.setScriptId(n);
        this.motion.update();
        this.motion.applySide();
    }

    /**
     * Nothing runs while GameLogic.playFrozen is set, so the feint and delay timers pause too.
     */
    public final void update() {
        if (GameLogic.playFrozen){ return;}
        try {
            if (this.feintTicks != 0) {
                --this.feintTicks;
            }
            // Every unit except the controlled one is driven by its AI.
            if (this.side != GameLogic.getControlledUnit()) {
                this.ai.update();
            }
            else if (this.delayTicks != 0 && --this.delayTicks == 0 && !this.motion.uninterruptible && this.motion.heldSlot != -1) {
                this.releaseKey(GameLogic.buttonCodes[this.motion.heldSlot % 8]);
            }
            // The animator advances on every unfrozen tick, whether the unit is controlled or not.
            this.motion.update();
            this.clearStaleShotLock();
        }
        catch (Exception ex) {
            // The exception is printed and not rethrown, so the next update still runs.
            System.out.println(new StringBuffer().append("void Update()").append(ex).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Only releasing the slot that is currently held does anything; it clears heldSlot and picks
     * the standing script for that slot's column.
     */
    public final void releaseKey(int key) {
        if (GameLogic.playFrozen) { return; }
        int code = key;
        if (this.motion.uninterruptible){ return;}
        short found = -1;
        // The loop has no break, so if a code appears twice in buttonCodes the higher index wins.
        for (short idx = 0; idx < GameLogic.buttonCodes.length; ++idx) {
            if (code == GameLogic.buttonCodes[idx]) {
                found = idx;
            }
        }
        if (found != -1 && this.motion.heldSlot != -1 && found == this.motion.heldSlot) {
            this.motion.heldSlot = -1; //neutral state
            // For example found 3 while holding the ball reads standScripts[11]; without the ball
            // it reads standScripts[3].
            short column = (short) (found % 8);
            this.motion.setScriptId(GameLogic.standScripts[column + (this.hasBall() ? 8 : 0)]);
        }
    }

    /**
     * Codes 256 to 1280 are direct commands handled in the switch; other codes are movement slots
     * from buttonCodes; anything else goes to handleAction.
     */
    public final void pressKey(int key) {
        if (GameLogic.playFrozen){ return;}
        int code = key;
        if (this.motion.uninterruptible){ return;}
        // The high byte picks the command and the low four bits carry a facing, for example 0x403
        // gives facing 3 and standScripts[11].
        if (code >= 256 && code <= 1280) {
            switch (code & 0xFF00) {
                case 256: {
                    this.motion.facing = (short) (code & 0xF);
                    this.motion.heldSlot = -1;
                    this.motion.setScriptId(GameLogic.standScripts[this.motion.facing]);
                    return;
                }
                case 1024: {
                    this.motion.facing = (short) (code & 0xF);
                    this.motion.heldSlot = -1;
                    this.motion.setScriptId(GameLogic.standScripts[this.motion.facing + 8]);
                    return;
                }
                case 768: {
                    this.motion.facing = (short) (code & 0xF);
                    this.motion.heldSlot = -1;
                    // Script 64 for facing 2, otherwise 65.
                    this.motion.setScriptId((code & 0xF) == 2 ? 64 : 65);
                    return;
                }
                case 512: {
                    // This case keeps the current facing and heldSlot and only starts the jump.
                    this.motion.setScriptId(GameLogic.jumpScripts[this.motion.facing]);
                    return;
                }
                // Because the range ends at 1280, only 0x500 itself reaches this case, giving
                // facing 0 and jumpScripts[8].
                case 1280: {
                    this.motion.facing = (short) (code & 0xF);
                    this.motion.heldSlot = -1;
                    this.motion.setScriptId(GameLogic.jumpScripts[this.motion.facing + 8]);
                    return;
                }
            }
            return;
        }
        short slot = -1;
        for (short idx = 0; idx < GameLogic.buttonCodes.length; ++idx) {
            if (code == GameLogic.buttonCodes[idx]) {
                slot = idx;
            }
        }
        if (slot != -1) {
            // The feint check runs before facing changes, so it sees the raw slot.
            this.checkFeint(slot);
            // Slots 0 and 4 keep the facing on the same side of the 0..3 / 4..7 split, for example
            // facing 6 plus slot 0 gives 7 and facing 2 plus slot 4 gives 3.
            if (slot == 0) {
                this.motion.facing = (short) ((this.motion.facing < 4) ? 1 : 7);
            }
            else if (slot == 4) {
                this.motion.facing = (short) ((this.motion.facing < 4) ? 3 : 5);
            }
            else {
                this.motion.facing = slot;
            }
            // Pressing the slot already held changes facing and feint state only, so the running
            // script is not restarted.
            if (this.motion.heldSlot != -1 && slot == this.motion.heldSlot) {
                return;
            }
            this.motion.heldSlot = slot;
            // The second row of eight run scripts is used while this unit holds the ball.
            this.motion.setScriptId(GameLogic.runScripts[slot + (this.hasBall() ? 8 : 0)]);
            return;
        }
        
        // None of the walking inputs. Must be an action.
        this.handleAction(code);
        
    }

    /**
     * Units whose half has possession take the offense branch and all others the defense branch;
     * an action code no branch matches does nothing.
     */
    public final void handleAction(int action) {
        if (this.half == GameLogic.possession) {
            // During phase 2 the controlled unit only flags an inbound pass request and does
            // nothing else.
            if (action == 42) {
                if (GameState.phase == 2 && GameLogic.getControlledUnit() == this.side) {
                    GameLogic.inboundPassRequested = true;
                    return;
                }
                // The pass uses the six-way direction to the teammate and turns the unit that way.
                if (this.hasBall()) {
                    short target = this.directionToUnit(this.side ^ 1,true);
                    this.motion.setScriptId(GameLogic.passScripts[target]);
                    this.motion.heldSlot = -1;
                    this.motion.facing = target;
                    return;
                }
                // With the ball loose, not in state 2, and markExpired true, control moves to
                // GameLogic's controlled teammate, AI event 7 is sent and the frame is marked.
                if (GameLogic.ballHolder == -1 && Ball.state != 2 && GameLogic.markExpired()) {
                    MatchScreen.players[GameLogic.getControlledTeammate()].takeControl();
                    this.sendAiEvent(7);
                    GameLogic.markFrame();
                    return;
                }
            }
            else if (action == 53) {
                if (GameState.phase == 2 && GameLogic.getControlledUnit() == this.side) {
                    GameLogic.inboundPassRequested = true;
                    return;
                }
                if (this.hasBall()) {
                    // This is a squared distance: 0x1000000 = 4096 * 4096, so it means within 4096
                    // units of the point from distanceToBasket().
                    boolean closeToBasket = (distanceToBasket() <= 0x1000000);
                    int moveKind = 0;
                    short slotNew = (short)(this.half == 0 ? 2 : 6);
                    if(closeToBasket) {
                        
                        boolean mirrored = false;
                        // For example with defenderJumpTick 100, frames 100 to 105 mirror the shot
                        // and frame 106 does not.
                        if (defenderJumpTick+6 > GameLogic.frameCounter)
                            mirrored = true;
                        IntPoint point = getScreenPoint(false);
                        // The screen x bounds 14 and 214 also force a mirror near the edge on each
                        // half's side.
                        if(this.half == 0 && point.x < 14 || this.half == 1 && point.x > 214)
                            mirrored=true;
                        // This local team starts as the half, 0 or 1. Flipping it mirrors the
                        // chosen slot, for example 5 becomes 3.
                        int team= this.half;
                        if(mirrored)
                            team = team ^ 1;
                        
                        // The z bands match isFacingBasket and startSpecialMove; for example half
                        // 0 at z 3000 picks slot 7, or slot 1 when mirrored.
                        if(getPosition(2) < -2133)
                            slotNew = (short)(team != 0 ? 3:5);
                        else if(getPosition(2) >  2133)
                            slotNew = (short)(team != 0 ? 1:7);
                        else
                            slotNew = (short)(team != 0 ? 2:6);
                        
                        // A mirrored move always gets kind 1. moveKind stays 0 outside
                        // the radius, so the slot chosen above is then unused.
                        moveKind = mirrored ? 1 : GameLogic.randomRange(1,2);
                    }
                    if(moveKind != 0) {
                        this.motion.facing = slotNew;
                        this.motion.heldSlot = slotNew;
                        // closeShotScripts holds rows of eight, one per move kind. For example, slot 6
                        // with kind 2 reads index 14.
                        this.motion.setScriptId(GameLogic.closeShotScripts[ slotNew + 8* (moveKind - 1)]);
                        this.fadeaway = false;
                        return;
                    }
                    // fadeaway is true when the jump shot starts while not facing the basket, and
                    // shotChance then scales the chance by 217/256.
                    this.fadeaway = !isFacingBasket();
                    this.motion.heldSlot = -1;
                    this.motion.setScriptId(81);
                    return;
                }
            }
            else if (action == 35) {
                // Needs the ball, a special meter of exactly 3 and canUseSpecialMove; otherwise
                // nothing happens.
                if (this.hasBall() && (GameState.specialMeter == 3 && this.canUseSpecialMove())) {
                    this.startSpecialMove();
                }
            }
        }
        else  {
            // With nobody holding the ball the steal goes in the unit's current facing.
            if (action == 48) {
                short direction = this.getFacing();
                if (GameLogic.ballHolder != -1) {
                    direction = this.directionToUnit(GameLogic.ballHolder,true);
                }
                // % 8 keeps the slot inside the stealScripts row. The jumpScripts branch below uses the
                // direction unreduced.
                short slot = (short)(direction % 8);
                this.motion.setScriptId(GameLogic.stealScripts[slot]);
                this.motion.heldSlot = slot;
                this.motion.facing = slot;
                return;
            }
            if (action == 53) {
                short direction = this.getFacing();
                if (GameLogic.ballHolder != -1) {
                    direction = this.directionToUnit(GameLogic.ballHolder,true);
                }
                this.motion.setScriptId(GameLogic.jumpScripts[direction]);
                this.motion.heldSlot = -1;
                this.motion.facing = direction;
                return;
            }
            // The controlled defender swaps control unless the phase is 2 and the inbounder is the
            // controlled teammate.
            if (action == 42) {
                if (this.side == GameLogic.getControlledUnit() && (GameState.phase != 2 || GameLogic.inbounder != GameLogic.getControlledTeammate())) {
                    // Passing the held key on first lets the teammate keep moving that way; if
                    // that teammate then takes control, takeControl sees its heldSlot and starts
                    // the 20-tick delayed release.
                    if (this.motion.heldSlot != -1) {
                        MatchScreen.players[this.getTeammateIndex()].pressKey(GameLogic.buttonCodes[this.motion.heldSlot]);
                    }
                    // The frame is marked only when the control swap happened, but AI event 7 is
                    // sent either way.
                    if (MatchScreen.players[GameLogic.getControlledTeammate()].takeControl()) {
                        GameLogic.markFrame();
                    }
                    this.sendAiEvent(7);
                }
            }
        }
    }

    public final boolean hasBall() {
        if (this.side == GameLogic.ballHolder) {
            return true;
        }
        return false;
    }

    /**
     * Switches the current script to its with-ball counterpart when the ball arrives; nothing
     * changes while the animator is uninterruptible.
     */
    public final void receiveBall() {
        if (this.motion.uninterruptible){ return;}
        short id; int standIndex; short facing;
        // Each listed id n maps to n + 20, with heldSlot and facing set so a held direction
        // continues with the ball.
        switch (this.motion.scriptId) {
            case 2: {
                id = 22;
                standIndex = 2;
                facing = 2;
                break;
            }
            case 3: {
                id = 23;
                standIndex = 3;
                facing = 3;
                break;
            }
            case 5: {
                id = 25;
                standIndex = 5;
                facing = 5;
                break;
            }
            case 6: {
                id = 26;
                standIndex = 6;
                facing = 6;
                break;
            }
            case 7: {
                id = 27;
                standIndex = 7;
                facing = 7;
                break;
            }
            // Ids 8 and 9 share held slot 0 with facing 1 or 7, as pressKey gives slot 0; ids 10
            // and 11 do the same for slot 4.
            case 8: {
                id = 28;
                standIndex = 0;
                facing = 1;
                break;
            }
            case 9: {
                id = 29;
                standIndex = 0;
                facing = 7;
                break;
            }
            case 10: {
                id = 30;
                standIndex = 4;
                facing = 3;
                break;
            }
            case 11: {
                id = 31;
                standIndex = 4;
                facing = 5;
                break;
            }
            // Any other id, including 4, falls back to the with-ball standing script for facing %
            // 8 and no held slot.
            default: {
                id = GameLogic.standScripts[this.motion.facing % 8 + 8];
                standIndex = -1;
                facing = (short)(this.motion.facing % 8);
                break;
            }
        }
        this.motion.setScriptId(id);
        this.motion.heldSlot = (short)standIndex;
        this.motion.facing = facing;
    }

    /**
     * Returns false, changing nothing, if this unit is already controlled.
     */
    public final boolean takeControl() {
        if (GameLogic.getControlledUnit() == this.side) {
            return false;
        }
        // A held direction keeps running for 20 updates after the switch before update releases
        // it.
        if (!this.motion.uninterruptible && this.motion.heldSlot != -1) {
            this.delayTicks = 20;
        }
        GameLogic.controlledUnit = this.side;
        return true;
    }

    public final short directionToUnit(int index, boolean sixWay) {
        return this.directionToPoint(MatchScreen.players[index].getPosition(0), MatchScreen.players[index].getPosition(2), sixWay);
    }

    /**
     * Adding 8 keeps the value non-negative before % 8, for example direction 1 with facing 6
     * gives (1 + 8 - 6) % 8 = 3.
     */
    public final short getRelativeDirection(int index) {
        return (short)((this.directionToUnit(index, false) + 8 - this.getFacing()) % 8);
    }

    /**
     * This aim point differs from the ±10560 point used by distanceToBasket.
     */
    public final short directionToBasket(boolean sixWay) {
        return this.directionToPoint((this.half != 0) ? 11584 : -11008, 0, sixWay);
    }

    public final short directionToPoint(int x, int z, boolean sixWay) {
        return GameLogic.getDirectionFromPoints(this.motion.position[0], this.motion.position[2], x, z, sixWay);
    }

    public final void resetStance() {
        this.fadeaway = false;
        this.motion.setScriptId(GameLogic.standScripts[this.motion.facing]);
        this.motion.heldSlot = -1;
    }

    /**
     * Picks the three-point or two-point rating from where the unit stands now.
     */
    public final int currentShotChance() {
        return this.shotChance(GameLogic.isBeyondThreePointLine(this.getPosition(0), this.getPosition(2), this.half));
    }

    /**
     * The chance is built in fixed point, where 256 means a factor of one and each >> 16 removes
     * two such factors.
     */
    public final int shotChance(boolean threePointer) {
        if (this.lockedShotChance != -1) {
            return this.lockedShotChance;
        }
        // Half 0's basket point is at negative x, so a half 0 unit at positive x, or a half 1 unit
        // at negative x, gets a flat 2.
        if ((this.half == 0 && this.getPosition(0) > 0) || (this.half == 1 && this.getPosition(0) < 0)) {
            return 2;
        }
        int root = 0;
        int distance = this.distanceToBasket();
        root = GameLogic.squareRoot(distance);
        int distanceScale;
        if (distance < 0x1000000) {
            distanceScale = 217;
        }
        else if (threePointer) {
            // The clamp limits root to 6912..11008. That gives (79104 - 48384) / 160 = 192 at the
            // low end, which is then capped to 179, and (79104 - 77056) / 160 = 12 at the high
            // end.
            distanceScale = (0x13500 - 7 * Math.max(Math.min(root, 11008), 6912)) / 160;
            if (distanceScale > 179) {
                distanceScale = 179;
            }
        }
        else {
            distanceScale = 217;
        }
        // Ratings are already scaled by the difficulty factor.
        int rating = (threePointer ? this.getThreePointRating() : this.getTwoPointRating());
        // Each opponent within range halves the chance, so two close defenders give a quarter.
        int factorA = this.contestFactor(this.side ^ 2);
        int factorB = this.contestFactor(this.side ^ 3);
        int nearFlag = (this.distanceToBasket() <= 0x1000000) ? 1 : 0;
        int closeScale = 256;
        // An inside bonus of 1 multiplies close shots by 307/256, about 1.2.
        if (nearFlag != 0 && GameState.getPlayer(this.side).insideBonus == 1) {
            closeScale = 307;
        }
        int facingScale = (!this.fadeaway && this.isFacingBasket()) ? 256 : 217;
        // For example distanceScale 217 and rating 220 give 55552 * 220 >> 16 = 186; with all
        // other factors at 256 it stays 186.
        int result = 256 * distanceScale * rating >> 16;
        result = result * factorA * factorB >> 16;
        result = result * closeScale * facingScale >> 16;
        // A controlled unit's result from 182 to 217 is lifted to 218, so the 186 above becomes
        // 218; an AI unit keeps 186.
        if (this.side == GameLogic.getControlledUnit() && result >= 182 && result < 218) {
            result = 218;
        }
        return result;
    }

    /**
     * Returns 256, a factor of one in shotChance, when the opponent is outside range, and 128
     * inside it.
     */
    public final int contestFactor(int index) {
        Unit other = MatchScreen.players[index];
        int dx = other.getPosition(0) - this.motion.position[0];
        int dz = other.getPosition(2) - this.motion.position[2];
        int range = (other.isAiControlled()) ? 1792 : 2816;
        // Squared distances are compared, so no square root is needed. Units other than the
        // controlled one use the smaller 1792 radius.
        if (dx * dx + dz * dz > range * range) {
            return 256;
        }
        return 128;
    }

    /**
     * Squared distance in the x-z plane to the loose ball or, when someone holds it, to the
     * holder.
     */
    public final int distanceToBall() {
        int tx, tz;
        if (GameLogic.ballHolder == -1) {
            tx = Ball.getPosition(0);
            tz = Ball.getPosition(2);
        }
        else {
            tx = MatchScreen.players[GameLogic.ballHolder].getPosition(0);
            tz = MatchScreen.players[GameLogic.ballHolder].getPosition(2);
        }
        int dx = tx - this.getPosition(0);
        int dz = tz - this.getPosition(2);
        return dx * dx + dz * dz;
    }

    /**
     * Squared distance in the x-z plane; an index outside 0..3 returns 0, the same as a unit on
     * the same spot.
     */
    public final int distanceToUnit(int index) {
        if (index >= 0 && index < 4) {
            Unit other = MatchScreen.players[index];
            int dx = other.getPosition(0) - this.getPosition(0);
            int dz = other.getPosition(2) - this.getPosition(2);
            return dx * dx + dz * dz;
        }
        return 0;
    }

    /**
     * Squared distance to (10560, 0) for half 1 or (-10560, 0) for half 0; for example half 0 at x
     * -8000, z 1000 gives 2560² + 1000² = 7553600, inside the 4096² close radius.
     */
    public final int distanceToBasket() {
        int x = this.getPosition(0);
        int z = this.getPosition(2);
        x -= (this.half != 0) ? 10560 : -10560;
        return x * x + z * z;
    }

    public final int getAiTarget() {
        if (this.side == GameLogic.getControlledUnit()) {
            // The controlled side has no AI target and reports -1.
            return -1;
        }
        return this.ai.guardedIndex;
    }

    /**
     * These ratings multiply before dividing by 100, for example 50 * 307 / 100 = 153.
     */
    public final int getStealRating() {
        return GameState.getPlayer(this.side).stealRating * this.getDifficultyFactor() / 100;
    }

    public final int getBlockRating() {
        return GameState.getPlayer(this.side).blockRating * this.getDifficultyFactor() / 100;
    }

    public final int getTwoPointRating() {
        return GameState.getPlayer(this.side).twoPointRating * this.getDifficultyFactor() / 100;
    }

    public final int getThreePointRating() {
        return GameState.getPlayer(this.side).threePointRating * this.getDifficultyFactor() / 100;
    }

    /**
     * At difficulty 0 half 0 gets 307 and half 1 gets 205; at difficulty 2 half 1 gets 359; every
     * other case gives 256.
     */
    public final int getDifficultyFactor() {
        switch (PersistentState.difficulty) {
            case 0:
                if (this.half != 0) {
                    return 205;
                }
                return 307;
            case 1:
                if (this.half != 0) {
                    return 256;
                }
                return 256;
            case 2:
                if (this.half != 0) {
                    return 359;
                }
                return 256;
            default:
                return 256;
        }
    }

    public final void placeForRestart(short restartKind) {
        // Height and vertical velocity are cleared for every restart kind, including kind 0.
        this.motion.setPositionAxis(1, 0);
        this.motion.velocity[1] = 0;
        if (restartKind == 0) {
            return;
        }
        // Kind 3 restores the facing, ball holder and position saved with the match instead of using
        // fixed spots.
        if (restartKind == 3) {
            this.motion.facing = (short)GameState.getSavedPosition(this.side, 1);
            GameLogic.ballHolder = GameLogic.lastHolder;
            // possession is the half of the unit holding the ball, for example holder 3 gives half
            // 1.
            GameLogic.possession = (byte)(GameLogic.ballHolder >> 1);
            if (GameLogic.ballHolder == this.side) {
                this.motion.setScriptId(GameLogic.standScripts[this.motion.facing + 8]);
                GameLogic.possession = (byte)(this.side >> 1);
            }
            else {
                this.motion.setScriptId(GameLogic.standScripts[this.motion.facing]);
            }
            this.motion.setPositionAxis(0, GameState.getSavedPosition(this.side, 0));
            this.motion.setPositionAxis(2, GameState.getSavedPosition(this.side, 2));
            return;
        }
        // Restart kinds other than 0 and 3 place units on fixed spots, choosing the standing row
        // by whether the unit holds the ball.
        this.motion.setScriptId(GameLogic.standScripts[this.motion.facing + (this.hasBall() ? 8 : 0)]);
        if (this.hasBall()) {
            // For example a half 0 holder goes to x 12408, z -6200.
            this.motion.setPositionAxis(0, (this.half != 0) ? (-12408) : 12408);
            this.motion.setPositionAxis(2, 0 - 6200);
            return;
        }
        // A unit on the half with possession that is not the holder goes to x ±4700 on z 0.
        if (this.half == GameLogic.possession) {
            this.motion.setPositionAxis(0, (this.half != 0) ? (-4700) : 4700);
            this.motion.setPositionAxis(2, 0);
            return;
        }
        if ((this.side ^ 1) != 0) {
            this.motion.setPositionAxis(0, (this.half != 0) ? 6016 : -6016);
            this.motion.setPositionAxis(2, 0 - 3200);
        }
        else {
            this.motion.setPositionAxis(0, (this.half != 0) ? 6016 : -6016);
            this.motion.setPositionAxis(2, 3200);
        }
    }

    /**
     * Bounds are inclusive: x within ±12032 and z within ±6400.
     */
    public final boolean isInBounds() {
        if (this.getPosition(0) >= -12032 && this.getPosition(0) <= 12032 && this.getPosition(2) >= -6400 && this.getPosition(2) <= 6400) {
            return true;
        }
        return false;
    }

    /**
     * A feint needs two movement presses within 8 frames while on offense, three to five slots
     * apart, with neither slot blocked for the unit's spot relative to the basket.
     */
    private void checkFeint(short slot) {
        int valid = 1;
        if (this.half != GameLogic.possession) {
            valid = 0;
        }
        // pendingSlot of -1 means nothing is waiting. This check also keeps the -1 from reaching
        // blocked[this.pendingSlot] further down.
        if (valid != 0 && this.pendingSlot == -1) {
            valid = 0;
        }
        // For example a first press at frame 100 can pair with a second press up to frame 108.
        if (valid != 0 && GameLogic.frameCounter - this.pendingSlotTick > 8) {
            valid = 0;
        }
        if (valid != 0) {
            short low = (slot > this.pendingSlot) ? this.pendingSlot : slot;
            short high = (slot > this.pendingSlot) ? slot : this.pendingSlot;
            // Only differences 3, 4 and 5 pass, for example slots 2 and 6 give (4 + 5) % 8 = 1 and
            // pass, while 2 and 3 give 6 and fail.
            if ((high - low + 5) % 8 > 2) {
                valid = 0;
            }
        }
        if (valid != 0) {
            int dz = 0 - this.getPosition(2);
            // dx is the distance along x to the same point directionToBasket() uses: 11584 for half 1
            // and -11008 for half 0.
            int dx = (this.half != 0) ? (11584 - this.getPosition(0)) : (this.getPosition(0) - (-11008));
            boolean[] blocked = { false, false, false, false, false, false, false, false };

            // Exactly four of the eight slots end up blocked; for example dx > |dz| with dz > 0
            // leaves only 0, 3, 4 and 7 open.
            if (dx > Math.abs(dz)) {
                blocked[2] = true;
                blocked[6] = true;
            }
            else {
                blocked[0] = true;
                blocked[4] = true;
            }
            if (dz > 0) {
                blocked[1] = true;
                blocked[5] = true;
            }
            else {
                blocked[3] = true;
                blocked[7] = true;
            }
            if (blocked[slot] || blocked[this.pendingSlot]) {
                valid = 0;
            }
        }
        // Clearing pendingSlot makes the next press start a new pair instead of chaining from this
        // one.
        if (valid != 0) {
            this.feintTicks = 2;
            this.previousMove = this.pendingSlot;
            this.pendingSlot = -1;
            return;
        }
        // Any press that does not complete a feint becomes the new pending slot with a fresh
        // timestamp, so a third press can still pair with the second.
        this.pendingSlotTick = GameLogic.frameCounter;
        this.pendingSlot = slot;
    }

    public final void setShotLock(boolean lock) {
        if (!lock) {
            this.lockedShotChance = -1;
        }
        else {
            // currentShotChance() returns the locked value when it is not -1, so this only computes a
            // new value after the lock has been cleared.
            this.lockedShotChance = this.currentShotChance();
        }
        this.motion.setMarkerLocked(lock);
    }

    /**
     * A facing counts as toward the basket unless the unit's half or its z band blocks it.
     */
    public final boolean isFacingBasket() {
        boolean nearLow = this.getPosition(2) < -2133;
        boolean nearHigh = this.getPosition(2) > 2133;
        boolean[] blocked = { false, false, false, false, false, false, false, false };
        // Half 0 blocks facings 1 to 3 and half 1 blocks 5 to 7.
        if (this.half == 0) {
            blocked[1] = true;
            blocked[2] = true;
            blocked[3] = true;
        }
        else {
            blocked[5] = true;
            blocked[6] = true;
            blocked[7] = true;
        }
        // For example half 0 at z -3000 has 1, 2, 3 and 7 blocked, so only facings 0, 4, 5 and 6
        // count.
        if (nearLow) {
            blocked[1] = true;
            blocked[7] = true;
        }
        if (nearHigh) {
            blocked[3] = true;
            blocked[5] = true;
        }
        if (!blocked[this.motion.facing]) {
            return true;
        }
        return false;
    }

    private void clearStaleShotLock() {
        // The locked shot chance is dropped as soon as another unit holds the ball.
        if (this.lockedShotChance != -1 && GameLogic.ballHolder != -1 && GameLogic.ballHolder != this.side) {
            this.setShotLock(false);
        }
    }

    /**
     * Matches update, which runs the AI for every unit except the controlled one.
     */
    public final boolean isAiControlled() {
        if (this.side != GameLogic.getControlledUnit()) {
            return true;
        }
        return false;
    }

    public final void resetStreaks() {
        this.makeStreak = 0;
        this.missStreak = 0;
    }

    public final void countMake() {
        ++this.makeStreak;
        this.missStreak = 0;
    }

    public final void countMiss() {
        ++this.missStreak;
        this.makeStreak = 0;
    }

    /**
     * Read by handleAction's close shot, which mirrors within 6 frames of this tick.
     */
    public final void markDefenderJump() {
        this.defenderJumpTick = GameLogic.frameCounter;
    }

    /**
     * True only for script ids 72 through 80 inclusive.
     */
    public final boolean isLayupOrDunk() {
        if (this.motion.scriptId >= 72 && this.motion.scriptId <= 80) {
            return true;
        }
        return false;
    }

    /**
     * Axes 0 and 2 are the plane used in all distance math; axis 1 is the height placeForRestart
     * clears.
     */
    public final int getPosition(int index) {
        return this.motion.position[index];
    }

    public final byte getOppositeHalf() {
        return (byte)(this.half ^ 0x1);
    }

    public final byte getTeammateIndex() {
        return (byte)(this.side ^ 0x1);
    }

    public final short getHeldSlot() {
        return this.motion.heldSlot;
    }

    public final short getFacing() {
        return this.motion.facing;
    }

    public final int getShotMarkTick() {
        return this.motion.shotMarkTick;
    }

    public final int getBlockMarkTick() {
        return this.motion.blockMarkTick;
    }

    public final void clearFadeaway() {
        this.fadeaway = false;
    }

    public final boolean isUninterruptible() {
        return this.motion.uninterruptible;
    }

    public final void sendAiEvent(int action) {
        this.ai.handleEvent((byte) action);
    }

    public final IntPoint getScreenPoint(boolean anchored) {
        return this.motion.getSpritePoint(anchored);
    }

    public final boolean isFeinting() {
        if (this.feintTicks != 0) {
            return true;
        }
        return false;
    }

    public final int getAiState() {
        return this.ai.state;
    }

    public final byte[] getName() {
        return GameState.getPlayer(this.side).name;
    }

    public final void setScript(int frame) {
        this.motion.setScriptId(frame);
    }

    public final boolean canUseSpecialMove() {
        // Only half 0 on the controlled side qualifies, and never while the phase is 1 or 2.
        if (this.half == 1) {
            return false;
        }
        if (GameState.phase == 2) {
            return false;
        }
        if (GameState.phase == 1) {
            return false;
        }
        if (this.side != GameLogic.getControlledUnit()) {
            return false;
        }
        return true;
    }

    /**
     * Picks the same z bands as the close shot, with half used unmirrored.
     */
    public final void startSpecialMove() {
        int facing;
        // For example half 0 at z 3000 faces 7 and reads closeShotScripts[23].
        if (this.getPosition(2) < -2133) {
            facing = (this.half != 0) ? 3 : 5;
        }
        else if (this.getPosition(2) > 2133) {
            facing = (this.half != 0) ? 1 : 7;
        }
        else {
            facing = (this.half != 0) ? 2 : 6;
        }
        this.motion.facing = (short)facing;
        this.motion.heldSlot = -1;
        // closeShotScripts index facing + 16 reads the third row of eight.
        this.motion.setScriptId(GameLogic.closeShotScripts[facing + 16]);
        // This stays set until clearSpecialMove() is called or the controlled unit scores with it.
        Unit.specialMoveActive = true;
    }
}
