/**
 * Keeps a horizontal camera offset, scrollPos, between scrollMin and 0 and moves it toward
 * scrollTarget each frame, shifting every sprite by the same amount through
 * SpriteManager.translateAll(). updateScroll() first lets trySnap() handle a free ball in flight
 * by jumping the camera straight to the ball. Otherwise it sorts the ball, or its holder, and the
 * controlled unit into four x zones, looks up a mode in transitionTable and picks a target.
 * initTable() must run before updateScroll(), and resetScroll() centres both offsets.
 */
public final class CameraScroll {
    /**
     * For example, a screen width of 176 gives scrollMin -64 and scrollCenter -32.
     */
    public static final int scrollMin = MainCanvas.width - 240;
    public static final int scrollCenter = scrollMin / 2;
    public static byte[][] transitionTable;
    public static int scrollPos;
    public static int scrollTarget;
    public static boolean snapPending;

    public static final void initTable() {
        // Indexed as [ball zone][player zone]. Each zone is a classify() result from 0 to 3, and
        // each entry is a scroll mode from 0 to 4 in updateScroll().
        transitionTable = new byte[][]{{0, 0, 0, 0}, {0, 3, 1, 1}, {1, 1, 4, 2}, {2, 2, 2, 2}};
    }

    public static final boolean resetScroll() {
        // Sets both offsets without calling SpriteManager.translateAll(), so no sprite is shifted.
        scrollPos = scrollTarget = scrollCenter;
        snapPending = false;
        return true;
    }

    public static final int getScrollPos() {
        return scrollPos;
    }

    public static final void setScrollTarget(int target) {
        if(scrollTarget == target) {
            return;
        }

        scrollTarget = target;
        // Clamps the target into scrollMin..0: with scrollMin -64, a target of 10 becomes 0 and
        // -100 becomes -64.
        if(scrollTarget > 0) {
            scrollTarget = 0;
        }

        if(scrollTarget < scrollMin) {
            scrollTarget = scrollMin;
        }

    }

    public static final void updateScroll() {
        if(trySnap()) {
            return;
        }

        Unit playerUnit = MatchScreen.players[GameLogic.getControlledUnit()];
        // ballHolder -1 means no unit holds the ball, so the free ball's own x is classified
        // instead.
        Unit holder = GameLogic.ballHolder == -1?null:MatchScreen.players[GameLogic.ballHolder];
        int playerZone = classify(playerUnit.getPosition(0));
        int ballZone = classify(holder != null?holder.getPosition(0):Ball.getPosition(0));
        int targetMode = transitionTable[ballZone][playerZone];
        // Phase 1 ignores the table and always aims at the centre.
        if(GameState.phase == 1) {
            targetMode = 1;
        }

        switch(targetMode) {
        case 0:
            setScrollTarget(0);
            break;
        case 1:
            setScrollTarget(scrollCenter);
            break;
        case 2:
            setScrollTarget(scrollMin);
            break;
        case 3:
            // Modes 3 and 4 choose between two neighbouring targets by possession, and possession
            // 0 takes the one nearer 0.
            setScrollTarget(GameLogic.possession == 0?0:scrollCenter);
            break;
        case 4:
            setScrollTarget(GameLogic.possession == 0?scrollCenter:scrollMin);
        }

        IntPoint screenPoint = MatchScreen.players[GameLogic.getControlledUnit()].getScreenPoint(false);
        // Example: target -64 and position -32 give a step of -32, which is cut to -6, or to -12
        // in fast mode, so the camera gets there over several frames.
        int step = scrollTarget - scrollPos;
        int maxStep = 6;
        // A pending snap applies the whole remaining distance at once and clears the flag.
        if(snapPending) {
            snapPending = false;
        } else {
            // scroll faster when the unit is off screen
            if(Unit.specialMoveActive) {
                maxStep = 12;
            } else if(screenPoint.x < -4 || screenPoint.x > MainCanvas.width + 4) {
                maxStep = 12;
            }

            if(step < -maxStep) {
                step = -maxStep;
            }

            if(step > maxStep) {
                step = maxStep;
            }
        }

        scrollPos += step;
        SpriteManager.translateAll(step, 0);
    }

    /**
     * Zones split at -3840, 0 and 3840. For example, x -100 gives 1, and x 3840 still
     * gives 2.
     */
    public static final int classify(int x) {
        return x < -3840?0:(x < 0?1:(x <= 3840?2:3));
    }

    /**
     * Returns true when it has handled this frame, so updateScroll() skips its gradual step. It
     * only applies when no unit holds the ball.
     */
    public static final boolean trySnap() {
        boolean snap = false;
        if(GameLogic.ballHolder != -1) {
            return false;
        }

        snapPending = false;
        // Snaps while a pass is heading to the unit whose index differs from the controlled one
        // only in the lowest bit (0 and 1, 2 and 3), or while the ball is in state 3 and
        // possession is 0.
        if(Ball.state == 2 && !Ball.interceptionDone && Ball.getPassReceiver() == (GameLogic.getControlledUnit() ^ 1)) {
            snap = true;
        }

        if(Ball.state == 3 && GameLogic.possession == 0) {
            snap = true;
        }

        if(!snap) {
            return false;
        }

        IntPoint point = GameLogic.projectPoint(Ball.getPosition(0), Ball.getPosition(1), Ball.getPosition(2));
        // Subtracting half the screen width and negating turns the ball's projected x into the
        // scroll offset that puts it mid-screen.
        point.x -= MainCanvas.width / 2;
        point.x = -point.x;
        // The camera follows only in the ball's direction: with positive x velocity a higher
        // target is refused, otherwise a lower one is. The early true still skips the gradual
        // step, so the camera holds still for that frame.
        if(Ball.getVelocity(0) > 0) {
            if(point.x > scrollTarget) {
                return true;
            }
        } else if(point.x < scrollTarget) {
            return true;
        }

        // Unlike updateScroll(), the whole clamped distance is applied in this single frame.
        setScrollTarget(point.x);
        int step = scrollTarget - scrollPos;
        scrollPos += step;
        SpriteManager.translateAll(step, 0);
        return true;
    }
}
