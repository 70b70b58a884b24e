/**
 * Computer-player AI: a finite state machine that picks target positions
 * and commands for one player each tick.
 */
public final class AiController {
    
    /** Coordinate axis indices. */
    private static final int AXIS_X = 0;
    /**
     * Only axes 0 and 2, the ground plane, are read by this class.
     */
    private static final int AXIS_Z = 2;

    /** Table sampled by randomReactionScale(). */
    public static final int[] reactionScales = {64, 128, 256, 307, 320};
    
    /** FSM state handled by stateChooseRole. */
    public static final byte STATE_CHOOSE_ROLE = 0;
    
    /** FSM state handled by stateDeadBall. */
    public static final byte STATE_DEAD_BALL = 1;
    
    /** FSM state handled by stateFetchBall. */
    public static final byte STATE_FETCH_BALL = 2;
    
    /** FSM state handled by stateGoToInboundSpot. */
    public static final byte STATE_GO_TO_INBOUND_SPOT = 3;
    
    /** FSM state handled by stateInbound. */
    public static final byte STATE_INBOUND = 4;
    
    /** FSM state handled by stateWithBall. */
    public static final byte STATE_WITH_BALL = 5;
    
    /** FSM state handled by stateBringBallUp. */
    public static final byte STATE_BRING_BALL_UP = 6;
    
    /** FSM state handled by stateAttack. */
    public static final byte STATE_ATTACK = 7;
    
    /** FSM state handled by stateTeammateHasBall. */
    public static final byte STATE_TEAMMATE_HAS_BALL = 8;
    
    /** FSM state handled by stateRunUpCourt. */
    public static final byte STATE_RUN_UP_COURT = 9;
    
    /** FSM state handled by stateGetOpen. */
    public static final byte STATE_GET_OPEN = 10;
    
    /** FSM state handled by stateBackForInbound. */
    public static final byte STATE_BACK_FOR_INBOUND = 11;
    
    /** FSM state handled by stateGetOpenForInbound. */
    public static final byte STATE_GET_OPEN_FOR_INBOUND = 12;
    
    /** FSM state handled by stateStartDefense. */
    public static final byte STATE_START_DEFENSE = 13;
    
    /** FSM state handled by stateBackOnDefense. */
    public static final byte STATE_BACK_ON_DEFENSE = 14;
    
    /** FSM state handled by statePickOpponent. */
    public static final byte STATE_PICK_OPPONENT = 15;
    
    /** FSM state handled by stateCoverCarrier. */
    public static final byte STATE_COVER_CARRIER = 16;
    
    /** FSM state handled by stateCoverOffBall. */
    public static final byte STATE_COVER_OFF_BALL = 17;
    
    /** FSM state handled by stateFakedOut. */
    public static final byte STATE_FAKED_OUT = 18;
    
    /** FSM state handled by stateWaitToCoverCarrier. */
    public static final byte STATE_WAIT_TO_COVER_CARRIER = 19;
    
    /** FSM state handled by stateLooseBall. */
    public static final byte STATE_LOOSE_BALL = 20;
    
    /** FSM state handled by stateChaseBall. */
    public static final byte STATE_CHASE_BALL = 21;
    
    /** FSM state handled by stateHold. */
    public static final byte STATE_HOLD = 22;
    
    /** FSM state handled by stateCountdown. */
    public static final byte STATE_COUNTDOWN = 23;
    
    /** FSM state handled by stateStay. */
    public static final byte STATE_STAY = 24;

    /** Candidate target cells for each of the nine cells. */
    public static final int[][] nextCells = {
        {1, 3, 4}, {2, 4, 5}, {1, 4, 5}, {1, 4, 7}, {2, 5, 8},
        {2, 4, 8}, {3, 4, 7}, {4, 5, 8}, {4, 5, 7}
    };

    /** Row 0: time thresholds in seconds; other rows: chances out of 256 per time column. */
    public static final short[][] shotChances = {{4, 6, 8, 10, 12, 14, 19, 24},
        {255, 50, 0, 0, 0, 0, 0, 0},
        {255, 50, 40, 0, 0, 0, 0, 0},
        {255, 50, 40, 20, 10, 0, 0, 0},
        {255, 50, 40, 30, 20, 10, 10, 10},
        {255, 50, 40, 30, 20, 10, 10, 10},
        {255, 50, 40, 30, 20, 20, 20, 20},
        {255, 90, 80, 70, 60, 60, 60, 60}
    };

    /** Cells to get open in, for each quadrant the teammate is in, used by stateGetOpen. */
    public static final short[][] openCells = {
        {2, 5, 7, 8},
        {0, 3, 6, 7},
        {1, 2, 5, 8},
        {6, 3, 0, 1}
    };
    
    /** X coordinates of candidate targets in stateGetOpen. */
    public static int[] candidateX;
    
    /** Z coordinates of candidate targets in stateGetOpen. */
    public static int[] candidateZ;
    
    /** Scores of candidate targets in stateGetOpen. */
    public static int[] candidateScore;
    
    /** Reused coordinate container to avoid allocations. */
    public static IntPoint sharedPoint;

    /** Target coordinates and squared arrival distances. */
    public int targetX, targetZ;
    /**
     * threshold is the squared distance for arrival and for starting a new steering press. limit
     * is the squared distance inside which a held direction is released. Both at 0 pin the player
     * to the exact target.
     */
    private int threshold;
    private int limit;
    /**
     * This holds the previous tick's result and is not reset on a change of state. The step
     * handlers therefore set a target in one step and read arrived only in a later one.
     */
    private boolean arrived;

    /** Main AI state machine state variable. */
    public int state = STATE_CHOOSE_ROLE;
    
    /** Sub-state counter used inside individual handlers. */
    private int step = 0;
    
    /** Index of the opponent this player guards, -1 for none. */
    public int guardedIndex;
    
    /** General purpose counters and timers. */
    private int ticksInState;
    /**
     * timer and phase mean different things per state: counts, a saved heading or opponent index,
     * a steal or block countdown, the ball's last velocity. setState does not reset them.
     */
    private int timer;
    private int phase;
    
    /** Per-state countdown; also caches a direction index. */
    private int waitTimer;
    
    /** Countdown until the jump in stateCoverCarrier. */
    private int jumpTimer;
    
    /** Ticks since the last steering command. */
    private int ticksSinceSteer;
    
    /** Command flags computed each update tick. */
    private boolean wantsPass;
    private boolean wantsShot;
    private boolean wantsSteal;
    private boolean wantsBlock;

    /** The player this controller moves. */
    private Unit player;

    
    private boolean wantsJump;
    
    /** Facing added to the stand, inbound and jump commands; -1 for none. */
    private short facing;

    /** Creates the shared candidate arrays and coordinate point. */
    public static final void initArrays() {
        // The four entries match the four spots per openCells row that stateGetOpen scores.
        candidateX = new int[4];
        candidateZ = new int[4];
        candidateScore = new int[4];
        sharedPoint = new IntPoint();
    }

    /** Binds this controller to a specific player. */
    public final boolean setPlayer(Unit player) {
        // Every handler dereferences player, so this has to be called before update(). It always
        // returns true.
        this.player = player;
        return true;
    }

    /** Resets the controller to its initial state. */
    public final void reset() {
        // Unlike setState, this leaves ticksInState and the per-state timers as they are.
        state = STATE_CHOOSE_ROLE;
        step = 0;
    }

    /** Main update tick. Runs the state machine and issues the command for this tick. */
    public final void update() {
        /** Set once a state handler finishes the tick. */
        boolean state_complete = false;

        // Flags and facing are cleared every tick, so a command is written only on ticks whose
        // handler raises it again.
        wantsPass = false;
        wantsShot = false;
        wantsSteal = false;
        wantsBlock = false;
        wantsJump = false;
        facing = -1;

        /** Guard counter to prevent infinite loops when states chain. */
        int tickGuard = 0;

        // Any exception thrown by a handler or by the command step is caught here, so the tick
        // ends early with no command written, and ticksSinceSteer and ticksInState are not advanced.
        try {
            /** Chain states within the same tick while a handler returns false. */
            while (!state_complete) {
                // The switch has no default. A state value outside 0 to 24 completes nothing, so
                // the loop runs until the guard below resets the state through handleEvent.
                switch (state) {
                    case STATE_CHOOSE_ROLE:
                        state_complete = stateChooseRole();
                        break;
                    case STATE_DEAD_BALL:
                        state_complete = stateDeadBall();
                        break;
                    case STATE_FETCH_BALL:
                        state_complete = stateFetchBall();
                        break;
                    case STATE_GO_TO_INBOUND_SPOT:
                        state_complete = stateGoToInboundSpot();
                        break;
                    case STATE_INBOUND:
                        state_complete = stateInbound();
                        break;
                    case STATE_WITH_BALL:
                        state_complete = stateWithBall();
                        break;
                    case STATE_BRING_BALL_UP:
                        state_complete = stateBringBallUp();
                        break;
                    case STATE_ATTACK:
                        state_complete = stateAttack();
                        break;
                    case STATE_TEAMMATE_HAS_BALL:
                        state_complete = stateTeammateHasBall();
                        break;
                    case STATE_RUN_UP_COURT:
                        state_complete = stateRunUpCourt();
                        break;
                    case STATE_GET_OPEN:
                        state_complete = stateGetOpen();
                        break;
                    case STATE_BACK_FOR_INBOUND:
                        state_complete = stateBackForInbound();
                        break;
                    case STATE_GET_OPEN_FOR_INBOUND:
                        state_complete = stateGetOpenForInbound();
                        break;
                    case STATE_START_DEFENSE:
                        state_complete = stateStartDefense();
                        break;
                    case STATE_BACK_ON_DEFENSE:
                        state_complete = stateBackOnDefense();
                        break;
                    case STATE_PICK_OPPONENT:
                        state_complete = statePickOpponent();
                        break;
                    case STATE_COVER_CARRIER:
                        state_complete = stateCoverCarrier();
                        break;
                    case STATE_COVER_OFF_BALL:
                        state_complete = stateCoverOffBall();
                        break;
                    case STATE_FAKED_OUT:
                        state_complete = stateFakedOut();
                        break;
                    case STATE_WAIT_TO_COVER_CARRIER:
                        state_complete = stateWaitToCoverCarrier();
                        break;
                    case STATE_LOOSE_BALL:
                        state_complete = stateLooseBall();
                        break;
                    case STATE_CHASE_BALL:
                        state_complete = stateChaseBall();
                        break;
                    case STATE_HOLD:
                        state_complete = stateHold();
                        break;
                    case STATE_COUNTDOWN:
                        state_complete = stateCountdown();
                        break;
                    case STATE_STAY:
                        state_complete = stateStay();
                        break;
                }

                //Safety against AI stuck in a loop.
                if (++tickGuard >= 100) {
                    // Event 8 is not 3, so this always lands in STATE_CHOOSE_ROLE with
                    // guardedIndex cleared. The break then writes this tick's command with
                    // whatever target the chain left.
                    handleEvent((byte) 8);
                    break;
                }
            }

            /** Distance from player to target position, squared. */
            int distSq = GameLogic.distanceSquared(
                player.getPosition(AXIS_X), player.getPosition(AXIS_Z),
                targetX, targetZ);

            /** Direction from the player to the target. */
            short targetSector = player.directionToPoint(targetX, targetZ, false);

            // arrived is computed after the handlers run but is read by them on the next tick, so
            // handlers always see the previous tick's arrival against the previous target.
            arrived = (distSq <= threshold);

            /** Write the command chosen by this tick to the player. */
            if (wantsShot) {
                // Only one key is sent per tick, in this order of priority: shot, block, pass,
                // steal, jump, then steering, release and facing. Shot and block send the same
                // code.
                player.pressKey(53);
            } else if (wantsBlock) {
                player.pressKey(53);
            } else if (wantsPass) {
                player.pressKey(42);
            } else if (wantsSteal) {
                player.pressKey(48);
            } else if (wantsJump) {
                // The only handler that sets wantsJump, stateCoverCarrier, also sets facing later
                // in the same call.
                player.pressKey(1280 + facing);
            } else if (player.getHeldSlot() == -1 
                && distSq > threshold && ticksSinceSteer > 3) {
                // Steering presses come at most once every four ticks. ticksSinceSteer is set to 0
                // here and raised to 1 at the end of the tick, so the test above passes again only
                // when it reaches 4.
                player.pressKey(GameLogic.buttonCodes[targetSector]);
                ticksSinceSteer = 0;
            } else if (player.getHeldSlot() != -1 
                && distSq <= limit) {
                // releaseKey rather than pressKey is used while a direction is held and within
                // limit; the held slot is reduced modulo 8 to index buttonCodes.
                player.releaseKey(GameLogic.buttonCodes[
                    player.getHeldSlot() % 8]);
                // With the usual pair 589824 and 262144, a new press starts only beyond 768 units
                // and a held direction is released only inside 512. Between the two, a held
                // direction is not released.
                ticksSinceSteer = 0;
            } else if (player.getHeldSlot() != -1 
                && player.getHeldSlot() != targetSector 
                && ticksSinceSteer > 3) {
                player.pressKey(GameLogic.buttonCodes[
                    targetSector % 8]);
                ticksSinceSteer = 0;
            } else if (facing != -1
                && player.getHeldSlot() == -1 
                && player.getFacing() != facing) {
                // The facing command is sent only when nothing is held and no higher command
                // fired. The base is 768 out of bounds, 1024 with the ball and 256 otherwise.
                if (!player.isInBounds()) {
                    player.pressKey(768 + facing);
                } else {
                    if (player.hasBall()) {
                        player.pressKey(1024 + facing);
                    } else {
                        player.pressKey(256 + facing);
                    }
                }
            }

            ticksSinceSteer++;
            ticksInState++;
        } catch (Exception e) {
            System.out.println("AiController.update()" + e);
        }        
    }

    /** Forces this controller to react to a game event. */
    public final void handleEvent(byte event) {

        // guardedIndex is cleared on every event before the state is chosen.
        guardedIndex = -1;
        // Only STATE_LOOSE_BALL, STATE_COVER_CARRIER and STATE_COVER_OFF_BALL react to event 3 by
        // counting down 5 to 12 ticks; every other case falls through to STATE_CHOOSE_ROLE.
        switch (state) {
            case STATE_LOOSE_BALL:
                if (event == 3) {
                    setState(STATE_COUNTDOWN);
                    // step is set after setState because setState zeroes step; reversing the order
                    // would drop the countdown.
                    step = GameLogic.randomRange(5, 12);
                    return;
                }
                break;
            case STATE_COVER_CARRIER:
                if (event == 3) {
                    setState(STATE_COUNTDOWN);
                    step = GameLogic.randomRange(5, 12);
                    return;
                }
                break;
            case STATE_COVER_OFF_BALL:
                if (event == 3) {
                    setState(STATE_COUNTDOWN);
                    step = GameLogic.randomRange(5, 12);
                    return;
                }
                break;
        }
        // Any other event, or event 3 in any other state, chooses the role again on the next pass
        // through the state machine.
        setState(STATE_CHOOSE_ROLE);
    }

    /** Transitions the controller to a new state and resets the sub-state counter. */
    public final void setState(byte state) {
        // step and ticksInState are both zeroed, so handlers that read ticksInState == 0 treat the
        // next tick as their first tick.
        this.state = state;
        step = 0;
        ticksInState = 0;
    }

    /** STATE_CHOOSE_ROLE: picks the next state from who holds the ball. */
    public final boolean stateChooseRole() {
        /* -1 means no holder; while the ball is in state 2 (a pass)
           its receiver is used instead. */
        int holder = GameLogic.ballHolder;
        if (holder == -1 && Ball.state == 2) {
            holder = Ball.getPassReceiver();
        }
        // Both checks see -1 only when no one holds the ball and no pass receiver was found.
        if (holder == -1 && Ball.state == 4) {
            setState(STATE_DEAD_BALL);
            return false;
        }
        if (holder == -1 && Ball.state != 4) {
            setState(STATE_LOOSE_BALL);
            return false;
        }
        // side is compared with ball-holder indices here and is used elsewhere as an index into
        // MatchScreen.players.
        if (holder == player.side) {
            setState(STATE_WITH_BALL);
            return false;
        }
        if (holder == player.getTeammateIndex()) {
            setState(STATE_TEAMMATE_HAS_BALL);
            return false;
        }
        // This check is reached when someone other than this pair holds the ball. Defense starts
        // only while possession equals this player's opposite half; otherwise STATE_STAY ends the
        // tick.
        if (GameLogic.possession == player.getOppositeHalf()) {
            setState(STATE_START_DEFENSE);
            return false;
        }
        // This is the only branch that returns true, so the chain stops in STATE_STAY for this
        // tick.
        setState(STATE_STAY);
        return true;
    }

    /** STATE_DEAD_BALL: fetches the ball to inbound it, or defends the other team's inbound. */
    public final boolean stateDeadBall() {
        // Both checks need phase 2. In any other phase the player stands still, and this state
        // runs again every tick.
        if (GameState.phase == 2
            && GameLogic.inbounder == player.side) {
            setState(STATE_FETCH_BALL);
            return false;
        }
        if (GameState.phase == 2 
            && GameLogic.possession == player.half) {
            setState(STATE_START_DEFENSE);
            return false;
        }
        targetX = player.getPosition(AXIS_X);
        targetZ = player.getPosition(AXIS_Z);
        threshold = 0;
        limit = 0;
        return true;
    }

    /** STATE_FETCH_BALL: runs to the ball's position. */
    public final boolean stateFetchBall() {
        // No transition is made here; the target follows the ball on every tick until the state is
        // changed from outside.
        targetX = Ball.getPosition(AXIS_X);
        targetZ = Ball.getPosition(AXIS_Z);
        // threshold and limit are squared distances; 589824 is 768 squared and 262144 is 512
        // squared.
        threshold = 589824;
        limit = 262144;
        return true;
    }

    /** STATE_GO_TO_INBOUND_SPOT: runs to the inbound spot behind its own baseline. */
    public final boolean stateGoToInboundSpot() {
        switch (step) {
            case 0:
                // The inbound X is mirrored by half: half 0 uses 12408 and the other half uses
                // -12408.
                targetX = player.half == 0 ? 12408 : -12408;
                targetZ = -6200;
                threshold = 589824;
                limit = 262144;
                step++;
                break;
            case 1:
                if (arrived) {
                    setState(STATE_INBOUND);
                }
                break;
        }
        return true;
    }

    /** STATE_INBOUND: holds position, faces the court and passes once the receiver calls. */
    public final boolean stateInbound() {
        targetX = player.getPosition(AXIS_X);
        targetZ = player.getPosition(AXIS_Z);
        threshold = 0;
        limit = 0;
        // The flag is not cleared here, so a pass is requested on every tick while it stays set.
        if (GameLogic.inboundPassRequested) {
            wantsPass = true;
        }
        // The facing is 5 when the player's X is positive and 3 otherwise; update() adds it to
        // the command base.
        facing = (short) (player.getPosition(AXIS_X) > 0 ? 5 : 3);
        return true;
    }

    /** STATE_WITH_BALL: chooses STATE_GO_TO_INBOUND_SPOT or STATE_BRING_BALL_UP by the phase. */
    public final boolean stateWithBall() {
        if (GameState.phase == 2) {
            setState(STATE_GO_TO_INBOUND_SPOT);
        } else {
            setState(STATE_BRING_BALL_UP);
        }
        return false;
    }

    /** STATE_BRING_BALL_UP: moves towards the middle until past it, then STATE_ATTACK. */
    public final boolean stateBringBallUp() {
        // isInBackcourt() becomes false once the player crosses to the other half; the target at
        // 1024 on that half draws it over the middle.
        if (!isInBackcourt()) {
            setState(STATE_ATTACK);
            return false;
        }
        // Half 0 targets X -1024 and the other half targets 1024.
        targetX = frontcourtX(1024);
        targetZ = player.getPosition(AXIS_Z);
        threshold = 589824;
        limit = 262144;
        return true;
    }

    /** STATE_ATTACK: moves the ball between front-court cells, decides when to shoot and pass. */
    public final boolean stateAttack() {
        /** Close opponents that are nearer to us than to the teammate. */
        int defendersNearMe;
        /** Close opponents to which the teammate is nearer or equal. */
        int defendersNearTeammate = 0;
        /** Our own player. */
        Unit self = player;
        /** Our teammate. */
        Unit teammate =
            MatchScreen.players[self.getTeammateIndex()];
        defendersNearMe = 0;
        /** Opponent index, starting at 0 or 2 depending on the side. */
        int opponent = (self.half ^ 1) * 2;
        // With half 0 the loop visits opponents 2 and 3, and with half 1 it visits 0 and 1. XOR 1
        // flips the low bit, and the loop stops once the index is even again.
        do {
            /** Squared distance from us to this opponent. */
            int selfDist = self.distanceToUnit(opponent);
            /** Squared distance from the teammate to this opponent. */
            int teammateDist = teammate.distanceToUnit(opponent);
            // An opponent counts only when the nearer of us two is closer than 6553600; a tie
            // counts for the teammate.
            if (Math.min(selfDist, teammateDist) < 6553600) {
                // 6553600 is 2560 squared.
                if (selfDist < teammateDist) {
                    defendersNearMe++;
                } else {
                    defendersNearTeammate++;
                }
            }
            opponent ^= 1;
        } while ((opponent & 1) == 1);
        /** Whether the user's team leads by 12 or more. */
        boolean userTeamFarAhead = 
            GameState.scores[0]
            - GameState.scores[1] >= 12;
        /** Whether the user's team leads by more than 2 with less than 24000 on the clock. */
        boolean userTeamAheadLate = GameState.scores[0]
            - GameState.scores[1] > 2 
            && GameState.gameClock < 24000;
        /** Whether we are beyond the three-point line. */
        boolean beyondArc = 
            GameLogic.isBeyondThreePointLine(
                self.getPosition(AXIS_X), self.getPosition(AXIS_Z),
                self.half);
        /** Inner loop flag, keeps the step machine going. */
        boolean done = false;
        // The step machine is re-entered within one call while a branch clears done; the continue
        // statements jump back to the loop test.
        while (!done) {
            done = true;
            switch (step) {
                default:
                    /** Count down, then pick the next move by a weighted roll. */
                    step--;
                    // The weighted roll runs only while waitTimer is 0; a hold result sets
                    // waitTimer to 1000, which blocks further rolls until case 0 clears it.
                    if (waitTimer == 0) {
                        /** Weight for holding the current target. */
                        int holdWeight = 0;
                        /** Weight for moving towards the goal point (step 0x1000). */
                        int goalWeight = 0;
                        /** Weight for moving to the mirrored point (step 0x1001). */
                        int mirrorWeight = 0;
                        // For example, with no near defender and the user's team far ahead, a
                        // long-range shooter rolls the mirrored point 900 times in 1000 and the
                        // goal point otherwise.
                        if (defendersNearMe == 0) {
                            if (userTeamAheadLate) {
                                mirrorWeight = 100;
                            } else if (userTeamFarAhead) {
                                goalWeight = 100;
                                if (hasLongRange() != 0) {
                                    mirrorWeight = 900;
                                }
                            } else {
                                goalWeight = 100;
                                if (hasLongRange() != 0) {
                                    mirrorWeight = 100;
                                }
                            }
                        } else if (defendersNearMe == 1) {
                            if (userTeamAheadLate) {
                                if (hasLongRange() != 0) {
                                    mirrorWeight = 100;
                                } else {
                                    holdWeight = 100;
                                }
                            } else if (userTeamFarAhead) {
                                holdWeight = 100;
                                if (hasLongRange() != 0) {
                                    mirrorWeight = 300;
                                }
                            } else {
                                holdWeight = 100;
                            }
                        } else {
                            holdWeight = 100;
                        }
                        // At least one weight is always 100 in each branch, so the modulus is
                        // never zero. For example, hold 100 and mirror 300 give a 25% chance of
                        // holding.
                        int roll = GameLogic.randomNonNegative() % (holdWeight + mirrorWeight + goalWeight);
                        // The roll runs in the same call in which case 0 picked a cell, because
                        // case 0 clears waitTimer and loops back here. A hold result then keeps
                        // that cell target for the rest of the 20 to 40 step count.
                        if (roll < holdWeight) {
                            waitTimer = 1000;
                            continue;
                        }
                        if (roll < holdWeight + mirrorWeight) {
                            step = 0x1001;
                            done = false;
                            continue;
                        }
                        // 0x1000 and 0x1001 lie far above the 20 to 40 range the default branch
                        // counts through, so a countdown never lands on them.
                        step = 0x1000;
                        done = false;
                    }
                    break;
                case 0:
                    waitTimer = 0;
                    /** Cell we are in now. */
                    int currentCell =
                        cellIndex(self.getPosition(AXIS_X), self.getPosition(AXIS_Z), self.half);
                    // Stepping back (0x1001) from near the middle leaves the half we attack, where no
                    // cell is: bring the ball over the middle again.
                    if (currentCell < 0) {
                        setState(STATE_BRING_BALL_UP);
                        return false;
                    }
                    /** Opponent at our index ^ 2. */
                    Unit opponentA = MatchScreen.players[self.side ^ 2];
                    /** Opponent at our index ^ 3. */
                    Unit opponentB = MatchScreen.players[self.side ^ 3];
                    /** Cell of the opponent at index ^ 2. */
                    int opponentACell =
                        cellIndex( opponentA.getPosition( AXIS_X ), opponentA.getPosition(AXIS_Z), self.half );
                    /** Cell of the opponent at index ^ 3. */
                    int opponentBCell =
                        cellIndex( opponentB.getPosition( AXIS_X ), opponentB.getPosition(AXIS_Z), self.half );
                    /** Candidate cells to target, from nextCells. */
                    int[] candidates = nextCells[ currentCell ];
                    /** First candidate index to try. */
                    int testIndex = 
                        GameLogic.randomNonNegative() % candidates.length;
                    /** Direction to advance through candidates on dead end. */
                    int direction = 
                        GameLogic.nextRandomBool() ? 1 : 2;
                    // This loop only ends if some candidate avoids both opponents' cells.
                    // Stepping by 1 or 2 modulo 3 visits every entry of the triple.
                    while (candidates[testIndex] == opponentACell
                        || candidates[testIndex] == opponentBCell) {
                        testIndex = 
                            (testIndex + direction) % candidates.length;
                    }
                    /** Chosen target cell index. */
                    int targetCell = candidates[testIndex];
                    /** Resolved target coordinates. */
                    IntPoint repositionTarget = 
                        pointForCell(targetCell, self.half);
                    targetX = repositionTarget.x;
                    targetZ = repositionTarget.y;
                    threshold = 589824;
                    limit = 262144;
                    // The random step gives 20 to 40 ticks before the default branch rolls again.
                    step = GameLogic.randomRange(20, 40);
                    done = false;
                    continue;
                // Step 0x1000 targets the goal point and keeps it until some opponent is close to
                // us, then returns to case 0.
                case 0x1000: /* 4096 */
                    targetX = self.half != 0 ? 11584 : -11008;
                    targetZ = 0;
                    threshold = 589824;
                    limit = 262144;
                    // Step 0 set here is picked up on the next call, because continue with done
                    // still true leaves the loop.
                    if (defendersNearMe != 0) {
                        step = 0;
                    }
                    continue;
                case 0x1001: /* 4097 */
                    // The target is the player's position reflected through the goal point: twice
                    // the player's position minus the goal X, with Y doubled.
                    targetX =
                        (self.getPosition(AXIS_X) * 2) - (self.half != 0 ? 11584 : -11008);
                    targetZ = self.getPosition(AXIS_Z) * 2;
                    threshold = 589824;
                    limit = 262144;
                    // The mirrored move ends once the player is beyond the arc. beyondArc was
                    // computed before the loop, so the new cell is picked on the next call.
                    if (beyondArc) {
                        step = 0;
                    }
                    continue;
            }
        }

        /** Flag for checking the tables at a low rate. */
        boolean rollShot = ticksInState % 3 == 0;

        // The tables are checked only on every third tick, starting with the first. For example,
        // 9500 on the shot clock with more on the game clock gives 9 seconds and column 3, whose
        // chances by row are 0, 0, 20, 30, 30, 30 and 70. At 4 seconds or fewer every row has 255
        // in 256.
        if (rollShot) {
            /** Current index in the shot table. */
            int idx = 0;
            /** Approximate time left in seconds. */
            int timeLeft = 
                (GameState.shotClock
                < GameState.gameClock
                ? GameState.shotClock
                : GameState.gameClock) / 1000;
            /** Advance idx to the column matching timeLeft; the last column also takes longer times. */
            while (idx < shotChances[0].length - 1
                && timeLeft > shotChances[0][idx]) {
                idx++;
            }

            /** Row selector derived from the player's shot rating. */
            int shotRating =
                self.shotChance( GameLogic.isBeyondThreePointLine(
                    self.getPosition(AXIS_X), self.getPosition(AXIS_Z),
                    self.half) ? true : false );
            if (beyondArc) {
                // Being clear of the line scales the row selector by 1.5.
                shotRating = (3 * shotRating) >> 1;
            }
            // The row index is 1 plus the value times 10 over 256; for example, a value of 128
            // gives row 6. Rows past the last one force a shot.
            if ((shotRating = 1 + ((10 * shotRating) >> 8)) >= 
                shotChances.length ) {
                // Values of 180 or more reach index 8 and force the shot. With the 1.5 scale
                // beyond the arc, 120 already does.
                wantsShot = true;
            } else {
                wantsShot = 0 + (GameLogic.randomNonNegative() % 0x100)
                    < shotChances[shotRating][idx];
            }
            // The shot is suppressed in the first 8 frames with the ball unless 3 seconds or fewer
            // are left.
            if (wantsShot && timeLeft > 3
                && GameLogic.frameCounter - GameLogic.holderChangeFrame < 8) {
                wantsShot = false;
            }
        }

        /** First tick in this state. */
        boolean firstTick = ticksInState == 0;
        if (firstTick) {
            timer = GameLogic.randomRange(20, 40);
        }

        // A pass is wanted when both opponents are close and nearer to us; otherwise it comes at
        // random (20 in 256) when we are farther from the basket than the teammate. If no opponent
        // is nearer to us, or both are nearer the teammate, it is cleared.
        if (defendersNearMe != 0 && defendersNearTeammate != 2) {
            if (defendersNearMe == 2 && defendersNearTeammate < 2) {
                wantsPass = true;
                timer = 50;
            } else {
                if (self.distanceToBasket() > teammate.distanceToBasket()
                    && GameLogic.nextRandomByte() < 20) {
                    wantsPass = true;
                }
            }
        } else {
            wantsPass = false;
            timer = 50;
        }

        /** Change direction randomly. */
        boolean changeDirection = GameLogic.nextRandomByte() < 16;
        if (changeDirection) {
            // phase flips with a chance of 16 in 256 on each call and keeps its value between
            // calls.
            phase = phase == 0 ? 1 : 0;
        }
        if (phase != 0) {
            // The facing is the direction to the basket plus 4, modulo 8: away from the basket.
            facing = (short) (
            (self.directionToBasket(true) + 4) % 8 );
        }
        return true;
    }

    /** Dispatcher: chooses STATE_BACK_FOR_INBOUND or STATE_RUN_UP_COURT. */
    public final boolean stateTeammateHasBall() {
        if (GameState.phase == 2) {
            setState(STATE_BACK_FOR_INBOUND);
            return false;
        }
        setState(STATE_RUN_UP_COURT);
        return false;
    }

    /** Moves towards the middle until past it, then STATE_GET_OPEN. */
    public final boolean stateRunUpCourt() {
        if (!isInBackcourt()) {
            setState(STATE_GET_OPEN);
            return false;
        }
        targetX = frontcourtX(1024);
        targetZ = player.getPosition(AXIS_Z);
        threshold = 589824;
        limit = 262144;
        return true;
    }

    /** Picks cells away from the teammate and moves between them. */
    public final boolean stateGetOpen() {
        Unit teammate = MatchScreen.players[player.getTeammateIndex()];
        switch (step) {
            case 0:
                /** Quadrant of the teammate. */
                int location = quadrantOf(
                    teammate.getPosition(AXIS_X), teammate.getPosition(AXIS_Z), 
                    player.half);
                // A teammate outside the half's bounds gives -1, and the player then heads for a
                // random point in cell 5.
                if (location == -1) {
                    /** Resolved target coordinates. */
                    IntPoint defaultTarget = 
                        pointForCell(5, player.half);
                    targetX = defaultTarget.x;
                    targetZ = defaultTarget.y;
                } else {
                    /** Direction from us to the teammate. */
                    int dx = teammate.getPosition(AXIS_X) - player.getPosition(AXIS_X);
                    int dy = teammate.getPosition(AXIS_Z) - player.getPosition(AXIS_Z);
                    /** Candidate spots for the teammate's quadrant. */
                    for (int i = 0; i < 4; i++) {
                        // pointForCell returns the shared IntPoint, so its coordinates must be copied
                        // out before the next call overwrites them.
                        IntPoint spot = pointForCell(
                            openCells[location][i],
                            player.half);
                        candidateX[i] = spot.x;
                        candidateZ[i] = spot.y;
                        // candidate direction
                        int px = candidateX[i] - player.getPosition(AXIS_X);
                        int py = candidateZ[i] - player.getPosition(AXIS_Z);
                        // vector scalar product
                        candidateScore[i] = dx * px + dy * py;
                    }
                    // rank candidates by ascending score
                    for (int i = 1; i < 4; i++) {
                        // lower score goes first
                        if (candidateScore[i] < candidateScore[i - 1]) {
                            // swap points
                            int t = candidateX[i];
                            candidateX[i] = candidateX[i - 1];
                            candidateX[i - 1] = t;
                            t = candidateZ[i];
                            candidateZ[i] = candidateZ[i - 1];
                            candidateZ[i - 1] = t;
                            // swap scores
                            t = candidateScore[i];
                            candidateScore[i] = candidateScore[i - 1];
                            candidateScore[i - 1] = t;
                            // restart iteration
                            i = 0;
                        }
                    }
                    // select either 0 or 1 (two lowest scores)
                    int index = GameLogic.randomRange(0, 1);
                    // The sort leaves the scores in ascending order. Index 0 or 1 is therefore one
                    // of the two spots lying most against the direction to the teammate, and
                    // negative scores lie on the far side of this player from the teammate.
                    targetX = candidateX[index];
                    targetZ = candidateZ[index];
                }
                threshold = 589824;
                limit = 262144;
                step++;
                break;
            case 1:
                if (arrived) {
                    timer = GameLogic.randomRange(10, 30);
                    step++;                    
                }

                /** Squared distance from the teammate to our target. */
                int distance = GameLogic.distanceSquared( 
                    teammate.getPosition(AXIS_X), teammate.getPosition(AXIS_Z),
                    targetX, targetZ);
                /** The teammate is near our target. */
                boolean nearby = distance < 400 << 16;
                // 400 << 16 is 26214400, which is 5120 squared. A teammate that close to our
                // target sends step back to 0 for a new spot, even on the tick of arrival.
                if (nearby) {
                    step = 0;
                }
                break;
            case 2:

                // wait for a while, reposition if necessary
                if (--timer == 0) {
                    step =
                        player.half == 0
                        && GameLogic.nextRandomByte() < 256 ? 3 : 0;
                }
                distance = GameLogic.distanceSquared(
                    teammate.getPosition(AXIS_X), teammate.getPosition(AXIS_Z),
                    targetX, targetZ);

                if (distance < 400 << 16) {
                    step = 0;
                }
                break;
            case 3:
                /** Direction to the basket turned by two or six steps. */
                short rotatedHeading, heading;
                // Adding 2 or 6 steps turns the heading a quarter turn to either side; modulo 8
                // keeps it in the directionVectors range.
                rotatedHeading =
                    (short) (player.directionToBasket(false) 
                    + (GameLogic.nextRandomBool() ? 2 : 6));
                heading =
                    (short) (rotatedHeading % 8);

                targetX = player.getPosition(AXIS_X) 
                    + (GameLogic.directionVectors[heading * 2 + 0] << 4);
                targetZ = player.getPosition(AXIS_Z)
                    + (GameLogic.directionVectors[heading * 2 + 1] << 4);
                // timer keeps the heading so that step 4 can go the opposite way; phase counts 4
                // ticks per leg.
                timer = heading;
                phase = 4;
                step++;
                break;
            case 4:
                phase--;
                if (phase == 0) {
                    /** Opposite of the heading chosen in step 3. */
                    short oppositeHeading =
                        (short) ((timer + 4) % 8);
                    targetX =
                        player.getPosition(AXIS_X)
                        + (GameLogic.directionVectors[oppositeHeading * 2 + 0] << 4);
                    targetZ =
                        player.getPosition(AXIS_Z)
                        + (GameLogic.directionVectors[oppositeHeading * 2 + 1] << 4);
                    phase = 4;
                    step++;
                }
                break;
            case 5:
                phase--;
                if (phase == 0) {
                    step = 0 ;
                    // After the out-and-back moves, step 0 is re-entered in this same tick,
                    // because returning false chains back into this handler.
                    return false;
                }
                break;
        }
        return true;
    }

    /** Moves towards the middle until past it, then STATE_GET_OPEN_FOR_INBOUND. */
    public final boolean stateBackForInbound() {
        if (isInBackcourt()) {
            setState(STATE_GET_OPEN_FOR_INBOUND);
            return false;
        }
        // Half 0 targets X 1024 and the other half targets -1024, while Z stays the player's own.
        targetX = backcourtX(1024);
        targetZ = player.getPosition(AXIS_Z);
        threshold = 589824;
        limit = 262144;
        return true;
    }

    /** Picks random targets in the player's own half, then calls for the inbound pass. */
    public final boolean stateGetOpenForInbound() {
        switch (step) {
            case 0:
                // The ranges match the bounds of quadrantOf and cellIndex: X from 0 to 12032 into
                // the player's own half, and Z from -6400 to 6400.
                targetX = backcourtX(GameLogic.randomRange(0, 12032));
                targetZ = GameLogic.randomRange(0, 12800) - 6400;
                step = GameLogic.randomRange(10, 30);
                threshold = 589824;
                limit = 262144;
                return true;

            case 1:
                // flag read by stateInbound
                GameLogic.inboundPassRequested = true;
                return true;
            default:
                if (arrived) {
                    targetX = backcourtX(GameLogic.randomRange(0, 12032));
                    targetZ = GameLogic.randomRange(0, 12800) - 6400;
                    threshold = 589824;
                    limit = 262144;
                }
                // The default branch counts step down from 10 to 30 and picks a fresh random point
                // in the player's own half each time it arrives.
                step--;
                return true;
        }
    }

    /** Passes straight on to STATE_BACK_ON_DEFENSE. */
    public final boolean stateStartDefense() {
        setState(STATE_BACK_ON_DEFENSE);
        return false;
    }

    /** Moves towards the middle until past it, then STATE_PICK_OPPONENT. */
    public final boolean stateBackOnDefense() {
        if (isInBackcourt()) {
            setState(STATE_PICK_OPPONENT);
            return false;
        }
        targetX = backcourtX(1024);
        targetZ = player.getPosition(AXIS_Z);
        threshold = 589824;
        limit = 262144;
        return true;
    }

    /** Picks the opponent to guard, then chooses STATE_COVER_CARRIER or STATE_COVER_OFF_BALL. */
    public final boolean statePickOpponent() {
        /** Our teammate. */
        Unit teammate =
            MatchScreen.players[player.getTeammateIndex()];
        /** Opponent the teammate guards, -1 for none. */
        int teammateGuarded = teammate.getAiTarget();
        /** Ball holder, or the pass receiver while the ball is in state 2. */
        int holder =
            GameLogic.ballHolder;
        if (holder == -1 && Ball.state == 2) {
            holder = Ball.getPassReceiver();
        }
        // Both opponents are matched with us and the teammate by the pairing with the smaller
        // total squared distance; guardedIndex becomes our index XOR 2 or XOR 3.
        if (teammate.side == GameLogic.getControlledUnit()
            || teammateGuarded == -1) {
            /** Sum of distances for one pairing of our players with the opponents. */
            int mixedDistance;
            /** Sum of distances for the other pairing. */
            int unmixedDistance;
            /** Opponent at our index ^ 2. */
            Unit opponentA =
                MatchScreen.players[player.side ^ 2];
            /** Opponent at our index ^ 3. */
            Unit opponentB =
                MatchScreen.players[player.side ^ 3];
            mixedDistance =
                GameLogic.distanceSquared(player.getPosition(AXIS_X), player.getPosition(AXIS_Z), opponentA.getPosition(AXIS_X), opponentA.getPosition(AXIS_Z))
                + GameLogic.distanceSquared(teammate.getPosition(AXIS_X), teammate.getPosition(AXIS_Z), opponentB.getPosition(AXIS_X), opponentB.getPosition(AXIS_Z));
            unmixedDistance =
                GameLogic.distanceSquared(player.getPosition(AXIS_X), player.getPosition(AXIS_Z), opponentB.getPosition(AXIS_X), opponentB.getPosition(AXIS_Z))
                + GameLogic.distanceSquared(teammate.getPosition(AXIS_X), teammate.getPosition(AXIS_Z), opponentA.getPosition(AXIS_X), opponentA.getPosition(AXIS_Z));
            // For example, on index 1 a smaller mixed sum gives 3 and otherwise 2. A tie goes to
            // index XOR 3.
            guardedIndex =
                player.side ^
                    (mixedDistance < unmixedDistance ? 2 : 3);
        } else {
            // Otherwise the player guards the partner of the opponent the teammate guards.
            guardedIndex = teammateGuarded ^ 1;
        }
        setState(
            guardedIndex == holder 
            ? STATE_COVER_CARRIER 
            : STATE_COVER_OFF_BALL);

        return false;
    }

    /** Guards the opponent carrying the ball. */
    public final boolean stateCoverCarrier() {
        try {
            /** Guarded opponent, carrying the ball. */
            Unit target = MatchScreen.players[guardedIndex];
            /** Our teammate. */
            Unit teammate = MatchScreen.players[player.getTeammateIndex()];
            /** Whether we are on half 1 and the teammate guards the same opponent. */
            boolean doubleTeam =
                player.half != 0
                && guardedIndex == teammate.getAiTarget();
            if (step == 0) {
                // On the first tick, every timer this state uses is cleared.
                timer = phase = waitTimer
                    = 0;
                jumpTimer = 0;

                step++;
            }
            // When double-teaming, the player gives up after 80 to 180 ticks and picks again.
            if (doubleTeam && waitTimer == 0) {
                // waitTimer is rolled once when a double team starts and is cleared whenever it
                // ends, so each double team gets a fresh limit of 80 to 180 ticks. The decrement
                // below also runs on the roll tick.
                waitTimer =
                    GameLogic.randomRange(80, 180);
            }

            if (doubleTeam) {
                if (--waitTimer == 0) {
                    setState(STATE_PICK_OPPONENT);
                    return false;
                }
            } else {
                waitTimer = 0;
            }
            
            // 100 << 20 is 104857600.
            if (doubleTeam && target.distanceToBasket() > 100 << 20) {
                // 104857600 is 10240 squared. A double-teamed carrier farther than that from its
                // basket is left, and a new opponent is picked.
                setState(STATE_PICK_OPPONENT);
                return false;
            }
            
            // ballHolder is read directly here, so while a pass is in flight (holder -1) the
            // player leaves this state. statePickOpponent substitutes the receiver instead.
            if (guardedIndex != GameLogic.ballHolder) {
                if (doubleTeam) {
                    setState(STATE_PICK_OPPONENT);
                } else {
                    setState(STATE_COVER_OFF_BALL);
                }
                return false;
            }
            /** Player holding the ball. */
            Unit carrier = MatchScreen.players[GameLogic.ballHolder];
            if ( target.isFeinting()) {
                /** Random roll out of 65536. */
                int rnd =
                    GameLogic.randomNonNegative() % (1 << 16);
                /** Roll below this tries a steal. */
                int stealBelow = 16384;
                /** Roll at or above this switches to STATE_FAKED_OUT. */
                int fakedAbove = 16384 * 2;
                /** Scale picked from reactionScales. */
                int scale =
                    randomReactionScale();
                // The steal and faked-out bands scale with a reaction scale out of 256; for example,
                // 128 gives a steal below 8192 and faked-out at or above 16384 out of 65536.
                stealBelow =
                    stealBelow * scale / 256;
                fakedAbove =
                    fakedAbove * scale / 256;

                // fakedAbove is always twice stealBelow, so the bands never overlap and rolls
                // between them do nothing. With the scale 307, stealBelow is 19648 and fakedAbove
                // is 39296; with 64 they are 4096 and 8192.
                if (rnd < stealBelow) {
                    wantsSteal = true;
                    return true;
                }

                if (rnd >= fakedAbove) {
                    setState(STATE_FAKED_OUT);
                    return false;
                }
            }

            // ofsx and ofsy point from the carrier to the goal point that stateAttack uses for the
            // other half. After scaling to length k, the defender stands k units from the carrier
            // on that line.
            int ofsx = (player.half != 0 
                ? -11008 
                : 11584) 
                - target.getPosition(AXIS_X);
            int ofsy = 0 
                - target.getPosition(AXIS_Z);
            // Adding 1 keeps the divisor non-zero when the target sits on the goal point.
            int dist = GameLogic.squareRoot(ofsx * ofsx + ofsy * ofsy) + 1;

            // The minimum offset length is 22 << 6, which is 1408; a larger value from the distance
            // to the basket minus the long-range-rating term replaces it.
            int k = 22 << 6;
            // This divides by 7 times the rating, so it throws when the rating is 0; the catch
            // below then ends the handler.
            int min = (target.getThreePointRating() * 79104 - 5324800) / (7 * target.getThreePointRating());
            // For example, a rating of 100 gives min = 2585600 / 700 = 3693. At a square-rooted
            // basket distance of 6000 the offset length is then 2307, and a carrier closer than
            // 5101 keeps the 1408 minimum.
            int k2 = GameLogic.squareRoot(target.distanceToBasket());
            if (k2 - min > k) {
                k = k2 - min;
            }
            ofsx = (ofsx * k) / dist;
            ofsy = (ofsy * k) / dist;
            if (doubleTeam) {
                // rotate the offset, direction depends on our index
                int sin = 128;
                if ((player.side & 1) != 0) {
                    sin = -128;
                    ofsx = (ofsx * 5) >> 2;
                    ofsy = (ofsy * 5) >> 2;
                }
                // This is a fixed-point rotation with cos 222/256 and sin ±128/256, about 30
                // degrees. For odd indices the offset is first scaled by 5/4.
                int x = ofsx * 222 + ofsy * sin >> 8;
                int y = -ofsx * sin + ofsy * 222 >> 8;
                ofsx = x;
                ofsy = y;

            }
            targetX = target.getPosition(AXIS_X) + ofsx;
            targetZ = target.getPosition(AXIS_Z) + ofsy;
            if (player.half != 0) {
                // The target X is clamped so it never crosses into the other half; it is held at
                // 2048 on our side.
                if (targetX > 0) {
                    targetX = -2048;
                }
            } else {
                if (targetX < 0) {
                    targetX = 2048;
                }               
            }
            // 147456 is 384 squared and 65536 is 256 squared. These are tighter than the 768 and
            // 512 used elsewhere, so the defender follows the carrier more closely.
            threshold = 147456;
            limit = 65536;

            if (timer == 0) {
                timer = GameLogic.randomRange(50, 200);
                int stealRating = player.getStealRating();
                // The steal rating shortens the wait: timer times (512 minus the rating) over 256.
                // A rating of 256 keeps the rolled value.
                timer = timer  * (512 
                - stealRating )
                >> 8;
            }
            // The timer is rolled only when it is 0 and is counted down every tick, so one steal
            // check falls in each rolled period. A rating of 128 turns a roll of 100 into 150.
            timer--;

            if (timer == 0) {
                // Steal checks on the timer run only for half 1. A carrier past the middle towards
                // its own side, or farther away than 3072, draws no steal.
                if (player.half == 1) {
                    /** Whether the target is past the middle towards its own side. */
                    boolean crossed = false;
                    if (target.half != 0) {
                        if (target.getPosition(AXIS_X) < 0) {
                            crossed = true;
                        }
                    } else {
                        if (target.getPosition(AXIS_X) > 0) {
                            crossed = true;
                        }
                    }

                    if (!crossed) {
                        int distance =
                            GameLogic.distanceSquared(
                               player.getPosition(AXIS_X), player.getPosition(AXIS_Z), target.getPosition(AXIS_X), target.getPosition(AXIS_Z));
                        // 9 << 20 is 9437184, which is 3072 squared.
                        if (distance <= 9 << 20) {
                            wantsSteal = true;
                        }
                    }
                }
            }

            if (phase != 0) {
                phase--;
                if (phase == 0 
                    && GameLogic.frameCounter - target.getShotMarkTick() < 20) {
                    wantsBlock = true;
                }
            }
            // A shot marked within the last 2 frames arms a check. A block is requested on the next
            // tick, or 30 ticks later if the roll passes, but only within 20 frames of the mark.
            if (GameLogic.frameCounter - target.getShotMarkTick() < 2 
                    && phase == 0) {
                phase = 1;
                // This local threshold hides the field of the same name; it only sets the roll
                // cut-off.
                int threshold = player.getBlockRating() >> 1;

                /** Carrier is within 4096 of the basket it attacks. */
                if (carrier.distanceToBasket() 
                    <= 16 << 20) {
                    threshold = 218;
                }
                /** Carrier reports the full factor for us: we are not close to it. */
                if (carrier.contestFactor(
                    player.side) == 256) {
                    threshold = 0;
                }
                // A threshold of 0 always takes the 30-tick path. A threshold of 218 keeps phase
                // at 1, and so the next-tick check, for 218 of the values 0 to 255.
                if (GameLogic.randomRange(0, 255)
                    >= threshold) {
                    phase = 30;
                }
            }
            if (jumpTimer == 0) {
                jumpTimer = GameLogic.randomRange(10, 300);                
            }
            // jumpTimer is rolled from 10 to 300 when it is zero and is decremented every tick.
            // The jump is requested only on the tick it reaches 0 while the guarded opponent holds
            // no direction; otherwise the next tick rolls a new period.
            if ( --jumpTimer == 0 
                && MatchScreen.players[guardedIndex].getHeldSlot() == -1) {
                wantsJump = true;
            }
            facing = player.directionToUnit(guardedIndex, true);
        } catch (Exception e) {
            // The exception is caught inside the handler, which still returns true, so update()
            // writes whatever flags and target were set before the throw.
            System.out.println("boolean _dsd_cover_carrier()" + e); e.printStackTrace();
        }

        return true;
    }

    /** Positions the player next to the target, towards the target's partner. */
    public final boolean stateCoverOffBall() {
        /** Target player. */
        Unit target =
            MatchScreen.players[guardedIndex];
        /** The target's partner. */
        Unit partner = MatchScreen.players[
            guardedIndex ^ 1];
        /** Our teammate. */
        Unit teammate = MatchScreen.players[player.getTeammateIndex()];
        if (guardedIndex == GameLogic.ballHolder) {
            setState(STATE_COVER_CARRIER);
            return false;
        }
        if (teammate.getAiState() == STATE_FAKED_OUT) {
            // Once the teammate is faked out, this player swaps to the partner of its target (the
            // XOR 1 pair) and waits 10 to 30 ticks before covering the carrier.
            guardedIndex ^= 1;
            setState(STATE_WAIT_TO_COVER_CARRIER);
            return false;
        }
        if (target.isFeinting()) {
            // While the target feints, each tick has 128 chances in 256 of being faked out.
            if (GameLogic.nextRandomByte()
                < 128) {
                setState(STATE_FAKED_OUT);
                return false;
            }
        }
        /** Offset from the target to its partner. */
        int nx =
            partner.getPosition(AXIS_X) - target.getPosition(AXIS_X);
        /** Offset from the target to its partner. */
        int ny =
            partner.getPosition(AXIS_Z) - target.getPosition(AXIS_Z);
        /** Distance from the target to its partner. */
        int dist =
            GameLogic.squareRoot(nx * nx + ny * ny);
        // The target is 1408 units from the target player along the line towards its partner. dist
        // comes from squareRoot, and a zero result throws.
        targetX =
            target.getPosition(AXIS_X) 
            + (nx * 1408) / dist;
        targetZ =
            target.getPosition(AXIS_Z) 
            + (ny * 1408) / dist;
        if (player.half != 0) {
            if (targetX > 0) {
                targetX = -2048;
            }
        } else {
            if (targetX < 0) {
                targetX = 2048;
            }           
        }
        threshold = 589824;
        limit = 262144;
        facing = player.directionToUnit(guardedIndex, true);
        return true;
    }
    /** Runs off the way the guarded opponent faces, fooled by its move, for a random time. */
    public final boolean stateFakedOut() {
        /** Target player. */
        Unit target =
            MatchScreen.players[guardedIndex];
        /** Our teammate. */
        Unit teammate = MatchScreen.players[player.getTeammateIndex()];
        // The offsets of 32768 in X and Y follow the target's eight-way direction: each adjustment
        // applies to three of the eight values.
        if (step == 0) {
            // For example, facing 1 adds 32768 to X and subtracts 32768 from Z, while facing 0
            // only subtracts from Z.
            targetX = target.getPosition(AXIS_X);
            targetZ = target.getPosition(AXIS_Z);
            /** Direction of the target player. */
            int sector =
                (target.getFacing() + 7) % 8;
            if ( sector < 3) {
                targetX += 32768;
            }
            sector = (target.getFacing() + 5) % 8;
            if (sector < 3) {
                targetZ += 32768;
            }
            if (target.getFacing() > 4) {
                targetX -= 32768;
            }
            sector = (target.getFacing() + 1) % 8;
            if (sector < 3) {
                targetZ -= 32768;
            }
            // step is rolled and then decremented in the same tick, so the state lasts exactly the
            // rolled 20 to 40 ticks.
            step = GameLogic.randomRange(20, 40);
            // timer saves guardedIndex so it can be restored when this state ends.
            timer = guardedIndex;
        }
        step--;
        if (step == 0) {
            guardedIndex = timer;
            // The controller goes back to covering the carrier only when the teammate guards the
            // restored opponent; otherwise the pairing is worked out again.
            if (teammate.getAiTarget() == guardedIndex) {
                setState(STATE_COVER_CARRIER);
            } else {
                setState(STATE_PICK_OPPONENT);
            }
            return false;
        }
        return true;
    }

    /** Counts down a random interval then hands off to STATE_COVER_CARRIER. */
    public final boolean stateWaitToCoverCarrier() {
        // As in stateFakedOut, the roll and the first decrement fall in one tick, so the handoff
        // comes after 10 to 30 ticks. No target is set here, so the player keeps steering to the
        // last one.
        if (step == 0) {
            step = GameLogic.randomRange(10, 30);
        }
        if (--step == 0) {
            setState(STATE_COVER_CARRIER);
            return false;
        }
        return true;
    }

    /** Passes straight on to STATE_CHASE_BALL. */
    public final boolean stateLooseBall() {
        setState(STATE_CHASE_BALL);
        return false;
    }

    /** Chases the ball, or holds position while the teammate is nearer to it. */
    public final boolean stateChaseBall() {
        /** Our teammate. */
        Unit teammate =
            MatchScreen.players[player.getTeammateIndex()];
        /** The teammate is nearer the ball (on half 0: within 1792 of it). */
        boolean teammateNearer = false;
        // On half 1 the nearer of the two players chases. On half 0 this player holds whenever the
        // teammate is within 1792 of the ball, even if this player is nearer.
        if (player.half != 0)   {
            teammateNearer = teammate.distanceToBall() < player.distanceToBall();
        } else {
            teammateNearer = teammate.distanceToBall() < 
                3211264;
        }
        if (teammateNearer) {
            // Holding leaves step alone, so chasing resumes at the same sub-step once the teammate
            // drops back.
            targetX = player.getPosition(AXIS_X);
            targetZ = player.getPosition(AXIS_Z);
            threshold = 0;
            limit = 0;
            return true;
        }
        switch (step) {
            case 0:
                /** Direction index of the ball's velocity. */
                waitTimer = 
                    GameLogic.getDirectionIndex(
                        Ball.getVelocity(AXIS_X), Ball.getVelocity(AXIS_Z), false);
                // Step 0 falls through to -1 on purpose; the negative step stays the tracking
                // branch until a direction change adds 10 to 20.
                step--;
            case -1:
                /** Current direction index of the ball's velocity. */
                short currentDir =
                    GameLogic.getDirectionIndex(
                        Ball.getVelocity(AXIS_X), Ball.getVelocity(AXIS_Z), false);
                // On the tick that step 0 falls through, waitTimer equals the current direction.
                // The else branch therefore runs first and stores the ball velocity in timer and
                // phase before the lead target below ever reads them.
                if (waitTimer != currentDir) {
                    waitTimer = currentDir;
                    // timer and phase hold the velocity from the previous tracking tick, so the
                    // lead target is 32 times that velocity ahead of the ball. For example, a
                    // previous X velocity of 100 puts it 3200 ahead in X. threshold and limit keep
                    // the zeros set while tracking.
                    targetX =
                        Ball.getPosition(AXIS_X) 
                            + 32 * timer;
                    targetZ =
                        Ball.getPosition(AXIS_Z) 
                            + 32 * phase;
                    // step is -1 here, so adding 10 to 20 gives 9 to 19 ticks in the default
                    // branch before step 0 samples the direction again.
                    step += 
                        GameLogic.randomRange(10, 20);
                } else {
                    // While the ball is in state 3, the chase heads for the goal point picked by
                    // possession rather than for the ball.
                    if (Ball.state == 3) {
                        targetX = GameLogic.possession != 0 ? 11584 : -11008;
                        targetZ = 0;
                    } else {
                        targetX =  Ball.getPosition(AXIS_X);
                        targetZ =  Ball.getPosition(AXIS_Z);
                    }
                    threshold = 0;
                    limit = 0;
                    timer = Ball.getVelocity(AXIS_X);
                    phase = Ball.getVelocity(AXIS_Z);
                }
                break;
            default:
                step--;
                break;
        }
        return true;
    }

    /** Holds the current position. */
    public final boolean stateHold() {
        targetX = player.getPosition(AXIS_X);
        targetZ = player.getPosition(AXIS_Z);
        threshold = 0;
        limit = 0;
        return true;
    }

    /** Decrements a tick counter and returns to STATE_CHOOSE_ROLE when it reaches zero. */
    public final boolean stateCountdown() {
        // The post-decrement returns true for step ticks after entry, then moves to
        // STATE_CHOOSE_ROLE on the following tick.
        if (step-- != 0) {
            return true;
        }
        setState(STATE_CHOOSE_ROLE);
        return false;
    }

    /** Holds the current position. */
    public final boolean stateStay() {
        targetX = player.getPosition(AXIS_X);
        targetZ = player.getPosition(AXIS_Z);
        threshold = 0;
        limit = 0;
        return true;
    }

    /**
     * Returns v unchanged on side 0 and -v on any other side.
     */
    public final int backcourtX(int v) {
        if (player.half != 0) {
            return -v;
        }
        return v;
    }

    /**
     * Returns -v on side 0 and v on any other side.
     */
    public final int frontcourtX(int v) {
        if (player.half != 0) {
            return v;
        }
        return -v;
    }

    /**
     * True while the player is in its own backcourt: X positive for half 0, negative for the
     * other half.
     */
    public final boolean isInBackcourt() {
        // An X of exactly 0 is not backcourt for either half.
        if (backcourtX(player.getPosition(AXIS_X)) > 0) {
            return true;
        }
        return false;
    }

    /** Classifies a point on the side's half into one of four quadrants, or -1. */
    public static final int quadrantOf(int x, int y, int side) {
        /** Normalized x; flipped for the right side of the field. */
        int nx;
        // For example, on side 1 the point (7000, -100) gives quadrant 1. On side 0 the same point
        // gives -1, because nx becomes -7000.
        nx = side != 0 ? x : -x;
        int ny = y;
        if (nx < 0 || nx > 12032
            || ny < -6400 
            || ny > 6400 ) {
            return -1;
        }
        /** Selected quadrant index, starting at 0. */
        int cell =
            0;
        // The half-width is split at 6016 into columns 0 and 1; a Y of 0 or more adds 2.
        if (nx >= 6016) {
            cell++;
        }
        if (ny >= 0) {
            cell += 2;
        }
        return cell;
    }

    /** Classifies a point into one of the nine court cells, or -1. */
    public static final int cellIndex(int x, int y, int side) {
        /** Normalized x; flipped for the right side of the field. */
        int nx;
        nx = side != 0 ? x : -x;
        int ny = y;
        if (nx < 0 || nx > 12032
            || ny < -6400 
            || ny > 6400) {
            return -1;
        }
        int j = 0;
        // Scaling by 3 and dividing by 12033 and 12801, one more than the bounds, keeps the
        // inclusive upper edges in column and row 2. For example, nx 12032 gives 36096 / 12033 =
        // 2, and nx 4010 gives column 0 while 4011 gives column 1.
        nx *= 3;
        ny = (ny + 6400) * 3;

        /** Column of the cell (0 / 1 / 2). */
        int col = nx / 12033;
        /** Row of the cell (0 / 1 / 2). */
        int row = ny / 12801;
        j = j + col;
        return j + 3 * row;
    }

    /** Chooses a random point inside a court cell. */
    public static final IntPoint pointForCell(int cell, int side) {
        // As long as randomRange stays within its bounds, the point lies at least 256 inside its
        // cell's column and row bands, so cellIndex(x, y, side) maps it back to the same cell. For
        // example, cell 5 is column 2, row 1, which gives X from 8276 to 11774 and Y from -1878 to
        // 1876 before X is flipped for side 0.
        int x =
            (cell % 3) * 4010 + + GameLogic.randomRange(256, 4010 - 256);
        int y = -6400 + (cell / 3) * 4266 + GameLogic.randomRange(256, 4266 - 256);
        if (side == 0) {
            x = -x;
        }
        // The same static IntPoint is returned on every call; initArrays() must run first.
        sharedPoint.set(x, y);
        return sharedPoint;
    }

    /** Picks an entry of reactionScales at random. */
    public static final int randomReactionScale() {
        // pickTableIndex is reduced modulo 5, so any of the five scales can come up. 256 leaves
        // the steal and faked-out bands unscaled.
        return reactionScales[GameLogic.pickTableIndex() % reactionScales.length];
    }

    public final int hasLongRange() {
        // The result is an int flag, 1 for a three-point rating of 100 or more, which stateAttack
        // tests with != 0.
        if (player.getThreePointRating() >= 100) {
            return 1;
        }
        return 0;
    }
}
