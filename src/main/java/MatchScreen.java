/*
 * Drives one match screen of four units: setup, per-tick game flow, drawing and key routing.
 * initGame builds the units and subsystems. loadMatch either resumes a saved match at its restart
 * point or starts a fresh one, reporting progress through MainCanvas.advanceLoading and stopping
 * early if pausedWhileLoading is set. tick runs at most once per 66 ms; it calls the handler for
 * GameState.phase, then updates camera, ball, units, view and tooltip. Most phase handlers are
 * step machines on the shared GameLogic.counters, where counters[0] is the step and counters[1]
 * the number of ticks spent in it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MatchScreen extends Widget {
    /**
     * Units 0 to 3 are created once by initGame and kept. The jump ball maps unit 1 to team 0 and
     * unit 3 to team 1 through index / 2.
     */
    public static Unit[] players;
    /**
     * Chosen at step 0 of the jump ball and handed to Ball.startTipOff at step 10.
     */
    public static byte tipReceiver;
    public static Command[] commands = null;
    /**
     * removeCommands walks the first commandCount entries of commands, so loadMatch sets the two
     * together.
     */
    public static byte commandCount = 0;
    public static char countdownChar;
    public static Rect countdownBox;
    /**
     * The countdown digit, box and font are set by runCountdown and drawn by render in phase 6.
     */
    public static Font countdownFont;

    /**
     * At most one tick runs per 66 ms, so n counted ticks last at least 66 × n ms; the 45-tick
     * countdown takes at least 2970 ms.
     */
    public long lastTickTime = System.currentTimeMillis();

    /**
     * Removing the commands also clears the canvas command listener before images are released.
     */
    public final void onLeave() {
        removeCommands();
        ImageLoader.release();
    }

    public final boolean initGame() {
        // Returns false if startPlay, resetScroll or Ball.start fails. Finished steps such as
        // creating the units are kept, so a retry skips them.
        if (!GameLogic.startPlay()) return false;
        MainCanvas.advanceLoading(true);

        if (players == null) {
            players = new Unit[4];
            players[0] = new Unit();
            players[1] = new Unit();
            players[2] = new Unit();
            players[3] = new Unit();
        }
        MainCanvas.advanceLoading(true);

        if (GameView.textBuffer == null) GameView.initScreen();
        MainCanvas.advanceLoading(true);

        if (!CameraScroll.resetScroll()) return false;
        MainCanvas.advanceLoading(true);

        if (!Ball.start()) return false;
        MainCanvas.advanceLoading(true);

        // Phase 1 is the jump ball, and each unit is started with its own index.
        GameState.phase = 1;
        players[0].tryStart((byte) 0);
        players[1].tryStart((byte) 1);
        players[2].tryStart((byte) 2);
        players[3].tryStart((byte) 3);
        MainCanvas.advanceLoading(true);
        return true;
    }

    public final void loadMatch() {
        // initGame runs only when the units do not exist yet, and its result is not checked.
        if (players == null) initGame();
        MainCanvas.advanceLoading(true);
        // Each pausedWhileLoading check returns with the remaining steps undone, including
        // stopLoading at the end.
        if (MainCanvas.pausedWhileLoading) return;

        // A saved match resumes at the point restartKind records. Otherwise a new match starts in
        // period 0 with no ball holder and no possession.
        if (GameState.matchSaved) {
            ByteIo.resumeMatch();
            MainCanvas.advanceLoading(true);

            ImageLoader.loadAll();
            MainCanvas.advanceLoading(true);
            if (MainCanvas.pausedWhileLoading) return;

            // Every unit drops its current frame, is reset and placed for the restart, then gets
            // the standing script for its facing so its pose matches the placement.
            for (int i = 0; i < 4; i++) {
                Unit p = players[i];
                p.motion.frame = -1;
                p.reset();
                p.placeForRestart((short) GameState.restartKind);
                // A unit with the ball uses the entries 8 places further on in standScripts.
                int frameOffset = p.hasBall() ? 8 : 0;
                p.setScript(GameLogic.standScripts[p.getFacing() + frameOffset]);
                p.motion.update();
            }
            MainCanvas.advanceLoading(true);

            // restartKind 0 resumes with a jump ball (phase 1), 1 with an inbound (phase 2), 2
            // with the final (phase 4), and any other value with the countdown (phase 6). Every
            // case except the final also sends action 5 to all units.
            if (GameState.restartKind == 0) {
                System.out.println("tipoff");
                GameLogic.sendActionToAll(5);
                GameLogic.startPhase((short) 1);
            } else if (GameState.restartKind == 1) {
                System.out.println("inbound");
                GameLogic.sendActionToAll(5);
                GameLogic.startPhase((short) 2);
            } else if (GameState.restartKind == 2) {
                System.out.println("endgame");
                GameLogic.startPhase((short) 4);
            } else {
                System.out.println("reset all");
                GameLogic.sendActionToAll(5);
                GameLogic.startPhase((short) 6);
            }
            MainCanvas.advanceLoading(true);
            // matchSaved is cleared only after the restart sequence for restartKind has been chosen.
            GameState.matchSaved = false;
            GameView.lastUpdateTime = 0;
        } else {
            GameState.period = 0;
            GameLogic.startPlay();
            MainCanvas.advanceLoading(true);

            GameLogic.startPhase((short) 1);
            // In a fresh match the units are reset before the loop places them, while the resume
            // path resets each unit inside its loop.
            players[0].reset();
            players[1].reset();
            players[2].reset();
            players[3].reset();
            MainCanvas.advanceLoading(true);

            GameLogic.ballHolder = -1;
            GameLogic.setPossession((byte) -1);
            Ball.reset();
            ImageLoader.loadAll();
            MainCanvas.advanceLoading(true);
            if (MainCanvas.pausedWhileLoading) return;

            for (int i = 0; i < 4; i++) {
                Unit p = players[i];
                p.motion.frame = -1;
                p.placeForRestart((short) GameState.restartKind);
                int frameOffset = p.hasBall() ? 8 : 0;
                p.setScript(GameLogic.standScripts[p.getFacing() + frameOffset]);
                p.motion.update();
            }
            MainCanvas.advanceLoading(true);
        }

        if (MainCanvas.pausedWhileLoading) return;

        commandCount = 1;
        commands = new Command[1];
        // One OK command labelled with string 119 is created; armPauseKey then sets
        // MainCanvas.pauseArmed.
        commands[0] = new Command(MenuScreen.getString((byte) 119), Command.OK, 1);
        armPauseKey();
        MainCanvas.advanceLoading(true);
        MainCanvas.stopLoading();
    }

    public final synchronized void tick(long ms) {
        // Calls within 66 ms of the last accepted tick return at once. The stamp re-reads the
        // clock instead of using ms.
        if (System.currentTimeMillis() < lastTickTime + 66) return;
        lastTickTime = System.currentTimeMillis();
        GameLogic.gameClockRunning = false;
        GameLogic.shotClockRunning = false;

        try {
            GameLogic.tickFrame();
            // A phase with no case here, such as a value above 6, still gets the updates after the
            // switch.
            switch (GameState.phase) {
                case 1:
                    runJumpBall();
                    break;
                case 2:
                    runInbound();
                    break;
                case 3:
                    runHalfTime();
                    break;
                case 4:
                    runFinal();
                    break;
                case 5:
                    runOvertimeBreak();
                    break;
                case 6:
                    runCountdown();
                    break;
                // gameClockRunning and shotClockRunning were cleared above for every tick. Only phase 0
                // sets them again.
                case 0:
                    GameLogic.gameClockRunning = true;
                    GameLogic.shotClockRunning = true;
                    runLivePlay();
                    break;
            }
            // The updates run after the phase handler, so ball and units see any state the handler
            // set during this tick.
            CameraScroll.updateScroll();
            Ball.update();
            for (int i = 0; i < 4; i++) players[i].update();
            GameView.update(ms);
            Tooltip.tick();
            return;
        } catch (Exception e) {
            System.out.println("void tick(long ms)");
        }
    }

    private void handleFireKey(int key) {
        // 53 is the MIDP key code for the 5 key, which acts as fire here; onKeyPressed also maps
        // key 8 to it.
        if (key == 53) GameLogic.firePressed = true;
    }

    private void runJumpBall() {
        // before lets the last line tell whether the step changed during this tick.
        int before = GameLogic.counters[0];
        boolean again = true;
        while (again) {
            again = false;
            // A "continue" skips the popup below; a "break" shows it and moves on to state 6.
            switch (GameLogic.counters[0]) {
                case 0:
                    // tipReceiver is unit 1 or 3, so tipReceiver / 2 gives possession to team 0 or 1.
                    tipReceiver = (byte) (GameLogic.nextRandomBool() ? 1 : 3);
                    GameLogic.setPossession((byte) (tipReceiver / 2));
                    GameLogic.counters[0] = 5;
                    // again makes the loop run once more, so step 5 runs in this same tick and
                    // shows the popup. The first tick therefore ends at step 6.
                    again = true;
                    continue;
                case 1:
                    GameLogic.counters[0] = 2;
                    GameLogic.anyKeyPressed = false;
                    continue;
                case 3:
                    GameLogic.counters[0] = 4;
                    GameLogic.anyKeyPressed = false;
                    continue;
                case 4:
                    if (!GameLogic.anyKeyPressed) {
                        continue;
                    }
                    GameLogic.counters[0] = 5;
                    break;
                case 5:
                    break;
                case 6:
                    // Step 6 waits for firePressed, which the fire key sets in handleFireKey. Once
                    // it is set, the code falls into step 7, which sees the flag and moves to step
                    // 8 in the same tick.
                    if (!GameLogic.firePressed) {
                        continue;
                    }
                    Tooltip.setMessageTicks(0);
                    GameLogic.counters[0] = 7;
                    // falls through
                case 7:
                    if (GameLogic.firePressed) {
                        MainCanvas.playSound(2, false);
                        GameLogic.counters[0] = 8;
                    }
                    continue;
                case 8:
                    // Steps 8 to 10 wait on counters[1]. It is 0 on the tick the step is entered
                    // and is checked before it grows, so step 8 passes on the sixth tick after it
                    // began, at least 396 ms later.
                    if (GameLogic.counters[1] == 5) {
                        GameLogic.playFrozen = false;
                        GameLogic.counters[0] = 9;
                    }
                    continue;
                case 9:
                    if (GameLogic.counters[1] == 3) {
                        // Units 0 and 2, one from each team, get key 512 before step 10 starts the
                        // tip-off and live play (phase 0).
                        players[0].pressKey(512);
                        players[2].pressKey(512);
                        GameLogic.counters[0] = 10;
                    }
                    continue;
                case 10:
                    if (GameLogic.counters[1] == 10) {
                        Ball.startTipOff(tipReceiver);
                        GameLogic.startPhase((short) 0);
                    }
                    continue;
                default:
                    continue;
            }
            Tooltip.showMessageById(1);  //안내 팝업...
            Tooltip.setMessageTicks(-1);
            // Step 6 then waits for fire. anyKeyPressed is cleared so only later presses count.
            GameLogic.counters[0] = 6;
            GameLogic.anyKeyPressed = false;
        }
        // counters[1] counts ticks in the current step: it grows by one while counters[0] is
        // unchanged (3 becomes 4) and restarts at 0 when the step changed. The other step handlers
        // end the same way.
        GameLogic.counters[1] = GameLogic.counters[0] == before ? (GameLogic.counters[1] + 1) : 0;
    }

    private void runLivePlay() {
        // When the game clock runs out in period 0, half time (phase 3) follows. In later periods
        // a tie leads to an overtime break (phase 5) and any other score to the final (phase 4).
        if (GameState.gameClock == 0) {
            if (GameState.period == 0) {
                GameState.period = 1;
                GameLogic.startPhase((short) 3);
            } else if (GameState.scores[0] == GameState.scores[1]) {
                GameLogic.startPhase((short) 5);
            } else {
                GameLogic.startPhase((short) 4);
            }
        } else if (GameLogic.shotClockViolation) {
            // On a shot clock violation the controlled unit's stance is reset and the ball is
            // dropped where its holder stands. Play then moves to an inbound (phase 2) with no
            // inbounder chosen, a fresh shot clock and message 7.
            MainCanvas.playSound(2, false);
            // ballHolder -1 means nobody holds the ball, so no unit is placed.
            if (GameLogic.ballHolder != -1) {
                players[GameLogic.getControlledUnit()].resetStance();
                Ball.placeAtUnit(GameLogic.ballHolder);
                GameLogic.setBallHolder((byte) -1);
            }
            Ball.state = 4;
            GameLogic.startPhase((short) 2);
            GameLogic.inboundPassRequested = false;
            GameLogic.inbounder = -1;
            GameLogic.sendActionToAll(5);
            GameLogic.resetShotClock();
            GameLogic.unlockShotMeters();
            Tooltip.showMessageById(7);
            Tooltip.setMessageTicks(-1);
        }
    }

    private void runInbound() {
        int before = GameLogic.counters[0];
        // Only steps 0 and 1 have cases; from step 2 on, this handler does nothing and only
        // counters[1] grows.
        switch (GameLogic.counters[0]) {
            case 0:
                GameLogic.inboundPassRequested = false;
                // With nobody holding the ball, step 1 picks an inbounder and places the ball.
                // With a holder, the inbound waits 15 ticks and moves straight to step 2.
                if (GameLogic.ballHolder == -1) {
                    GameLogic.inbounder = -1;
                    GameLogic.counters[0] = 1;
                } else if (GameLogic.counters[1] >= 15) {
                    GameLogic.counters[0] = 2;
                }
                break;
            case 1:
                if (GameLogic.counters[1] >= 15) {
                    // For possession 0 the unit of 2 and 3 nearer the ball is chosen, and 3 on a
                    // tie. Otherwise it is the controlled unit's partner, since index ^ 1 swaps 0
                    // with 1 and 2 with 3.
                    if (GameLogic.possession == 0) {
                        GameLogic.inbounder = (byte) (players[2].distanceToBall() < players[3].distanceToBall() ? 2 : 3);
                    } else {
                        GameLogic.inbounder = (byte) (GameLogic.getControlledUnit() ^ 1);
                    }
                    // The x position mirrors, +12408 or -12408, depending on which team has possession.
                    Ball.setPosition(0, (GameLogic.possession != 0) ? 12408 : -12408);
                    Ball.setPosition(1, 768);
                    Ball.setPosition(2, -6200);
                    Ball.clearVelocity();
                    GameLogic.counters[0] = 2;
                }
                break;
        }
        GameLogic.counters[1] = GameLogic.counters[0] == before ? (GameLogic.counters[1] + 1) : 0;
    }

    private void runFinal() {
        int before = GameLogic.counters[0];
        switch (GameLogic.counters[0]) {
            case 0:
                GameLogic.playFrozen = true;
                removeCommands();
                MainCanvas.playSound(2, false);
                // Message 5 shows only when team 0 is ahead; a tie or a lead for team 1 shows 6.
                Tooltip.showMessageById(GameState.scores[0] > GameState.scores[1] ? 5 : 6);  //안내 팝업
                Tooltip.setMessageTicks(-1);
                GameLogic.counters[0]++;
                break;
            case 1:
                // After more than 3 further ticks, the period is set to 3, the match is saved
                // through suspendMatch, the message is cleared and a screen switch is requested.
                if (GameLogic.counters[1] > 3) {
                    GameState.period = 3;
                    ByteIo.suspendMatch();
                    Tooltip.setMessageTicks(0);
                    MainCanvas.requestScreenSwitch();
                }
                break;
        }
        GameLogic.counters[1] = GameLogic.counters[0] == before ? (GameLogic.counters[1] + 1) : 0;
    }

    private void runOvertimeBreak() {
        int before = GameLogic.counters[0];
        switch (GameLogic.counters[0]) {
            case 0:
                GameLogic.playFrozen = true;
                removeCommands();
                GameState.overtimeCount++;
                // overtimeCount is increased before the test, so the first break shows message 3 only
                // if overtimeCount started below 1.
                switch (GameState.overtimeCount) {
                    case 2:
                        Tooltip.showMessageById(8);
                        break;
                    case 3:
                        Tooltip.showMessageById(9);
                        break;
                    default:
                        Tooltip.showMessageById(3);  //안내 
                        break;
                }
                MainCanvas.playSound(2, false);
                Tooltip.setMessageTicks(-1);
                GameLogic.counters[0]++;
                break;
            case 1:
                // As in runFinal, the step waits more than 3 ticks before it sets the clock and
                // period 2, saves the match and requests a screen switch.
                if (GameLogic.counters[1] > 3) {
					Tooltip.setMessageTicks(0);
                    // The clock is half of gameMinutes minutes, capped at one minute. Example:
                    // gameMinutes 4 gives 120000 ms, capped to 60000. gameMinutes 1 gives 30000.
                    GameState.gameClock = Math.min((PersistentState.gameMinutes * 60 * 1000) / 2, 60000);
                    GameState.period = 2;
                    ByteIo.suspendMatch();
                    MainCanvas.requestScreenSwitch();
                }
                break;
        }
        GameLogic.counters[1] = GameLogic.counters[0] == before ? (GameLogic.counters[1] + 1) : 0;
    }

    private void runHalfTime() {
        int before = GameLogic.counters[0];
        switch (GameLogic.counters[0]) {
            case 0:
                // Half time freezes play, removes the commands and shows message 2 until step 1
                // sets its ticks to 0.
                GameLogic.playFrozen = true;
                removeCommands();
                MainCanvas.playSound(2, false);
                Tooltip.showMessageById(2);  //안내 팝업
                Tooltip.setMessageTicks(-1);
                GameLogic.counters[0]++;
                break;
            case 1:
                if (GameLogic.counters[1] > 3) {
                    Tooltip.setMessageTicks(0);
                    // Unlike the quarter break, this clock is not capped. gameMinutes 4 gives 120000
                    // ms.
                    GameState.gameClock = (PersistentState.gameMinutes * 60 * 1000) / 2;
                    // Period 1 starts with the fresh clock, then the match is saved and a screen
                    // switch requested.
                    GameState.period = 1;
                    ByteIo.suspendMatch();
                    MainCanvas.requestScreenSwitch();
                }
                break;
        }
        GameLogic.counters[1] = GameLogic.counters[0] == before ? (GameLogic.counters[1] + 1) : 0;
    }

    /**
     * Run the 3-2-1 countdown shown before play resumes.
     * counters[0] is the countdown frame ticker.
     */
    public final void runCountdown() {
        // A counter of 0 starts a new countdown: play freezes, counters[0] becomes 45, and the
        // box, padded 4 by 2 around the digit, is centred. On a 176-pixel-wide screen a 20-pixel
        // box gets x = 78.
        if (GameLogic.counters[0] == 0) {
            GameLogic.playFrozen = true;
            GameLogic.counters[0] = 45;
            countdownChar = '3';
            countdownFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            int boxWidth = countdownFont.charWidth(countdownChar) + 4;
            int boxHeight = countdownFont.getHeight() + 2;
            if (countdownBox == null) countdownBox = new Rect();
            countdownBox.setBounds((MainCanvas.width - boxWidth) / 2, (MainCanvas.height - boxHeight) / 2, boxWidth, boxHeight);
        }
        GameLogic.counters[0]--;
        // The digit changes every 15 ticks: '3' until the counter falls to 30, '2' until 15, then
        // '1' until 0.
        if (GameLogic.counters[0] == 30) countdownChar = '2';
        if (GameLogic.counters[0] == 15) countdownChar = '1';
        // The counter stays at 0 afterwards, so a further call while the phase is still 6 restarts the
        // countdown from 45.
        if (GameLogic.counters[0] == 0) {
            GameLogic.startPhase((short) 0);
            GameLogic.playFrozen = false;
        }
    }

    /**
     * Handle key input.
     */
    public final void onKeyPressed(int key) {

        // Key 8 is treated as the 5 key, so it also fires during the jump ball.
        if (key == 8) {
            key = 53;
        }

        // anyKeyPressed is only set while timerActive is false.
        if (!GameLogic.timerActive) GameLogic.anyKeyPressed = true;
        if (GameState.phase == 1) handleFireKey(key);
		// 35 is the '#' key. The message shows for 30 ticks unless specialMeter is 3.
		if (key == 35 && GameState.specialMeter != 3) {
			 Tooltip.showMessageById(36);
			 Tooltip.setMessageTicks(30);
		}
        // During kickoff (phase 1), keys only reach handleFireKey and never the controlled unit.
        if (GameState.phase != 1) currentPlayer().pressKey(key);
    }

    /**
     * Handle key release.
     */
    public final void onKeyReleased(int key) {
        // Releases are dropped during the jump ball, matching onKeyPressed.
        if (GameState.phase != 1) currentPlayer().releaseKey(key);
    }

    /**
     * Return currently controlled player.
     */
    public final Unit currentPlayer() {
        // getControlledUnit must return 0 to 3 to index players.
        return players[GameLogic.getControlledUnit()];
    }

    public final void render(Graphics graphics) {
        try {
            // In half time, final and overtime break, nothing is painted once past step 0 and more
            // than 1 tick into the step.
            if ((GameState.phase == 3) || (GameState.phase == 5) || (GameState.phase == 4)) {
                if ((GameLogic.counters[0] > 0) && (GameLogic.counters[1] > 1)) return;
            }
            GameView.paintHeader(graphics);
            SpriteManager.paint(graphics);
            Tooltip.paint(graphics);

            // The box is filled black and the digit drawn in white, offset 2 and 1 pixels to match
            // the padding from runCountdown. If phase 6 is drawn before runCountdown has made the
            // box, the exception is caught below.
            if (GameState.phase == 6) {
                System.out.println(" in resume ;;;;");
                graphics.setClip(countdownBox.x, countdownBox.y, countdownBox.width, countdownBox.height);
                graphics.setColor(0x00000000);
                graphics.fillRect(countdownBox.x, countdownBox.y, countdownBox.width, countdownBox.height);
                graphics.setFont(countdownFont);
                graphics.setColor(0x00FFFFFF);
                graphics.drawChar(countdownChar, countdownBox.x + 2, countdownBox.y + 1, Graphics.TOP | Graphics.LEFT);
            }

            GameView.paintStatus(graphics);
            graphics.setClip(0, 0, 200, 200);
            graphics.setColor(0x00FF0000);
        } catch (Exception e) {
            System.out.println("render()" + e);
        }
    }

    public final void armPauseKey() {
        MainCanvas.pauseArmed = true;
    }

    public final void removeCommands() {
        // Null entries are skipped. With commandCount 0 nothing is removed, but the listener is
        // still cleared.
        for (int i = 0; i < commandCount; i++) {
            if (commands[i] != null) GameController.canvas.removeCommand(commands[i]);
        }
        GameController.canvas.setCommandListener(null);
    }
}
