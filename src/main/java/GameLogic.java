import java.util.Random;

/**
 * Match state shared by every module (ball possession, phase steps, clocks), random numbers, court
 * geometry and the animation script tables. World units: x runs along the court (baskets near
 * -11008 and +11584), z across it (-6400 far side to +6400 near side), y is height; 256 y units
 * are one pixel.
 */
public final class GameLogic {
    /** Unit holding the ball, -1 none; the team (half) in possession, -1 none; the last holder. */
    public static byte ballHolder = -1, possession = -1, lastHolder = 0;
    /** The inbounder during phase 2, -1 none; the human-controlled unit (see getControlledUnit). */
    public static byte inbounder = -1, controlledUnit = 0;
    /** inboundPassRequested: the receiver calls for the inbound pass. playFrozen: true FREEZES play.
     *  gameClockRunning and shotClockRunning: game and shot clock run this tick. shotClockViolation:
     *  shot-clock violation. firePressed: fire pressed in the kickoff intro. anyKeyPressed: any key
     *  pressed. */
    public static boolean inboundPassRequested, playFrozen, gameClockRunning, shotClockRunning, shotClockViolation, firePressed, anyKeyPressed, timerActive;
    /** [0] step of the current phase's state machine, [1] ticks spent in that step. */
    public static int[] counters = new int[2];
    public static int frameCounter, holderChangeFrame;
    private static int markedFrame;
    /** Court box the loose ball is kept in (x and z). */
    public static int minX = -12032, maxX = 12032, minZ = -6400, maxZ = 6400;
    /** Clip for the crowd tiles: the whole screen. */
    public static Rect screenRect;
    private static Random random = new Random();

    /** Animation script ids (Animator.scripts, filled by init). Stand by facing, +8 with the ball. */
    public static byte[] standScripts = {12, 13, 14, 15, 16, 17, 18, 19, 32, 33, 34, 35, 36, 37, 38, 39};
    /** Run by held direction slot, +8 with the ball (0, 4, 20, 24 pick the diagonal facing). */
    public static byte[] runScripts = {0, 1, 2, 3, 4, 5, 6, 7, 20, 21, 22, 23, 24, 25, 26, 27};
    /** Pass, steal swipe, block jump by facing; jumpScripts[8..15] is the plain jump (command 1280). */
    public static byte[] passScripts = {40, 41, 42, 43, 44, 45, 46, 47};
    public static byte[] stealScripts = {48, 49, 50, 51, 52, 53, 54, 55};
    public static byte[] jumpScripts = {56, 57, 58, 59, 60, 61, 62, 63, 66, 66, 66, 66, 66, 66, 66, 66};
    /** By facing: row 0 layup, row 1 dunk, row 2 the '#' special (72..80 count as shooting). */
    public static byte[] closeShotScripts = {72, 72, 72, 72, 73, 73, 73, 73, 74, 74, 74, 74, 75, 75, 75, 75,
                                       77, 77, 77, 77, 76, 76, 76, 76};
    /** Key for each direction slot 0..7 (-z is up on screen): 2 3 6 9 8 7 4 1. */
    public static int[] buttonCodes = {50, 51, 54, 57, 56, 55, 52, 49};
    /** 8.8 unit vector (x, z) of each direction. */
    public static short[] directionVectors = {0, -256, 181, -181, 256, 0, 181, 181, 0, 256, -181, 181, -256, 0, -181, -181};
    /** 256*sin of 0..90 degrees in 32nds of a circle. */
    private static final short[] SINE = {0, 50, 98, 142, 181, 213, 237, 251, 256};
    /** Frame of a facing in the six-frame sequences (facings 0 and 4 borrow 1 and 3). */
    private static final byte[] FACE = {0, 0, 1, 2, 2, 3, 4, 5};
    // Animator.runScript opcodes
    private static final short ZEROVELS = 6144, SETYVEL = 6146, SETVELSXZ = 6147, SETNETXZVELS = 6148,
        REPEAT = 6149, CJUMP = 6151, SHOOT_DIR = 6153, PASS = 6154, WAITHITGROUND = 6155, WAITARCTOP = 6156,
        UNINT = 6157, INT = 6158, DUNKVELS = 6159, DUNKBALL = 6162, STEAL = 6163, AI_WAIT = 6165,
        MARK_TIME = 6166, SETBLOCKVELS = 6168, JUMPFRAME = 6169, STAND = 6170, TURN_TOWARD_NET = 6172,
        SHOTLOCK = 6174, BLOCKDUNK = 6175, SETSTUFFEDFRAME = 6176, END = 6177, SPECIAL_MOVE = 6178,
        JUMP_DOWN_FRAME = 6179;

    public static final void init() {
        screenRect = new Rect(0, 0, MainCanvas.width, MainCanvas.height);
        buildScripts();
    }

    /** Per-match reset; units and ball do not exist yet. Play starts frozen until the kickoff. */
    public static final boolean startPlay() {
        ballHolder = possession = inbounder = -1;
        lastHolder = controlledUnit = 0;
        inboundPassRequested = firePressed = anyKeyPressed = false;
        playFrozen = true;
        counters[0] = counters[1] = 0;
        // The first half runs for the minutes set last in the settings.
        GameState.gameClock = PersistentState.gameMinutes * 30000;
        resetShotClock();
        return true;
    }

    /** Before a new tip-off: nobody has the ball or possession. */
    public static final void resetPlay() {
        setBallHolder((byte) -1);
        possession = inbounder = -1;
        inboundPassRequested = false;
        resetShotClock();
    }

    public static final void startPhase(short phase) {
        GameState.phase = phase;
        counters[0] = counters[1] = 0;
        firePressed = false;
    }

    public static final void tickFrame() {
        ++frameCounter;
    }

    public static final void setBallHolder(byte holder) {
        // Setting the same holder again keeps the frame of the real change.
        if (holder != ballHolder) holderChangeFrame = frameCounter;
        ballHolder = holder;
        // A loose ball (-1) leaves lastHolder on the unit that held it last.
        if (holder != -1) lastHolder = holder;
    }

    public static final void setPossession(byte half) {
        possession = half;
    }

    /** Sends AI event e to all four units. */
    public static final void sendActionToAll(int e) {
        for (int i = 0; i < 4; i++) MatchScreen.players[i].sendAiEvent(e);
    }

    /** New shot clock. */
    public static final void resetShotClock() {
        GameState.shotClock = 24000;
        shotClockViolation = false;
    }

    /** The shot is over: unlock every unit's shot meter. */
    public static final void unlockShotMeters() {
        for (int i = 0; i < 4; i++) MatchScreen.players[i].setShotLock(false);
    }

    public static final void markFrame() {
        markedFrame = frameCounter;
    }

    /** More than 8 ticks since markFrame. */
    public static final boolean markExpired() {
        // Frames are compared by difference, so the test still works when frameCounter wraps past
        // the int range.
        return frameCounter - markedFrame > 8;
    }

    /** The human-controlled unit, 0 or 1. */
    public static final int getControlledUnit() {
        // The mask keeps the result at 0 or 1 whatever other bits controlledUnit holds.
        return controlledUnit & 1;
    }

    public static final int getControlledTeammate() {
        return getControlledUnit() ^ 1;
    }

    /** Inclusive of both ends. */
    public static final int randomRange(int lo, int hi) {
        // Needs hi >= lo. For example, randomRange(3, 5) gives 3, 4 or 5, and hi == lo - 1 would
        // divide by zero.
        return lo + randomNonNegative() % (hi - lo + 1);
    }

    public static final short nextRandomByte() {
        return (short) (random.nextInt() & 0xFF);
    }

    public static final boolean nextRandomBool() {
        return (random.nextInt() & 1) != 0;
    }

    public static final int randomNonNegative() {
        // The unsigned shift clears the sign bit, so the value is 0..2^31-1.
        return random.nextInt() >>> 1;
    }

    public static final int pickTableIndex() {
        return randomNonNegative();
    }

    public static final int pickOfTwo(int a, int b) {
        return nextRandomBool() ? a : b;
    }

    public static final int pickOfThree(int a, int b, int c) {
        int r = randomRange(0, 2);
        return r == 0 ? a : r == 1 ? b : c;
    }

    public static final int distanceSquared(int x1, int z1, int x2, int z2) {
        // Within the court box this fits in an int: 24064^2 + 12800^2 is about 743 million, under
        // 2^31.
        return (x2 - x1) * (x2 - x1) + (z2 - z1) * (z2 - z1);
    }

    /** Integer square root (0 for 0 or less). */
    public static final int squareRoot(int n) {
        int root = 0;
        // This is a bit-by-bit root, taking two bits of n per step. For example, 10 gives 3. A
        // negative n never passes the test, so root stays 0.
        for (int bit = 1 << 30; bit != 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    /** True beyond the three-point line (radius 6912 around +-10560, 0) of the basket half attacks. */
    public static final boolean isBeyondThreePointLine(int x, int z, int half) {
        int dx = x - (half != 0 ? 10560 : -10560);
        // The squared radius 6912^2 = 47,775,744 avoids a square root.
        return dx * dx + z * z > 6912 * 6912;
    }

    /** Direction 0..7 from point 0 to point 1; sixWay turns 0 and 4 into the diagonal on dx's side. */
    public static final short getDirectionFromPoints(int x0, int z0, int x1, int z1, boolean sixWay) {
        int dx = x1 - x0, dz = z1 - z0, ax = Math.abs(dx), az = Math.abs(dz);
        int d;
        // 106/256 is tan(22.5 degrees), the edge of each 45-degree sector
        if (az * 256 < ax * 106) d = dx > 0 ? 2 : 6;
        else if (ax * 256 < az * 106) d = dz > 0 ? 4 : 0;
        else d = dx > 0 ? (dz > 0 ? 3 : 1) : (dz > 0 ? 5 : 7);
        // A straight up gives 1 or 7, and a straight down gives 3 or 5. dx of 0 counts as the +x
        // side.
        if (sixWay && (d == 0 || d == 4)) d = dx >= 0 ? 1 + d / 2 : 7 - d / 2;
        return (short) d;
    }

    public static final short getDirectionIndex(int vx, int vz, boolean sixWay) {
        return getDirectionFromPoints(0, 0, vx, vz, sixWay);
    }

    /**
     * World to screen, before the scroll: 101 x units per pixel on the 240-pixel court layout, with
     * x = 288 (midway between the baskets) at its centre; 256 z units per pixel around y = height-40.
     */
    public static final IntPoint projectPoint(int x, int y, int z) {
        // For example, x = 10560 gives 120 + 10272/101 = 221. The division truncates toward zero
        // and the shifts floor.
        return new IntPoint(120 + (x - 288) / 101, MainCanvas.height - 40 + (z >> 8) - (y >> 8));
    }

    /** Sprite layer 4..13 by depth, nearer (larger z) drawn later. */
    public static final int depthLayer(int z) {
        // z = -6400 gives 4, and z = 6400 gives 14, which is clamped to 13.
        int layer = 4 + (z + 6400) / 1280;
        return layer < 4 ? 4 : layer > 13 ? 13 : layer;
    }

    /** 256*sin of a in 32nds of a circle; angle 0 is +x, 8 is +z. */
    public static final int sine(int a) {
        a &= 31;
        // Bit 8 mirrors the rising quarter. For example, a = 12 reads SINE[4] = 181, and a = 24
        // reads SINE[8] and negates it to -256.
        int v = SINE[(a & 8) != 0 ? 8 - (a & 7) : a & 7];
        return a < 16 ? v : -v;
    }

    public static final int cosine(int a) {
        // A quarter turn is 8 steps.
        return sine(a + 8);
    }

    /** 8.8 steal chance factor of a team: the human team (0) gets less, the CPU more, as difficulty rises. */
    public static final int stealRateFactor(int team) {
        // For example, difficulty 0 gives 224 for the human team and 64 for the CPU, and
        // difficulty 2 gives 160 and 128.
        return team == 0 ? 224 - 32 * PersistentState.difficulty : 64 + 32 * PersistentState.difficulty;
    }

    /** 8.8 block chance factor, likewise. */
    public static final int blockRateFactor(int team) {
        return team == 0 ? 256 - 32 * PersistentState.difficulty : 128 + 48 * PersistentState.difficulty;
    }

    /** Frame word of frame index of sequence seq (a frame triple is word, sub-frame, wait ticks). */
    private static short fr(int seq, int index) {
        // seq+1 goes in the high byte and the index in the low byte, so index must stay within
        // 0..255. For example, fr(9, 2) = 0x0A02.
        return (short) ((seq + 1) << 8 | index);
    }

    /** Run in direction slot with the frames of facing: sequence 7 without the ball, 8 with it. */
    private static short[] run(int seq, int slot, int facing) {
        short f = fr(seq, FACE[facing]);
        // Speed is 5/4 of the unit vector: 320 along an axis, 226 on a diagonal. The two frames
        // alternate every 2 ticks until REPEAT loops back.
        return new short[] {SETVELSXZ, (short) (directionVectors[slot * 2] * 5 / 4), (short) (directionVectors[slot * 2 + 1] * 5 / 4),
            f, 0, 2, f, 1, 2, REPEAT};
    }

    /**
     * Layup or dunk on sequence seq (frames 0..2 = gather, rise, slam): run a ticks toward the point
     * 1024 in front of the rim (none when a is 0), gather g ticks, then fly so that the hand, dx and
     * dy pixels from the feet, reaches the rim in d ticks.
     */
    private static short[] dunk(int seq, int a, int g, int d, int dx, int dy) {
        // The word after SHOTLOCK, MARK_TIME and SETNETXZVELS/SPECIAL_MOVE is its operand.
        // DUNKVELS takes four: ticks, dx, dy and a 0.
        return new short[] {UNINT, MARK_TIME, 0, SHOTLOCK, 2, a > 0 ? SETNETXZVELS : SPECIAL_MOVE, (short) a,
            fr(seq, 0), 0, (short) g, DUNKVELS, (short) d, (short) dx, (short) dy, 0, fr(seq, 1), 0, (short) d,
            DUNKBALL, SETVELSXZ, 0, 0, fr(seq, 2), 1, 2, WAITHITGROUND, STAND};
    }

    /**
     * Fills Animator.scripts and the jump frames. Sequences: 0/1 stand without/with the ball and 7/8
     * run (one frame per facing 1,2,3,5,6,7), 9 jump (crouch, air, stuffed) and 10 arms (up, release,
     * swipe) by facing, 2/3 layup right/left, 4/6 dunk/special left (team 0), 5 dunk right (team 1).
     * ImageLoader loads 4 and 6 only for team 0 and 5 only for team 1; a dunk (kind 2) and the special
     * always face the basket the team attacks, so each team only reaches its own sequences.
     */
    private static void buildScripts() {
        short[][] s = Animator.scripts;
        Animator.jumpFrames = new short[8];
        Animator.armsFrames = new short[8];
        short[] stand = {STAND};
        // Every id starts as a lone STAND, so an id that is never filled still runs.
        for (int i = 0; i < s.length; i++) s[i] = stand;
        for (int f = 0; f < 8; f++) {
            short jump = fr(9, FACE[f]), arms = fr(10, FACE[f]), bx = directionVectors[f * 2], bz = directionVectors[f * 2 + 1];
            Animator.jumpFrames[f] = jump;
            Animator.armsFrames[f] = arms;
            s[12 + f] = new short[] {INT, ZEROVELS, fr(0, FACE[f]), 0, 1, END};
            s[32 + f] = new short[] {INT, ZEROVELS, fr(1, FACE[f]), 0, 1, END};
            // Slots 0 and 4 get the CJUMP scripts below instead.
            if (f % 4 != 0) {
                s[f] = run(7, f, f);
                s[20 + f] = run(8, f, f);
            }
            // The pass launches the ball at 512 along the facing, with 5120 up.
            s[40 + f] = new short[] {UNINT, ZEROVELS, arms, 0, 2, PASS, (short) (bx * 2), 5120, (short) (bz * 2),
                arms, 1, 3, STAND};
            s[48 + f] = new short[] {UNINT, SETVELSXZ, (short) (bx * 3 / 4), (short) (bz * 3 / 4), STEAL, arms, 2, 2,
                arms, 2, 3, STAND};
            s[56 + f] = new short[] {UNINT, ZEROVELS, MARK_TIME, 1, jump, 0, 1, SETBLOCKVELS, jump, 1, 4, BLOCKDUNK,
                WAITARCTOP, arms, 0, 1, WAITHITGROUND, jump, 0, 2, STAND};
        }
        // slots 0 and 4: pressKey already turned the facing to the diagonal on the same side
        s[0] = new short[] {CJUMP, 0, 8, 9};
        s[4] = new short[] {CJUMP, 0, 10, 11};
        s[20] = new short[] {CJUMP, 0, 28, 29};
        s[24] = new short[] {CJUMP, 0, 30, 31};
        for (int seq = 7; seq <= 8; seq++) {
            int id = seq == 7 ? 8 : 28;
            // Slot 0 (up) is drawn with facing 1 or 7, and slot 4 (down) with facing 3 or 5.
            s[id] = run(seq, 0, 1);
            s[id + 1] = run(seq, 0, 7);
            s[id + 2] = run(seq, 4, 3);
            s[id + 3] = run(seq, 4, 5);
        }
        // out-of-bounds inbound stance (command 768), then the plain jump of jumpScripts[8..15]
        s[64] = s[65] = new short[] {INT, ZEROVELS, JUMP_DOWN_FRAME, 0, 1, END};
        s[66] = new short[] {UNINT, ZEROVELS, MARK_TIME, 1, JUMPFRAME, 0, 1, SETYVEL, 1066, JUMPFRAME, 1, 1,
            WAITARCTOP, JUMP_DOWN_FRAME, 0, 1, WAITHITGROUND, JUMPFRAME, 0, 2, STAND};
        // layups right/left, dunks right (team 1)/left (team 0), special left, special right (unused)
        s[72] = dunk(2, 4, 4, 8, 8, 36);
        s[73] = dunk(3, 4, 4, 8, -8, 36);
        s[74] = dunk(5, 5, 5, 8, 8, 24);
        s[75] = dunk(4, 5, 5, 8, -8, 24);
        s[76] = dunk(6, 0, 3, 14, -8, 20);
        s[77] = dunk(2, 0, 3, 14, 8, 20);
        // jump shot: face the net, crouch (a CPU shooter holds it, longer on easy), jump, release at the top
        short[] shot = {UNINT, ZEROVELS, TURN_TOWARD_NET, TURN_TOWARD_NET, TURN_TOWARD_NET, SHOTLOCK, 2, JUMPFRAME, 0, 2,
            AI_WAIT, 4, MARK_TIME, 0, SETYVEL, 1024, JUMPFRAME, 1, 1, WAITARCTOP, SHOOT_DIR};
        short[] tail = {JUMP_DOWN_FRAME, 1, 2, WAITHITGROUND, JUMPFRAME, 0, 2, STAND};
        int n = shot.length;
        // The layout is the shot header, then 8 release triples (x, y, z) in facing order, then
        // the tail. The offsets follow n, so lengthening the header moves the table with it.
        s[81] = new short[n + 24 + tail.length];
        System.arraycopy(shot, 0, s[81], 0, n);
        for (int f = 0; f < 8; f++) {
            // release point by facing: 256 ahead of the feet, 28 pixels up
            s[81][n + f * 3] = directionVectors[f * 2];
            s[81][n + f * 3 + 1] = 7168;
            s[81][n + f * 3 + 2] = directionVectors[f * 2 + 1];
        }
        System.arraycopy(tail, 0, s[81], n + 24, tail.length);
        s[82] = new short[] {UNINT, SETVELSXZ, 0, 0, JUMPFRAME, 0, 1, SETSTUFFEDFRAME, WAITHITGROUND, JUMPFRAME, 0, 4, STAND};
    }
}
