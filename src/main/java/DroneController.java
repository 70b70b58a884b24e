/**
 * Drone AI controller: a finite state machine that picks target positions
 * and commands for one drone each tick.
 */
public final class DroneController {
    
    /** Coordinate axis indices. */
    private static final int TARGET_X = 0;
    private static final int TARGET_Y = 2;

    /** Table sampled by randomFrameSize(). */
    public static final int[] frameSizes = {64, 128, 256, 307, 320};
    
    //STATES
    /** FSM state handled by stateIdle. */
    public static final byte STATE_IDLE = 0;
    
    /** FSM state handled by stateTakeoff. */
    public static final byte STATE_TAKEOFF = 1;
    
    /** FSM state handled by stateGoToTarget. */
    public static final byte STATE_SEND = 2;
    
    /** FSM state handled by stateWait. */
    public static final byte STATE_WAITING_TO_START = 3;
    
    /** FSM state handled by stateAlign. */
    public static final byte STATE_START = 4;
    
    /** FSM state handled by stateDecide. */
    public static final byte STATE_SELECT = 5;
    
    /** FSM state handled by stateApproach. */
    public static final byte STATE_CENTER_BOUNCE = 6;
    
    /** FSM state handled by stateEvaluate. */
    public static final byte STATE_BOUNCE = 7;
    
    /** FSM state handled by stateFinish. */
    public static final byte STATE_ANI_FINISH = 8;
    
    /** FSM state handled by stateRetreat. */
    public static final byte STATE_GO_BACK = 9;
    
    /** FSM state handled by stateNavigate. */
    public static final byte STATE_FOLLOW_EDGE = 10;
    
    /** FSM state handled by stateChase. */
    public static final byte STATE_CHASE_GREEN = 11;
    
    /** FSM state handled by stateRandomWalk. */
    public static final byte STATE_MOVE_RANDOM = 12;
    
    /** FSM state handled by stateStop. */
    public static final byte STATE_STOP_BY_GREEN = 13;
    
    /** FSM state handled by stateEscape. */
    public static final byte STATE_ESCAPE = 14;
    
    /** FSM state handled by stateChooseSide. */
    public static final byte STATE_CHECK_SIDE = 15;
    
    /** FSM state handled by stateCoverCarrier. */
    public static final byte STATE_COVER_CARRIER = 16;
    
    /** FSM state handled by stateReturn. */
    public static final byte STATE_WAITING = 17;
    
    /** FSM state handled by stateOffset. */
    public static final byte STATE_CALCULATING = 18;
    
    /** FSM state handled by stateWaitTimer. */
    public static final byte STATE_WAIT_TIMER = 19;
    
    /** FSM state handled by stateFallback. */
    public static final byte STATE_BREAK_GREEN_PASS = 20;
    
    /** FSM state handled by stateFollow. */
    public static final byte STATE_GREEN_observing = 21;
    
    /** FSM state handled by stateHold. */
    public static final byte STATE_RESTING = 22;
    
    /** FSM state handled by stateCountdown. */
    public static final byte STATE_CHARGING = 23;
    
    /** FSM state handled by stateStay. */
    public static final byte STATE_PAUSED = 24;

    /** Candidate target cells for each of the nine cells. */
    public static final int[][] targetTriples = {
        {1, 3, 4}, {2, 4, 5}, {1, 4, 5}, {1, 4, 7}, {2, 5, 8},
        {2, 4, 8}, {3, 4, 7}, {4, 5, 8}, {4, 5, 7}
    };

    /** Row 0: time thresholds in seconds; other rows: chances out of 256 per time column. */
    public static final short[][] speedTable = {{4, 6, 8, 10, 12, 14, 19, 24},
        {255, 50, 0, 0, 0, 0, 0, 0},
        {255, 50, 40, 0, 0, 0, 0, 0},
        {255, 50, 40, 20, 10, 0, 0, 0},
        {255, 50, 40, 30, 20, 10, 10, 10},
        {255, 50, 40, 30, 20, 10, 10, 10},
        {255, 50, 40, 30, 20, 20, 20, 20},
        {255, 90, 80, 70, 60, 60, 60, 60}
    };

    /** Neighbouring cells for each quadrant, used by stateNavigate. */
    public static final short[][] neighborTable = {
        {2, 5, 7, 8},
        {0, 3, 6, 7},
        {1, 2, 5, 8},
        {6, 3, 0, 1}
    };
    
    /** X coordinates of candidate targets in stateNavigate. */
    public static int[] xs;
    
    /** Y coordinates of candidate targets in stateNavigate. */
    public static int[] ys;
    
    /** Scores of candidate targets in stateNavigate. */
    public static int[] scores;
    
    /** Reused coordinate container to avoid allocations. */
    public static IntPoint sharedPoint;

    /** Target coordinates and squared arrival distances. */
    public int targetX, targetY;
    private int threshold;
    private int limit;
    private boolean arrived;

    /** Main AI state machine state variable. */
    public int state = STATE_IDLE;
    
    /** Sub-state counter used inside individual handlers. */
    private int step = 0;
    
    /** Index of the drone targeted by the current state. */
    public int targetIndex;
    
    /** General purpose counters and timers. */
    private int counter;
    private int timer;
    private int phase;
    
    /** Per-state countdown; also caches a direction index. */
    private int waitTimer;
    
    /** Countdown until the LED command in stateCoverCarrier. */
    private int hideTimer;
    
    /** Ticks since the last steering command. */
    private int turnCount;
    
    /** Command flags computed each update tick. */
    private boolean wantsTurn;
    private boolean wantsHover;
    private boolean wantsFlip;
    private boolean wantsStop;

    /** Reference to the drone this controller manages. */
    private Unit drone;

    
    private boolean wantsLed;
    
    /** Value added to LED commands; -1 for none. */
    private short ledColor;

    /** Creates the shared candidate arrays and coordinate point. */
    public static final void initArrays() {
        xs = new int[4];
        ys = new int[4];
        scores = new int[4];
        sharedPoint = new IntPoint();
    }

    /** Binds this controller to a specific drone instance. */
    public final boolean setDrone(Unit drone) {
        this.drone = drone;
        return true;
    }

    /** Resets the controller to its initial idle state. */
    public final void reset() {
        state = STATE_IDLE;
        step = 0;
    }

    /** Main update tick. Runs the state machine and issues the command for this tick. */
    public final void update() {
        /** Set once a state handler finishes the tick. */
        boolean state_complete = false;

        wantsTurn = false;
        wantsHover = false;
        wantsFlip = false;
        wantsStop = false;
        wantsLed = false;
        ledColor = -1;

        /** Guard counter to prevent infinite loops when states chain. */
        int tickGuard = 0;

        // Any exception thrown by a handler or by the command step is caught here, so the tick
        // ends early with no command written, and turnCount and counter are not advanced.
        try {
            /** Chain states within the same tick while a handler returns false. */
            while (!state_complete) {
                switch (state) {
                    case STATE_IDLE:
                        state_complete = stateIdle();
                        break;
                    case STATE_TAKEOFF:
                        state_complete = stateTakeoff();
                        break;
                    case STATE_SEND:
                        state_complete = stateGoToTarget();
                        break;
                    case STATE_WAITING_TO_START:
                        state_complete = stateWait();
                        break;
                    case STATE_START:
                        state_complete = stateAlign();
                        break;
                    case STATE_SELECT:
                        state_complete = stateDecide();
                        break;
                    case STATE_CENTER_BOUNCE:
                        state_complete = stateApproach();
                        break;
                    case STATE_BOUNCE:
                        state_complete = stateEvaluate();
                        break;
                    case STATE_ANI_FINISH:
                        state_complete = stateFinish();
                        break;
                    case STATE_GO_BACK:
                        state_complete = stateRetreat();
                        break;
                    case STATE_FOLLOW_EDGE:
                        state_complete = stateNavigate();
                        break;
                    case STATE_CHASE_GREEN:
                        state_complete = stateChase();
                        break;
                    case STATE_MOVE_RANDOM:
                        state_complete = stateRandomWalk();
                        break;
                    case STATE_STOP_BY_GREEN:
                        state_complete = stateStop();
                        break;
                    case STATE_ESCAPE:
                        state_complete = stateEscape();
                        break;
                    case STATE_CHECK_SIDE:
                        state_complete = stateChooseSide();
                        break;
                    case STATE_COVER_CARRIER:
                        state_complete = stateCoverCarrier();
                        break;
                    case STATE_WAITING:
                        state_complete = stateReturn();
                        break;
                    case STATE_CALCULATING:
                        state_complete = stateOffset();
                        break;
                    case STATE_WAIT_TIMER:
                        state_complete = stateWaitTimer();
                        break;
                    case STATE_BREAK_GREEN_PASS:
                        state_complete = stateFallback();
                        break;
                    case STATE_GREEN_observing:
                        state_complete = stateFollow();
                        break;
                    case STATE_RESTING:
                        state_complete = stateHold();
                        break;
                    case STATE_CHARGING:
                        state_complete = stateCountdown();
                        break;
                    case STATE_PAUSED:
                        state_complete = stateStay();
                        break;
                }

                //Safety against AI stuck in a loop.
                if (++tickGuard >= 100) {
                    handleEvent((byte) 8);
                    break;
                }
            }

            /** Distance from drone to target position, squared. */
            int distSq = GameLogic.distanceSquared(
                drone.getPosition(TARGET_X), drone.getPosition(TARGET_Y),
                targetX, targetY);

            /** Sector index of the target relative to the drone position. */
            short targetSector = drone.findNearestUnit(targetX, targetY, false);

            // arrived is computed after the handlers run but is read by them on the next tick, so
            // handlers always see the previous tick's arrival against the previous target.
            arrived = (distSq <= threshold);

            /** Write the command chosen by this tick to the drone. */
            if (wantsHover) {
                drone.pressKey(53);
            } else if (wantsStop) {
                drone.pressKey(53);
            } else if (wantsTurn) {
                drone.pressKey(42);
            } else if (wantsFlip) {
                drone.pressKey(48);
            } else if (wantsLed) {
                drone.pressKey(1280 + ledColor);
            } else if (drone.getSlotIndex() == -1 
                && distSq > threshold && turnCount > 3) {
                drone.pressKey(GameLogic.buttonCodes[targetSector]);
                turnCount = 0;
            } else if (drone.getSlotIndex() != -1 
                && distSq <= limit) {
                // releaseSlot rather than pressKey is used while attached and within limit; the
                // attached id is reduced modulo 8 to index buttonCodes.
                drone.releaseSlot(GameLogic.buttonCodes[
                    drone.getSlotIndex() % 8]);
                turnCount = 0;
            } else if (drone.getSlotIndex() != -1 
                && drone.getSlotIndex() != targetSector 
                && turnCount > 3) {
                drone.pressKey(GameLogic.buttonCodes[
                    targetSector % 8]);
                turnCount = 0;
            } else if (ledColor != -1
                && drone.getSlotIndex() == -1 
                && drone.getCurrentSlot() != ledColor) {
                if (!drone.isInBounds()) {
                    drone.pressKey(768 + ledColor);
                } else {
                    if (drone.isSelected()) {
                        drone.pressKey(1024 + ledColor);
                    } else {
                        drone.pressKey(256 + ledColor);
                    }
                }
            }

            turnCount++;
            counter++;
        } catch (Exception e) {
            System.out.println("updateDrone()" + e);
        }        
    }

    /** Forces this controller to react to a game event. */
    public final void handleEvent(byte event) {

        // targetIndex is cleared on every event before the state is chosen.
        targetIndex = -1;
        // Only STATE_BREAK_GREEN_PASS, STATE_COVER_CARRIER and STATE_WAITING react to event 3 by
        // charging for 5 to 12 ticks; every other case falls through to STATE_IDLE.
        switch (state) {
            case STATE_BREAK_GREEN_PASS:
                if (event == 3) {
                    setState(STATE_CHARGING);
                    // step is set after setState because setState zeroes step; reversing the order
                    // would drop the countdown.
                    step = GameLogic.randomRange(5, 12);
                    return;
                }
                break;
            case STATE_COVER_CARRIER:
                if (event == 3) {
                    setState(STATE_CHARGING);
                    step = GameLogic.randomRange(5, 12);
                    return;
                }
                break;
            case STATE_WAITING:
                if (event == 3) {
                    setState(STATE_CHARGING);
                    step = GameLogic.randomRange(5, 12);
                    return;
                }
                break;
        }
        setState(STATE_IDLE);
    }

    /** Transitions the controller to a new state and resets the sub-state counter. */
    public final void setState(byte state) {
        // step and counter are both zeroed, so handlers that read counter == 0 treat the next tick
        // as their first tick.
        this.state = state;
        step = 0;
        counter = 0;
    }

    /** STATE_IDLE: picks the next state from the current beat. */
    public final boolean stateIdle() {
        /* -1 means no current beat; while the ball is in state 2
           its holder index is used instead. */
        int suggested = GameLogic.currentBeat;
        if (suggested == -1 && GameLogic2.state == 2) {
            suggested = GameLogic2.getTargetUnit();
        }
        if (suggested == -1 && GameLogic2.state == 4) {
            setState(STATE_TAKEOFF);
            return false;
        }
        if (suggested == -1 && GameLogic2.state != 4) {
            setState(STATE_BREAK_GREEN_PASS);
            return false;
        }
        if (suggested == drone.side) {
            setState(STATE_SELECT);
            return false;
        }
        if (suggested == drone.getOppositeSide()) {
            setState(STATE_ANI_FINISH);
            return false;
        }
        if (GameLogic.queuedBeat == drone.getOppositeHalf()) {
            setState(STATE_STOP_BY_GREEN);
            return false;
        }
        // This is the only branch that returns true, so the chain stops in STATE_PAUSED for this
        // tick.
        setState(STATE_PAUSED);
        return true;
    }

    /** STATE_TAKEOFF: holds position unless the turn moves the drone on. */
    public final boolean stateTakeoff() {
        if (GameState.turn == 2
            && GameLogic.tempo == drone.side) {
            setState(STATE_SEND);
            return false;
        }
        if (GameState.turn == 2 
            && GameLogic.queuedBeat == drone.half) {
            setState(STATE_STOP_BY_GREEN);
            return false;
        }
        targetX = drone.getPosition(TARGET_X);
        targetY = drone.getPosition(TARGET_Y);
        threshold = 0;
        limit = 0;
        return true;
    }

    /** STATE_SEND: flies to the ball's position. */
    public final boolean stateGoToTarget() {
        targetX = GameLogic2.getPosition(TARGET_X);
        targetY = GameLogic2.getPosition(TARGET_Y);
        // threshold and limit are squared distances; 589824 is 768 squared and 262144 is 512
        // squared.
        threshold = 589824;
        limit = 262144;
        return true;
    }

    /** STATE_WAITING_TO_START: flies to a fixed kick-off position. */
    public final boolean stateWait() {
        switch (step) {
            case 0:
                // The kick-off X is mirrored by side: side 0 uses 12408 and the other side uses
                // -12408.
                targetX = drone.half == 0 ? 12408 : -12408;
                targetY = -6200;
                threshold = 589824;
                limit = 262144;
                step++;
                break;
            case 1:
                if (arrived) {
                    setState(STATE_START);
                }
                break;
        }
        return true;
    }

    /** STATE_START: holds position and sets the turn and LED flags. */
    public final boolean stateAlign() {
        targetX = drone.getPosition(TARGET_X);
        targetY = drone.getPosition(TARGET_Y);
        threshold = 0;
        limit = 0;
        if (GameLogic.hidden) {
            wantsTurn = true;
        }
        // The LED value is 5 when the drone's X is positive and 3 otherwise; update() adds it to
        // the LED command base.
        ledColor = (short) (drone.getPosition(TARGET_X) > 0 ? 5 : 3);
        return true;
    }

    /** STATE_SELECT: chooses STATE_WAITING_TO_START or STATE_CENTER_BOUNCE by the turn. */
    public final boolean stateDecide() {
        if (GameState.turn == 2) {
            setState(STATE_WAITING_TO_START);
        } else {
            setState(STATE_CENTER_BOUNCE);
        }
        return false;
    }

    /** STATE_CENTER_BOUNCE: moves towards the middle until past it, then STATE_BOUNCE. */
    public final boolean stateApproach() {
        // isBeyondLimit() becomes false once the drone crosses to the other half; the target at
        // 1024 on that half draws it over the middle.
        if (!isBeyondLimit()) {
            setState(STATE_BOUNCE);
            return false;
        }
        targetX = negateUnlessFlipped(1024);
        targetY = drone.getPosition(TARGET_Y);
        threshold = 589824;
        limit = 262144;
        return true;
    }

    /** STATE_BOUNCE: evaluates positions and the score, then decides. */
    public final boolean stateEvaluate() {
        /** Axes on which our drone is nearer than the teammate. */
        int ballsPerQuadrant;
        /** Axes on which the teammate is nearer or equal. */
        int teammateCloser = 0;
        /** Our own drone. */
        Unit self = drone;
        /** Our teammate. */
        Unit teammate =
            DroneRegistry.players[self.getOppositeSide()];
        ballsPerQuadrant = 0;
        /** Axis index, starting at 0 or 2 depending on the side. */
        int axis = (self.half ^ 1) * 2;
        do {
            /** Distance of our drone on this axis. */
            int selfDist = self.distanceToUnit(axis);
            /** Distance of the teammate on this axis. */
            int teammateDist = teammate.distanceToUnit(axis);
            /** Smaller of both distances. */
            int bestDist;
            // An axis counts only when the nearer of the two drones is closer than 6553600; a tie
            // counts for the teammate.
            if ((bestDist = Math.min(selfDist, teammateDist)) < 6553600) {
                if (selfDist < teammateDist) {
                    ballsPerQuadrant++;
                } else {
                    teammateCloser++;
                }
            }
            axis ^= 1;
        } while ((axis & 1) == 1);
        /** Whether our team has a significant scoring advantage. */
        boolean ourTeamLeading = 
            GameState.scores[0]
            - GameState.scores[1] >= 12;
        /** Whether our team leads by more than 2 with less than 24000 on the clock. */
        boolean ourTeamTied = GameState.scores[0]
            - GameState.scores[1] > 2 
            && GameState.clockMillis < 24000;
        /** Whether our drone is clear of the line. */
        boolean usStaggered = 
            GameLogic.isClearOfLine(
                self.getPosition(TARGET_X), self.getPosition(TARGET_Y),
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
                        if (ballsPerQuadrant == 0) {
                            if (ourTeamTied) {
                                mirrorWeight = 100;
                            } else if (ourTeamLeading) {
                                goalWeight = 100;
                                if (hasRoom() != 0) {
                                    mirrorWeight = 900;
                                }
                            } else {
                                goalWeight = 100;
                                if (hasRoom() != 0) {
                                    mirrorWeight = 100;
                                }
                            }
                        } else if (ballsPerQuadrant == 1) {
                            if (ourTeamTied) {
                                if (hasRoom() != 0) {
                                    mirrorWeight = 100;
                                } else {
                                    holdWeight = 100;
                                }
                            } else if (ourTeamLeading) {
                                holdWeight = 100;
                                if (hasRoom() != 0) {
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
                        int roll = GameLogic.randomAbs() % (holdWeight + mirrorWeight + goalWeight);
                        if (roll < holdWeight) {
                            waitTimer = 1000;
                            continue;
                        }
                        if (roll < holdWeight + mirrorWeight) {
                            step = 0x1001;
                            done = false;
                            continue;
                        }
                        step = 0x1000;
                        done = false;
                    }
                    break;
                case 0:
                    waitTimer = 0;
                    /** Cell we are in now. */
                    int lastLocation =
                        cellIndex(self.getPosition(TARGET_X), self.getPosition(TARGET_Y), self.half);
                    // Stepping back (0x1001) from near the middle leaves the half we attack, where no
                    // cell is: bring the ball over the middle again.
                    if (lastLocation < 0) {
                        setState(STATE_CENTER_BOUNCE);
                        return false;
                    }
                    /** Drone at our index ^ 2. */
                    Unit teammateBall = DroneRegistry.players[self.side ^ 2];
                    /** Drone at our index ^ 3. */
                    Unit opponentBall = DroneRegistry.players[self.side ^ 3];
                    /** Cell of the drone at index ^ 2. */
                    int teammateQuadrant =
                        cellIndex( teammateBall.getPosition( TARGET_X ), teammateBall.getPosition(TARGET_Y), self.half );
                    /** Cell of the drone at index ^ 3. */
                    int opponentQuadrant =
                        cellIndex( opponentBall.getPosition( TARGET_X ), opponentBall.getPosition(TARGET_Y), self.half );
                    /** Candidate cells to target, from targetTriples. */
                    int[] candidates = targetTriples[ lastLocation ];
                    /** First candidate index to try. */
                    int testIndex = 
                        GameLogic.randomAbs() % candidates.length;
                    /** Direction to advance through candidates on dead end. */
                    int direction = 
                        GameLogic.nextRandomBool() ? 1 : 2;
                    // This loop only ends if some candidate avoids both other drones' cells.
                    // Stepping by 1 or 2 modulo 3 visits every entry of the triple.
                    while (candidates[testIndex] == teammateQuadrant
                        || candidates[testIndex] == opponentQuadrant) {
                        testIndex = 
                            (testIndex + direction) % candidates.length;
                    }
                    /** Chosen target cell index. */
                    int targetQuadrant = candidates[testIndex];
                    /** Resolved target coordinates. */
                    IntPoint repositionTarget = 
                        pointForCell(targetQuadrant, self.half);
                    targetX = repositionTarget.x;
                    targetY = repositionTarget.y;
                    threshold = 589824;
                    limit = 262144;
                    // The random step gives 20 to 40 ticks before the default branch rolls again.
                    step = GameLogic.randomRange(20, 40);
                    done = false;
                    continue;
                // Step 0x1000 targets the goal point and keeps it until our drone is nearer on
                // some axis, then returns to case 0.
                case 0x1000: /* 4096 */
                    targetX = self.half != 0 ? 11584 : -11008;
                    targetY = 0;
                    threshold = 589824;
                    limit = 262144;
                    if (ballsPerQuadrant != 0) {
                        step = 0;
                    }
                    continue;
                case 0x1001: /* 4097 */
                    // The target is the drone's position reflected through the goal point: twice
                    // the drone's position minus the goal X, with Y doubled.
                    targetX =
                        (self.getPosition(TARGET_X) * 2) - (self.half != 0 ? 11584 : -11008);
                    targetY = self.getPosition(TARGET_Y) * 2;
                    threshold = 589824;
                    limit = 262144;
                    if (usStaggered) {
                        step = 0;
                    }
                    continue;
            }
        }

        /** Flag for checking the tables at a low rate. */
        boolean updateStats = counter % 3 == 0;

        if (updateStats) {
            /** Current index in the speed table. */
            int idx = 0;
            /** Approximate time left in seconds. */
            int timeLeft = 
                (GameState.gameTime
                < GameState.clockMillis
                ? GameState.gameTime
                : GameState.clockMillis) / 1000;
            /** Advance idx to the column matching timeLeft; the last column also takes longer times. */
            while (idx < speedTable[0].length - 1
                && timeLeft > speedTable[0][idx]) {
                idx++;
            }

            /** Row selector derived from the drone's scale value. */
            int speedLimit =
                self.evaluateScore( GameLogic.isClearOfLine(
                    self.getPosition(TARGET_X), self.getPosition(TARGET_Y),
                    self.half) ? true : false );
            if (usStaggered) {
                // Being clear of the line scales the row selector by 1.5.
                speedLimit = (3 * speedLimit) >> 1;
            }
            // The row index is 1 plus the value times 10 over 256; for example, a value of 128
            // gives row 6. Rows past the last one force hover.
            if ((speedLimit = 1 + ((10 * speedLimit) >> 8)) >= 
                speedTable.length ) {
                wantsHover = true;
            } else {
                wantsHover = 0 + (GameLogic.randomAbs() % 0x100)
                    < speedTable[speedLimit][idx];
            }
            // Hover is suppressed during the first 8 frames of a beat unless 3 seconds or fewer
            // are left.
            if (wantsHover && timeLeft > 3
                && GameLogic.frameCounter - GameLogic.beatStartFrame < 8) {
                wantsHover = false;
            }
        }

        /** First tick in this state. */
        boolean droneSpeedsUp = counter == 0;
        if (droneSpeedsUp) {
            timer = GameLogic.randomRange(20, 40);
        }

        // Turning is wanted when we are nearer on both axes; otherwise it comes at random (20 in
        // 256) when we have more energy. If we are nearer on neither axis, or the teammate is
        // nearer on both, it is cleared.
        if (ballsPerQuadrant != 0 && teammateCloser != 2) {
            if (ballsPerQuadrant == 2 && teammateCloser < 2) {
                wantsTurn = true;
                timer = 50;
            } else {
                if (self.distanceFromCenter() > teammate.distanceFromCenter()
                    && GameLogic.nextRandomByte() < 20) {
                    wantsTurn = true;
                }
            }
        } else {
            wantsTurn = false;
            timer = 50;
        }

        /** Change direction randomly. */
        boolean changeDirection = GameLogic.nextRandomByte() < 16;
        if (changeDirection) {
            phase = phase == 0 ? 1 : 0;
        }
        if (phase != 0) {
            // The LED value is the heading plus 4, modulo 8: the opposite of the eight directions.
            ledColor = (short) (
            (self.findTarget(true) + 4) % 8 );
        }
        return true;
    }

    /** Dispatcher: chooses STATE_CHASE_GREEN or STATE_GO_BACK. */
    public final boolean stateFinish() {
        if (GameState.turn == 2) {
            setState(STATE_CHASE_GREEN);
            return false;
        }
        setState(STATE_GO_BACK);
        return false;
    }

    /** Moves towards the middle until past it, then STATE_FOLLOW_EDGE. */
    public final boolean stateRetreat() {
        if (!isBeyondLimit()) {
            setState(STATE_FOLLOW_EDGE);
            return false;
        }
        targetX = negateUnlessFlipped(1024);
        targetY = drone.getPosition(TARGET_Y);
        threshold = 589824;
        limit = 262144;
        return true;
    }

    /** Picks cells near the teammate and moves between them. */
    public final boolean stateNavigate() {
        Unit teammate = DroneRegistry.players[drone.getOppositeSide()];
        switch (step) {
            case 0:
                /** Quadrant of the teammate. */
                int location = quadrantOf(
                    teammate.getPosition(TARGET_X), teammate.getPosition(TARGET_Y), 
                    drone.half);
                if (location == -1) {
                    /** Resolved target coordinates. */
                    IntPoint defaultTarget = 
                        pointForCell(5, drone.half);
                    targetX = defaultTarget.x;
                    targetY = defaultTarget.y;
                } else {
                    /** Direction to compute the preferred positions towards. */
                    int dx = teammate.getPosition(TARGET_X) - drone.getPosition(TARGET_X);
                    int dy = teammate.getPosition(TARGET_Y) - drone.getPosition(TARGET_Y);
                    /** Preferred spots near the teammate. */
                    for (int i = 0; i < 4; i++) {
                        // pointForCell returns the shared IntPoint, so its coordinates must be copied
                        // out before the next call overwrites them.
                        IntPoint edgeTarget = pointForCell(
                            neighborTable[location][i],
                            drone.half);
                        xs[i] = edgeTarget.x;
                        ys[i] = edgeTarget.y;
                        // candidate direction
                        int px = xs[i] - drone.getPosition(TARGET_X);
                        int py = ys[i] - drone.getPosition(TARGET_Y);
                        // vector scalar product
                        scores[i] = dx * px + dy * py;
                    }
                    // rank candidates by ascending score
                    for (int i = 1; i < 4; i++) {
                        // lower score goes first
                        if (scores[i] < scores[i - 1]) {
                            // swap points
                            int t = xs[i];
                            xs[i] = xs[i - 1];
                            xs[i - 1] = t;
                            t = ys[i];
                            ys[i] = ys[i - 1];
                            ys[i - 1] = t;
                            // swap scores
                            t = scores[i];
                            scores[i] = scores[i - 1];
                            scores[i - 1] = t;
                            // restart iteration
                            i = 0;
                        }
                    }
                    // select either 0 or 1 (two lowest scores)
                    int index = GameLogic.randomRange(0, 1);
                    targetX = xs[index];
                    targetY = ys[index];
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
                    teammate.getPosition(TARGET_X), teammate.getPosition(TARGET_Y),
                    targetX, targetY);
                /** The teammate is near our target. */
                boolean nearby = distance < 400 << 16;
                if (nearby) {
                    step = 0;
                }
                break;
            case 2:

                // wait for a while, reposition if necessary
                if (--timer == 0) {
                    int index =
                        drone.half == 0
                        && GameLogic.nextRandomByte() < 256 ? 3 : 0;
                    step = index;
                }
                distance = GameLogic.distanceSquared(
                    teammate.getPosition(TARGET_X), teammate.getPosition(TARGET_Y),
                    targetX, targetY);

                boolean closeTo = distance < 400 << 16;
                if (closeTo) {
                    step = 0;
                }
                break;
            case 3:
                /** Our heading turned by two or six steps. */
                short rotatedHeading, heading;
                // Adding 2 or 6 steps turns the heading a quarter turn to either side; modulo 8
                // keeps it in the ballTable range.
                rotatedHeading =
                    (short) (drone.findTarget(false) 
                    + (GameLogic.nextRandomBool() ? 2 : 6));
                heading =
                    (short) (rotatedHeading % 8);

                targetX = drone.getPosition(TARGET_X) 
                    + (GameLogic.ballTable[heading * 2 + 0] << 4);
                targetY = drone.getPosition(TARGET_Y)
                    + (GameLogic.ballTable[heading * 2 + 1] << 4);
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
                        drone.getPosition(TARGET_X)
                        + (GameLogic.ballTable[oppositeHeading * 2 + 0] << 4);
                    targetY =
                        drone.getPosition(TARGET_Y)
                        + (GameLogic.ballTable[oppositeHeading * 2 + 1] << 4);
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

    /** Moves towards the middle until past it, then STATE_MOVE_RANDOM. */
    public final boolean stateChase() {
        if (isBeyondLimit()) {
            setState(STATE_MOVE_RANDOM);
            return false;
        }
        targetX = negateIfFlipped(1024);
        targetY = drone.getPosition(TARGET_Y);
        threshold = 589824;
        limit = 262144;
        return true;
    }

    /** Picks a random target in the drone's own half and moves to it. */
    public final boolean stateRandomWalk() {
        switch (step) {
            case 0:
                targetX = negateIfFlipped(GameLogic.randomRange(0, 12032));
                targetY = GameLogic.randomRange(0, 12800) - 6400;
                step = GameLogic.randomRange(10, 30);
                threshold = 589824;
                limit = 262144;
                return true;

            case 1:
                // flag read by stateAlign
                GameLogic.hidden = true;
                return true;
            default:
                if (arrived) {
                    targetX = negateIfFlipped(GameLogic.randomRange(0, 12032));
                    targetY = GameLogic.randomRange(0, 12800) - 6400;
                    threshold = 589824;
                    limit = 262144;
                }
                // The default branch counts step down from 10 to 30 and picks a fresh random point
                // in the drone's own half each time it arrives.
                step--;
                return true;
        }
    }

    /** Passes straight on to STATE_ESCAPE. */
    public final boolean stateStop() {
        setState(STATE_ESCAPE);
        return false;
    }

    /** Moves towards the middle until past it, then STATE_CHECK_SIDE. */
    public final boolean stateEscape() {
        if (isBeyondLimit()) {
            setState(STATE_CHECK_SIDE);
            return false;
        }
        targetX = negateIfFlipped(1024);
        targetY = drone.getPosition(TARGET_Y);
        threshold = 589824;
        limit = 262144;
        return true;
    }

    /** Dispatcher: chooses STATE_COVER_CARRIER or STATE_WAITING. */
    public final boolean stateChooseSide() {
        /** Our teammate. */
        Unit teammate =
            DroneRegistry.players[drone.getOppositeSide()];
        /** Index paired with the teammate, -1 for none. */
        int carrier = teammate.getQueueOwner();
        /** Current beat, or the ball holder while the ball is in state 2. */
        int beatIndex =
            GameLogic.currentBeat;
        if (beatIndex == -1 && GameLogic2.state == 2) {
            beatIndex = GameLogic2.getTargetUnit();
        }
        // Both drones of the other pair are matched with ours by the pairing with the smaller
        // total squared distance; targetIndex becomes our index XOR 2 or XOR 3.
        if (teammate.side == GameLogic.getQualityBit()
            || carrier == -1) {
            /** Sum of distances for one pairing of our drones with the others. */
            int mixedDistance;
            /** Sum of distances for the other pairing. */
            int unmixedDistance;
            /** Drone at our index ^ 2. */
            Unit chaser =
                DroneRegistry.players[drone.side ^ 2];
            /** Drone at our index ^ 3. */
            Unit opponent =
                DroneRegistry.players[drone.side ^ 3];
            mixedDistance =
                GameLogic.distanceSquared(drone.getPosition(TARGET_X), drone.getPosition(TARGET_Y), chaser.getPosition(TARGET_X), chaser.getPosition(TARGET_Y))
                + GameLogic.distanceSquared(teammate.getPosition(TARGET_X), teammate.getPosition(TARGET_Y), opponent.getPosition(TARGET_X), opponent.getPosition(TARGET_Y));
            unmixedDistance =
                GameLogic.distanceSquared(drone.getPosition(TARGET_X), drone.getPosition(TARGET_Y), opponent.getPosition(TARGET_X), opponent.getPosition(TARGET_Y))
                + GameLogic.distanceSquared(teammate.getPosition(TARGET_X), teammate.getPosition(TARGET_Y), chaser.getPosition(TARGET_X), chaser.getPosition(TARGET_Y));
            targetIndex =
                drone.side ^
                    (mixedDistance < unmixedDistance ? 2 : 3);
        } else {
            // Otherwise the drone covers the partner of whatever the teammate is paired with.
            targetIndex = carrier ^ 1;
        }
        setState(
            targetIndex == beatIndex 
            ? STATE_COVER_CARRIER 
            : STATE_WAITING);

        return false;
    }

    /** Tracks and covers the drone carrying the ball. */
    public final boolean stateCoverCarrier() {
        try {
            /** Target drone carrying the ball. */
            Unit target = DroneRegistry.players[targetIndex];
            /** Our teammate. */
            Unit teammate = DroneRegistry.players[drone.getOppositeSide()];
            /** Whether we are on side 1 and the target is paired with our teammate. */
            boolean carrierRisk =
                drone.half != 0
                && targetIndex == teammate.getQueueOwner();
            if (step == 0) {
                // On the first tick, every timer this state uses is cleared.
                timer = phase = waitTimer
                    = 0;
                hideTimer = 0;

                step++;
            }
            // In the risk case, the drone gives up after 80 to 180 ticks and chooses a side again.
            if (carrierRisk && waitTimer == 0) {
                waitTimer =
                    GameLogic.randomRange(80, 180);
            }

            if (carrierRisk) {
                if (--waitTimer == 0) {
                    setState(STATE_CHECK_SIDE);
                    return false;
                }
            } else {
                waitTimer = 0;
            }
            
            // 100 << 20 is 104857600.
            if (carrierRisk && target.distanceFromCenter() > 100 << 20) {
                setState(STATE_CHECK_SIDE);
                return false;
            }
            
            if (targetIndex != GameLogic.currentBeat) {
                if (carrierRisk) {
                    setState(STATE_CHECK_SIDE);
                } else {
                    setState(STATE_WAITING);
                }
                return false;
            }
            /** Drone of the current beat. */
            Unit carrier = DroneRegistry.players[GameLogic.currentBeat];
            if ( target.isCoolingDown()) {
                /** Random roll out of 65536. */
                int rnd =
                    GameLogic.randomAbs() % (1 << 16);
                /** Roll below this sets the flip flag. */
                int hideBelow = 16384;
                /** Roll at or above this switches to STATE_CALCULATING. */
                int hideAbove = 16384 * 2;
                /** Scale picked from frameSizes. */
                int scale =
                    randomFrameSize();
                // The flip and re-target bands scale with a frame size out of 256; for example,
                // 128 gives a flip below 8192 and re-target at or above 16384 out of 65536.
                hideBelow =
                    hideBelow * scale / 256;
                hideAbove =
                    hideAbove * scale / 256;

                if (rnd < hideBelow) {
                    wantsFlip = true;
                    return true;
                }

                if (rnd >= hideAbove) {
                    setState(STATE_CALCULATING);
                    return false;
                }
            }

            int ofsx = (drone.half != 0 
                ? -11008 
                : 11584) 
                - target.getPosition(TARGET_X);
            int ofsy = 0 
                - target.getPosition(TARGET_Y);
            // Adding 1 keeps the divisor non-zero when the target sits on the goal point.
            int dist = GameLogic.lookupValue(ofsx * ofsx + ofsy * ofsy) + 1;

            // The minimum offset length is 22 << 6, which is 1408; a larger value from the energy
            // lookup minus the battery-based term replaces it.
            int k = 22 << 6;
            // This divides by 7 times the battery, so it throws when the battery is 0; the catch
            // below then ends the handler.
            int min = (target.getScaledDepth() * 79104 - 5324800) / (7 * target.getScaledDepth());
            int k2 = GameLogic.lookupValue(target.distanceFromCenter());
            if (k2 - min > k) {
                k = k2 - min;
            }
            ofsx = (ofsx * k) / dist;
            ofsy = (ofsy * k) / dist;
            if (carrierRisk) {
                // rotate the offset, direction depends on our index
                int sin = 128;
                if ((drone.side & 1) != 0) {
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
            targetX = target.getPosition(TARGET_X) + ofsx;
            targetY = target.getPosition(TARGET_Y) + ofsy;
            if (drone.half != 0) {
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
            threshold = 147456;
            limit = 65536;

            if (timer == 0) {
                timer = GameLogic.randomRange(50, 200);
                int charge = drone.getScaledSpeed();
                // The charge shortens the wait: timer times (512 minus charge) over 256. A charge
                // of 256 keeps the rolled value.
                timer = timer  * (512 
                - charge )
                >> 8;
            }
            timer--;

            if (timer == 0) {
                if (drone.half == 1) {
                    /** Whether the target is past the middle towards its own side. */
                    boolean crossed = false;
                    if (target.half != 0) {
                        if (target.getPosition(TARGET_X) < 0) {
                            crossed = true;
                        }
                    } else {
                        if (target.getPosition(TARGET_X) > 0) {
                            crossed = true;
                        }
                    }

                    if (!crossed) {
                        int distance =
                            GameLogic.distanceSquared(
                               drone.getPosition(TARGET_X), drone.getPosition(TARGET_Y), target.getPosition(TARGET_X), target.getPosition(TARGET_Y));
                        // 9 << 20 is 9437184, which is 3072 squared.
                        if (distance <= 9 << 20) {
                            wantsFlip = true;
                        }
                    }
                }
            }

            if (phase != 0) {
                phase--;
                if (phase == 0 
                    && GameLogic.frameCounter - target.getFrameCount() < 20) {
                    wantsStop = true;
                }
            }
            // A hit within the last 2 frames arms a check. If the roll passes, stop is requested
            // 30 ticks later, but only when another hit landed within 20 frames.
            if (GameLogic.frameCounter - target.getFrameCount() < 2 
                    && phase == 0) {
                phase = 1;
                // This local threshold hides the field of the same name; it only sets the roll
                // cut-off.
                int threshold = drone.getScaledRange() >> 1;

                /** Carrier is low on energy. */
                if (carrier.distanceFromCenter() 
                    <= 16 << 20) {
                    threshold = 218;
                }
                /** Carrier reports the full value for our index. */
                if (carrier.sideFactor(
                    drone.side) == 256) {
                    threshold = 0;
                }
                if (GameLogic.randomRange(0, 255)
                    >= threshold) {
                    phase = 30;
                }
            }
            if (hideTimer == 0) {
                hideTimer = GameLogic.randomRange(10, 300);                
            }
            if ( --hideTimer == 0 
                && DroneRegistry.players[targetIndex].getSlotIndex() == -1) {
                wantsLed = true;
            }
            ledColor = drone.findNearestSlot(targetIndex, true);
        } catch (Exception e) {
            System.out.println("boolean _dsd_cover_carrier()" + e); e.printStackTrace();
        }

        return true;
    }

    /** Positions the drone next to the target, towards the target's partner. */
    public final boolean stateReturn() {
        /** Target drone. */
        Unit target =
            DroneRegistry.players[targetIndex];
        /** The target's partner. */
        Unit vice = DroneRegistry.players[
            targetIndex ^ 1];
        /** Our teammate. */
        Unit teammate = DroneRegistry.players[drone.getOppositeSide()];
        if (targetIndex == GameLogic.currentBeat) {
            setState(STATE_COVER_CARRIER);
            return false;
        }
        if (teammate.getQueueCount() == 18) {
            targetIndex ^= 1;
            setState(STATE_WAIT_TIMER);
            return false;
        }
        if (target.isCoolingDown()) {
            if (GameLogic.nextRandomByte()
                < 128) {
                setState(STATE_CALCULATING);
                return false;
            }
        }
        /** Offset from the target to its partner. */
        int nx =
            vice.getPosition(TARGET_X) - target.getPosition(TARGET_X);
        /** Offset from the target to its partner. */
        int ny =
            vice.getPosition(TARGET_Y) - target.getPosition(TARGET_Y);
        /** Distance from the target to its partner. */
        int dist =
            GameLogic.lookupValue(nx * nx + ny * ny);
        int last = 0;
        // The target is 1408 units from the target drone along the line towards its partner. dist
        // comes from lookupValue, and a zero result throws.
        targetX =
            target.getPosition(TARGET_X) 
            + (nx * 1408) / dist;
        targetY =
            target.getPosition(TARGET_Y) 
            + (ny * 1408) / dist;
        if (drone.half != 0) {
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
        ledColor = drone.findNearestSlot(targetIndex, true);
        return true;
    }
    /** Moves next to the target drone, offset by its direction, for a random time. */
    public final boolean stateOffset() {
        /** Target drone. */
        Unit target =
            DroneRegistry.players[targetIndex];
        /** Our teammate. */
        Unit teammate = DroneRegistry.players[drone.getOppositeSide()];
        // The offsets of 32768 in X and Y follow the target's eight-way direction: each adjustment
        // applies to three of the eight values.
        if (step == 0) {
            targetX = target.getPosition(TARGET_X);
            targetY = target.getPosition(TARGET_Y);
            /** Direction of the target drone. */
            int sector =
                (target.getCurrentSlot() + 7) % 8;
            if ( sector < 3) {
                targetX += 32768;
            }
            sector = (target.getCurrentSlot() + 5) % 8;
            if (sector < 3) {
                targetY += 32768;
            }
            if (target.getCurrentSlot() > 4) {
                targetX -= 32768;
            }
            sector = (target.getCurrentSlot() + 1) % 8;
            if (sector < 3) {
                targetY -= 32768;
            }
            step = GameLogic.randomRange(20, 40);
            // timer saves targetIndex so it can be restored when this state ends.
            timer = targetIndex;
        }
        step--;
        if (step == 0) {
            targetIndex = timer;
            if (teammate.getQueueOwner() == targetIndex) {
                setState(STATE_COVER_CARRIER);
            } else {
                setState(STATE_CHECK_SIDE);
            }
            return false;
        }
        return true;
    }

    /** Counts down a random interval then hands off to STATE_COVER_CARRIER. */
    public final boolean stateWaitTimer() {
        if (step == 0) {
            step = GameLogic.randomRange(10, 30);
        }
        if (--step == 0) {
            setState(STATE_COVER_CARRIER);
            return false;
        }
        return true;
    }

    /** Passes straight on to STATE_GREEN_observing. */
    public final boolean stateFallback() {
        setState(STATE_GREEN_observing);
        return false;
    }

    /** Follows the ball, or holds position while the teammate is slow. */
    public final boolean stateFollow() {
        /** Our teammate. */
        Unit tracked =
            DroneRegistry.players[drone.getOppositeSide()];
        /** Teammate's speed is below the limit. */
        boolean catchable = false;
        if (drone.half != 0)   {
            catchable = tracked.distanceToTarget() < drone.distanceToTarget();
        } else {
            catchable = tracked.distanceToTarget() < 
                3211264;
        }
        if (catchable) {
            targetX = drone.getPosition(TARGET_X);
            targetY = drone.getPosition(TARGET_Y);
            threshold = 0;
            limit = 0;
            return true;
        }
        switch (step) {
            case 0:
                /** Direction index of the ball's velocity. */
                waitTimer = 
                    GameLogic.getDirectionIndex(
                        GameLogic2.getVelocity(TARGET_X), GameLogic2.getVelocity(TARGET_Y), false);
                // Step 0 falls through to -1 on purpose; the negative step stays the tracking
                // branch until a direction change adds 10 to 20.
                step--;
            case -1:
                /** Current direction index of the ball's velocity. */
                short currentDir =
                    GameLogic.getDirectionIndex(
                        GameLogic2.getVelocity(TARGET_X), GameLogic2.getVelocity(TARGET_Y), false);
                if (waitTimer != currentDir) {
                    waitTimer = currentDir;
                    targetX =
                        GameLogic2.getPosition(TARGET_X) 
                            + 32 * timer;
                    targetY =
                        GameLogic2.getPosition(TARGET_Y) 
                            + 32 * phase;
                    step += 
                        GameLogic.randomRange(10, 20);
                } else {
                    if (GameLogic2.state == 3) {
                        targetX = GameLogic.queuedBeat != 0 ? 11584 : -11008;
                        targetY = 0;
                    } else {
                        targetX =  GameLogic2.getPosition(TARGET_X);
                        targetY =  GameLogic2.getPosition(TARGET_Y);
                    }
                    threshold = 0;
                    limit = 0;
                    timer = GameLogic2.getVelocity(TARGET_X);
                    phase = GameLogic2.getVelocity(TARGET_Y);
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
        targetX = drone.getPosition(TARGET_X);
        targetY = drone.getPosition(TARGET_Y);
        threshold = 0;
        limit = 0;
        return true;
    }

    /** Decrements a tick counter and returns to STATE_IDLE when it reaches zero. */
    public final boolean stateCountdown() {
        // The post-decrement returns true for step ticks after entry, then moves to idle on the
        // following tick.
        if (step-- != 0) {
            return true;
        }
        setState(STATE_IDLE);
        return false;
    }

    /** Holds the current position. */
    public final boolean stateStay() {
        targetX = drone.getPosition(TARGET_X);
        targetY = drone.getPosition(TARGET_Y);
        threshold = 0;
        limit = 0;
        return true;
    }

    /**
     * Returns v unchanged on side 0 and -v on any other side.
     */
    public final int negateIfFlipped(int v) {
        if (drone.half != 0) {
            return -v;
        }
        return v;
    }

    /**
     * Returns -v on side 0 and v on any other side.
     */
    public final int negateUnlessFlipped(int v) {
        if (drone.half != 0) {
            return v;
        }
        return -v;
    }

    /**
     * True while the drone's X is on its own side: negative for side 0, positive for the other
     * side.
     */
    public final boolean isBeyondLimit() {
        if (negateIfFlipped(drone.getPosition(TARGET_X)) > 0) {
            return true;
        }
        return false;
    }

    /** Classifies a point on the side's half into one of four quadrants, or -1. */
    public static final int quadrantOf(int x, int y, int side) {
        /** Normalized x; flipped for the right side of the field. */
        int nx;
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

    /** Classifies a point into one of the nine combat zones, or -1. */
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
        nx *= 3;
        ny = (ny + 6400) * 3;

        /** Combat position X (0 / 1 / 2). */
        int col = nx / 12033;
        /** Combat position Y (0 / 1 / 2). */
        int row = ny / 12801;
        j = j + col;
        return j + 3 * row;
    }

    /** Chooses a random point inside a combat zone. */
    public static final IntPoint pointForCell(int cell, int side) {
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

    /** Picks an entry of frameSizes at random. */
    public static final int randomFrameSize() {
        return frameSizes[GameLogic.pickTableIndex() % frameSizes.length];
    }

    public final int hasRoom() {
        if (drone.getScaledDepth() >= 100) {
            return 1;
        }
        return 0;
    }
}
