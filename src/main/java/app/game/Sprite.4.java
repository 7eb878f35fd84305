package app.game;

// A game object: position, motion, bounds, per-type behaviour and its state machines.
public final class Sprite {
    static Sprite current;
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
    public int energy;
    public int tint;
    public int mode;
    public int shieldLevel;
    private int idleCount;
    public int[] animFrames = null;
    public Sprite[] children = null;
    public int state;
    public int nextState;
    public int timer = 0;
    private int countdown = 0;
    private int auxCounter;
    private Sprite target;
    public int stateFlags = 1;
    static int frameCount;
    public int angle;
    public int layer;
    static int currentState = -1;
    static Sprite leader;
    static int baseX;
    static int baseY;
    static int baseY2;
    static int[] colorTable;
    static boolean inputLocked;
    static boolean paused;
    static boolean alive;
    static int lastInput = -1;
    static int lastModeG = -1;
    private static int idleLimit;
    private static boolean focused;
    private int actionFlags;
    private static int spawnCount;
    private static int spawnTotal;
    private static Sprite attacker;
    private static Sprite linked;
    private static int[] scratch = new int[4];
    int animation = -1;
    BitmapFont sprite;
    Sprite destination;
    private static Sprite[] pool = new Sprite[32];
    private static int poolCount = 0;
    private static int poolIndex;
    private static int keyCount = 0;
    private static int maxActive = 3;
    static int frameTicks;
    public static int[] dirTable = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
    byte[][] collisionMap;
    private static int tickCount = 0;
    static short[] shapeData;
    static byte[] tileData;
    public static short[] targetBounds = new short[4];
    private static int[] layout = new int[5];
    static int[] groupTable = {0, 2, 10, 6, 12, 5, 2, 19, 15, 9, 16, -1, 22, -1, 36, 35, 38, 2};
    static int[] axisTable = {25, 26, 27};
    static final int[][] animTable = {new int[0], {5569, 0}, {41975809, 0, 16641, 511, -2147483647, 0},
            {41975809, 0, 16641, 511}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};

    private void updateBehavior() {
        // Flag 16 is handled before the pause check, so it takes effect even while the game is
        // paused.
        if (checkFlag(16)) {
            sprite = Game.loadFont(10, 2);
            startEffect(7);
            return;
        }
        // Returning here before timer-- freezes all timers during a pause.
        if (Game.isPaused()) {
            return;
        }
        updateHitBox(getState(2), getState(3), getState(0), getState(1));
        timer--;
        switch (state) {
            case 0:
                actionFlags |= 0x1000000;
                actionFlags |= 2;
                setHorizontalPosition(-25600, 25600);
                setVerticalPosition(-25600, 25600);
                if (this.mode == 25) {
                    // ballistic throw that lands on the player
                    int flightTime = (1536 + Game.isqrt(-1536 * -1536 - 512 * (this.velocity[5] - Game.player.velocity[5])) + 128 << 8) / 256;
                    int distance = Game.clamp(Game.player.velocity[4] - this.velocity[4], -40960, 40960);
                    // distance is clamped to ±40960, so distance << 8 stays within ±10,485,760 and
                    // fits an int. For example, a distance of 12800 over a flightTime of 3200
                    // gives 12800 * 256 / 3200 = 1024.
                    this.velocity[2] = (distance << 8) / flightTime;
                    this.velocity[3] = -1536;
                    // The relational > binds tighter than !=, so this compares facingLeft with
                    // "player is to the right". The speed is mirrored whenever the two differ.
                    if (facingLeft != Game.player.posX > posX) {
                        this.velocity[2] = -this.velocity[2];
                    }
                    this.velocity[1] = 256;
                    setState(4, 0);
                    timer = 30;
                    state = 6;
                    return;
                }
                if (this.mode == 37) {
                    actionFlags |= 4;
                    int patternIndex = children[0].animFrames[5];
                    // children[0].animFrames[6] counts this sprite's live projectiles. Case 1
                    // decrements it and flags the owner when it reaches 0.
                    children[0].animFrames[6]++;
                    // Game.tick is used as a 1-based stage number, so it must be at least 1 here
                    // and wherever stagePatterns or maxSlots are indexed.
                    int stageIndex = Game.tick - 1;
                    // Only the head of a chain (countdown 0) picks a pattern. Followers inherit
                    // the choice through the shared children[0].animFrames[5].
                    if (countdown == 0) {
                        patternIndex = pickPattern(Game.stagePatterns[stageIndex], patternIndex);
                        children[0].animFrames[5] = patternIndex;
                    }
                    short[] pattern = Game.patterns[Game.stagePatterns[stageIndex][patternIndex]];
                    // A pattern is a chain of records: delay, kind, x speed, plus a y speed only
                    // when bit 0 of kind is set. The code reads the delay here and then points
                    // countdown at kind.
                    timer = pattern[countdown++];
                    // next skips kind and x speed, plus y speed for odd kinds, so it lands on the
                    // next record's delay. A value of 0 or less there ends the chain.
                    int next = countdown + 2;
                    if ((pattern[countdown] & 1) != 0) {
                        next++;
                    }
                    if (pattern[next] > 0) {
                        Sprite follower;
                        (follower = createSprite(69, posX, posY)).children[0] = children[0];
                        follower.countdown = next;
                    }
                    state = 4;
                    return;
                }
                if (this.mode == 27) {
                    this.velocity[2] = 0;
                    this.velocity[3] = 1152;
                    this.velocity[1] = 89;
                    setState(4, 0);
                    int floorY = findFloor(posX, posY, 8);
                    spawnAt(posX, 24, false);
                    setFrame(0);
                    spawnEffect(posX, floorY, 20);
                    state = 6;
                    return;
                }
                if (this.mode == 26) {
                    // The parentheses take the << 8 over the whole sum, so it cancels the / 256 as
                    // in mode 25. This throw adds 15360 to the height difference and has no +128
                    // term.
                    int flightTime = (2560 + Game.isqrt(-2560 * -2560 - 512 * (this.velocity[5] - Game.player.velocity[5] + 15360)) << 8) / 256;
                    int distance = Game.clamp(Game.player.velocity[4] - this.velocity[4], -40960, 40960);
                    this.velocity[2] = (distance << 8) / flightTime;
                    this.velocity[3] = -2560;
                    if (facingLeft != Game.player.posX > posX) {
                        this.velocity[2] = -this.velocity[2];
                    }
                    this.velocity[0] = 0;
                    this.velocity[1] = 256;
                    state = 6;
                    return;
                }
                state = 2;
                return;
            case 1:
                // Each projectile decrements the shared live count once, as it is released. Only
                // the last one raises the owner's flag.
                if (children != null && children[0] != null && --children[0].animFrames[6] == 0) {
                    children[0].addFlags(524288);
                }
                Game.releaseSprite(this);
                break;
            case 2:
                return;
            case 4:
                if (timer <= 0) {
                    int patternIndex = children[0].animFrames[5];
                    short[] pattern = Game.patterns[Game.stagePatterns[Game.tick - 1][patternIndex]];
                    // Even kinds launch straight out from the owner with no y speed or gravity.
                    // Odd kinds start 47 above it with the record's y speed and gravity 256.
                    if ((pattern[countdown] & 1) == 0) {
                        setPosition(children[0].posX << 8, children[0].posY << 8);
                        this.velocity[2] = pattern[countdown + 1];
                        this.velocity[3] = 0;
                        this.velocity[1] = 0;
                    } else {
                        // Subtraction binds tighter than <<, so this is (posY - 47) << 8.
                        setPosition(children[0].posX << 8, children[0].posY - 47 << 8);
                        this.velocity[2] = pattern[countdown + 1];
                        this.velocity[3] = pattern[countdown + 2];
                        this.velocity[1] = 256;
                    }
                    // The pattern sets only the speed's magnitude. The direction always points at
                    // the player at launch time.
                    this.velocity[2] = Math.abs(this.velocity[2]) * (posX < Game.player.posX ? 1 : -1);
                    flags |= 0x80;
                    setAction(13);
                    state = 6;
                    return;
                }
                break;
            case 5:
                this.velocity[0] = 1024;
                this.velocity[1] = -2048;
                setHorizontalPosition(0, 3072);
                setVerticalPosition(-6144, 0);
                return;
            case 6:
                if (this.mode == 25) {
                    if (timer < 0) {
                        state = 11;
                        clearBonus();
                        return;
                    }
                    if (!isInvulnerable() && overlaps(Game.player.bounds, bounds)) {
                        state = 11;
                        applyHit(this, 1);
                        setState(4, 1);
                        clearBonus();
                        return;
                    }
                    if (isBoosting()) {
                        // The sprite keeps bouncing only while both components are at least 768.
                        // Each bounce keeps 204/256 of x and reverses y at half. For example, y
                        // 1536 becomes -768, which bounces once more, then 384 ends it through
                        // clearBonus.
                        if (Math.abs(this.velocity[2]) >= 768 && Math.abs(this.velocity[3]) >= 768) {
                            this.velocity[2] = this.velocity[2] * 204 >> 8;
                            this.velocity[3] = -(this.velocity[3] * 128 >> 8);
                            return;
                        }
                        clearBonus();
                        return;
                    }
                    break;
                }
                if (this.mode == 37) {
                    int offset = posX - Game.cameraX;
                    boolean outOfView;
                    if (children[0].posX > Game.player.posX) {
                        outOfView = offset < -120;
                    } else {
                        outOfView = offset > 120;
                    }
                    boolean stopped = false;
                    boolean hitPlayer = false;
                    if (hasStatus(2048)) {
                        stopped = true;
                    }
                    if (outOfView) {
                        state = 1;
                    } else if (!collidesWith(Game.player) && (stateFlags & 4) == 0 && (stateFlags & 8) == 0) {
                        if (isBoosting()) {
                            if (Math.abs(this.velocity[3]) < 768) {
                                this.velocity[3] = 0;
                            }
                            // Multiplying by 256 and shifting by 8 leaves the value unchanged, so
                            // only the y reversal and the small-speed zeroing have an effect.
                            this.velocity[2] = this.velocity[2] * 256 >> 8;
                            this.velocity[3] = -(this.velocity[3] * 256 >> 8);
                        }
                    } else {
                        stopMotion();
                        stopped = true;
                        if ((stateFlags & 8) != 0) {
                            Game.player.receiveHit(1, 25, 0);
                        } else if (!isShielded() || Game.player.facingLeft != posX < Game.player.posX) {
                            hitPlayer = true;
                            applyHit(this, 1);
                        }
                    }
                    if (stopped) {
                        if (posX > Game.player.posX) {
                            setHorizontalPosition(0, 0);
                        }
                        this.velocity[3] = 2048;
                        setVerticalPosition(0, 2048);
                        state = 11;
                        if (!hitPlayer) {
                            int patternIndex = children[0].animFrames[5];
                            short[] pattern = Game.patterns[Game.stagePatterns[Game.tick - 1][patternIndex]];
                            // Bit 1 of the record's kind spawns a spark, but only when the
                            // projectile stopped without hitting the player.
                            if ((pattern[countdown] & 2) != 0) {
                                Sprite spark;
                                (spark = createSprite(8, posX, posY)).ensureVelocity();
                                spark.actionFlags = 16777217;
                            }
                        }
                    }
                    // The range check runs only while the projectile is still in flight and is not
                    // the leader.
                    if (state == 6 && leader != this) {
                        attackIfInRange();
                    }
                    return;
                }
                if (this.mode == 27) {
                    if (overlaps(Game.player.bounds, bounds)) {
                        state = 1;
                        applyHit(this, 1);
                        resetSearch();
                        return;
                    }
                    if (isBoosting()) {
                        clearAction();
                        clearBonus();
                        state = 11;
                        return;
                    }
                    break;
                }
                if (this.mode == 26) {
                    if (overlaps(Game.player.bounds, bounds)) {
                        state = 1;
                        Game.player.takeHit(this, 1, false);
                        return;
                    }
                    if (isBoosting()) {
                        state = 1;
                        return;
                    }
                    break;
                }
                if (isBoosting()) {
                    endRound(attacker == Game.player);
                    return;
                }
                break;
            case 11:
                if (this.mode != 25 && this.mode != 27) {
                    if (this.mode == 37) {
                        if (isBoosting()) {
                            clearBonus();
                        }
                        if (animation != 14) {
                            setAction(14);
                        } else if (isFinished()) {
                            flags &= ~0x80;
                            state = 1;
                        }
                    } else {
                        clearBonus();
                        if (animation != 2) {
                            computeBounds(bounds, bufferA);
                            if (overlaps(Game.player.bounds, bounds)) {
                                Game.player.knockBack(5120, 0, 1, false);
                            }
                        }
                        if (isFinished()) {
                            state = 1;
                        }
                    }
                } else {
                    // State slot 4 is a one-hit latch. Mode 25 clears it at launch and sets it on
                    // the first hit, so the player takes damage at most once per throw.
                    if (!isInvulnerable() && overlaps(Game.player.bounds, hitBox) && getState(4) == 0 && animation != 26) {
                        applyHit(this, 1);
                        setState(4, 1);
                    }
                    if (animation == 25) {
                        if (isFinished()) {
                            setAction(26);
                            // At most 3 extra spawns are counted on the bonus sprite's
                            // animFrames[29], however many blocks finish.
                            if (this.mode == 27 && animFrames[6] == 1 && Game.bonusSprite.animFrames[29] < 3) {
                                Game.bonusSprite.animFrames[29]++;
                                createSprite(8, posX, posY);
                            }
                        }
                    } else if (animation == 26) {
                        if (isFinished()) {
                            Game.releaseSprite(this);
                        }
                    } else {
                        sprite = Game.loadFont(10, 2);
                        setAction(25);
                    }
                }
                actionFlags &= ~4;
                return;
            default:
                break;
        }
    }

    private void endRound(boolean byPlayer) {
        clearAction();
        // The animation is captured before setAction below replaces it, so the check reflects the
        // stage the round ended in.
        boolean firstStage = animation == 1;
        state = 11;
        if (firstStage) {
            if (byPlayer) {
                state = 1;
            } else {
                setAction(2);
            }
            if (linked != null) {
                linked.addFlags(65536);
            }
        } else {
            sprite = Game.loadFont(10, 2);
            setAction(8);
            Game.playSound(13);
        }
        if (byPlayer) {
            Game.player.takeHit(this, 1, true);
        }
        flags &= ~0x800;
    }

    private void startMove(int times, int armSx, int armSy, int dirF) {
        if (state == 0) {
            // A sprite still in state 0 runs its setup first, so forcing state 6 does not skip it.
            updateBehavior();
        }
        clearBonus();
        state = 6;
        moveToward(times, armSx, armSy, dirF);
    }

    private void attackIfInRange() {
        if (Game.player.hitBox != null && overlaps(bounds, Game.player.hitBox)) {
            trackNearest(this, 1);
        }
    }

    private void buildWaypoints() {
        selectShape(findShapeKey(getState(0)));
        int count = 0;
        int nextKey;
        do {
            loadShape(idleCount);
            // Each waypoint packs x into the high 16 bits and y into the low 16 bits, for example
            // (300, 120) becomes 19660920. y must lie in 0..65535 for the & 0xffff unpacking to
            // return it.
            animFrames[12 + count] = (layout[0] << 16) + layout[1];
            count++;
            if ((nextKey = findShapeKey(layout[2])) != -1) {
                selectShape(nextKey);
            }
        } while (nextKey != -1);
        // The waypoints start at index 12, and indices 27, 28 and 30 hold other counters, so at
        // most 15 waypoints fit without overlap. The loop stops only when findShapeKey returns -1.
        animFrames[9] = count;
    }

    private void setTimer(int ticks) {
        this.timer = ticks;
        // animFrames[30] keeps the start value, so animFrames[30] - timer gives the ticks elapsed
        // (see the >= 18 check in state 4).
        animFrames[30] = ticks;
    }

    private void resetCooldown() {
        timer = 60;
        resetCounters();
        startTimedAction(6, 7, false);
        startAction(12, 11, 57344);
    }

    private void updateAiState() {
        // State 30 freezes the sprite. Its counters and range check do not run.
        if (state != 30 && !Game.isPaused()) {
            timer--;
            countdown--;
            // 0 while near the left anchor, 1 otherwise
            int side = Math.abs(posX - animFrames[5]) < 227 ? 0 : 1;
            attackIfInRange();
            switch (state) {
                case 0:
                    {
                        Game.bonusSprite = this;
                        actionFlags = 16777222;
                        clearBonus();
                        animFrames[28] = 0;
                        buildWaypoints();
                        // This loop body runs exactly once, for slot 5.
                        for (int index = 5; index <= 5; index++) {
                            int slot;
                            if ((slot = Game.findSlot(getState(5))) != -1) {
                                setState(5, slot);
                            }
                        }
                        // The two children are created only once. Both share the anchors, and each
                        // points back at this sprite through children[0].
                        if (children[0] == null) {
                            animFrames[5] = posX - 455;
                            animFrames[6] = posX;
                            children[0] = Game.spawnSprite(getState(6));
                            children[1] = Game.spawnSprite(getState(7));
                            children[0].actionFlags = 4;
                            children[1].actionFlags = 4;
                            children[0].flags |= 0xa0000;
                            children[1].flags |= 0xa0000;
                            children[0].animFrames[5] = children[1].animFrames[5] = animFrames[5];
                            children[0].animFrames[6] = children[1].animFrames[6] = animFrames[6];
                            children[0].children[0] = this;
                            children[1].children[0] = this;
                            children[0].facingLeft = true;
                        }
                        flags |= 0x20000;
                        countdown = 60;
                        setTimer(6);
                        setAction(0);
                        state = 4;
                        return;
                    }
                case 1:
                    if (isFinished()) {
                        enterDeadState();
                        setPosition(-256, -256);
                        return;
                    }
                    break;
                case 3:
                    {
                        boolean xReached = clampX(animFrames[0], false);
                        boolean yReached = clampY(animFrames[1], false);
                        if (xReached && yReached) {
                            clearBonus();
                            if (nextState == 29) {
                                state = nextState;
                                // Running the new state at once means this tick decrements timer
                                // and countdown a second time.
                                updateAiState();
                                return;
                            }
                            actionFlags &= ~0x40;
                            setAction(0);
                            facingLeft = side == 0;
                            // -10000 is a sentinel for an immediate chained attack. It is left
                            // alone here and only replaced when it is not active. animFrames[27]
                            // counts the remaining quick repeats.
                            if (countdown > -10000) {
                                if (animFrames[27]-- > 0) {
                                    countdown = -10000;
                                } else if (animFrames[28] == 0) {
                                    countdown = 60;
                                } else {
                                    countdown = 36;
                                }
                            }
                            // setTimer records 1000 while the real timer is 6, so the elapsed-time
                            // check in state 4 passes immediately.
                            setTimer(1000);
                            timer = 6;
                            state = nextState;
                            return;
                        }
                        break;
                    }
                case 4:
                    if (buttonHeld(256) && side == 0) {
                        if (countdown <= 0) {
                            setFlag(256);
                            fireShot(5);
                            countdown = 60;
                            setTimer(18);
                            return;
                        }
                        if (canDodge()) {
                            setAction(4);
                            state = 23;
                            return;
                        }
                        break;
                    }
                    if (countdown <= 0 && Math.abs(posX - Game.player.posX) < 227) {
                        // countdown falls below -10000 only after the sentinel was set and at
                        // least one tick has passed.
                        if (countdown < -10000 && animFrames[30] - timer >= 18) {
                            children[side].addFlags(8);
                        }
                        setAction(3);
                        state = 22;
                        return;
                    }
                    if (canDodge()) {
                        setAction(4);
                        state = 23;
                        return;
                    }
                    if (timer <= 0) {
                        setAction(1);
                        state = 24;
                        return;
                    }
                    break;
                case 9:
                    if (isBoosting()) {
                        clearBonus();
                        if (nextState == 21) {
                            resetCooldown();
                        } else {
                            setAction(0);
                            facingLeft = side == 0;
                        }
                        state = nextState;
                        return;
                    }
                    break;
                case 21:
                    // Above 2 frame ticks, the shot attempt is skipped and the wait ends at once.
                    if (frameTicks <= 2) {
                        if (tryFire(7, 8, 9, 9)) {
                            resetSearch();
                            children[0].flags &= ~0xa0;
                            children[1].flags &= ~0xa0;
                            return;
                        }
                    } else {
                        timer = 0;
                    }
                    if (timer > 0) {
                        attackIfInRange();
                    }
                    if (timer <= 0) {
                        countdown = -10000;
                        actionFlags |= 0x40;
                        facingLeft = side != 1;
                        startTimedAction(3, 2, false);
                        clearAction();
                        animFrames[11] = side == 1 ? -1 : 1;
                        // Moving with direction -1 starts 4 from the end, otherwise at index 3.
                        // State 29 then walks the waypoints toward the other end.
                        animFrames[10] = animFrames[11] == -1 ? animFrames[9] - 4 : 3;
                        int pointX = animFrames[12 + animFrames[10]] >> 16;
                        int pointY = animFrames[12 + animFrames[10]] & 0xffff;
                        // The target is the waypoint offset 18 sideways and 83 down, for example
                        // (300, 120) with direction -1 becomes (318, 203).
                        int targetX = pointX - (animFrames[11] == -1 ? 1 : -1) * -18;
                        int targetY = pointY - -83;
                        animFrames[0] = targetX << 8;
                        animFrames[1] = targetY << 8;
                        nextState = 29;
                        state = 3;
                        return;
                    }
                    if (destination == null) {
                        startAction(10, 11, 0);
                        return;
                    }
                    break;
                case 22:
                    if (isFinished()) {
                        animFrames[11] = side == 1 ? -1 : 1;
                        animFrames[10] = animFrames[11] == -1 ? 0 : animFrames[9] - 1;
                        int pointX = animFrames[12 + animFrames[10]] >> 16;
                        int pointY = animFrames[12 + animFrames[10]] & 0xffff;
                        setPosition(pointX - (animFrames[11] == -1 ? 1 : -1) * -18 << 8, pointY - -83 << 8);
                        clearBonus();
                        setHorizontalPosition(-10000, 10000);
                        setVerticalPosition(-10000, 10000);
                        setAction(2);
                        countdown = 0;
                        state = 29;
                        actionFlags |= 0x40;
                        return;
                    }
                    break;
                case 23:
                    if (isFinished()) {
                        velocity[2] = side == 0 ? 2304 : -2304;
                        velocity[3] = -1536;
                        velocity[0] = 0;
                        velocity[1] = 256;
                        setHorizontalPosition(-10000, 10000);
                        setVerticalPosition(-10000, 10000);
                        setAction(5);
                        animFrames[28]++;
                        // The quick-repeat count grows with each dodge but is capped at 3.
                        animFrames[27] = animFrames[28] < 4 ? animFrames[28] : 3;
                        nextState = 21;
                        state = 9;
                        return;
                    }
                    break;
                case 24:
                    if (canDodge()) {
                        setAction(4);
                        state = 23;
                        return;
                    }
                    if (isFinished()) {
                        setAction(0);
                        children[side].addFlags(8);
                        setTimer(18);
                        state = 4;
                        return;
                    }
                    break;
                case 29:
                    {
                        // step to the next waypoint, or back to the anchor at either end
                        animFrames[10] += animFrames[11] == -1 ? 1 : -1;
                        int pointX;
                        int pointY;
                        int steps;
                        // Once the index runs past either end of the waypoints, the sprite returns
                        // beside the matching child, 28 outside it, in a single step.
                        if (animFrames[10] != animFrames[9] && animFrames[10] != -1) {
                            int direction = animFrames[11] == -1 ? 1 : -1;
                            pointX = (animFrames[12 + animFrames[10]] >> 16) - direction * -18;
                            pointY = (animFrames[12 + animFrames[10]] & 0xffff) - -83;
                            // The step count is 1 for every 13 units of horizontal distance, for
                            // example 130 units gives 10 steps.
                            steps = Math.abs((animFrames[12 + animFrames[10]] >> 16) - posX) / 13;
                            nextState = 29;
                        } else {
                            pointX = side == 0 ? children[0].posX - 28 : children[1].posX + 28;
                            pointY = children[0].posY;
                            steps = 1;
                            nextState = 4;
                        }
                        animFrames[0] = pointX << 8;
                        animFrames[1] = pointY << 8;
                        // velocity[4] and [5] hold the position scaled by 256, the same scale as
                        // the targets in animFrames[0] and [1].
                        velocity[2] = (animFrames[0] - velocity[4]) / steps;
                        velocity[3] = (animFrames[1] - velocity[5]) / steps;
                        state = 3;
                        return;
                    }
                default:
                    break;
            }
            return;
        }
    }

    private boolean canDodge() {
        if (currentState == 5) {
            int distance = Math.abs(Game.player.posX - posX);
            boolean nearLeft = Math.abs(posX - animFrames[5]) < 227;
            if (distance < 103 && Game.player.facingLeft == nearLeft) {
                // This check has a side effect: a true result also sets flag 256.
                setFlag(256);
                return true;
            }
        }
        return false;
    }

    private void updateChargeState() {
        timer--;
        countdown--;
        switch (state) {
            case 0:
                {
                    setAction(10);
                    state = 4;
                    loadArea(findPath(getState(0)));
                    // These two lines turn targetBounds from x, y, width, height into left, top,
                    // right, bottom.
                    targetBounds[2] = (short) (targetBounds[0] + targetBounds[2]);
                    targetBounds[3] = (short) (targetBounds[1] + targetBounds[3]);
                    if (posX < targetBounds[0]) {
                        bounds[2] = targetBounds[0];
                        return;
                    }
                    bounds[0] = targetBounds[2];
                    return;
                }
            case 4:
                if ((stateFlags & 8) != 0) {
                    stateFlags &= ~8;
                    startTimedAction(11, 10, false);
                    timer = 16;
                    state = 20;
                    return;
                }
                break;
            case 20:
                if (timer <= 0) {
                    // The block count is animFrames[28] + 3, capped by the stage's maxSlots.
                    int count = children[0].animFrames[28] + 3 < Game.maxSlots[Game.tick - 1] ? children[0].animFrames[28] + 3 : (int) Game.maxSlots[Game.tick - 1];
                    // Blocks keep 65 (28 + 37) clear of each anchor.
                    int left = animFrames[5] + 28 + 37;
                    int right = animFrames[6] - 28 - 37;
                    boolean special = Game.randomInt(100) < Game.chanceTable[Game.tick - 1];
                    int pick = Game.randomInt(count);
                    // count must be at least 2 here. With a span of 455, left to right is 325, so
                    // three blocks allow a maxSpace of 162, and every gap is at least 55.
                    int maxSpace = (right - left) / (count - 1);
                    int[] offsets;
                    (offsets = new int[count])[0] = 0;
                    for (int index = 1; index < count; index++) {
                        offsets[index] = offsets[index - 1] + 55 + Game.randomInt(maxSpace - 55);
                    }
                    // The start is chosen so that the last block still ends before right.
                    int startX = left + Game.randomInt(right - left - offsets[count - 1]);
                    for (int index = 0; index < count; index++) {
                        Sprite block = createSprite(67, offsets[index] + startX, posY - 50 - Game.randomInt(50));
                        block.flags |= 0x20000;
                        // When special is rolled, exactly one block, the one at index pick, is
                        // marked with 1.
                        block.animFrames[6] = special && index == pick ? 1 : 0;
                    }
                    state = 4;
                    return;
                }
                // The effect starts once, 8 ticks before the blocks drop. Bit 0 of the mask
                // mirrors it for a left-facing sprite.
                if (timer == 8) {
                    int actionMask = 57344;
                    if (facingLeft) {
                        actionMask |= 1;
                    }
                    startActionAt(36, posX, posY, 11, actionMask);
                }
                break;
            default:
                break;
        }
    }

    private void tryRespawn() {
        if (mode == 0) {
            int floorY = findFloor(posX, posY, 8);
            saveFrame(posX, floorY, 0);
        }
    }

    final void finishFrame() {
        tryRespawn();
        Game.flushAll();
        Game.refresh();
        Game.updateAll();
    }

    private void resetToIdle() {
        setAction(1);
        state = 6;
    }

    final void setTint(int high, int low) {
        // This takes the top 8 bits from high and the low 24 bits from low, for example 0xFF000000
        // and 0x123456 give 0xFF123456.
        tint = high & ~0xffffff | low & 0xffffff;
    }

    final boolean isSpecialReady() {
        if (mode == 2) {
            if (getParam(12) == 5) {
                return true;
            }
            return false;
        }
        return false;
    }
}
