package app.game;

// Per-state update handlers, the steering helpers they share and a few static utilities.
public final class Sprite {
    static Sprite pointer;
    static short[] scratchRect = new short[4];
    static short[] otherRect = new short[4];
    static short[] clipRect = new short[4];
    public int tag;
    public int level = 3;
    public int posX;
    public int posY;
    public short[] bounds = new short[4];
    public int[] velocity;
    public int flags;
    public boolean facingLeft;
    public static boolean altMode;
    public int frame;
    public int frameTimer;
    public int kind;
    public int mode;
    public int subMode;
    private int timer;
    public Sprite[] children = null;
    public int counter = 0;
    private int stateTime = 0;
    private int lastState;
    private Sprite target;
    public int step = 1;
    public int boxLeft;
    public int boxTop;
    public int boxRight;
    public int boxBottom;
    public int[] registers;
    static int[] params = new int[6];
    static int currentState = -1;
    static int carried;
    static int stunFlags = 0;
    static int selectedIndex = -1;
    static Sprite leader;
    static int stageMode = 6;
    static Sprite cursor;
    static int targetMode;
    static int baseX;
    static int countdown;
    static int countdownLimit;
    static int[] colorTable;
    static boolean focused;
    static boolean paused;
    static boolean alive;
    static int pendingDx = -1;
    static int pendingAnim;
    static int pendingParam;
    static int checkpointIndex;
    static int lastCheckpoint = -1;
    static boolean paused2;
    private static int auxCounter;
    private static int auxValue;
    private static boolean locked;
    private int actionFlags;
    private static int brakeFlags;
    private static Sprite escort;
    private static Sprite backKart;
    int lastAction = -1;
    int checkpointStep;
    int savedX;
    int savedY;
    int savedState;
    Profile profile;
    private static int idleCount = 0;
    private static int idleLimit = 3;
    static int originX;
    static int originY;
    public static int[] waveTable = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
    public int variant = 0;
    static byte[] levelData;
    static int waveIndex = 0;
    /**
     * These three tables are all indexed by checkpointIndex and must keep the same length.
     */
    static int[] axisTable = {25, 26, 27};
    static final int[] defaultRect = {-1, -1, 29};
    static int[] moveCosts = {2, 2, 1};
    /**
     * Ten rows; only rows 1 to 3 hold entries.
     */
    static final int[][] hitTable = {new int[0], {5569, 0}, {41975809, 0, 16641, 511, -2147483647, 0},
            {41975809, 0, 16641, 511}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};

    private static final int TRANSITION_STEP = 179;

    // =========================================================================
    //   Update methods for each physics state.
    //     runXxxState(phase)  --  phase: 0=enter, 1=tick, 2=exit
    // =========================================================================
    private void runRaceState(int phase) {
        if (phase == 1) {
            Game.cameraMode = 8;
            if (trySoftDrop()) {
                return;
            }
            // Maps the sign of params[0] to an extra key bit, 8 for negative and 16 for positive.
            // For params[0] = -1 the mask is 4 | 524288 | 8 = 524300.
            int dir = params[0] == 0 ? 0 : ((params[0] < 0) ? 8 : 16);
            boolean acDown = isKeyPressed((1 << 2) | (1 << 19) | dir);
            if (lastAction == 9 || lastAction == 19) {
                acDown = true;
            }

            if (alive == false) {
                boolean onGround = isSettled();
                // alive latches: once settled, or after carried reaches 4 with no acDown key, it
                // stays true until the next enter resets it.
                if (onGround || (carried >= 4 && !acDown)) {
                    if (onGround) {
                        velocity[3] = 0;
                    }
                    alive = true;
                }
            }

            if (alive) {
                if (params[0] < 0) {
                    clampSpeed(-params[1], -0x180);
                } else if (params[0] > 0) {
                    clampSpeed(0x180, params[1]);
                }

                // Opposite in sign to params[0], 512 per unit, so params[0] = 1 gives -512.
                velocity[0] = -(params[0] * (0x200));
                velocity[1] = 768;

                if (steerWithin(2432, 2432, false, true)) {
                    velocity[0] = (facingLeft ? -0x180 : 0x180);
                    params[0] = 0;
                    // 524316 is bits 2, 3, 4 and 19, the acDown keys of line 98 with both
                    // directions included.
                    if (isKeyPressed(524316)) {
                        clearCollisions();
                    }
                }
            } else {
                updateSteerTarget(acDown);
                updateSteerAxis(acDown);
            }

            countdown++;

            if (velocity[3] > 0) {
                if (params[5] == -1) {
                    startAnimation(10);
                }
            }

            if (velocity[3] < 0) {
                if (isSettled()) {
                    // 281/256 scales speed by about 1.098. The arithmetic shift floors, so 1000
                    // becomes 1097 but -1000 becomes -1098.
                    velocity[2] = (velocity[2] * 281) >> 8;
                    accelerate(0, 0x6400);
                }
            }

            // && binds tighter than ||, so this reads as countdown past its limit, or falling with
            // bit 20 (the isBoosting bit) set.
            if (countdown > countdownLimit || velocity[3] > 0 && (brakeFlags & 0x100000) != 0) {
                if (isBoosting() == false) {
                    setState(2);
                    return;
                }
                startAction(12, 11, 0xE000);
                if (!tryTurnAround() && isKeyPressed(3)) {
                    setState(1);
                } else if (velocity[2] == 0) {
                    clampSpeed(0, 0);
                    setState(0);
                } else {
                    velocity[2] = Game.clamp(velocity[2], -0x180, 0x180);
                    setState(6);
                }
            }
        } else if (phase == 0) {
            clampSpeed(0, 0);
            if (params[5] != -1) {
                startAnimation(params[5]);
            }
            resetSearch();
            clearCollisions();

            focused = false;
            paused = false;
            alive = false;

            if (Math.abs(velocity[2]) > 2432) {
                focused = true;
                paused = true;
            }

            colorTable = Game.spanTable;
            baseX = Math.abs(velocity[2]);
            if (baseX > 0) {
                baseX = 0;
            }
            countdown = 0;
            // countdown is already 1 after enter and grows each tick. The state ends once it
            // passes the span table length, so an empty table ends it on the first tick.
            countdownLimit = colorTable.length;
            actionFlags &= ~1;
            velocity[0] = 0;
            velocity[1] = 0;

            // When both limits equal 3302, speed is set directly from the sign-carrying params[0],
            // so -1 gives -3302, instead of being clamped.
            if (params[1] == 3302 && params[2] == 3302) {
                velocity[2] = 3302 * params[0];
            } else {
                clampSpeed(-0x6400, 0x6400);
            }
            updateSteerAxis(true);
            updateSteerTarget(true);
            countdown++;
            Game.cameraMode = 8;
            accelerate(-0x6400, 0x6400);
            finishRound();
        } else if (phase == 2) {
            Game.cameraMode = 0;
            // The speed limit is cleared on exit only if alive latched during the state.
            if (alive) {
                clearSpeedLimit();
            }
        }
    }

    private void runJumpState(int phase) {
        if (phase == 1) {
            if (isBoosting()) {
                applyStage(1);
                if (escort != null) {
                    escort.addFlags(1 << 17);
                }
                if (backKart != null) {
                    backKart.addFlags(1 << 17);
                }
                queueState(20, 0);
                startAction(28, 2, 0x2000);
                Game.playVoice(profile.soundId(20));
            } else if (pendingDx != -1 && backKart == null) {
                setState(2);
            }
        } else if (phase == 0) {
            pendingDx = -1;
            clampSpeed(0, 0);
            velocity[3] = 0x2100;
        } else if (phase == 2) {
            velocity[3] = 0;
        }
    }

    private void enterCountdown() {
        lastCheckpoint = -1;
        // Only ammo[2] values 1 and 2 map to a nonzero start (2 and 1); anything else starts at 0.
        // Every result stays a valid index into the three-entry tables.
        checkpointIndex = (leader != null && leader.ammo != null && leader.ammo[2] > 0 && leader.ammo[2] < 3) ? (3 - leader.ammo[2]) : 0;
        Game.setMode(3);
        setState(11);
    }

    private boolean tryAdvanceCheckpoint() {
        if (paused2 && hasSavedTarget()) {
            checkpointIndex++;
            // checkpointIndex indexes axisTable, defaultRect and moveCosts, so it must stay below
            // 3.
            if (checkpointIndex >= axisTable.length) {
                return false;
            } else {
                setState(11);
                return true;
            }
        }
        return false;
    }

    private void runChaseState(int phase) {
        if (phase == 1) {

            if (Game.isHeld(65536 | 0x20)) {
                paused2 = true;
            }
            // When the current step matches the stage's cost, play the effect once per checkpoint.
            if (hasSavedTarget()) {
                if (this.checkpointStep == moveCosts[checkpointIndex]) {
                    if (checkpointIndex != lastCheckpoint) {
                        leader.addFlags(1 << 11);
                        // Records the index so the effect plays once per checkpoint.
                        // enterCountdown resets this to -1.
                        lastCheckpoint = checkpointIndex;
                        // Action ids run 32 to 34, one per checkpoint index.
                        startActionAt(Game.animId(10, 2), 32 + checkpointIndex, leader.posX, leader.posY, 11, 1 << 13).setFlipped(facingLeft);
                    }
                    resetSearch();
                }
            } else if (isBehindLeader()) {
                restoreSearch();
            }
            if (hasPending() && tryAdvanceCheckpoint() == false) {
                resetSearch();
                setState(0);
            }
        } else if (phase == 0) {
            clampSpeed(-2432, 2432);
            if (leader != null) {
                int dx = 0;
                if (this.posX < leader.posX) {
                    dx = leader.bounds[0] - this.bounds[2];
                } else {
                    dx = leader.bounds[2] - this.bounds[0];
                }
                int dy = this.posY;
                // A free row is searched only when the vertical gap to the leader exceeds 2;
                // otherwise the current posY is kept.
                if (Math.abs(this.posY - leader.posY) > 2) {
                    dy = findFreeRow(this.posX + dx, this.bounds[1], 8);
                }
                // Offsets are scaled by 256 to match velocity units, so dx 10 becomes 2560.
                setVelocity(dx << 8, (dy - this.posY) << 8);
            }

            clearSteer();
            startAnimation(axisTable[checkpointIndex]);

            // Only index 2 has an action (29); -1 entries skip it.
            int action = defaultRect[checkpointIndex];
            if (action != -1) {
                startAction(action, 2, 24576);
            }
            paused2 = false;
        } else if (phase == 2) {
            velocity[0] = 0;
            velocity[2] = 0;
        }
    }

    private void runSpinState(int phase) {
        if (phase == 1) {
            int impulse = 0;
            int kartState = 0;
            boolean canTryJump = collidesWithWall();
            if (canTryJump) {
                int angle = classifyPosition();
                if (angle == 0) {
                    impulse = -153;
                    kartState = 1;
                } else {
                    // kartState is 1 when facing and the mirror flag differ.
                    kartState = (facingLeft != Game.mirrored) ? 1 : 0;
                    if ((angle & 0x10000) != 0) {
                        impulse = kartState != 0 ? -64 : 1536;
                    } else {
                        impulse = kartState != 0 ? -64 : 2048;
                    }
                }

                // The impulse is chosen for facing right and negated when facing left.
                impulse = facingLeft ? -impulse : impulse;
            }

            velocity[0] = impulse;
            if (kartState != 0 && Math.abs(velocity[2]) < 768) {
                velocity[2] = 0;
                setState(0);
            } else {
                // The input is consumed so the same press does not fire again next tick.
                if (Game.isHeld(0x400E) && canTryJump) {
                    Game.consumeInput();
                    velocity[2] = 0;
                    setState(0);
                } else {
                    if (shouldStabilize()) {
                        velocity[2] = 0;
                    }
                }
            }
        } else if (phase == 0) {
            int jumpImpulse = facingLeft ? -params[0] : params[0];
            // The entry impulse can only raise the current speed, never lower it.
            if (Math.abs(jumpImpulse) > Math.abs(velocity[2])) {
                velocity[2] = jumpImpulse;
            }
            // Speed is held to one side of zero in the facing direction: 0..4096 facing right,
            // -4096..0 facing left.
            clampSpeed(facingLeft ? -4096 : 0, facingLeft ? 0 : 4096);
            centerBox(27, 40);
            finishRound();
        } else if (phase == 2) {
            centerBox(27, 63);
        }
    }

    private void runSlideState(int phase) {
        if (phase == 1) {
            if (canDropNow()) {
                configureLevel(99);
                return;
            }
            if (velocity[2] > 0) {
                velocity[0] += params[0];
                velocity[0] = Game.clamp(velocity[0], 0, 1024);
            } else {
                velocity[0] -= params[0];
                velocity[0] = Game.clamp(velocity[0], -1024, 0);
            }

            int angle = classifyPosition();
            // Any classification other than these two values leaves for state 6.
            if (angle != 196611 && angle != 196612) {
                setState(6);
            }
        } else if (phase == 0) {
            classifyPosition();
            cellAt(0);
            // When mirrored, the bounds are swapped and negated so the low bound stays first.
            // params 100 and 300 give 100..300 normally and -300..-100 when mirrored.
            int boostLateralMomentum = Game.mirrored ? -params[2] : params[1];
            int boostSpeed = Game.mirrored ? -params[1] : params[2];
            facingLeft = Game.mirrored;
            clampSpeed(boostLateralMomentum, boostSpeed);
            Game.playSound(25);
        } else if (phase == 2) {
            setLayer(8);
            setLayer(16);
        }
    }

    /** Update animation for the physics state. */
    private void updateAnimation() {
        int parent = parentIndex();
        if (velocity[2] == 0 && velocity[3] == 0) {
            if (parent != 13 && parent != 18) {
                startAction(17, 11, 0);
            }
        } else if (parent != 13 && parent != 18) {
            startAction(18, 11, 0);
        }
    }

    private void runTurnState(int phase) {
        if (phase == 1) {
            int flags = cellOf(0, 1);
            // cellOf can return -1, and Java masks the shift count to five bits, so -1 tests bit
            // 31 and matches neither mask. Values of 32 or more wrap, so 42 tests the same bit as
            // 10.
            int shouldTurnLeft = ((1 << flags) & 0x3000) != 0 ? 1 : 0;
            int shouldTurnRight = ((1 << flags) & 0xC00) != 0 ? 1 : 0;

            if ((shouldTurnLeft | shouldTurnRight) == 0 && isKeyPressed(128)) {
                Game.setMode(3);
                setState(14);
                return;
            }

            accelerate(-1792, 1792);
            clampSpeed(-1792, 1792);

            if (shouldTurnRight != 0) {
                accelerate(-3840, 3840);
                if (flags == 10) {
                    velocity[1] = -1024;
                } else if (flags == 11) {
                    velocity[1] = 1024;
                }
            } else if (isKeyPressed(8192) && shouldTurnLeft == 0) {
                velocity[1] = 512;
            } else if (isKeyPressed(4096) && shouldTurnLeft == 0) {
                velocity[1] = -512;
            } else {
                boolean positiveVel = velocity[3] > 0;
                int avel = Math.abs(velocity[3]);
                if (avel > 128) {
                    // Counter-velocity is a sixth of speed in the opposite sign, so velocity[3] =
                    // 900 gives velocity[1] = -150. At 128 or below both are zeroed.
                    velocity[1] = avel / 6;
                    velocity[1] = positiveVel ? -velocity[1] : velocity[1];
                } else {
                    velocity[1] = 0;
                    velocity[3] = 0;
                }
            }
            if (shouldTurnLeft != 0) {
                clampSpeed(-3840, 3840);
                if (flags == 13) {
                    velocity[0] = -1024;
                } else if (flags == 12) {
                    velocity[0] = 1024;
                }

                // 61440 is the four direction keys 4096, 8192, 16384 and 32768 together. Facing
                // follows speed only at the ±3840 cap or when none of them is held.
                if (Math.abs(velocity[2]) == 3840 || !isKeyPressed(61440)) {
                    facingLeft = velocity[2] < 0;
                }
            } else if (isKeyPressed(16384) && shouldTurnRight == 0) {
                facingLeft = true;
                velocity[0] = -512;
            } else if (isKeyPressed(32768) && shouldTurnRight == 0) {
                facingLeft = false;
                velocity[0] = 512;
            } else {
                boolean positiveVel = velocity[2] > 0;
                int avel = Math.abs(velocity[2]);
                if (avel > 128) {
                    velocity[0] = avel / 6;
                    velocity[0] = positiveVel ? -velocity[0] : velocity[0];
                } else {
                    velocity[0] = 0;
                    velocity[2] = 0;
                }
            }
            updateAnimation();

            if (cellOf(0, 0) == -1 && velocity[3] <= 0 && isKeyPressed(524316)) {
                altMode = false;
                clearAction();
                configureDefault();
            }
        } else if (phase == 0) {
            startAnimation(32);
            actionFlags &= ~1;
            clampSpeed(-1792, 1792);
            accelerate(-1792, 1792);
            centerBox(27, 33);
            Game.playSound(41);
            finishRound();
        }
    }

    private void runBrakeState(int phase) {
        if (phase == 1) {
            // This tests the key opposite to the one that sets the same facing in runTurnState.
            // There, 0x4000 faces left and 0x8000 faces right.
            int direction = facingLeft ? 0x8000 : 0x4000;
            if ((brakeFlags & 4) != 0 && (brakeFlags & 0x10) == 0) {
                clearSteer();
            }

            if (carried >= 12 || isKeyPressed(direction)) {
                setState(13);
                return;
            }
        } else if (phase == 0) {
            actionFlags &= ~1;

            centerBox(0x1B/*27*/, 0x21/*33*/);
            Game.playSound(0x29/*41*/);

            clearSteer();

            velocity[2] = facingLeft ? -1536 : 1536;
            clampSpeed(-1536, 1536);
            accelerate(0, 0);
        }
    }

    private void runDriftState(int phase) {
        if (phase == 1) {
            if (isKeyPressed(128) || isKeyPressed(16384)) {
                idleCount = 0;
                velocity[2] = velocity[2] + (facingLeft ? -0x500 : 0x500);
                Game.consumeInput();
            } else {
                // After idleLimit ticks without input, speed decays toward zero by at most 0x100
                // per tick and never past it. -300 goes to -44, then 0.
                idleCount++;
                if (idleCount >= idleLimit) {
                    if (facingLeft && velocity[2] < 0) {
                        velocity[2] = velocity[2] + Math.min(-velocity[2], 0x100);
                    } else if (!facingLeft && velocity[2] > 0) {
                        velocity[2] = velocity[2] - Math.min(velocity[2], 0x100);
                    }
                }
            }

            updateAnimation();

            if (pointer == null) {
                // pointer is one static sprite shared by all instances. It is created on the first
                // tick and then only moved, 15 right and 65 above posX, posY.
                pointer = startAnimationSprite(Game.animId(13, 2), 0x19/*25*/,
                        posX + 15, posY - 65, 2);
            } else {
                pointer.moveTo(posX + 15, posY - 65);
            }
        } else if (phase == 0) {
            startAnimation(32);
            actionFlags &= ~1;
            clampSpeed(-2560, -1280);
            accelerate(0, 0);
            centerBox(0x1B, 0x21);
            // idleLimit is static, so this value outlasts the state and applies to every sprite.
            idleLimit = 2;
            velocity[2] = -1280;
        } else if (phase == 2) {
            Game.playSound(9);
            Game.setPaused(true);
            if (pointer != null) {
                pointer.resetState();
                // Cleared on exit so the next entry creates a fresh pointer.
                pointer = null;
            }
            clearAction();
        }
    }

    /**
     * pendingAnim and pendingParam are statics, so a second call before they are read overwrites
     * the first.
     */
    private void queueState(int state, int param) {
        pendingAnim = state;
        pendingParam = param;
        setState(18);
    }

    private void runNitroState(int phase) {
        if (phase == 1) {
            if (hasPending()) {
                // The low 16 bits carry the next state or event. Bit 24 selects sending an event,
                // and only outside stage modes 3 and 4.
                int value = pendingParam & 0xFFFF;
                if (stageMode == 3) {
                    short frameId = leader.getState(0);
                    resetSearch();
                    attachChild(Game.createSprite(frameId), 4);
                    restoreSearch();
                    leader.placeRelativeTo(this, 0);
                    leader.triggerEvent(1);
                } else if (stageMode == 4) {
                    leader.placeRelativeTo(this, 1);
                    resetSearch();
                    setState(value);
                    Game.player.flags &= ~(1 << 21);
                    setLayer(Integer.MAX_VALUE);
                } else if ((pendingParam & 0x1000000) != 0) {
                    Game.sendEvent(value);
                    setState(0);
                } else {
                    setState(value);
                }
            }
        } else if (phase == 0) {
            startAnimation(pendingAnim);
        }
    }

    // Shifts the speed window by the pending offset while a target is present.
    private void applyOffset() {
        if (Game.hasTarget() == false) {
            return;
        }

        int offset = Game.pendingCount;
        if (offset > 0) {
            // The lower bound rises by 256 per pending count, so a count of 2 adds 512. velocity
            // needs at least eight entries.
            clampSpeed(velocity[6] + (offset << 8), velocity[7]);
        }
    }

    private void runCrashState(int phase) {
        if (phase == 1) {
            if (tryJumpStart()) {
                return;
            }
            if ((stunFlags & 2) != 0 && canDropNow()) {
                this.configureLevel(99);
                return;
            }
            if (!this.steerWithin(1280, 3072, true, false) && carried >= 3) {
                // Speeds up to 1536 return to state 0 and faster ones go to state 6. Stage mode 2
                // always returns to 0.
                int nextState = Math.abs(this.velocity[2]) <= 1536 ? 0 : 6;
                if (stageMode == 2) {
                    nextState = 0;
                }
                this.setState(nextState);
                return;
            }

            // Moving against the facing direction stops the sprite outright. Otherwise velocity[0]
            // grows by TRANSITION_STEP every tick.
            if ((this.velocity[2] > 0 && this.facingLeft) || (this.velocity[2] < 0 && !this.facingLeft)) {
                Math.abs(this.velocity[0]);
                this.velocity[0] = 0;
                this.velocity[2] = 0;
            } else {
                this.velocity[0] += this.facingLeft ? -TRANSITION_STEP : TRANSITION_STEP;
            }
            applyOffset();
            this.startAnimation(pickSteerState(this.velocity[2]));
        } else if (phase == 0) {
            velocity[0] = 0;
            velocity[2] = 0;
            velocity[0] = facingLeft ? -256 : 256;
            clampSpeed(-3072, 3072);
            this.startAnimation(pickSteerState(0));

        }
    }

    private void runFollowState(int phase) {
        if (phase == 1) {
            if (buttonHeld(2)) {
                setState(0);
                return;
            } else if (buttonHeld(4)) {
                queueState(39, 0);
                return;
            } else if (Game.wasPressed(32)) {
                leader.updateApproach();
            }

        } else if (phase == 0) {
            clampSpeed(0, 0);
            buttonHeld(2);
            buttonHeld(4);

            // The leader is placed one unit from its own posX, on the side set by this sprite's
            // facing, with both coordinates scaled by 256.
            int frontDistance = leader.posX + (facingLeft ? 1 : -1);
            int left = leader.posY;

            setPosition(frontDistance << 8, left << 8);
        } else if (phase == 2) {
            resetSearch();
        }
    }

    private boolean tryTurnAround() {
        if (!facingLeft && isKeyPressed(1 << 10)) {
            facingLeft = true;
        } else if (facingLeft && isKeyPressed(1 << 11)) {
            facingLeft = false;
        } else {
            return false;
        }
        return true;
    }

    static boolean isInSpecialState() {
        // True only for states 0 and 13.
        if (currentState != 0 && currentState != 13) {
            return false;
        }
        return true;
    }

    private static boolean shouldStabilize() {
        // && binds tighter than ||: bit 2 must be set, and then any of bit 4 clear, no escort, or
        // an escort mode other than 6 or 37 is enough.
        if ((brakeFlags & (1 << 2)) != 0 && ((brakeFlags & (1 << 4)) == 0 || escort == null
                || escort.mode != 6 && escort.mode != 37)) {
            return true;
        }
        return false;
    }

    private static int pickIdleState() {
        if (stageMode == 2) {
            return 31;
        }
        return lookupGroup(0);
    }

    private static int pickSteerState(int v) {
        if (stageMode == 2) {
            return 30;
        } else if (Math.abs(v) > 2176) {
            return 2;
        }
        return lookupGroup(1);
    }

    private boolean steerWithin(int baseMovement, int mult, boolean dir, boolean altKey) {
        int move = 1;
        int alt = 2;
        if (altKey) {
            move = 9;
            alt = 18;
        }

        // When both keys are held, each side wins only if velocity[2] is not already moving the
        // other way. At zero speed both tests pass and left wins because it is checked first.
        boolean left = isKeyPressed(move) && (!isKeyPressed(alt) || this.velocity[2] <= 0);
        boolean right = isKeyPressed(alt) && (!isKeyPressed(move) || this.velocity[2] >= 0);
        if (left) {
            this.facingLeft = true;
            // With dir set and the sprite still moving right, the upper bound stays at the current
            // positive speed instead of jumping to -baseMovement. Without dir the window is always
            // [-mult, -baseMovement].
            this.clampSpeed(-mult, this.velocity[2] > 0 && dir ? this.velocity[2] : -baseMovement);
            return true;
        } else if (right) {
            this.facingLeft = false;
            this.clampSpeed(this.velocity[2] < 0 && dir ? this.velocity[2] : baseMovement, mult);
            return true;
        }
        return false;
    }

    private boolean tryJumpStart() {
        // Needs bit 0 set with bits 6, 7 and 20 clear. Bit 20 is the isBoosting bit.
        if ((brakeFlags & 1) != 0 && (brakeFlags & 0xC0) == 0
                && (brakeFlags & 0x100000) == 0) {
            this.velocity[3] = 0x1400;
            this.setState(2);
            return true;
        }
        return false;
    }

    private boolean isBehindLeader() {
        // Compares against cursor, not leader. Only true in targetMode 1 when cursor lies on the
        // side this sprite faces; equal posX gives false.
        if (targetMode == 1) {
            if ((cursor.posX < this.posX) && this.facingLeft) {
                return true;
            } else if (cursor.posX > this.posX && !this.facingLeft) {
                return true;
            }
        }
        return false;
    }

    private boolean tryFinishLap() {
        if (isKeyPressed(128) && isBehindLeader()) {
            restoreSearch();
            enterCountdown();
            return true;
        }
        return false;
    }

    private boolean tryBlockRival() {
        if (isKeyPressed(128)) {
            if (hasSavedTarget()) {
                if (stageMode == 2) {
                    if (Game.rival != null && Game.rival.kind == 43) {
                        if (!facingLeft) {
                            Game.rival.runAction(0, 27, 0);
                            Game.rival.children[0].actionFlags &= ~4;
                            changeState(2, -1);
                        }
                    }
                    leader.launch(1, this.facingLeft ? -1 : 1);
                    target = null;
                    queueState(29, 0);
                    resetSearch();
                }
            } else {
                int nextState;
                if (targetMode == 2) {
                    restoreSearch();
                    leader.applyTargetEffect(this);
                    target = leader;
                    clearSteer();
                    clampSpeed(0, 0);
                    queueState(28, 0);
                    return true;
                }

                if (targetMode == 0) {
                    restoreSearch();
                    leader.updateApproach();
                    nextState = 16;
                } else {
                    if (isBehindLeader()) {
                        restoreSearch();
                        enterCountdown();
                        return true;
                    }
                    nextState = 5;
                }
                setState(nextState);
            }
            // Returns true whenever key 128 is held, even if a saved target outside stage mode 2
            // made nothing happen.
            return true;
        }
        return false;
    }

    private static boolean isBoosting() {
        if ((brakeFlags & 0x100000) != 0) {
            return true;
        }
        return false;
    }
}
