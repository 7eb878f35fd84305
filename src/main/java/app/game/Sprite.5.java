package app.game;

public final class Sprite {
    static Sprite current;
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
    public int shieldLevel;
    public int kind;
    public int mode;
    public int angle;
    private int animFrame;
    public int[] animFrames = null;
    public Sprite[] children = null;
    public int state;
    public int timer = 0;
    private int countdown = 0;
    private Sprite target;
    static int frameCount;
    static int globalBits = 0;
    public int aimX;
    public int aimY;
    public int[] ammo;
    static int[] params = new int[6];
    static int currentState = -1;
    static int countdown2 = -1;
    static int initialState = 6;
    static int bonusD;
    static boolean alive;
    static int lastInput = -1;
    static int lastModeG = -1;
    static int checkpointIndex;
    static int lastCheckpoint = -1;
    static boolean debugMode = false;
    private static int finishDelay;
    private static short[] clampRect = new short[4];
    private int actionFlags;
    private static int brakeFlags;
    private static Sprite escort;
    private static Sprite backKart;
    int lastAction = -1;
    int spawnSide;
    BitmapFont sprite;
    Sprite bonusTarget;
    public static int[] dirTable = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
    private static int keyCount = 0;
    private static int[] keyTimes = new int[64];
    private static int nextId;
    private static int cellCount = 0;
    private static int shapeCount;
    private static int[] layout = new int[5];
    static int[] axisTable = {25, 26, 27};
    static final int[][] animTable = new int[][] {
        new int[0],
        { 5569, 0},
        { 41975809, 0, 16641, 511, -2147483647, 0},
        { 41975809, 0, 16641, 511},
        new int[0],
        new int[0],
        new int[0],
        new int[0],
        new int[0],
        new int[0]
    };

    private void updateWaiting() {
        switch (state) {
        case 0:
            // Bit value 2 marks this item as already taken, so it goes straight to idle.
            if (game.readBits(shieldLevel, 15) == 2) {
                resetToIdle();
            } else {
                state = 2;
            }
            if ((flags & 0x40000) != 0) {
                // With flag 0x40000 the bounds are stretched to the full screen height.
                bounds[1] = 0;
                bounds[3] = (short) game.screenHeight;
            }
            break;

        case 2:
            if (overlaps(bounds, game.player.bounds)) {
                // The delay of 48 is set only on the first pickup, not when the bit was already
                // set.
                if (game.readBits(shieldLevel, 15) != 2) {
                    game.delay = 48;
                }
                game.setBits(shieldLevel, 2, true);
                resetToIdle();
                game.player.finishFrame();
                game.triggerEvent(14);
                game.player.showEffect(game.effectId(14, 2), 0, 0, game.player.posX, game.player.posY, 11, 640 * 64);
            }
            break;
        }
    }

    private void updateFrame() {
        frameCount = 0;
        timer--;
        game.tick();
        computeDrawBoxCentered(66, 63, 0);
        if (game.hasBonus(10)) {
            runBonusStep();
        }
        runFrameStep();
        if (countdown2 > 0) {
            countdown2--;
            if (countdown2 == 0) {
                tryRelease();
                return;
            }
        }
        if (currentState != 9 && currentState != 10 && currentState != 18 && game.getCounter(3) <= 0) {
            releaseCar();
            return;
        }
        if (!isPaused()) {
            int v = cellOf(0, 2);
            int v2;
            // cells 15 and 16 start or end the run
            if (((v2 = (1 << v)) & 0x18000) != 0) {
                if (v == 15) {
                    int previousAction = lastAction;
                    game.resetInput();
                    tryStart();
                    if (previousAction == 19 || previousAction == 35) {
                        playAnimation(previousAction);
                    }
                    // The release fires from the countdown at the top of the next frames. This
                    // happens six frames later unless the run counter ends it first.
                    countdown2 = 6;
                    return;
                }
                if (v == 16) {
                    tryRelease();
                }
                return;
            }
            if ((v2 & 0x20000) != 0 && !isStillMoving()) {
                chase(0, 0, 1, true);
            }
            if (!isPlacing()) {
                // 0x3e00 covers cells 9 through 13. A piece is only spawned while velocity[3] is
                // not negative.
                if ((1 << cellOf(0, 1) & 0x3e00) != 0 && velocity[3] >= 0) {
                    spawnPiece();
                    return;
                }
                int p;
                if ((p = classifyPosition()) != 196611 && p != 196612) {
                    if ((p == 65537 || p == 196610) && p != 0 && game.reversed == facingLeft && tryTurn(true, game.reversed)) {
                        return;
                    }
                } else {
                    // The shared static params are staged just before setState(8). The p=196611
                    // case gets a larger third value than p=196612.
                    if (finishDelay == 0 && currentState != 8 && currentState != 3 && currentState != 18 && currentState != 10 && currentState != 9) {
                        if (p == 196611) {
                            params[0] = 64;
                            params[1] = 512;
                            params[2] = 5120;
                        } else {
                            params[0] = 64;
                            params[1] = 512;
                            params[2] = 3840;
                        }
                        setState(8);
                    }
                    if (p == 196611) {
                        if (game.reversed) {
                            triggerEffect(16);
                        } else {
                            triggerEffect(8);
                        }
                    }
                }
            }
        }
        advanceFrame();
    }

    private boolean isSpecialKind() {
        // Special kinds include the armed kinds and all boss kinds.
        if (kind != 12 && kind != 11 && kind != 27 && kind != 29 && kind != 41 && kind != 64 && kind != 55 && kind != 57 && !isBossKind()) {
            return false;
        }
        return true;
    }

    private boolean isArmedKind() {
        if (kind != 12 && kind != 41 && kind != 64 && kind != 55 && kind != 57) {
            return false;
        }
        return true;
    }

    final boolean isBossKind() {
        if (kind != 20 && kind != 43 && kind != 66) {
            return false;
        }
        return true;
    }

    private boolean hitBoxOverlaps(Sprite p) {
        if (overlaps(hitBox, p.bounds)) {
            return true;
        }
        return false;
    }

    private boolean boundsOverlap(Sprite p) {
        if (overlaps(bounds, p.bounds)) {
            return true;
        }
        return false;
    }

    private void startTimer(int t) {
        // A timer of zero or less leaves both the timer and the state unchanged.
        if (t > 0) {
            timer = t;
            state = 5;
        }
    }

    private void chooseShapeState() {
        state = isValidShape(animFrame) ? 3 : 2;
    }

    private void moveToward(int targetX, int targetY, int speed, int tolerance) {
        int dx = targetX - posX;
        int dy = targetY - posY;
        // The squared distance is plain int, so offsets beyond about 46340 per axis overflow.
        int dist2 = dx * dx + dy * dy;
        resetMotion();
        // Motion is reset first so a sprite already on the target stops, and this early return
        // avoids dividing by a zero distance.
        if (dist2 == 0) {
            return;
        }
        int dist = game.sqrt(dist2);
        // Direction is normalised to 8.8 fixed point (256 = 1.0), so speed and tolerance are
        // scaled by the unit vector. For dx=3, dy=4: dist=5, nx=768/5=153, ny=1024/5=204, and
        // speed 128 gives velocity 76, 102.
        int nx = (dx << 8) / dist;
        int ny = (dy << 8) / dist;
        velocity[0] = speed * nx >> 8;
        velocity[1] = speed * ny >> 8;
        // Per-axis limits are the tolerance projected on each axis. A purely horizontal move gets
        // zero vertical slack.
        int dt = Math.abs(tolerance * nx >> 8);
        int dt2 = Math.abs(tolerance * ny >> 8);
        setLimitsX(-dt, dt);
        setLimitsY(-dt2, dt2);
    }

    private int runAction(int paramA, int actionType, int paramB) {
        int res;
        res = 63;
        if (actionType == 4) {
            if (!isSpecialPiece() && currentState != 8) {
                if (state != 8) {
                    int k;
                    // Bits 8-15 of paramB carry a damage amount. A nonzero amount is routed
                    // through action 2; zero launches instead.
                    if ((k = (paramB >> 8) & 255) > 0) {
                        runAction(paramA, 2, k);
                    } else {
                        launch(0);
                    }
                }
            } else {
                if (currentState != 11 || animFrames == null || animFrames[2] <= 0) {
                    resetMotion();
                    res = 1;
                    if (currentState == 5) {
                        clampTimerFloor();
                        if (kind == 12 || kind == 41) {
                            switchAnimation(5, 27, false);
                        } else if (kind == 64) {
                            switchAnimation(11, 12, false);
                        }
                    } else {
                        if (kind == 12 || kind == 41) {
                            switchAnimation(20, 23, false);
                        } else if (kind == 64) {
                            switchAnimation(7, 13, false);
                        }
                    }
                }
            }
        } else if (actionType == 2) {
            game.player.applyDamage(this, paramB, false);
        } else if (actionType == 3) {
            if ((paramA & 8) != 0 && kind != 27 && kind != 29) {
                game.player.setEffect(99);
            }
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i] != null) {
                        detachChild(children[i]);
                    }
                }
            }
        } else if (actionType == 21) {
            // Unlike action 3, the sprite is removed from the game before its children are
            // detached.
            game.remove(this);
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i] != null) {
                        detachChild(children[i]);
                    }
                }
            }
        } else if (actionType == 1) {
            Sprite p;
            p = spawn(11, posX, posY);
            p.flags |= 0x20000;
            p.setProperty(0, attribute(0));
            timer = paramB;
        } else if (actionType == 5 || actionType == 6) {
            // Action 5 sets facingLeft when the player is to the right; action 6 inverts that
            // result.
            facingLeft = posX < game.player.posX;
            if (actionType == 6) {
                facingLeft = !facingLeft;
            }
        } else if (actionType == 8) {
            int targetX = game.player.posX;
            // The target height is the player's only while placing. Otherwise the sprite keeps its
            // own height.
            int targetY = (isPlacing() ? game.player : this).posY;
            animFrames[0] = targetX;
            animFrames[1] = targetY;
            // The default tolerance is 1024 (4.0 in 8.8). A nonzero paramB overrides it.
            int amount = 4 * 256;
            if (paramB != 0) {
                amount = paramB;
            }
            moveToward(targetX, targetY, 128, amount);
        } else if (actionType == 9) {
            int dx = game.player.posX - posX;
            int dy = game.player.posY - posY;
            boolean done = false;
            selectShape(findShapeKey(attribute(0)));
            int startAnim = animFrame;
            // walk the shape chain until a point lies behind the player or the chain ends
            while (!done) {
                loadShape(animFrame);
                // The dot product is negative once the shape point lies on the far side of this
                // sprite from the player.
                if (!(done = (layout[0] - posX) * dx + (layout[1] - posY) * dy < 0)) {
                    int nextKey;
                    // The walk also stops when the chain loops back to its first key or a key is
                    // not found, so a cyclic chain cannot spin forever.
                    if (!(done = (nextKey = findShapeKey(layout[2])) == startAnim || nextKey == -1)) {
                        selectShape(nextKey);
                    }
                }
            }
            loadShape(animFrame);
            moveToward(layout[0], layout[1], 128, 512);
        } else if (actionType == 7) {
            int shapeToLoad = paramB;
            if ((kind == 12 || kind == 41 || kind == 64) && lastAction == 4) {
                game.selectFrame(sprite, lastAction, sprite.getFrameCount(lastAction) - 1);
                // For kinds 12, 41 and 64 after action 4, the sprite first steps by the last
                // frame's offset plus half its width. The step is mirrored by facing and shifted
                // into 8.8 position units.
                moveBy((facingLeft ? -game.frameBox[0] - (game.frameBox[2] >> 1) : game.frameBox[0] + (game.frameBox[2] >> 1)) << 8, 0);
            }
            Sprite p;
            attach(p = spawn(shapeToLoad, posX, posY));
            if (shapeToLoad == 26) {
                p.facingLeft = facingLeft;
                p.startAction(11, 11, 0);
            }
        } else if (actionType == 12) {
            int stateToSet = paramB >> 16 & 65535;
            int timerValue;
            // bit 15 set: the value is read from animFrames at the given index
            if (((timerValue = paramB & 65535) & 32768) != 0) {
                int index = timerValue & 32767;
                timerValue = animFrames[index];
                // For kind 43 the stored value decays to 80% each use, with a floor of 36. Values
                // above 10000 restart at 60. So 100 becomes 80, and 40 becomes 36 rather than 32.
                if (kind == 43) {
                    if (animFrames[index] > 10000) {
                        animFrames[index] = 60;
                    } else {
                        animFrames[index] = 8 * animFrames[index] / 10;
                        if (animFrames[index] < 36) {
                            animFrames[index] = 36;
                        }
                    }
                }
            }
            if (stateToSet == 1) {
                animFrames[8] = timerValue;
                return res;
            }
            timer = timerValue;
            return res;
        } else if (actionType == 13) {
            playAnimation(paramB);
        } else if (actionType == 34) {
            if (lastAction != paramB) {
                switchAnimation(paramB, lastAction, false);
            }
        } else if (actionType == 10) {
            actionFlags = 16777479;
        } else if (actionType == 46) {
            actionFlags |= 4;
        } else if (actionType == 47) {
            // -5 is ~4, so this clears only the bit that action 46 sets.
            actionFlags &= -5;
        } else if (actionType == 14) {
            flags |= 0x20000;
            // The target is always 800 units to the right, whatever the facing.
            animFrames[0] = posX + 25 * 32;
            animFrames[1] = posY;
            moveToward(posX + 25 * 32, posY, 512, 4 * 1024);
        } else if (actionType == 16) {
            flags |= 0x20000;
            // The spawn point is 27 units outside the bounds edge on the facing side.
            int xOff = facingLeft ? bounds[2] + 27 : (bounds[0] - 27);
            int yOff = posY;
            animFrames[0] = xOff;
            animFrames[1] = yOff;
            children[0] = spawn(44, xOff, yOff);
            children[0].children[0] = this;
        } else if (actionType == 17) {
            launch(0);
            updateGlobals();
        } else if (actionType == 44) {
            // 99 and 66 are the non-scrolling values. Only from those does action 44 start a
            // scroll away from the player's side, and only a running scroll (±1) is stopped by
            // action 45.
            if (game.scrollDir == 99 || game.scrollDir == 66) {
                game.scrollDir = posX > game.player.posX ? 1 : -1;
                game.startScroll(60, 60000);
            }
        } else if (actionType == 45) {
            if (game.scrollDir == -1 || game.scrollDir == 1) {
                game.scrollDir = 66;
                game.startScroll(60001, 60000);
            }
        } else if (actionType == 18) {
            setWaypoint(readParam(6), readParam(7));
        } else if (actionType == 19) {
            flags |= 0x20000;
            Sprite p;
            (p = spawn(46, posX, posY - 47)).facingLeft = facingLeft;
        } else if (actionType == 35) {
            flags |= 0x20000;
            Sprite p;
            (p = spawn(65, posX, posY - 47)).facingLeft = facingLeft;
        } else if (actionType == 20) {
            loadShape(findShapeKey(attribute(5)));
            animFrames[5] = layout[0];
            loadShape(findShapeKey(layout[2]));
            animFrames[6] = layout[0];
        } else if (actionType == 22) {
            res = tickCountdown();
        } else if (actionType == 23) {
            velocity[0] = 0;
            velocity[1] = 0;
            velocity[2] = paramB >> 16;
            // The high half keeps its sign through the arithmetic shift, while the low half is
            // always 0..65535.
            velocity[3] = paramB & 65535;
        } else if (actionType == 25) {
            if ((paramA & 4) != 0) {
                if (currentState != 10 && currentState != 11) {
                    // The push is away from this sprite. The other branch follows the player's own
                    // horizontal velocity when it has one.
                    int dir = game.player.posX > posX ? 1 : -1;
                    game.player.applyKnockback(dir, 16, 2048, 3072, 0, 512);
                }
            } else {
                int dir;
                if (game.player.velocity[2] == 0) {
                    dir = game.player.posX > posX ? 1 : -1;
                } else {
                    dir = game.player.velocity[2] > 0 ? 1 : -1;
                }
                params[0] = dir;
                params[1] = 1024;
                params[2] = 1024;
                params[3] = 94;
                params[4] = 94;
                game.player.setState(3);
            }
            if (kind == 43 && lastAction != 8) {
                switchAnimation(8, lastAction, false);
            }
        } else if (actionType == 36) {
            Sprite p;
            p = spawn(69, posX, posY);
            p.flags |= 0x20000;
            animFrames[6] = 0;
            animFrames[9] = 0;
            p.children[0] = this;
            p.countdown = 0;
        } else if (actionType == 37) {
            launch(0);
        } else if (actionType == 43) {
            if (children[1] != null) {
                children[1].dismiss();
                children[2].dismiss();
            }
        } else if (actionType == 32) {
            short range;
            range = attribute(1);
            // The trigger range is 30% of attribute 1, so a range of 200 triggers within 59 units.
            // Return values 9 and 7 report which branch acted, and 63 means neither did.
            if (Math.abs(posX - game.player.posX) < range * 30 / 100) {
                if (state != 7) {
                    return res;
                }
                resetMotion();
                playAnimation(4);
                runAction(paramA, 12, 6);
                return 9;
            }
            if (state != 9 || (paramA & 0x40000) != 0) {
                return res;
            }
            runAction(paramA, 8, 0);
            return 7;
        } else if (actionType == 40) {
            children[1].setProperty(2, 12);
            children[1].resumeFromHold();
            tryEnter(13);
        } else if (actionType == 41) {
            children[1].setProperty(2, -1);
            children[1].ammo[0] = -1;
        } else if (actionType == 38) {
            int shapeToLoad = paramB >> 16 & 65535;
            if (isAxisIndex(shapeToLoad)) {
                if (tryUseItem(paramB >> 0 & 255)) {
                    activateAxis(shapeToLoad);
                }
            }
        } else if (actionType == 26) {
            // The child is created once and linked back to this sprite. Later calls only rearm it
            // with state 0 and flags 0xa0.
            if (children[0] == null) {
                Sprite p;
                p = game.create(attribute(6));
                children[0] = p;
                children[0].children[0] = this;
                p.animFrames[2] = 255;
            }
            children[0].state = 0;
            children[0].flags |= 0xa0;
        } else if (actionType == 27) {
            if (children[0] == null) {
                // -1 tells the caller there is no child to trigger.
                return -1;
            }
            if ((children[0].flags & 0xa0) != 0 && children[0].state != 12) {
                children[0].playAnimation(2);
                children[0].timer = 0;
                children[0].state = 4;
            }
        } else if (actionType == 29) {
            if (Math.abs(posX - game.player.posX) < 45 && Math.abs(posY - game.player.posY) < 50) {
                runAction(paramA, 2, 1);
            }
        } else if (actionType == 28) {
            if (isSpecialPiece() || currentState == 8) {
                // True when the player faces this sprite, that is, facing left while standing to
                // its right, or facing right while standing to its left.
                if (game.player.facingLeft == game.player.posX > posX) {
                    if (currentState == 11) {
                        // Bit 0x800 of paramA gates the health hit. Without it, state 11 takes no
                        // action here.
                        if ((paramA & 0x800) != 0) {
                            facingLeft = game.player.facingLeft;
                            if (reduceHealth(1)) {
                                switchAnimation(18, 25, false);
                                res = 1;
                            } else {
                                switchAnimation(19, 15, false);
                                if (state == 6) {
                                    res = 9;
                                    runAction(paramA, 12, 24);
                                }
                            }
                        }
                    } else {
                        switchAnimation(18, 25, false);
                        return 1;
                    }
                }
            }
        } else if (actionType == 30) {
            if (isSpecialPiece() || currentState == 8) {
                if (currentState == 11) {
                    if ((paramA & 0x800) != 0) {
                        facingLeft = game.player.facingLeft;
                        if (reduceHealth(1)) {
                            switchAnimation(7, 13, false);
                            res = 1;
                        } else {
                            switchAnimation(5, 4, false);
                            if (state == 6) {
                                res = 8;
                                runAction(paramA, 12, paramB);
                            }
                        }
                        // Checkpoint progress is cleared unless the sprite ended in state 8.
                        if (state != 8) {
                            checkpointIndex = 0;
                            lastCheckpoint = -1;
                        }
                    }
                } else {
                    switchAnimation(7, 13, false);
                    return 1;
                }
            } else {
                runAction(paramA, 25, 0);
            }
        } else if (actionType == 31) {
            if (Math.abs(posX - game.player.posX) < 61) {
                runAction(paramA, 2, 1);
            }
        } else if (actionType == 11) {
            game.eventCode = paramB;
        }
        return res;
    }

    private int tickCountdown() {
        // This consumes one unit of animFrames[2]. It returns 1 once the count reaches zero and 8
        // while units remain, after picking the per-kind animation pair.
        animFrames[2]--;
        int actionToSet = 3;
        int frameToSet = 0;
        int timerAfter = 28;
        int actionAfter = 4;
        // Kinds other than 64 and 12 use the defaults 3/0 while counting and 4/28 when done.
        if (kind == 64) {
            actionToSet = 5;
            frameToSet = 4;
            actionAfter = 7;
            timerAfter = 13;
        } else {
            if (kind == 12) {
                actionToSet = 19;
                frameToSet = 11;
                actionAfter = 4;
                timerAfter = 28;
            }
        }
        if (animFrames[2] <= 0) {
            facingLeft = game.player.facingLeft;
            switchAnimation(actionAfter, timerAfter, false);
            return 1;
        }
        switchAnimation(actionToSet, frameToSet, false);
        return 8;
    }

    final int selectionCode() {
        int c = -1;
        // These are the same kinds isBossKind accepts. All others get -1.
        if (kind == 43 || kind == 66 || kind == 20) {
            c = 15;
        }
        return c;
    }
}
