package app.game;

public final class Sprite {
    static Sprite instance;
    static short[] bufferA = new short[4];
    static short[] bufferB = new short[4];
    static short[] bufferC = new short[4];
    public int cooldown = 3;
    public int posX;
    public int posY;
    public short[] bounds = new short[4];
    public short[] hitBox;
    public int[] velocity;
    public int flags;
    public boolean facingLeft;
    public static boolean altMode;
    public int energy;
    public int shieldLevel;
    public int kind;
    public int mode;
    public int angle;
    private int animFrame;
    public int state;
    public int timer = 0;
    private Sprite target;
    static int globalCounter;
    public int aimY;
    public int[] ammo;
    static int[] params = new int[6];
    static int currentState = -1;
    static int carried;
    static Sprite cursor;
    static int bestDistance;
    static int baseX;
    static int baseY;
    static int bonusD;
    static int[] colorTable;
    static boolean focused;
    static boolean paused;
    static int lastInput = -1;
    static int lastModeG = -1;
    static int lockB;
    static int lastLevel;
    static int checkpointIndex;
    static int lastCheckpoint = -1;
    static boolean debugMode = false;
    private static int finishDelay;
    private static boolean buttonHeld;
    private int actionFlags;
    private static int brakeFlags;
    int lastX = -1;
    int lastAction = -1;
    int edgeLeft;
    int edgeRight;
    int checkpointStep;
    int drawFlags;
    static int frameIndex;
    private static int[] keyTimes = new int[64];
    private static short[] chanceTableA = new short[128];
    private static int nextId;
    public static short[] scratch2 = new short[4];
    private static int cellCount = 0;
    private static short[] chanceTableB = new short[256];
    private static int[] curveKeys = new int[64];
    private static int[] shapeKeys = new int[256];
    private static int[] cosTable = new int[1280];
    private static int shapeCount;
    private static int[] layout = new int[5];
    static int[] groupTable = {0, 2, 10, 6, 12, 5, 2, 19, 15, 9, 16, -1, 22, -1, 36, 35, 38, 2};
    static final int[] maskTable = {0, 0, 0, 0, 0, 2105344, 0, 0, 2097152, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int[] axisTable = {25, 26, 27};
    static final int[] defaultRect = {-1, -1, 29};

    final void updateHitState() {
        int hit = 0;

        if ((flags & 0x400) != 0) {
            int w = boundsWidth();
            int h = boundsHeight();
            // On-screen test: the horizontal span centred on posX must overlap 0..240, the bottom
            // (posY) must be below 43, and the top (posY - h) above 320. Example: w=20, posX=-9
            // gives a right edge at 1, which counts as visible.
            hit = ((posX + (w >> 1)) > 0 && (posX - (w >> 1)) < 240 && posY > 43 && (posY - h) < 320) ? 1 : 0;
            cooldown = hit != 0 ? 0 : 3;
            return;
        }
        short[] rect = (mode == 6 && hitBox != null) ? hitBox : bounds;
        // Half extents use an arithmetic shift. Example: rect 10..31 gives halfW 10 and centerX
        // 20.
        int halfW = (rect[2] - rect[0]) >> 1;
        int halfH = (rect[3] - rect[1]) >> 1;
        int centerX = rect[0] + halfW;
        int centerY = rect[1] + halfH;
        // Kind 51 always measures against index 2; other kinds use angle as the index.
        int targetIdx = (kind == 51) ? 2 : angle;
        int tx = Game.getX(targetIdx);
        int ty = Game.getY(targetIdx);
        int dx = tx - centerX;
        int dy = ty - centerY;
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        hit = dx < 120 + halfW ? 1 : 0;
        // With bit 0x40000 set, only the horizontal distance decides the hit.
        hit = ((flags & 0x40000) == 0) ? (hit != 0 ? (dy < 138 + halfH ? 1 : 0) : 0) : hit;
        int range = sideTable[kind];
        int rx = offsetTable[range];
        int ry = offsetTable[range + 1];
        if (hit == 0 && (rx > 120 || rx > 138)) {
            int wideHit = dx < rx + halfW ? 1 : 0;
            wideHit = ((flags & 0x40000) == 0) ? (wideHit != 0 ? (dy < ry + halfH ? 1 : 0) : 0) : wideHit;
            cooldown = wideHit != 0 ? 1 : 3;
        }

        cooldown = hit != 0 ? 0 : 3;
    }

    /**
     * Reads Game.player's flags, not this sprite's, so hasBoost gives the same answer for every
     * sprite.
     */
    private static boolean checkBoostFlag() {
        if ((Game.player.flags & 0x10000000) != 0) return true;
        return false;
    }

    final boolean hasBoost() {
        return checkBoostFlag();
    }

    static void copyBounds(short[] src, short[] dst) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
        dst[3] = src[3];
    }

    /**
     * Values outside the short range are truncated by the casts.
     */
    private static void setBounds(short[] box, int left, int top, int right, int bottom) {
        box[0] = (short) left;
        box[1] = (short) top;
        box[2] = (short) right;
        box[3] = (short) bottom;
    }

    /**
     * Short arithmetic wraps silently on overflow.
     */
    private static void offsetBounds(short[] box, int dx, int dy) {
        box[0] += (short) dx;
        box[1] += (short) dy;
        box[2] += (short) dx;
        box[3] += (short) dy;
    }

    private int boundsWidth() {
        return bounds[2] - bounds[0];
    }

    final int boundsHeight() {
        return bounds[3] - bounds[1];
    }

    /**
     * True only when none of the mask bits are set; a mask of 0 always gives true.
     */
    private static boolean isFlagClear(int mask) {
        if ((frameIndex & mask) == 0) return true;
        return false;
    }

    private static void setFlag(int bit) {
        frameIndex |= bit;
    }

    /**
     * Only command 2 in phase 1 and commands 0 and 1 in phase 3 act; everything else is ignored.
     */
    final void handleCommand(int command, int arg1, int arg2, int phase) {
        if (phase == 1) {
            switch (command) {
                case 2:
                    markPending();
                    return;
            }
            return;
        }
        if (phase == 3) {
            switch (command) {
                case 0:
                    Game.mode = 0;
                    moveTo(arg1, arg2);
                    return;
                case 1:
                    launch2((short) arg1, (short) arg2);
                    return;
            }
        }
    }

    static void resetPathCount() {
        nextId = 0;
    }

    /**
     * Holds at most 32 paths: chanceTableA has 128 shorts, four per path. The 33rd call throws
     * ArrayIndexOutOfBoundsException. Coordinates are truncated to short.
     */
    static int addPath(int x0, int y0, int x1, int y1, int key) {
        int base = nextId * 4;
        chanceTableA[base + 0] = (short) x0;
        chanceTableA[base + 1] = (short) y0;
        chanceTableA[base + 2] = (short) x1;
        chanceTableA[base + 3] = (short) y1;
        keyTimes[nextId] = key;
        return nextId++;
    }

    static void loadPath(int index) {
        int base = index * 4;
        for (int k = 0; k < 4; k++) {
            scratch2[k] = chanceTableA[base + k];
        }
    }

    /**
     * Keys of 0 or below never match. With duplicate keys, the earliest entry wins.
     */
    static int findPath(int key) {
        if (key <= 0) return -1;
        for (int i = 0; i < nextId; i++) {
            if (keyTimes[i] == key) return i;
        }
        return -1;
    }

    static void resetCurves() {
        cellCount = 0;
    }

    /**
     * Holds at most 64 curves of four shorts. The end Y is also passed to Game.noteShape.
     */
    static int addCurve(short x0, short y0, short x1, short y1, short key) {
        int base = cellCount * 4;
        chanceTableB[base + 0] = x0;
        chanceTableB[base + 1] = y0;
        chanceTableB[base + 2] = x1;
        chanceTableB[base + 3] = y1;
        Game.noteShape(y1);
        curveKeys[cellCount] = key;
        return cellCount++;
    }

    private static int curveStartX(int index) {
        return chanceTableB[index * 4 + 0];
    }

    private static int curveStartY(int index) {
        return chanceTableB[index * 4 + 1];
    }

    private static int curveEndX(int index) {
        return chanceTableB[index * 4 + 2];
    }

    private static int curveEndY(int index) {
        return chanceTableB[index * 4 + 3];
    }

    private static int findCurveKey(int key) {
        if (key <= 0) return -1;
        for (int i = 0; i < cellCount; i++) {
            if (curveKeys[i] == key) return i;
        }
        return -1;
    }

    static void resetShapes() {
        shapeCount = 0;
    }

    /**
     * Holds at most 256 shapes of five ints (1280 / 5), matching the 256 entries of shapeKeys.
     */
    static int addShape(int x, int y, int w, int h, int ox, int key) {
        int base = shapeCount * 5;
        cosTable[base + 0] = x;
        cosTable[base + 1] = y;
        cosTable[base + 2] = w;
        cosTable[base + 3] = h;
        cosTable[base + 4] = ox;
        shapeKeys[shapeCount] = key;
        return shapeCount++;
    }

    /**
     * Writes into the shared layout array, so each call overwrites the previous shape.
     */
    private static void loadShape(int index) {
        int base = index * 5;
        for (int k = 0; k < 5; k++) {
            layout[k] = cosTable[base + k];
        }
    }

    private void selectShape(int index) {
        animFrame = -1;
        if (isValidShape(index)) animFrame = index;
    }

    /**
     * Checks only against shapeCount, so entries left after resetShapes count as invalid.
     */
    private static boolean isValidShape(int index) {
        if (index < 0 || index >= shapeCount) return false;
        return true;
    }

    private boolean applyShape(int index) {
        loadShape(index);
        // The shift by 8 puts shape coordinates in the same scale as velocity and posX << 8.
        // Example: x=12 becomes 3072.
        int px = layout[0] << 8;
        int py = layout[1] << 8;
        if (kind == 11) return checkHitRadial(px, py);
        return checkHitLinear(px, py);
    }

    /**
     * Picks the dominant axis, or X whenever bit 1 of actionFlags is set. If the target lies
     * behind the current step on that axis, both steps are rewritten to reach the target. It is a
     * hit only on an exact match with posX/posY in the same <<8 scale.
     */
    private boolean checkHitLinear(int x, int y) {
        int dx = x - (velocity[4] + velocity[2]);
        int dy = y - (velocity[5] + velocity[3]);
        boolean flip = false;
        if (Math.abs(dx) < Math.abs(dy) && (actionFlags & 1) == 0) {
            flip = (velocity[3] > 0 && dy < 0) || (velocity[3] < 0 && dy > 0);
        } else {
            flip = (velocity[2] > 0 && dx < 0) || (velocity[2] < 0 && dx > 0);
        }
        if (flip) {
            velocity[2] = x - velocity[4] - velocity[0];
            velocity[3] = y - velocity[5] - velocity[1];
        }
        if (posX << 8 == x && posY << 8 == y) return true;
        return false;
    }

    /**
     * True when, on the dominant axis, the step points away from the target, or both step and
     * distance are zero.
     */
    private boolean checkHitRadial(int x, int y) {
        int dx = x - velocity[4];
        int dy = y - velocity[5];
        if (Math.abs(dx) < Math.abs(dy) && (actionFlags & 1) == 0) {
            if ((velocity[3] > 0 && dy < 0) || (velocity[3] < 0 && dy > 0) ||
                    (velocity[3] == 0 && dy == 0)) return true;
            return false;
        }
        if ((velocity[2] > 0 && dx < 0) || (velocity[2] < 0 && dx > 0) ||
                (velocity[2] == 0 && dx == 0)) return true;
        return false;
    }

    /**
     * Axis 2 pairs with velocity[0] and velocity[4], axis 3 with velocity[1] and velocity[5]. A
     * zero step counts as done. If the step would pass the limit, force trims it to land exactly
     * on the limit; without force the method returns true and leaves it. Example: limit 1000,
     * velocity[4]=900, velocity[0]=0, velocity[2]=300 gives dist 1200, and forcing sets
     * velocity[2] to 100.
     */
    private boolean clampAxis(int limit, int axis, int other, boolean force) {
        if (velocity[axis] == 0) return true;
        int pair = (axis == 2) ? 0 : 1;
        int dist = velocity[axis] + velocity[other] + velocity[pair];
        if ((velocity[axis] < 0 && dist < limit) || (velocity[axis] > 0 && dist > limit)) {
            if (!force) return true;
            velocity[axis] = limit - velocity[other] - velocity[pair];
        }
        // With no overshoot, this only reports done once the base value already equals the limit.
        if (limit == velocity[other]) return true;
        return false;
    }

    private boolean clampX(int limit, boolean force) {
        return clampAxis(limit, 2, 4, force);
    }

    private boolean clampY(int limit, boolean force) {
        return clampAxis(limit, 3, 5, force);
    }

    private static int findShapeKey(int key) {
        if (key <= 0) return -1;
        for (int i = 0; i < shapeCount; i++) {
            if (shapeKeys[i] == key) return i;
        }
        return -1;
    }

    /**
     * Returns the w of whichever shape was loaded last.
     */
    private static int scratchValue() {
        return layout[2];
    }

    /**
     * Acts on Game.player. In debugMode it enters state 17 with params[0] = 2048; otherwise it
     * enters state 0.
     */
    static void requestReset() {
        if (debugMode) {
            params[0] = 2048;
            Game.player.setState(17);
            return;
        }
        Game.player.setState(0);
    }

    private void handleSteer(int phase) {
        if (phase == 1) {
            int speed = params[0];
            // Key 4240 is checked first, so it wins when both keys are held.
            if (Game.isKeyDown(4240)) {
                speed = params[0] - 1024;
            } else if (Game.isKeyDown(8768)) {
                speed = params[0] + 1024;
            }
            applyVelocity(speed, speed);
            return;
        }
        if (phase == 0) {
            // A params[0] of zero faces right.
            facingLeft = params[0] < 0;
            applyVelocity(params[0], params[0]);
        }
    }

    private void launchSpin(int dir, int speed, int dx, int dy, int ox, int oy) {
        // Does nothing while count 3 is 0 or below.
        if (Game.getCount(3) <= 0) return;
        if (dir == -1) {
            velocity[2] = -dx;
            velocity[0] = ox;
            applyVelocity(-dx, 0);
        } else {
            velocity[2] = dx;
            velocity[0] = -ox;
            applyVelocity(0, dx);
        }
        velocity[3] = -dy;
        velocity[1] = oy;
        applyAcceleration(-dy, dy);
        params[0] = speed;
        setState(10);
    }

    private void handleStage(int phase) {
        if (phase == 1) {
            if (isBoosting()) requestReset();
            return;
        }
        if (phase == 0) {
            applyAction(params[0]);
            finishRound();
            resetSearch();
            return;
        }
        if (phase == 2) clearTimers();
    }

    private void handleCruise(int phase) {
        if (phase == 1) {
            if (tryShift()) {
                Game.onRoundEnd();
                return;
            }
            if (tryFlip()) return;
            if (tryTurn(false, false)) return;
            if (!tryTurnAround() && hasInput(3) && isFree()) {
                int g = classifyPosition();
                if (g == 0 || facingLeft == Game.anchor) {
                    params[0] = 4096;
                    setState(15);
                }
            }
        } else if (phase == 0) {
            clearTimers();
            finishRound();
        }
    }

    private static void clampTimerFloor() {
        int floor = carried + 4;
        if (params[0] < floor) params[0] = floor;
    }

    private void handleDrift(int phase) {
        if (phase == 1) {
            if (tryJumpStart()) return;
            if (tryFinishLap()) return;
            if (tryTurn(false, false)) return;
            if (hasInput(128)) {
                // keep going
            } else if (hasInput(256)) {
                setState(6);
                return;
            }
            if (canDropNow()) {
                configureMove(42, 99);
                return;
            }
            // params[0] starts at 10 on entry. clampTimerFloor raises it to at least carried + 4,
            // postponing this exit.
            if (carried >= params[0]) {
                setState(6);
                return;
            }
            int speed = facingLeft ? -4096 : 4096;
            if (consumeFlag(1)) {
                Game.player.applyAction(4);
                // Example: carried 8 lifts params[0] to at least 12.
                clampTimerFloor();
                speed = facingLeft ? 256 : -256;
                flags &= ~0x40;
            }
            applyVelocity(speed, speed);
            applyOffset();
            if (shouldStabilize()) {
                launchSpin(facingLeft ? 1 : -1, 16, 2048, 3072, 0, 512);
                Game.playSound(3);
            }
        } else if (phase == 0) {
            params[0] = 10;
            consumeFlag(1);
            int speed = facingLeft ? -4096 : 4096;
            applyVelocity(speed, speed);
            centerBox(27, 63);
        }
    }

    private void handleBrake(int phase) {
        if (phase == 1) {
            if (trySoftDrop()) return;
            if (steerWithin(2432, 2432, false, true)) {
                velocity[0] = facingLeft ? -384 : 384;
            }
            if (isBoosting()) {
                startAction(12, 11, 57344);
                if (carried > 12) Game.playSound(12);
                if (!tryTurnAround() && hasInput(3)) {
                    setState(1);
                    return;
                }
                if (velocity[2] == 0) {
                    applyVelocity(0, 0);
                    setState(0);
                } else {
                    // The horizontal step is limited to ±384 before entering state 6.
                    velocity[2] = Game.clamp(velocity[2], -384, 384);
                    setState(6);
                }
            }
        } else if (phase == 0) {
            finishRound();
            centerBox(27, 63);
        } else if (phase == 2) {
            velocity[3] = 0;
        }
    }

    private void handleTurnIn(int phase) {
        if (phase == 1) {
            if (hasInput(1)) facingLeft = true;
            else if (hasInput(2)) facingLeft = false;
            if (hasInput(3)) {
                velocity[0] = facingLeft ? -1024 : 1024;
            } else {
                velocity[0] = 0;
                velocity[2] = 0;
            }
            // Counts down each update; reaching 0 returns to state 0. Phase 2 resets it to -1.
            lastInput--;
            if (lastInput <= 0) setState(0);
            return;
        }
        if (phase == 0) {
            actionFlags &= ~1;
            velocity[0] = facingLeft ? -1024 : 1024;
            velocity[1] = -640;
            velocity[3] = 0;
            velocity[2] = 0;
            applyVelocity(-2048, 2048);
            applyAcceleration(-1664, -640);
            return;
        }
        if (phase == 2) {
            Game.setCount(2, 0, false);
            lastInput = -1;
            clearTimers();
            applyAcceleration(-25600, 25600);
        }
    }

    private void handleDrag(int phase) {
        if (phase == 1) {
            int dx = params[0] - velocity[4];
            int dy = params[3] - velocity[5];
            // Halving eases toward the target, and the 256 floor keeps the step from shrinking to
            // nothing. Example: dx=300 gives 150, which is raised to 256; clampX then trims any
            // overshoot.
            velocity[2] = dx / 2;
            velocity[3] = dy / 2;
            if (Math.abs(velocity[2]) < 256) velocity[2] = dx < 0 ? -256 : 256;
            if (Math.abs(velocity[3]) < 256) velocity[3] = dy < 0 ? -256 : 256;
            // With this bit set, the target becomes the current position, so both axes finish on
            // this update.
            if ((flags & 0x10000000) != 0) {
                params[0] = velocity[4];
                params[3] = velocity[5];
            }
            boolean doneX = clampX(params[0], true);
            if (!doneX) doneX = (brakeFlags & 4) != 0 || consumeFlag(16);
            boolean doneY = clampY(params[3], true);
            if (!doneY) doneY = (brakeFlags & 8) != 0 || consumeFlag(32);
            if (doneX && doneY && isAligned()) {
                // params[2] holds the state to enter on arrival; 0 means requestReset.
                if (params[2] == 0) requestReset();
                else setState(params[2]);
            }
            return;
        }
        if (phase == 0) {
            resetSearch();
            actionFlags &= ~0x201;
            applyAction(params[1]);
            clearTimers();
            applyVelocity(-4096, 4096);
            applyAcceleration(-4096, 4096);
            finishRound();
            return;
        }
        if (phase == 2) velocity[2] = 0;
    }

    public final void resetRound() {
        resumeFromHold();
        Game.setCount(3, Game.getCount(7), false);
        // Count 5 is decremented with no floor.
        Game.setCount(5, Game.getCount(5) - 1, false);
        setDuration(Integer.MAX_VALUE);
        setState(0);
    }

    public static int getLevelCount() {
        return Game.getCount(5);
    }

    private void finishRound() {
        if (hasSavedTarget()) endSearch();
        // The held target is marked with 0x20000 and state 27 before the reference is dropped.
        if (target != null) {
            target.flags |= 0x20000;
            target.state = 27;
            target = null;
        }
        setDuration(Integer.MAX_VALUE);
        if (currentState == 1) {
            applyAction(pickSteerState(0));
        } else if (currentState == 0) {
            applyAction(pickIdleState());
        }
    }

    private void handleEdge(int phase) {
        if (phase == 1) {
            if (tryJumpStart()) return;
            if (tryBlockRival()) return;
            if (tryFlip()) return;
            if (tryDrop()) return;
            if (canDropNow()) {
                configureLevel(99);
                return;
            }
            if (!tryTurnAround() && hasInput(3075)) {
                setState(1);
                return;
            }
            int act = lookupGroup(0);
            // Fires once every 120 units of carried, never at 0, and only while unpaused and
            // lastAction still matches.
            if (lastAction == act && carried > 0 && carried % 120 == 0 && !Game.isPaused()) {
                startEvent(1, act, false);
            }
        } else if (phase == 0) {
            altMode = false;
            applyAction(pickIdleState());
            clearTimers();
            applyVelocity(0, 0);
            applyAcceleration(-25600, 25600);
            centerBox(27, 63);
        }
    }

    private void handleSpeedCap(int phase) {
        if (phase == 1) {
            if (tryJumpStart()) return;
            if (tryBlockRival()) return;
            if (tryTurn(false, false)) return;
            if (canDropNow()) {
                configureLevel(99);
                return;
            }
            if (!tryTurnAround() && hasInput(3)) {
                setState(1);
                return;
            }
            // Pushes velocity[0] against the direction of velocity[2] by 256 per update, capped at
            // ±2048.
            if (velocity[2] > 0) {
                velocity[0] -= 256;
                if (velocity[0] < -2048) velocity[0] = -2048;
            } else {
                velocity[0] += 256;
                if (velocity[0] > 2048) velocity[0] = 2048;
            }
            if (Math.abs(velocity[2]) <= 1024) {
                setState(0);
                return;
            }
            // This local shadows the field flags.
            int flags = tileFlags(rowAt(1), columnAt(2));
            if ((flags & 8) == 0) setState(0);
        } else if (phase == 0) {
            if (velocity[2] > 0) {
                velocity[0] = -128;
                applyVelocity(1024, velocity[2]);
            } else {
                velocity[0] = 128;
                applyVelocity(velocity[2], -1024);
            }
        }
    }

    /**
     * An index past the end reads as 0, while a negative index throws. The product is shifted down
     * by 8: value 512 with scale 768 gives 1536.
     */
    private static int scaleByIndex(int[] values, int index, int scale) {
        int value = 0;
        if (index < values.length) value = values[index];
        int product = value * scale;
        return product >> 8;
    }

    private void updateSteerAxis(boolean inverse) {
        // params[4] is used when inverse or paused; otherwise params[3].
        int scale = (inverse || paused) ? params[4] : params[3];
        velocity[3] = scaleByIndex(colorTable, baseY, scale);
    }

    private void updateSteerTarget(boolean inverse) {
        // A separate path is taken only when params[1] and params[2] are both 3302 and params[0]
        // is nonzero.
        if (params[1] == 3302 && params[2] == 3302 && params[0] != 0) {
            if (velocity[3] < 0) {
                if (inverse) velocity[0] = 0 * params[0];
            } else {
                velocity[0] = -((inverse ? 0 : 1152) * params[0]);
            }
            int base = (inverse || focused) ? params[2] : params[1];
            int clamped = Game.clamp(base + baseX, -4096, 4096);
            if (params[0] < 0) applyVelocity(-clamped, -384);
            else if (params[0] > 0) applyVelocity(384, clamped);
            return;
        }
        // Example: params[1]=512, baseX=64, params[0]=-1 gives velocity[2] = -576.
        velocity[2] = (inverse || focused) ? params[2] : params[1];
        velocity[2] += baseX;
        velocity[2] *= params[0];
        velocity[0] = 0;
    }

}
