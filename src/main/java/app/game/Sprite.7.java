package app.game;

public final class Sprite {
    static Sprite current;
    static short[] bufferA = new short[4];
    /**
     * bufferB and bufferC are shared scratch boxes that many calls overwrite, so read them only
     * right after filling them.
     */
    static short[] bufferB = new short[4];
    static short[] bufferC = new short[4];
    public int posX;
    public int posY;
    public short[] bounds = new short[4];
    public int[] velocity;
    public int flags;
    public boolean facingLeft;
    public int id;
    public int nextState;
    public int kind;
    public int mode;
    public int effectDepth;
    private int shapeIndex;
    public int[] params = null;
    public Sprite[] children = null;
    public int state;
    public int step;
    public int timer = 0;
    private int countdown = 0;
    private Sprite target;
    static int globalCounter = 0;
    public int ammo;
    public int aimY;
    public int baseY2;
    public int endRow;
    public int[] animFrames;
    static int currentState = -1;
    static int pendingTotal;
    static int count;
    static int carried;
    static int initialState = 6;
    static int baseX;
    static int baseY;
    static int bonus;
    static boolean focused;
    static int lastInput = -1;
    static int lockedId = -1;
    private short[] boundsNow = new short[4];
    private int actionFlags;
    private static Sprite escort;
    int baseAnim = -1;
    FrameSet frames;
    static short[] scratch;
    private static Sprite[] pool = new Sprite[32];
    public static int[] dirTable = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
    public int animCount = 0;
    /**
     * This is the slot read at each sweep step. Even steps ping-pong through slots 0..3, and odd
     * steps lie in between and hold -1.
     */
    private static int[] slotOffsets = {0, -1, 1, -1, 2, -1, 3, -1, 2, -1, 1, -1};
    // -1 marks an intact cell, -2 one just broken, -3 one already cleared; values >= 0 hold an item
    byte[][] collisionMap;
    private static short[] keys;
    private static int[] keyCounts;
    private static int keyCount = 0;
    static short[] auxBuffer;
    static byte[] byteBuffer;
    private static int[] keyTimes = new int[64];
    private static int[] curveKeys = new int[64];
    private static int[] layout = new int[5];

    private void stepState() {
        short effectIndex = getState(2);
        switch (state) {
            case 0:
                clearMotion();
                state = 2;
                return;
            case 32:
                // aimY moves left by the state speed in whole pixels each tick. Once it reaches
                // posX, the sprite goes on in state 7.
                aimY -= getState(0) >> 8;
                if (aimY <= posX) {
                    state = 7;
                }
                // falls through: keeps tracking like state 7
            case 7:
                {
                    short anchorX = getState(4);
                    int targetX;
                    if (state == 32) {
                        // This simplifies to aimY, so state 32 steers toward the moving aim point
                        // rather than the anchor or the player.
                        targetX = Game.cameraX - 120 + (aimY - (Game.cameraX - 120));
                    } else if (anchorX == -1) {
                        targetX = Game.player.posX;
                    } else {
                        targetX = Game.cameraX - 120 + anchorX;
                    }
                    if (posX > targetX) {
                        // Velocities are in 1/256 pixel, so the pixel gap is shifted up 8 and
                        // capped by the state speed. A 3-pixel gap gives 768.
                        velocity[2] = Math.max(targetX - posX << 8, -getState(0));
                    } else {
                        velocity[2] = Math.min(targetX - posX << 8, getState(0));
                        if (state != 32) {
                            setGrounded(true);
                        }
                    }
                    if (posY > Game.player.posY) {
                        velocity[3] = Math.max(Game.player.posY - posY << 8, -getState(1));
                    } else {
                        velocity[3] = Math.min(Game.player.posY - posY << 8, getState(1));
                    }
                    checkHit();
                    if (effectIndex >= 0) {
                        // startEffect runs first so that a target it spawns in this call starts
                        // its lead in updateEffect at once.
                        startEffect(effectIndex);
                        updateEffect(effectIndex);
                    }
                    break;
                }
            case 31:
                {
                    checkHit();
                    aimY -= getState(0) >> 8;
                    if (timer > 0) {
                        timer--;
                        return;
                    }
                    velocity[0] = 0;
                    state = 32;
                    limitVelocityX(-getState(0), getState(0));
                    setAnim(2);
                    return;
                }
            default:
                break;
        }
    }

    private void checkHit() {
        if (overlaps(bounds, Game.player.bounds)) {
            applyHit();
        }
    }

    private int computeTileX(int index) {
        return Game.levelCells[index][(countdown << 1) + 1] + (Game.cameraX - 120);
    }

    private void updateEffect(int index) {
        if (target != null && timer > 0) {
            if (Game.tickElapsed()) {
                timer--;
            }
            if (timer == 0) {
                int tileX = computeTileX(index);
                int tileY = Game.cameraY - 138;
                int row = findFreeRow(tileX, Game.player.posY, 8);
                target.setFixedPosition(tileX << 8, tileY << 8);
                Sprite child = target.spawnChild(tileX, row, 20);
                child.flags |= 0x800;
                target.frames = Game.makeFrames(10, 2);
                target.setAnim(16);
                target.startMove(tileX, row, 512, 2304);
                target.flags |= 0x800;
                target = null;
                // Moves on to the next delay and offset pair; restart sets this back to 0.
                countdown++;
            }
        }
    }

    private void startEffect(int index) {
        short[] slots = Game.levelCells[index];
        if (target == null) {
            if (timer > 0) {
                if (Game.tickElapsed()) {
                    timer--;
                }
                if (timer != 0) {
                    return;
                }
                target = spawnSprite(46, posX + 15, posY - 10);
                target.mode = 29;
                target.flags |= 0x20000;
                target.frames = Game.makeFrames(13, 2);
                target.setAnim(0);
                int tileX = computeTileX(index);
                int tileY = Game.cameraY - 138;
                Game.playFrame(target.frames, 0, 0);
                int startY = tileY + Game.offsets[3];
                target.setFixedPosition(tileX << 8, startY << 8);
                // The shared timer now times the six-tick lead before the drop in updateEffect.
                timer = 6;
            } else {
                // Each level row holds pairs: entry 2k is the delay before drop k and entry 2k+1
                // is its x offset, and countdown picks the pair.
                timer = slots[(countdown << 1) + 0];
                if (timer != 0) {
                    return;
                }
                // A zero delay still waits for one elapsed tick before the spawn.
                timer = 1;
            }
        }
    }

    final void restart() {
        flags |= 0xa0;
        state = 7;
        limitVelocityX(-getState(0), getState(0));
        limitVelocityY(-getState(1), getState(1));
        actionFlags |= 0x40;
        countdown = 0;
        short effectIndex = getState(2);
        if (effectIndex >= 0) {
            startEffect(effectIndex);
        }
    }

    final void stop() {
        state = 2;
        clearMotion();
        // Removes a target that is still waiting to drop, so it does not outlive the stop.
        if (target != null) {
            Game.removeSprite(target);
            target = null;
        }
    }

    private void applyHit() {
        short damage = getState(3);
        // A negative damage turns contact off, and zero is a harmless touch.
        if (damage < 0) {
            return;
        }
        if (damage > 0) {
            Game.player.takeHit(this, damage, false);
        }
    }

    private void launch(int speed, int delay) {
        velocity[0] = speed << 8;
        // 25600 is 100 pixels in 1/256-pixel units.
        limitVelocityX(-25600, 25600);
        this.timer = delay;
        aimY = posX;
        state = 31;
    }

    private void updateCycle() {
        // Lets go of the player once its position leaves this sprite's bounds.
        if (target != null && !isOverlapping(this)) {
            target = null;
            Game.player.flags &= 0xefffffff;
        }
        switch (state) {
            case 0:
                {
                    actionFlags |= 0x1000004;
                    computeRange();
                    // Starts on the step whose side equals baseY2: 0 gives step 0, 1 gives 10, 2
                    // gives 8 and 3 gives 6.
                    animCount = (12 - 2 * baseY2) % 12;
                    // milliseconds to ticks at 12 per second, rounded
                    setDelay((readCurrentSlot() * 12 + 500) / 1000);
                    setAnim(dirTable[animCount]);
                    step = 0;
                    return;
                }
            case 3:
                if (isAnimationDone()) {
                    handleWait();
                    return;
                }
                break;
            case 4:
                if (--countdown <= 0) {
                    advanceCycle();
                }
                break;
            default:
                break;
        }
    }

    private void advanceCycle() {
        advanceTurn();
        state = 3;
    }

    private void handleWait() {
        advanceTurn();
        int slotTime = readCurrentSlot();
        // An in-between step has no slot time, so the sweep moves on at once without a delay.
        if (slotTime == -1) {
            advanceTurn();
            return;
        }
        setDelay((slotTime * 12 + 500) / 1000);
    }

    private void advanceTurn() {
        // With only one filled slot there is nothing to sweep, so the step never moves.
        if (baseY2 == endRow) {
            return;
        }
        if (currentSide() == endRow) {
            // At the far end the index jumps to the mirrored step on the way back, which skips
            // unused slots. Example: endRow 2 at step 4 gives 4 + 4 = 8, and the increment below
            // makes it 9.
            animCount += 4 * (3 - endRow);
        } else if (currentSide() == baseY2) {
            // This is the same turn at the near end, wrapped by the modulo below. Example: baseY2
            // 1 at step 10 gives 14, then 15, which wraps to 3.
            animCount += 4 * baseY2;
        }
        if (currentSide() != endRow || baseY2 != endRow || currentSide() != baseY2) {
            animCount++;
        }
        if (animCount >= dirTable.length) {
            animCount %= dirTable.length;
        }
        setAnim(dirTable[animCount]);
    }

    private void setDelay(int delay) {
        countdown = delay;
        // A delay of zero or less leaves state unchanged.
        if (delay > 0) {
            state = 4;
        }
    }

    private int readCurrentSlot() {
        if (slotOffsets[animCount] == -1) {
            return -1;
        }
        return getState(slotOffsets[animCount]);
    }

    /**
     * Maps an even step to the slot it rests on, matching the non-negative entries of slotOffsets.
     * Step 4 gives 3 - 2/2 = 2 and step 8 gives 3 - 1 = 2. Odd steps sit between slots and give
     * -1.
     */
    private int currentSide() {
        if ((animCount & 1) != 0) {
            return -1;
        }
        return 3 - Math.abs(animCount - 6) / 2;
    }

    /**
     * Narrows the sweep to the filled slots: baseY2 becomes the first of slots 0..3 whose state is
     * not -1, and endRow the last. Example: states -1, 5, 7, -1 give baseY2 1 and endRow 2. With
     * all four empty, baseY2 is 4 and endRow stays 3.
     */
    private void computeRange() {
        baseY2 = 0;
        endRow = 3;
        for (int slot = 0; slot < 4 && getState(slot) == -1; slot++) {
            baseY2 = slot + 1;
        }
        int slot = 4;
        while (true) {
            slot--;
            if (slot <= baseY2 || getState(slot) != -1) {
                return;
            }
            endRow = slot - 1;
        }
    }

    private void startSprite(FrameSet frames, int anim) {
        flags |= 0x20000;
        this.frames = frames;
        setAnim(anim);
        this.mode = 3;
        actionFlags = 0;
    }

    private void startWaiting(int anim) {
        flags |= 0x20000;
        setAnim(anim);
        this.mode = 3;
        actionFlags = 0;
    }

    private void startLong(int anim) {
        flags |= 0x20000;
        setAnim(anim);
        this.mode = 12;
        actionFlags = 0;
    }

    private void releaseIfActive() {
        if (isAnimationDone()) {
            Game.removeSprite(this);
        }
    }

    private void resumeIfActive() {
        if (isAnimationDone()) {
            mode = animFrames[4];
            resetRoundState();
        }
    }

    private void setFirstParam(int value) {
        animFrames[0] = value;
    }

    private void updateGrid() {
        if (state != 0) {
            if (state != 6) {
                return;
            }
            short columns = getState(3);
            short rows = getState(4);
            boolean spreading = false;
            for (int column = 0; column < columns; column++) {
                // A cell marked in a higher column or row is reached later in this same pass, so
                // one call can cascade across much of the grid. A cell marked in column - 1 waits
                // for the next call, and row - 1 is never marked.
                for (int row = 0; row < rows; row++) {
                    if (collisionMap[column][row] == -2) {
                        markCell(column + 1, row);
                        markCell(column - 1, row);
                        markCell(column, row + 1);
                        collisionMap[column][row] = -3;
                        spreading = true;
                    }
                }
            }
            // The grid stays in state 6 while any cell is still spreading. Only a call that finds
            // no -2 cell clears the busy flags and drops to state 2.
            if (spreading) {
                return;
            }
            flags &= ~0xa0000;
        }
        state = 2;
    }

    private void markCell(int column, int row) {
        if (column >= 0 && column < getState(3) && row >= 0 && row < getState(4)) {
            if (collisionMap[column][row] != -1) {
                return;
            }
            spawnAt(column, row, 15, effectDepth);
            return;
        }
    }

    private boolean canHitAt(Sprite other, int x, int y) {
        int cellWidth = getParam(6);
        int cellHeight = getParam(7);
        int column = (x * 24 - bounds[0]) / cellWidth;
        int row = (y * 24 - bounds[1]) / cellHeight;
        // A cleared cell never blocks.
        if (collisionMap[column][row] == -3) {
            return true;
        }
        short hitMask = getState(0);
        if (other == Game.player) {
            if ((hitMask & 1) != 0 && isSpecialPiece()) {
                if (!isInFrontLane(this)) {
                    if (currentState == 5) {
                        Game.player.grantBonus(1);
                        Game.player.flags |= 0x40;
                    }
                    spawnAt(column, row, -1, 12);
                    return true;
                }
                return false;
            }
            if ((hitMask & 2) != 0 && hitsTarget(column, row)) {
                spawnAt(column, row, -1, 12);
                return true;
            }
            if ((hitMask & 4) != 0 && other.kind == 0 && isLocked()) {
                // The first grid to claim lockedId keeps it, and isLocked refuses every other id
                // while it is held.
                lockedId = id;
                spawnAt(column, row, -1, 12);
                return true;
            }
        }
        // The code below is reached only by kind 13 or 26 in state 5; every other sprite gets the
        // beacon check instead.
        if (other.kind != 13 && other.kind != 26 || other.state != 5) {
            if ((hitMask & 8) != 0 && other.isBeacon()) {
                markCell(column, row);
                flags |= 0xa0000;
                state = 6;
                // A beacon starts the spread in updateGrid but is not let through on this contact.
                return false;
            }
            return false;
        }
        spawnAt(column, row, -1, 12);
        return true;
    }

    private static boolean isSpecialPiece() {
        return isBoostingStatic();
    }

    private boolean hitsTarget(int column, int row) {
        int cellWidth = getParam(6);
        int cellHeight = getParam(7);
        int left = bounds[0] + column * cellWidth;
        int top = bounds[1] + row * cellHeight;
        setBounds(bufferB, left, top, left + cellWidth, top + cellHeight);
        if (isBelow(Game.player.bounds, bufferB) && Game.player.velocity[3] < 0) {
            return true;
        }
        // also test where the player will be after this step's horizontal move
        setBounds(bufferC, Game.player.bounds[0] + (Game.player.velocity[2] >> 8), Game.player.bounds[1], Game.player.bounds[2] + (Game.player.velocity[2] >> 8), Game.player.bounds[3]);
        if (isBelow(bufferC, bufferB) && Game.player.velocity[3] < 0) {
            return true;
        }
        return false;
    }

    private boolean isLocked() {
        // True only in currentState 7, and only when no grid holds the lock or this one does.
        if (lockedId != -1 && lockedId != id || currentState != 7) {
            return false;
        }
        return true;
    }

    /**
     * True when the top of box is at or past the bottom of block and the two horizontal offsets
     * differ by no more than the wider width. Example: block 0..16 and box 10..26 give |max(-10,
     * -10)| = 10 <= 16, so true; box 40..56 gives 40, so false.
     */
    private static boolean isBelow(short[] box, short[] block) {
        if (box[1] < block[3]) {
            return false;
        }
        int width = Math.max(block[2] - block[0], box[2] - box[0]);
        if (Math.abs(Math.max(block[2] - box[2], block[0] - box[0])) <= width) {
            return true;
        }
        return false;
    }

    private void spawnAt(int column, int row, int markAnim, int depth) {
        // The sound plays only while soundCooldown is zero or less and then sets it to 5, so a
        // burst of breaks makes one sound.
        if (Game.soundCooldown <= 0) {
            Game.playSound(1);
            Game.soundCooldown = 5;
        }
        int cellWidth = getParam(6);
        int cellHeight = getParam(7);
        int left = bounds[0] + column * cellWidth;
        int top = bounds[1] + row * cellHeight;
        int centerX = left + (cellWidth >> 1);
        int bottom = top + cellHeight;
        short debrisAnim = getState(1);
        Sprite debris = spawnEffect(frames, debrisAnim, centerX, bottom, depth, 8192);
        if (markAnim >= 0) {
            debris.startActionAt(markAnim, centerX, bottom, depth, 8192);
        }
        setBounds(bufferB, left, top, left + cellWidth, top + cellHeight);
        Game.setRegion(3, getParam(12), bufferB);
        // The content is read before the cell is overwritten with -2, or an item in it would be
        // lost.
        byte content = collisionMap[column][row];
        collisionMap[column][row] = -2;
        // Only an item that the tiles accept is spawned; a -2 or -3 cell holds nothing.
        if (content >= 0 && Game.tryPlace(Game.tiles, content, -1)) {
            int itemType = itemTypeFor(content);
            Sprite item = spawnSprite(itemType, centerX, bottom);
            item.setTint(33554432, content);
            initSpawned(item);
        }
    }

    private static void initSpawned(Sprite item) {
        item.ensureVelocity();
        switch (item.kind) {
            case 2:
                item.setCounters(10, 7);
                item.actionFlags = 16777280;
                item.limitVelocityX(-1792, 1792);
                item.limitVelocityY(-1792, 1792);
                item.flags |= 0xa0010;
                break;
            case 8:
                item.actionFlags = 16777217;
                break;
            default:
                break;
        }
        item.startTimed(6);
        item.flags |= 0x80;
    }

    private void layoutGrid(boolean reset) {
        short columns = getState(3);
        short rows = getState(4);
        int cellWidth = getParam(6);
        int cellHeight = getParam(7);
        int width = columns * cellWidth;
        int height = rows * cellHeight;
        // Snaps to whole cells: with 16-pixel cells, posX 37 gives 32. posY is shifted up half a
        // cell first, so posY 50 snaps to 32.
        int snappedX = posX / cellWidth * cellWidth;
        int snappedY = (posY - (cellHeight >> 1)) / cellHeight * cellHeight;
        if (reset) {
            // The grid is centred on x and stands on posY. Four columns of 16 from snappedX 32
            // give posX 64 and bounds 32..96.
            posX = snappedX + (width >> 1);
            posY = snappedY + height;
        }
        setBounds(bounds, posX - (width >> 1), posY - height, posX + (width >> 1), posY);
        if (reset) {
            Game.setRegion(3, 0x4000 | id, bounds);
            // A reset starts every cell intact.
            collisionMap = new byte[columns][];
            for (int column = 0; column < columns; column++) {
                collisionMap[column] = new byte[rows];
                for (int row = 0; row < rows; row++) {
                    collisionMap[column][row] = -1;
                }
            }
            return;
        }
        Game.setRegion(3, -1, bounds);
    }

    private void renderCells() {
        int cellWidth = getParam(6);
        int cellHeight = getParam(7);
        int firstColumn = 0;
        int firstRow = 0;
        int columns = getState(3);
        int rows = getState(4);
        int viewX = Game.getOffsetX(2);
        int viewY = Game.getOffsetY(2, true);
        int left = bounds[0] - viewX;
        int top = bounds[1] - viewY;
        if (left < 0) {
            // Fully hidden columns are skipped and the remainder keeps the partial offset.
            // Example: left -40 with 16-pixel cells skips 2 columns and leaves -8, so column 2 is
            // centred at 0.
            firstColumn = -left / cellWidth;
            left %= cellWidth;
        }
        if (top < 0) {
            firstRow = -top / cellHeight;
            top %= cellHeight;
        }
        int right = bounds[2] - viewX;
        int bottom = bounds[3] - viewY;
        // Columns and rows lying wholly past the 240 by 277 clip are dropped.
        if (right > 240) {
            columns -= (right - 240) / cellWidth;
        }
        if (bottom > 277) {
            rows -= (bottom - 277) / cellHeight;
        }
        left += 0;
        top += 43;
        // Cells are drawn from their bottom-centre point.
        int drawX = left + (cellWidth >> 1);
        int startY = top + cellHeight;
        // setAnim runs for every row, so the starting anim is put back after the loop.
        int savedAnim = baseAnim;
        short topAnim = getState(6);
        for (int column = firstColumn; column < columns; column++) {
            int drawY = startY;
            byte[] cells = collisionMap[column];
            for (int row = firstRow; row < rows; row++) {
                setAnim(row == 0 && topAnim != -1 ? (int) topAnim : savedAnim);
                // Only intact cells and cells holding an item are drawn; broken and cleared cells
                // are not.
                if (cells[row] >= -1) {
                    drawCell(drawX, drawY, 0);
                }
                drawY += cellHeight;
            }
            drawX += cellWidth;
        }
        setAnim(savedAnim);
    }

    /**
     * The arrays are kept across calls; only the count is reset.
     */
    static void initKeys() {
        if (keys == null) {
            keys = new short[32];
        }
        if (keyCounts == null) {
            keyCounts = new int[32];
        }
        keyCount = 0;
    }

    static void clearKeys() {
        // The masks are zeroed, but the key values stay until they are overwritten.
        for (int slot = 0; slot < keyCount; slot++) {
            keyCounts[slot] = 0;
        }
        keyCount = 0;
    }

    private static void addKey(int key) {
        if (findKey(key) == -1) {
            keys[keyCount] = (short) key;
            keyCounts[keyCount] = 0;
            keyCount++;
        }
    }

    private void paintCell(int column, int row) {
        int cellWidth = getParam(6);
        int cellHeight = getParam(7);
        int left = bounds[0] + column * cellWidth;
        int top = bounds[1] + row * cellHeight;
        setBounds(bufferB, left, top, left + cellWidth, top + cellHeight);
        Game.setRegion(3, getParam(12), bufferB);
    }

    private void restoreCells() {
        int slot = findKey(id);
        // Each id keeps one int mask of cleared cells in column-major order, with cell (c, r) at
        // bit c * rows + r.
        int mask = keyCounts[slot];
        int bit = 0;
        for (int column = 0; column < collisionMap.length; column++) {
            for (int row = 0; row < collisionMap[column].length; row++) {
                if ((mask & 1 << bit) != 0) {
                    collisionMap[column][row] = -3;
                    paintCell(column, row);
                }
                bit++;
            }
        }
    }

    private void saveCells() {
        int slot = findKey(id);
        if (slot == -1) {
            return;
        }
        keyCounts[slot] = 0;
        int bit = 0;
        for (int column = 0; column < collisionMap.length; column++) {
            for (int row = 0; row < collisionMap[column].length; row++) {
                int cellBit = 1 << bit;
                // Both just-broken and cleared cells are saved; restoreCells brings them all back
                // as -3.
                if (collisionMap[column][row] == -2 || collisionMap[column][row] == -3) {
                    keyCounts[slot] |= cellBit;
                }
                bit++;
            }
        }
    }

    private static int findKey(int key) {
        for (int slot = 0; slot < keyCount; slot++) {
            if (keys[slot] == key) {
                return slot;
            }
        }
        return -1;
    }

    private void tick() {
        if (isPlacing()) {
            clearEffect();
        }
        loadShape(shapeIndex);
        // This is read before the switch, while layout holds the current shape. Entries 0 and 1
        // are the target point, entry 2 is the next shape's key, and entry 4 is the pause in
        // milliseconds.
        int nextShape = findShapeKey(layout[2]);
        // the top bit of state marks a pending burst or slide
        if ((state & 0x80000000) != 0 && (state & 0xffffff) != 9 && (state & 0xffffff) != 13) {
            // The countdown runs only while the top bit is set and the sprite is not already
            // bursting or sliding. When it expires, a burst takes precedence over a slide.
            countdown--;
            if (countdown <= 0) {
                if ((flags & 0x2000000) != 0) {
                    enterBurst();
                } else if ((flags & 0x10000) != 0) {
                    enterSlide();
                }
            }
        }
        switch (state & 0xffffff) {
            case 0:
                {
                    actionFlags = 0;
                    actionFlags |= 0x40;
                    actionFlags |= 4;
                    int shape = findShapeKey(getState(1));
                    clearMotion();
                    if (isValidShape(shape)) {
                        selectShape(shape);
                        finishMove();
                    } else {
                        state = 2;
                    }
                    if ((flags & 0x2000000) != 0) {
                        // This is the lead before the pending burst or slide fires: 12 ticks for a
                        // burst, 6 for a slide.
                        countdown = 12;
                    } else if ((flags & 0x10000) != 0) {
                        countdown = 6;
                    }
                    saveFrame(posX, posY, baseAnim);
                    return;
                }
            case 2:
                actionFlags |= 4;
                clearMotion();
                return;
            case 3:
                actionFlags |= 0x100;
                actionFlags |= 0x1000000;
                if (applyShape(shapeIndex)) {
                    clearMotion();
                    selectShape(nextShape);
                    // Uses the same millisecond-to-tick rounding: 250 ms gives (3000 + 500) / 1000
                    // = 3 ticks.
                    waitFor((layout[4] * 12 + 500) / 1000);
                    actionFlags &= ~0x100;
                    actionFlags &= 0xfeffffff;
                }
                break;
            case 4:
                timer--;
                if (timer <= 0) {
                    finishMove();
                    return;
                }
                break;
            case 9:
                {
                    setAnim(4);
                    limitVelocityY(-1, 1);
                    if (isBelowLine(this)) {
                        escort = Game.player;
                        actionFlags &= ~0x100;
                    }
                    if (escort != null) {
                        handleAction(escort);
                    }
                    if (isBoosting()) {
                        actionFlags &= ~4;
                        onDone();
                        return;
                    }
                    break;
                }
            case 13:
                if (isBoosting()) {
                    onDone();
                }
                // The slide starts moving at 1536. Once the vertical velocity reaches zero or
                // turns negative, the sprite retreats.
                if (velocity[3] <= 0) {
                    enterRetreat();
                    return;
                }
                break;
            case 14:
                if (posY == baseY2) {
                    clearMotion();
                    setModeFlags(0, false);
                    return;
                }
                // Clamps the last step to land exactly on baseY2. With posY 108, baseY2 106 and
                // velocity -1024, the step becomes -512.
                if (posY + (velocity[3] >> 8) <= baseY2) {
                    clearMotion();
                    velocity[3] = baseY2 - posY << 8;
                    setModeFlags(0, false);
                    return;
                }
                if (posY <= baseY2 + bounds[3] - bounds[1]) {
                    setTimedMode(2, 0, false);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void finishMove() {
        clearMotion();
        if (isValidShape(shapeIndex)) {
            loadShape(shapeIndex);
            int speed = getState(0) << 8;
            limitVelocityY(-speed, speed);
            limitVelocityX(-speed, speed);
            moveToward(layout[0], layout[1], 256, speed);
            setModeFlags(3, false);
        } else {
            setModeFlags(2, false);
        }
    }

    private void waitFor(int delay) {
        if (delay > 0) {
            this.timer = delay;
            setModeFlags(4, false);
            return;
        }
        finishMove();
    }

    private void enterBurst() {
        actionFlags = 16777479;
        limitVelocityY(-2560, 2560);
        setModeFlags(9, true);
        clearMotion();
        flags |= 0x20000;
    }

    private void enterSlide() {
        setTimedMode(1, 3, false);
        clearMotion();
        actionFlags = 68;
        limitVelocityY(-5120, 5120);
        limitVelocityX(0, 0);
        velocity[3] = 1536;
        velocity[1] = -64;
        // Clears the pending bit so that the countdown in tick stops.
        state &= 0x7fffffff;
        setModeFlags(13, true);
        // Here baseY2 holds the y where the slide began, and the retreat in state 14 climbs back
        // to it.
        baseY2 = posY;
    }

    private void enterRetreat() {
        clearMotion();
        actionFlags = 64;
        limitVelocityY(-1024, 1024);
        limitVelocityX(0, 0);
        velocity[3] = -1024;
        velocity[1] = -1024;
        setModeFlags(14, true);
    }

    private void clearEffect() {
        if (target != null) {
            target = null;
            Game.player.flags &= 0xefffffff;
        }
    }

    private boolean isActiveState() {
        int current;
        // False only in states 9, 13 and 14.
        if ((current = state & 0xffffff) != 9 && current != 13 && current != 14) {
            return true;
        }
        return false;
    }

    private boolean checkFocus() {
        if (this.mode == 8 && !isBoosting()) {
            int current = state & 0xffffff;
            if (target == null && isActiveState()) {
                target = Game.player;
                // Bit 0x10000000 on the player marks it as held; clearEffect and updateCycle clear
                // it again.
                Game.player.flags |= 0x10000000;
                // Only a sprite in state 2 or 3 arms the pending burst or slide.
                if ((flags & 0x2000000) != 0 && (current == 2 || current == 3)) {
                    state |= 0x80000000;
                    setAnim(1);
                } else if ((flags & 0x10000) != 0 && (current == 2 || current == 3)) {
                    state |= 0x80000000;
                }
            }
        }
        if (target == Game.player) {
            return true;
        }
        return false;
    }

    private void onDone() {
        clearEffect();
        animFrames[0] = frames.getFrameCount(2) + 12;
        startLong(2);
        startMotion(6, 11, 57344);
    }

    private static boolean isOverlapping(Sprite sprite) {
        // boundsNow belongs to this instance, so this check leaves the shared static buffers
        // untouched.
        sprite.readBounds(sprite.boundsNow);
        return containsPoint(sprite.boundsNow, Game.player.posX, Game.player.posY);
    }
}
