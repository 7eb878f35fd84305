package app.game;

public final class Sprite {
    static Sprite current;
    static short[] bufferA;
    static short[] bufferB;
    static short[] bufferC;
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
    private short[] boundsCopy;
    public int state;
    public int nextState;
    public int timer = 0;
    private int countdown = 0;
    private int direction;
    public int stateFlags = 1;
    static int frameCount;
    static int globalBits;
    public int aimX;
    public int aimY;
    public int baseY2;
    public int endRow;
    public int[] ammo;
    static int[] params;
    static int currentState;
    static int count;
    static int collisionFlags;
    static int countdown2;
    static Sprite leader;
    static int initialState;
    static Sprite cursor;
    static int bestDistance;
    static int baseX;
    static int baseY;
    static int bonusD;
    static boolean paused;
    static boolean debugMode;
    private short[] boundsNow = new short[4];
    private static boolean buttonHeld;
    private int actionFlags;
    private static Sprite escort;
    private static Sprite backKart;
    int lastAction = -1;
    int edgeLeft;
    int checkpointStep;
    int drawFlags;
    int facingBits;
    BitmapFont sprite;

    public static int[] dirTable;
    static short[] auxBuffer;
    static byte[] byteBuffer;
    static int counter;
    private static short[] chanceTableA;
    public static short[] scratch2;
    private static int[] shapeKeys;
    private static int[] cosTable;
    private static int[] layout;
    static int[] slotTable;
    private static boolean isInFrontLane(final Sprite sprite) {
        sprite.readBounds(sprite.boundsNow);
        if (!containsPoint(sprite.boundsNow, Game.player.bounds[0], Game.player.posY) && !containsPoint(sprite.boundsNow, Game.player.bounds[2], Game.player.posY)) {
            return false;
        }
        return Game.player.posY <= sprite.boundsNow[1];
    }
    
    private static boolean isInLane(final Sprite sprite) {
        sprite.readBounds(sprite.boundsNow);
        return containsPoint(sprite.boundsNow, Game.player.posX, Game.player.posY) && Game.player.posY <= sprite.boundsNow[1];
    }
    
    private static boolean isOnTrackSpan(final Sprite sprite) {
        sprite.readBounds(sprite.boundsNow);
        return containsPoint(sprite.boundsNow, Game.player.bounds[0], Game.player.bounds[3]) && containsPoint(sprite.boundsNow, Game.player.bounds[2], Game.player.bounds[3]);
    }
    
    private static boolean isBelowLine(final Sprite sprite) {
        sprite.readBounds(sprite.boundsNow);
        return containsPoint(sprite.boundsNow, Game.player.posX, Game.player.bounds[1]);
    }
    
    private static boolean isOverlapping2(final Sprite sprite) {
        sprite.readBounds(sprite.boundsNow);
        // Samples the middle and both corners of the player's top edge. The corners are inset by 1
        // so a box that merely touches does not count.
        return containsPoint(sprite.boundsNow, Game.player.posX, Game.player.bounds[1]) || containsPoint(sprite.boundsNow, Game.player.bounds[0] + 1, Game.player.bounds[1]) || containsPoint(sprite.boundsNow, Game.player.bounds[2] - 1, Game.player.bounds[1]);
    }
    
    private static boolean isWithinSpan(final Sprite sprite) {
        return containsPoint(sprite.boundsNow, Game.player.bounds[0], Game.player.bounds[1]) && containsPoint(sprite.boundsNow, Game.player.bounds[2], Game.player.bounds[1]);
    }
    
    private void handleAction(final Sprite sprite) {
        switch (sprite.mode) {
            case 0: {
                if ((this.flags & 0x40000000) != 0x0) {
                    // Mode 0 pushes the other sprite only while flag 0x40000000 is set.
                    sprite.aimAt(this, 1, false);
                }
                this.onDone();
                break;
            }
            case 6: {
                sprite.addFlags(8);
                break;
            }
        }
    }
    
    private void setModeFlags(final int n, final boolean b) {
        // With b false, the top byte of state is kept and n is ORed into the low bits. The high
        // bit marks the pending phase, and the low 24 bits hold the state code switched on in
        // updateState.
        this.state = (b ? n : ((this.state & 0xFF000000) | n));
    }
    
    private void markPending() {
        this.advanceIfPending();
    }
    
    // Linear search of the saved key table; -1 when the key is not stored.
    private static int findKey(final int n) {
        for (int i = 0; i < Sprite.counter; ++i) {
            // Keys match on their low 16 bits only, so energies differing only above bit 15 share
            // one entry.
            if ((Sprite.auxBuffer[i] & 0xFFFF) == (n & 0xFFFF)) {
                return i;
            }
        }
        return -1;
    }
    
    private void saveKeyValue() {
        int n;
        // An unknown key is appended, and its direction is written at the same index. byteBuffer
        // stays parallel to auxBuffer.
        if ((n = findKey(this.energy)) == -1) {
            n = Sprite.counter;
            Sprite.auxBuffer[Sprite.counter++] = (short)(this.energy & 0xFFFF);
        }
        Sprite.byteBuffer[n] = (byte)this.direction;
    }
    
    private void loadValue() {
        int n;
        if ((n = findKey(this.energy)) != -1) {
            this.direction = Sprite.byteBuffer[n];
        }
    }
    
    private void updateByMode() {
        switch (this.state) {
            case 0: {
                this.loadValue();
                this.state = 2;
                Game.setBounds(3, 22, this.bounds);
                break;
            }
            case 3: {
                if (this.direction == -1) {
                    if (this.posX > this.aimY) {
                        // Distance is passed in 8-bit fixed point. The sign sends the sprite
                        // toward aimY, and when it gets there finishSwap reverses the sprite.
                        this.velocity[2] = -Game.tileDistance(1280, 0, this.posX - this.aimY << 8);
                        this.applyVelocity(this.velocity[2], -this.velocity[2]);
                        return;
                    }
                }
                else if (this.posX < this.aimY) {
                    this.velocity[2] = Game.tileDistance(1280, 0, this.aimY - this.posX << 8);
                    this.applyVelocity(-this.velocity[2], this.velocity[2]);
                    return;
                }
                this.finishSwap();
                this.clearMotion();
                break;
            }
        }
    }
    
    final void syncBox() {
        if (this.mode == 14) {
            Game.setBounds(3, -1, this.bounds);
        }
    }
    
    private void finishSwap() {
        this.state = 2;
        // The box is passed with -1 before it is moved and with 22 after, so each call sees the
        // matching box.
        Game.setBounds(3, -1, this.bounds);
        this.posX = this.aimY;
        final int boundsWidth = this.boundsWidth();
        this.bounds[0] = (short)(this.posX - (boundsWidth >> 1));
        this.bounds[2] = (short)(this.bounds[0] + boundsWidth);
        Game.setBounds(3, 22, this.bounds);
        // aimX and aimY swap, and direction flips, so the sprite shuttles between the two points.
        this.aimY = this.aimX;
        this.aimX = this.posX;
        this.direction = -this.direction;
    }
    
    private void checkJump(final int n) {
        if ((n & 0x10) != 0x0 && Sprite.currentState == 5) {
            // Starts only when the sprite is beside the player, heading away from the player, and
            // has not yet reached aimY. Its direction is saved under energy so loadValue can
            // restore it when the sprite restarts at state 0.
            if ((this.isLeftOf(Game.player) && this.direction == -1 && this.posX > this.aimY) || (this.isRightOf(Game.player) && this.direction == 1 && this.posX < this.aimY)) {
                this.state = 3;
                this.saveKeyValue();
                Game.setBounds(3, -1, this.bounds);
                Game.player.clearMotion();
                Game.player.setState(0);
                Game.player.queueState(40, 0);
            }
        }
    }
    
    private boolean isLeftOf(final Sprite sprite) {
        return this.bounds[2] <= sprite.bounds[0];
    }
    
    private boolean isRightOf(final Sprite sprite) {
        return this.bounds[0] >= sprite.bounds[2];
    }
    
    private void updateState() {
        if (isOverlapping2(this)) {
            escort = Game.player;
            Game.player.aimAt(this, 1, false);
        }
        switch (this.state & 0xFFFFFF) {
            case 0: {
                this.actionFlags = 16778052;
                this.baseY2 = this.bounds[1];
                this.enterIdle();
                return;
            }
            case 2: {
                if ((this.state & Integer.MIN_VALUE) != 0x0 && (this.state & 0xFFFFFF) != 0x9) {
                    --this.countdown;
                    if (this.countdown <= 0) {
                        this.finishRace();
                        return;
                    }
                }
                return;
            }
            case 4: {
                return;
            }
            case 9: {
                if (this.isFinished()) {
                    this.startCountdown();
                    return;
                }
                break;
            }
            case 18: {
                if (--this.countdown < 0) {
                    this.startFinish();
                    return;
                }
                return;
            }
            case 19: {
                if (this.isFinished()) {
                    this.enterIdle();
                    return;
                }
                break;
            }
            default: {
                return;
            }
        }
        this.followPath();
    }
    
    private void finishRace() {
        this.applyForce(-2560, 2560);
        this.setModeFlags(9, true);
        this.clearMotion();
        this.setStateWithPhase(2);
    }
    
    private void startCountdown() {
        this.setStateWithPhase(3);
        Game.placeSprite(this.sprite, this.lastAction, this.edgeLeft);
        this.posY = this.baseY2 + Game.offsets[3];
        this.resizeBounds(Game.offsets[2], Game.offsets[3]);
        this.countdown = (this.getState(1) * 12 + 500) / 1000;
        this.setModeFlags(18, true);
    }
    
    private void startFinish() {
        this.setStateWithPhase(4);
        Game.placeSprite(this.sprite, this.lastAction, this.edgeLeft);
        this.posY = this.baseY2 + Game.offsets[3];
        this.resizeBounds(Game.offsets[2], Game.offsets[3]);
        this.setModeFlags(19, true);
    }
    
    private void moveBox(final int n, final int n2) {
        this.bounds[0] += n;
        this.bounds[1] += n2;
        this.bounds[2] += n;
        this.bounds[3] += n2;
    }
    
    private void followPath() {
        Game.placeSprite(this.sprite, this.lastAction, this.edgeLeft);
        this.posY = this.baseY2 + Game.offsets[3];
        this.moveBox(0, Game.offsets[3] - this.boundsHeight());
        this.resizeBounds(Game.offsets[2], Game.offsets[3]);
    }
    
    private void enterIdle() {
        // Same 12/1000 scaling with rounding to nearest: 1000 gives 12 ticks.
        this.countdown = (this.getState(0) * 12 + 500) / 1000;
        this.state = 2;
        this.setStateWithPhase(0);
    }
    
    // Keeps the group of five actions and selects the phase inside it.
    private void setStateWithPhase(final int n) {
        // Example: lastAction 13 with n = 2 gives 10 + 2 = 12.
        this.setAction(this.lastAction - this.lastAction % 5 + n);
    }
    
    private void advanceIfPending() {
        // Runs only once per cycle. Setting the high bit stops a second call from advancing the
        // action again. The countdown in updateState case 2 also runs only while the bit is set.
        if ((this.state & Integer.MIN_VALUE) == 0x0 && (this.state & 0xFFFFFF) == 0x2) {
            this.state |= Integer.MIN_VALUE;
            this.setAction(this.lastAction + 1);
        }
    }
    
    private void checkPlayerTouch() {
        if (this.state == 0) {
            this.prepare();
            this.state = 2;
        }
        // The player must be at or above posY, overlapping, and not moving upward.
        if (Game.player.posY <= this.posY && overlaps(this.bounds, Game.player.bounds) && Game.player.velocity[3] >= 0) {
            this.setAction(1);
            final short state = this.getState(0);
            Game.queueSound(22);
            final int n;
            // Vertical middle of the box relative to posY. Example: top 80, bottom 100, posY 100
            // gives -10, sent as -2560 in fixed point.
            final int n2 = ((n = this.bounds[3] - this.bounds[1]) >> 1) + this.bounds[1] - this.posY;
            Game.player.setTarget(0, n2 << 8);
            Game.player.configureDrop(state == 0 || !checkGroup(27));
        }
        if (this.lastAction == 1 && this.isFinished()) {
            this.setAction(0);
        }
    }
    
    private void updateDecision() {
        this.flags &= 0xFFFFFF7F;
        boolean b = false;
        final boolean withinSpan = containsPoint(this.bounds, Game.player.posX, Game.player.posY - (Game.player.boundsHeight() >> 1));
        if (this.state == 6) {
            // State 6 waits while the game is paused, then replays the cue and returns to state 2.
            if (!Game.isPaused()) {
                Game.queueCue(this.getState(3));
                this.state = 2;
                return;
            }
        }
        else {
            final short state = this.getState(2);
            if (withinSpan) {
                // 99999 means no random roll is made
                int rollScale = 99999;
                switch (state) {
                    case 0: {
                        b = true;
                        break;
                    }
                    case 1: {
                        rollScale = 327712;
                        break;
                    }
                    case 2: {
                        if (Game.player.velocity[3] == 0 && (Sprite.currentState == 0 || Sprite.currentState == 6)) {
                            rollScale = 16388;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        b = hasSharedFlag(1);
                        break;
                    }
                    case 5: {
                        b = !this.facingLeft;
                        break;
                    }
                    case 6: {
                        b = (Sprite.currentState == 5);
                        break;
                    }
                    case 7: {
                        final boolean b2 = Sprite.currentState == 10;
                        b = b2;
                        break;
                    }
                }
                if (rollScale != 99999) {
                    b = Game.rollChance(rollScale);
                    if (b) {
                        Game.flashScreen();
                    }
                }
            }
            else if (state == 4) {
                b = this.facingLeft;
            }
            // facingLeft holds whether the player was inside on the previous call. Mode 5 fires
            // only when the player enters, and mode 4 only when the player leaves, so it must be
            // updated after both checks.
            this.facingLeft = withinSpan;
            if (b) {
                final short state2 = this.getState(5);
                if (state2 != 1 || Game.hasKey) {
                    if (isQueueEmpty()) {
                        return;
                    }
                    if (Game.isPaused()) {
                        return;
                    }
                    Game.startCue(this.getState(3));
                    this.state = 6;
                    final short state3 = this.getState(4);
                    // Scales the stored value by 12/1000 and rounds to the nearest tick. Examples:
                    // 250 gives 3 and 40 gives 0. A negative value such as -1 also gives 0, which
                    // then falls through to the sound and startTimed(-1) below.
                    final int ticks = (state3 * 12 + 500) / 1000;
                    if (ticks > 0) {
                        this.startTimed(ticks);
                        return;
                    }
                    if (state3 >= 0) {
                        return;
                    }
                    Game.playSound(this.energy, 160);
                    this.startTimed(-1);
                }
            }
        }
    }
    
    private void stepMove() {
        final short state;
        final short state2;
        // Advances by half the stored width and the full stored height after setting the box.
        this.setBounds(this.bounds, this.posX, this.posY, this.posX + (state = this.getState(0)), this.posY + (state2 = this.getState(1)));
        this.posX += state >> 1;
        this.posY += state2;
        this.storeState(3, Game.cellCode(this.getState(3)));
        Game.queueCue(this.getState(3));
        this.state = 2;
    }
    
    private void checkChase() {
        if (isSuspended()) {
            return;
        }
        if (this.isPhaseZero() && !this.hasNoTarget() && isOnTrackSpan(this)) {
            this.engage(this, 3);
            return;
        }
        if (!this.hasNoTarget() && isWithinSpan(this)) {
            this.engage(this, 3);
            restoreSearch();
            Sprite.leader.triggerEvent(0);
            this.setLimit(Integer.MAX_VALUE);
        }
    }
    
    private boolean isPhaseZero() {
        return this.lastAction == 0;
    }
    
    private boolean hasNoTarget() {
        return this.getState(0) == -1;
    }
    
    private void moveTo(final int n, final int n2) {
        this.setPositionFixed(n << 8, n2 << 8);
        if (this == Game.player) {
            Game.player.finishRound();
            this.setState(0);
        }
    }
    
    private void placeRelativeTo(final Sprite sprite, final int n) {
        Sprite sprite2;
        int n2;
        int n3;
        if (this.isPhaseZero()) {
            if (n != 0) {
                sprite2 = sprite;
                n2 = this.posX << 8;
                n3 = this.posY - this.boundsHeight();
            }
            else {
                sprite2 = sprite;
                n2 = this.posX << 8;
                n3 = this.posY + (sprite.boundsHeight() - this.boundsHeight() + 1);
            }
        }
        else if (n == 0) {
            sprite2 = sprite;
            n2 = this.posX << 8;
            n3 = this.posY;
        }
        else {
            sprite2 = sprite;
            n2 = this.posX << 8;
            n3 = this.posY + (sprite.boundsHeight() + 1);
        }
        sprite2.setPositionFixed(n2, n3 << 8);
        Game.needsRedraw = true;
    }
    
    private void triggerEvent(final int n) {
        Game.queueSound(10);
        Game.player.clearMotion();
        Game.player.setState(0);
        Game.needsRedraw = true;
        Game.player.flags |= 0x200000;
        Sprite sprite;
        int n2;
        int n3;
        // Phase zero focuses on the top edge and other phases on the bottom, and the two swap
        // which of states 23 and 24 n selects.
        if (this.isPhaseZero()) {
            Game.focusY = this.bounds[1];
            Game.focusMode = 0;
            sprite = Game.player;
            n2 = ((n == 0) ? 23 : 24);
            n3 = 0;
        }
        else {
            Game.focusY = this.bounds[3];
            Game.focusMode = 2;
            sprite = Game.player;
            n2 = ((n == 0) ? 24 : 23);
            n3 = 0;
        }
        sprite.queueState(n2, n3);
        Game.player.actionFlags = 0;
    }
    
    static void resetClaims() {
        Sprite.cursor = null;
        // A claim search starts from distance 6 with no cursor.
        Sprite.bestDistance = 6;
    }
    
    private void startTimed(final int n) {
        this.setLimit2(-1, -1, -1);
        this.releaseSlot();
        this.ammo[0] = n;
    }
    
    private void holdFor(final int n) {
        this.releaseSlot();
        this.ammo[0] = n;
    }
    
    private void releaseSlot() {
        this.flags &= 0xFFFFFFDF;
        this.flags &= 0xFFFFFF7F;
        this.clearAction();
    }
    
    private void resumeFromHold() {
        this.flags |= 0x20;
        this.flags |= 0x80;
        // ammo layout: [0] ticks left (-1 means none), [1] and [2] the saved position in whole
        // units (-1 in [1] means nothing saved), [3] the action, [5] the facing.
        if (this.ammo[1] != -1) {
            this.setPositionFixed(this.ammo[1] << 8, this.ammo[2] << 8);
            this.setAction(this.ammo[3]);
            this.facingLeft = (this.ammo[5] != 0);
            this.setGrounded(this.facingLeft);
            this.clearMotion();
            this.state = 0;
            this.actionFlags = 0;
        }
        if (this.ammo != null) {
            this.ammo[0] = -1;
        }
    }
    
    final boolean isBusy() {
        // Busy while held, during a timed wait, or while referenced as leader or cursor.
        return (this.ammo != null && this.ammo[0] >= 0) || (this.mode != 6 && this.state == 8 && this.timer > 0) || this == Sprite.leader || this == Sprite.cursor;
    }
    
    private void tickHold() {
        if (this.ammo != null && this.ammo[0] >= 0) {
            --this.ammo[0];
            // A hold of 1 resumes on the next tick. A negative value is never counted down.
            if (this.ammo[0] <= 0) {
                this.resumeFromHold();
            }
        }
    }
    
    private void tickMode() {
        // State 8 is a timed wait. When timer runs out, state becomes the nextState given to
        // setCounters. Mode 6 never counts down.
        if (this.mode != 6 && this.state == 8) {
            --this.timer;
            if (this.timer <= 0) {
                this.state = this.nextState;
            }
        }
    }
    
    private void setCounters(final int timer, final int nextState) {
        this.timer = timer;
        this.nextState = nextState;
        this.state = 8;
    }
    
    final void setGrounded(final boolean facingLeft) {
        this.facingLeft = facingLeft;
        if (this.facingLeft) {
            this.facingBits |= 0x1;
        }
        else {
            this.facingBits &= 0xFFFFFFFE;
        }
    }
    
    final short getState(final int n) {
        return this.boundsCopy[n];
    }
    
    private void storeState(final int n, final int n2) {
        this.boundsCopy[n] = (short)n2;
    }
    
    private void resizeBounds(final int n, final int n2) {
        final int n3 = n - this.boundsWidth();
        final int n4 = n2 - this.boundsHeight();
        // Width changes evenly on both sides, and height changes only at the top, so the bottom
        // edge stays put. Each side moves by delta >> 1. A delta of 5 widens by 4, and -5 narrows
        // by 6 because the shift rounds down.
        this.bounds[0] -= (short)(n3 >> 1);
        this.bounds[1] -= (short)n4;
        this.bounds[2] += (short)(n3 >> 1);
    }
    
    private void computeDrawBox(int n, final int n2, final int n3, final int n4) {
        if (this.hitBox == null) {
            this.hitBox = new short[4];
        }
        // Mirrors the offset when the facing differs from flag bit 0. Example: offset 4 with width
        // 10 becomes -14, so the box spans -14..-4 instead of 4..14.
        if (this.facingLeft != ((this.flags & 0x1) != 0x0)) {
            n = -n3 - n;
        }
        this.hitBox[0] = (short)(this.posX + n);
        this.hitBox[1] = (short)(this.posY + n2);
        this.hitBox[2] = (short)(this.hitBox[0] + n3);
        this.hitBox[3] = (short)(this.hitBox[1] + n4);
    }
    
    private void computeDrawBoxCentered(final int n, final int n2, final int n3) {
        if (this.hitBox == null) {
            this.hitBox = new short[4];
        }
        // A zero divisor yields offset 0 instead of dividing.
        int n4 = (n3 == 0) ? 0 : (n / n3 + (this.boundsWidth() >> 1));
        if (this.facingLeft != ((this.flags & 0x1) != 0x0)) {
            n4 = n - n4;
        }
        this.hitBox[0] = (short)(this.posX - n4);
        this.hitBox[1] = (short)(this.posY - n2);
        this.hitBox[2] = (short)(this.hitBox[0] + n);
        this.hitBox[3] = (short)(this.hitBox[1] + n2);
    }
    
    static boolean overlaps(final short[] array, final short[] array2) {
        // Edges are inclusive, so boxes that only touch count as overlapping. Arrays are left,
        // top, right, bottom.
        return array[0] <= array2[2] && array[2] >= array2[0] && array[1] <= array2[3] && array[3] >= array2[1];
    }
    
    private int horizontalOverlap(final Sprite sprite) {
        final int n = this.posX - sprite.posX;
        // Sum of half widths minus the distance between centres; positive means overlap. Example:
        // widths 20 and 10 at posX 100 and 112 give 10 + 5 - 12 = 3.
        final int n2 = (this.bounds[2] - this.bounds[0] >> 1) + (sprite.bounds[2] - sprite.bounds[0] >> 1) - Math.abs(n);
        return n2;
    }
    
    private int verticalOverlap(final Sprite sprite) {
        final int n = this.posY - sprite.posY;
        final int n2 = this.bounds[3] - this.bounds[1];
        final int n3 = sprite.bounds[3] - sprite.bounds[1];
        int n4 = 0;
        // Equal posY returns 0. Otherwise the height of whichever box is lower is used against the
        // gap.
        if (n > 0) {
            n4 = n2 - Math.abs(n);
        }
        else if (n < 0) {
            n4 = Math.abs(n) - n3;
        }
        return n4;
    }
    
    private static boolean containsPoint(final short[] array, final int n, final int n2) {
        // Inclusive on all four edges.
        return array[0] <= n && array[2] >= n && array[1] <= n2 && array[3] >= n2;
    }
    
    private boolean aimAt(final Sprite sprite, final int n, final boolean b) {
        // Pushes this sprite away from the other one. The push is the horizontal overlap in 8-bit
        // fixed point plus a margin of 2560 (10 units), or 5120 (20 units) while placing. It is
        // negative when this sprite is at or left of the other. Example: an overlap of 3 gives 768
        // + 2560 = 3328.
        final int n2 = this.horizontalOverlap(sprite) << 8;
        int n3 = n2 + (isPlacing() ? 5120 : 2560);
        if (this.posX <= sprite.posX) {
            n3 = -n3;
        }
        int n4 = 0;
        if (isPlacing()) {
            final int n5 = this.verticalOverlap(sprite) << 8;
            n4 = n5 + 5120;
            if (this.posY <= sprite.posY) {
                n4 = -n4;
            }
            // While placing, an axis whose centres are within 5 units gets no push, so nearly
            // aligned sprites do not jitter.
            if (Math.abs(this.posX - sprite.posX) <= 5) {
                n3 = 0;
            }
            if (Math.abs(this.posY - sprite.posY) <= 5) {
                n4 = 0;
            }
        }
        return this.chase(n3, n4, n, b);
    }
    
    private boolean chase(final int n, final int n2, final int n3, final boolean b) {
        if (Sprite.currentState == 9) {
            return false;
        }
        if (Game.countItems(3) <= 0) {
            return false;
        }
        // A sprite still moving is reported as handled without a new push unless b forces one.
        if (this.isStillMoving() && !b) {
            return true;
        }
        sendPenalty(n3, 30);
        Sprite.params[0] = this.velocity[4] + n;
        if (isPlacing()) {
            Sprite.params[1] = 33;
            Sprite.params[2] = 13;
            Sprite.params[3] = this.velocity[5] + n2;
        }
        else {
            Sprite.params[1] = lookupGroup(9);
            Sprite.params[2] = 0;
            Sprite.params[3] = this.velocity[5];
        }
        this.setState(9);
        return true;
    }
    
    private static void sendPenalty(final int n, final int n2) {
        if (isStillMoving()) {
            return;
        }
        // A zero push costs nothing.
        if (n == 0) {
            return;
        }
        Game.player.timer = n2;
        Game.setSlot(3, Game.countItems(3) - Game.scaleCost(n, true), false);
    }
    
    static void addSharedFlag(final int n) {
        Sprite.frameCount |= n;
    }
    
    private static boolean hasSharedFlag(final int n) {
        return (Sprite.frameCount & n) != 0x0;
    }
    
    private static void addGlobalBits(final int n) {
        Sprite.globalBits |= n;
    }
    
    private void addFlags(final int n) {
        this.stateFlags |= n;
    }
    
    private boolean hasFlag(final int n) {
        return (this.stateFlags & n) != 0x0;
    }
    
    private boolean consumeFlag(final int n) {
        // Returns true once, then clears the bit, so a flag is acted on a single time.
        if ((this.stateFlags & n) != 0x0) {
            this.stateFlags &= ~n;
            return true;
        }
        return false;
    }
    
    private static boolean isQueueEmpty() {
        return Game.countItems(3) <= 0;
    }
    
    final void tryRelease() {
        if (isQueueEmpty()) {
            return;
        }
        Game.setSlot(3, 0, false);
        this.releaseCar();
    }
    
    private void releaseCar() {
        if (Game.player == this) {
            Game.setSlot(3, 0, false);
            this.applyVelocity(0, 0);
            this.applyForce(0, 0);
            this.clearMotion();
            Sprite.debugMode = false;
            Game.setSlot(2, 0, false);
            Game.clearCues();
            Game.queueSound(6);
            if (this.mode == 0) {
                this.queueState(altMode ? 33 : 7, 16777234);
                Game.player.timer = 0;
                addSharedFlag(2);
                Game.player.timer = 30;
                Game.lastSprite = -1;
            }
            else {
                Game.playEffect(18);
            }
            // Clears flag bits 0x2 and 0x200.
            this.flags &= 0xFFFFFDFD;
            Game.onSpriteRemoved();
            this.clearAction();
        }
        else {
            this.state = 1;
        }
    }
    
    public static int classifyCollision(final int n, final short[] array, int n2, int n3) {
        // Results run 0 to 3 from nearest to farthest. Distances are measured from the box edge,
        // not its centre: centre distance minus half size. Example: for a box 0..40, half is 20
        // and the centre is 20. A column at 150 gives 130 - 20 = 110, which is under 120, so the
        // result is 0 if the vertical test also passes.
        final int n4 = array[2] - array[0] >> 1;
        final int n5 = array[3] - array[1] >> 1;
        final int n6 = array[0] + n4;
        final int n7 = array[1] + n5;
        int column;
        int row;
        // Kind 51 always measures against cell 2 instead of the one passed in.
        if (n == 51) {
            column = Game.columnOf(2);
            row = Game.rowOf(2);
        }
        else {
            column = Game.columnOf(n3);
            row = Game.rowOf(n3);
        }
        final int n8 = column - n6;
        final int n9 = row - n7;
        int n10 = (n8 < 0) ? (-n8) : n8;
        int n11 = (n9 < 0) ? (-n9) : n9;
        final int n12 = Sprite.sizeTable[Sprite.indexTable[n] + 0];
        final int n13 = Sprite.sizeTable[Sprite.indexTable[n] + 1];
        final int n14 = n12 + 60;
        final int n15 = n13 + 69;
        // With flag 0x40000 set, the vertical distance is ignored and only the horizontal band
        // decides.
        final boolean b = (n2 & 0x40000) != 0x0;
        final int n16 = n10 - n4;
        final int n17 = n11 - n5;
        if (n16 < n14 && (b || n17 < n15)) {
            if (n16 < 120 && (b || n17 < 138)) {
                return 0;
            }
            if (n16 < n12 && (b || n17 < n13)) {
                return 1;
            }
            return 2;
        }
        return 3;
    }
    
    static {
        Sprite.bufferA = new short[4];
        Sprite.bufferB = new short[4];
        Sprite.bufferC = new short[4];
        Sprite.globalBits = 0;
        Sprite.params = new int[6];
        Sprite.currentState = -1;
        Sprite.collisionFlags = 0;
        Sprite.countdown2 = -1;
        Sprite.initialState = 6;
        Sprite.debugMode = false;
        Sprite.dirTable = new int[] { 0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2 };
        Sprite.counter = 0;
        Sprite.chanceTableA = new short[128];
        Sprite.scratch2 = new short[4];
        Sprite.shapeKeys = new int[256];
        Sprite.cosTable = new int[1280];
        Sprite.layout = new int[5];
        Sprite.slotTable = new int[] { -1, -1, -1, -1, -1, 5, -1, -1, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    }
}
