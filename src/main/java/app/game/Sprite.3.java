package app.game;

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
    public int mode;
    private short[] boundsCopy;
    private int animFrame;
    public int[] animFrames = null;
    public Sprite[] children = null;
    public int state;
    public int nextState;
    public int timer = 0;
    private int countdown = 0;
    private int direction;
    private Sprite target;
    public int drawLayer = 1;
    public int aimX;
    public int aimY;
    public int baseY2;
    static int[] params = new int[6];
    static int currentState = -1;
    static int initialState = 6;
    static Sprite cursor;
    static int baseX;
    static int baseY;
    static int bonusD;
    static boolean paused;
    static boolean alive;
    static int lastInput = -1;
    static int checkpointIndex;
    private static int pendingDx;
    private static int finishDelay;
    private short[] boundsNow = new short[4];
    private static boolean buttonHeld;
    private int actionFlags;
    private static int brakeFlags;
    private static short[] newBounds = new short[4];
    int lastAction = -1;
    int edgeLeft;
    int drawFlags;
    int cellY;
    boolean dirty;
    BitmapFont sprite;
    Sprite bonusTarget;
    private static Sprite[] pool = new Sprite[32];
    private static int allocated;
    private static final short[] anchorOffsets = {1, 1, 0, 0};
    private static int idleCount = 0;
    private static int idleLimit = 3;
    static int frameTicks;
    static int frameIndex;
    public static int[] dirTable = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
    public int animCount = 0;
    byte[][] collisionMap;
    private static short[] keys;
    static int counter = 0;
    private static int nextId;
    private static int cellCount = 0;
    static int[] slotTable = {-1, -1, -1, -1, -1, 5, -1, -1, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] axisTable = {25, 26, 27};
    static int[] moveCosts = {2, 2, 1};
    static final int[][] animTable = {new int[0], {5569, 0}, {41975809, 0, 16641, 511, -2147483647, 0},
            {41975809, 0, 16641, 511}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};

    // Returns the surface y under the given point, or -1 if there is none.
    private static int snapToGrid(int x, int y) {
        // Tiles are 24 px square. Using y - 1 means a point exactly on a tile boundary samples the
        // tile above; y = 48 reads row 1.
        int col = x / 24;
        int row = (y - 1) / 24;
        int cell = Game.tileAt(col, row, 1);
        int bit;
        // The tile kind becomes a one-bit flag tested against a mask of kinds. Java shifts an int
        // by only the low five bits, so kinds must stay below 32 or they alias lower kinds.
        if (((bit = 1 << cell) & 0x1e0c01bf) == 0) {
            int mid;
            // A non-surface tile is retried one row down only when y lies within 1 px of a tile
            // edge. Any y with y % 24 between 2 and 22 has no surface.
            if ((mid = y % 24) > 1 && mid < 23) {
                return -1;
            }
            row = (y + 1) / 24;
            cell = Game.tileAt(col, row, 1);
            if (((bit = 1 << cell) & 0x1e0c01bf) == 0) {
                return -1;
            }
        } else if ((bit & 0x100) != 0) {
            cell = --row;
            cell = Game.tileAt(col, row, 1);
            if (((bit = 1 << cell) & 0x1e0c01bf) == 0) {
                cell = ++row;
                cell = Game.tileAt(col, row, 1);
                bit = 1 << cell;
            }
        }
        int value;
        if ((bit & 0x1e0c00bf) != 0) {
            int sub = x % 24;
            int flagsTmp;
            int bitFlag;
            // When the game is flipped, the in-tile x is measured from the other side. This also
            // sets a different brakeFlags bit.
            if (Game.flipped) {
                sub = 24 - sub;
                flagsTmp = brakeFlags;
                bitFlag = 64;
            } else {
                flagsTmp = brakeFlags;
                bitFlag = 128;
            }
            // This is a side effect on the static brakeFlags, which updateState3 clears before
            // each move and reads afterwards.
            brakeFlags = flagsTmp | bitFlag;
            if ((bit & 0x1e00000f) != 0) {
                // Four consecutive tile kinds share one 24-px rise, each adding 6 px, and the x
                // within the tile adds 0..6 px. For example, kind 2 with sub 12 in row 3 gives 72
                // + (48 + 12) / 4 = 87.
                value = row * 24 + ((cell - ((bit & 0xf) != 0 ? 0 : 25)) * 24 + sub) / 4;
            } else {
                if ((bit & 0xc0030) != 0) {
                    // Two consecutive kinds share one 24-px rise, starting at kind 4 or kind 18.
                    // For example, kind 5 with sub 10 gives row * 24 + (24 + 10) / 2 = row * 24 +
                    // 17.
                    value = row * 24 + ((cell - ((bit & 0x30) != 0 ? 4 : 18)) * 24 + sub) / 2;
                    brakeFlags |= 256;
                    return value;
                }
                // These kinds report half the tile height.
                value = row * 24 + 12;
            }
        } else {
            // All other surface kinds report the top edge of the row.
            value = row * 24;
        }
        return value;
    }

    private int columnAt(int i) {
        int x;
        // Despite its name, this samples the y axis: 12 px above the top, the vertical middle, or
        // the bottom. For example, bounds[1] = 30 and bounds[3] = 70 give a middle of 50, which is
        // tile 2.
        return (x = i == 0 ? this.bounds[1] - 12 : i == 1 ? this.bounds[1] + (this.bounds[3] - this.bounds[1] >> 1) : this.bounds[3]) / 24;
    }

    private int rowAt(int i) {
        // Despite its name, this returns an x tile: 1 is the leading edge, -1 the trailing edge,
        // and any other value the position.
        short[] b;
        int c = this.posX;
        if (i == 1) {
            int idx;
            if (this.facingLeft) {
                b = this.bounds;
                idx = 0;
            } else {
                b = this.bounds;
                idx = 2;
            }
            c = b[idx];
        } else if (i == -1) {
            int idx;
            if (this.facingLeft) {
                b = this.bounds;
                idx = 2;
            } else {
                b = this.bounds;
                idx = 0;
            }
            c = b[idx];
        }
        return c / 24;
    }

    private int cellOf(int i, int i1) {
        // rowAt supplies the x tile and columnAt the y tile, matching the (column, row) order used
        // by snapToGrid.
        return Game.tileAt(rowAt(i), columnAt(i1), 1);
    }

    private int cellAt(int i) {
        return cellOf(i, 2);
    }

    final void updateFacing() {
        // The ticks run before facing is mirrored into drawFlags bit 0. The chain updates last, so
        // effects receive this frame's position and facing.
        this.tickCooldown();
        this.tickMode();
        Sprite self;
        int bits;
        if (this.facingLeft) {
            self = this;
            bits = self.drawFlags | 1;
        } else {
            self = this;
            bits = self.drawFlags & ~1;
        }
        self.drawFlags = bits;
        this.updateChain(this.cooldown);
    }

    final void updateState3() {
        if (!Game.inputLocked) {
            this.preUpdate();
        }
        if (this.hasVelocity()) {
            // brakeFlags is static and shared by all sprites. It is cleared before shift so that
            // the bit 0 test after the mode switch reflects only this sprite's move.
            brakeFlags = 0;
            this.clearInput();
            this.resetMovement();
            int useSaved;
            // Saved pendingDx/finishDelay replace the velocity only when action bit 24 is set and
            // bit 64 is clear. Both statics are zeroed on every moving update, whether or not they
            // were used.
            int dx = (useSaved = (this.actionFlags & 16777216) != 0 && (this.actionFlags & 64) == 0 ? 1 : 0) != 0 ? pendingDx : this.velocity[2];
            int dy = useSaved != 0 ? finishDelay : this.velocity[3];
            finishDelay = 0;
            pendingDx = 0;
            int startX = this.posX;
            int startY = this.posY;
            this.shift(dx, dy);
            // With flag 16 or 32, the carried target gets the distance actually moved, in 8.8
            // fixed point, rather than the requested one. A 3 px move becomes 768.
            if (this.hasFlag(16)) {
                dx = this.posX - startX << 8;
            }
            if (this.hasFlag(32)) {
                dy = this.posY - startY << 8;
            }
            if (this.mode == 32) {
                Game.loadFrameRect(this.sprite, this.lastAction, this.edgeLeft);
                boolean inLane;
                if (!(inLane = isInLane(this)) && !overlaps(this.bounds, Game.player.bounds) && !this.isBusy()) {
                    Game.loadFrameRect(this.sprite, this.lastAction, this.edgeLeft);
                    this.centerBox(Game.frameRect[2], Game.frameRect[3]);
                    inLane = overlaps(this.bounds, Game.player.bounds);
                }
                if (inLane) {
                    if (this.target == null) {
                        this.target = Game.player;
                        // The player is marked with bit 28 only on the first attach.
                        Game.player.flags |= 268435456;
                    }
                    if (!this.isBusy()) {
                        Game.loadFrameRect(this.sprite, this.lastAction, this.edgeLeft);
                        this.centerBox(Game.frameRect[2], Game.frameRect[3] - 12);
                    }
                    dx = 0;
                    // In mode 32, a grabbed target gets no horizontal push. It gets a vertical
                    // push that brings its posY to this posY minus the box height.
                    dy = this.posY - this.boundsHeight() - this.target.posY << 8;
                }
                if (!this.isBusy()) {
                    Game.loadFrameRect(this.sprite, this.lastAction, this.edgeLeft);
                    this.centerBox(Game.frameRect[2], Game.frameRect[3] - 12);
                }
            }
            if (this.target != null) {
                if (this.target == Game.player) {
                    this.target.setVelocity(dx, dy);
                    // The fractional parts (velocity[4] minus posX << 8) of both sprites are
                    // compared. Any difference is sent as a second velocity so the two stay
                    // aligned below one pixel. For example, 2600 - 2560 against 1290 - 1280 gives
                    // 30.
                    int dxDelta = this.velocity[4] - (this.posX << 8) - (this.target.velocity[4] - (this.target.posX << 8));
                    int ownY;
                    int otherY;
                    if (this.mode == 32) {
                        ownY = this.velocity[5] - (this.posY << 8);
                        otherY = this.target.velocity[5] - (this.target.posY << 8);
                    } else {
                        // Outside mode 32, the vertical delta compares the target's raw
                        // velocity[5] with this velocity[5] less the box height, not the
                        // fractional parts.
                        int rawY = this.velocity[5] - this.boundsHeight();
                        ownY = this.target.velocity[5];
                        otherY = rawY;
                    }
                    int dyDelta = ownY - otherY;
                    if (dxDelta != 0 || dyDelta != 0) {
                        this.target.setVelocity(dxDelta, dyDelta);
                    }
                } else {
                    // Non-player targets are moved with shift, not setVelocity.
                    this.target.shift(dx, dy);
                    int dxDelta = this.velocity[4] - (this.posX << 8) - (this.target.velocity[4] - (this.target.posX << 8));
                    int dyDelta = this.velocity[5] - (this.posY << 8) - (this.target.velocity[5] - (this.target.posY << 8));
                    if (dxDelta != 0 || dyDelta != 0) {
                        this.target.shift(dxDelta, dyDelta);
                    }
                }
            }
        }
        // Modes not listed get no per-mode update. Modes 25-27, 29 and 37 share one handler.
        switch (this.mode) {
            case 0:
                this.updateFrame();
                break;
            case 2:
                this.updateByState();
                break;
            case 3:
                this.releaseIfActive();
                break;
            case 4:
                this.updateGrid();
                break;
            case 6:
                this.updateState2();
                break;
            case 8:
                this.tick();
                break;
            case 9:
                this.checkPlayerTouch();
                break;
            case 10:
                this.updateDecision();
                break;
            case 11:
                this.checkChase();
                break;
            case 12:
                this.resumeIfActive();
                break;
            case 13:
                this.updateWaiting();
                break;
            case 14:
                this.updateByMode();
                break;
            case 24:
                this.updateBoss();
                break;
            case 25:
            case 26:
            case 27:
            case 29:
            case 37:
                this.updateBehavior();
                break;
            case 28:
                this.stepState();
                break;
            case 30:
                this.updateApproach();
                break;
            case 31:
                this.updateIdle();
                break;
            case 32:
                this.updateCycle();
                break;
            case 33:
                this.updateTimedState();
                break;
            case 34:
                this.updateState();
                break;
            case 35:
                this.updateAiState();
                break;
            case 36:
                this.updateChargeState();
                break;
            default:
                break;
        }
        Sprite self;
        int bits;
        if (this.facingLeft) {
            self = this;
            bits = self.drawFlags | 1;
        } else {
            self = this;
            bits = self.drawFlags & ~1;
        }
        self.drawFlags = bits;
        // Facing is handed to the target only in mode 8 or when this move left brakeFlags bit 0
        // clear. The target must also lack flag bit 26.
        if (this.target != null && (this.mode == 8 || (brakeFlags & 1) == 0) && (this.flags & 67108864) == 0) {
            this.target.applyFacing(this.facingLeft);
        }
    }

    private void applyFacing(boolean left) {
        this.setFacing(left);
        Sprite self;
        int bits;
        if (left) {
            self = this;
            bits = self.drawFlags | 1;
        } else {
            self = this;
            bits = self.drawFlags & ~1;
        }
        self.drawFlags = bits;
    }

    private int getEffectAction() {
        if (this.bonusTarget != null) {
            return this.bonusTarget.lastAction;
        }
        return -1;
    }

    // Keeps the attached effect chain following this sprite.
    private void updateChain(int level) {
        // Above level 1, an attached effect is dropped unless this sprite has a bit of 0x20010
        // set.
        if (level > 1 && (this.flags & 0x20010) == 0) {
            if (this.bonusTarget != null) {
                this.clearAction();
            }
        } else {
            int param;
            if ((param = this.getParam(10)) != -1 && this.bonusTarget == null && (this.flags & 0x80) != 0) {
                this.startAction(param, this.getParam(11), 0);
            } else if (this.bonusTarget != null && (this.bonusTarget.flags & 0x1000) != 0 && (this.bonusTarget.drawFlags & 0x80000) == 0) {
                this.clearAction();
            } else if (this.bonusTarget != null && (this.bonusTarget.drawFlags & 0x4000) == 0) {
                this.bonusTarget.posX = this.posX;
                this.bonusTarget.posY = this.posY;
                this.bonusTarget.setFacing(this.facingLeft);
            }
        }
        // The same level is passed down the chain. Recursion depth equals the chain length.
        if (this.bonusTarget != null && this.bonusTarget.bonusTarget != null) {
            this.bonusTarget.updateChain(level);
        }
    }

    final void startAction(int action, int layer, int spawnFlags) {
        this.attachEffect(Game.getBank(10, 2), action, 0, this.posX, this.posY, layer, spawnFlags);
    }

    final void startActionAt(int action, int x, int y, int layer, int spawnFlags) {
        this.attachEffect(Game.getBank(10, 2), action, 0, x, y, layer, spawnFlags);
    }

    final void attachEffect(BitmapFont font, int action, int attachMode, int x, int y, int layer, int spawnFlags) {
        // At most one effect is attached. The old one is released before the new one is spawned.
        // If replacement is refused, nothing changes.
        if (this.canReplaceAction()) {
            this.clearAction();
            this.bonusTarget = spawnSprite(font, action, x, y, layer, spawnFlags);
            this.bonusTarget.attachMode = attachMode;
            this.bonusTarget.setFacing(this.facingLeft);
        }
    }

    final void clearAction() {
        if (this.bonusTarget != null) {
            this.bonusTarget.release();
            this.bonusTarget = null;
        }
    }

    private boolean canReplaceAction() {
        if (this.bonusTarget == null) {
            return true;
        }
        // Replacement is refused only for an idle effect that has drawFlags 0x8000 and lacks
        // 0x200000.
        if (!this.bonusTarget.isBusy() && (this.bonusTarget.drawFlags & 0x200000) == 0 && (this.bonusTarget.drawFlags & 0x8000) != 0) {
            return false;
        }
        return true;
    }

    private void updateIdle() {
        switch (this.state) {
            case 0:
                this.state = 2;
                return;
            case 2:
                if (overlaps(bufferA, this.bounds)) {
                    this.startSprite(Game.getBank(11, 4), 14);
                }
                break;
            default:
                break;
        }
    }

    private void updateBoss() {
        // While the game is blocked, the whole update is skipped, so timers do not advance.
        if (Game.isBlocked()) {
            return;
        }
        this.computeDrawBox(this.getState(2), this.getState(3), this.getState(0), this.getState(1));
        // Timers drop before the switch. A timer set to 20 lets state 2 act on the 20th later
        // update.
        --this.timer;
        --this.countdown;
        switch (this.state) {
            case 0:
                this.actionFlags = 16777218;
                this.setAction(4);
                this.timer = 20;
                this.state = 2;
                break;
            case 1:
                // The outcome depends on whether the charge value reached 255. The two spawned
                // sprites go into children[0].children[1] and [2], which must exist.
                if (this.animFrames[3] >= 255) {
                    this.facingLeft = this.posX < Game.player.posX;
                    this.startWaiting(6);
                    Game.player.addFlags(4);
                    int tx = this.children[0].posX;
                    int ty = this.children[0].posY - 65;
                    BitmapFont font;
                    Game.loadFrameRect(font = Game.getBank(13, 2), 18, 0);
                    int half = Game.frameRect[2] >> 1;
                    this.children[0].children[1] = spawnSprite(font, 18, tx - half - 0, ty, 2);
                    this.children[0].children[2] = spawnSprite(font, 20, tx + half + 0, ty, 2);
                } else {
                    this.startWaiting(16);
                    Game.player.addFlags(2);
                    this.children[0].setAction(0);
                    this.children[0].timer = 12;
                    this.children[0].state = 5;
                }
                // The shared catch marker is released on both outcomes, so checkCatch can spawn it
                // again.
                if (current != null) {
                    current.release();
                    current = null;
                }
                break;
            case 2:
                if (this.timer <= 0) {
                    this.launchAt(12, 9, false);
                    this.setState(0, 100);
                    this.setState(1, 30);
                    this.setState(2, -50);
                    this.setState(3, -30);
                    this.timer = 8;
                    this.state = 22;
                }
                break;
            case 6:
                if (this.timer <= 0) {
                    this.state = 1;
                }
                this.checkCatch();
                break;
            case 10:
                this.children[0].timer = 5;
                int[] anim;
                int slot;
                int newVal;
                // A press raises the rate by 4. Without input, the rate falls by 1 only after
                // idleLimit consecutive idle updates. idleCount and idleLimit are static, so all
                // instances share them.
                if (Game.isKeyDown(65568)) {
                    Game.clearKeys();
                    idleCount = 0;
                    if (this.animFrames[3] <= 255) {
                        anim = this.animFrames;
                        slot = 4;
                        newVal = anim[slot] + 4;
                    } else {
                        anim = this.animFrames;
                        slot = 4;
                        newVal = 6;
                    }
                    anim[slot] = newVal;
                } else {
                    ++idleCount;
                    if (idleCount >= idleLimit) {
                        if (this.animFrames[3] <= 255) {
                            anim = this.animFrames;
                            slot = 4;
                            newVal = anim[slot] - 1;
                        } else {
                            anim = this.animFrames;
                            slot = 4;
                            newVal = 0;
                        }
                        anim[slot] = newVal;
                    }
                }
                // The rate is clamped to -10..100 before it is added. Above 192, each idle update
                // decays it, because idleLimit becomes 1.
                this.animFrames[4] = Game.clamp(this.animFrames[4], -10, 100);
                this.animFrames[3] += this.animFrames[4];
                idleLimit = this.animFrames[3] > 192 ? 1 : 2;
                // The charge ends at 255 or more, or at 0 or less. Both ends go to state 1, which
                // picks the outcome.
                if (this.animFrames[3] >= 255) {
                    this.state = 1;
                    this.children[0].addFlags(65536);
                    this.children[0].centerBox(104, 20);
                    break;
                } else if (this.animFrames[3] <= 0) {
                    this.state = 1;
                    break;
                } else {
                    break;
                }
            case 19:
                if (this.timer <= 0) {
                    this.launchAt(11, 3, false);
                    this.timer = 36;
                    this.state = 6;
                    int spare = 0;
                    if (isFlagClear(64) && this.children[0].tryUseItem(6)) {
                        setFlag(64);
                    }
                } else if (this.sharesBounds(Game.player)) {
                    Game.player.aimAt(this, 1, false);
                }
                this.checkCatch();
                break;
            case 22:
                if (this.timer <= 0) {
                    this.setAction(10);
                    this.timer = 10;
                    this.state = 19;
                } else if (this.sharesBounds(Game.player)) {
                    Game.player.aimAt(this, 1, false);
                }
                this.checkCatch();
                break;
            default:
                break;
        }
        // Facing is set after the switch, and bounds are rebuilt afterwards so they match it.
        this.facingLeft = this.posX < Game.player.posX;
        this.updateBounds();
    }

    private void updateBounds() {
        if (this.sprite != null) {
            Game.loadFrameRect(this.sprite, this.lastAction, this.edgeLeft);
            int x = Game.frameRect[0];
            if (this.facingLeft) {
                // Facing left mirrors the frame box around posX. An offset of -10 with width 30
                // spans -10..20 facing right and -20..10 facing left.
                x = -(Game.frameRect[0] + Game.frameRect[2]);
            }
            // Values are cast to short and wrap outside -32768..32767. Without a sprite, bounds
            // keep their previous values.
            this.bounds[0] = (short) (x + this.posX);
            this.bounds[1] = (short) (Game.frameRect[1] + this.posY);
            this.bounds[2] = (short) (this.bounds[0] + Game.frameRect[2]);
            this.bounds[3] = (short) (this.bounds[1] + Game.frameRect[3]);
        }
    }

    private void checkCatch() {
        // This holds only while the player overlaps the hit box and faces this sprite. A catch
        // marker is spawned once until released.
        if (overlaps(Game.player.bounds, this.hitBox) && Game.player.facingLeft == this.posX - Game.player.posX < 0) {
            trackNearest(this, 0);
            if (current == null) {
                current = spawnSprite(Game.getBank(13, 2), 12, this.posX, this.posY - 65, 2);
            }
        }
    }

    private void enterChargeState() {
        this.state = 10;
        this.setAction(5);
        this.animFrames[3] = 128;
        this.animFrames[4] = 0;
        this.children[0].setAction(14);
    }

    private static Sprite createMarker(int x, int lifetime, boolean right) {
        BitmapFont font;
        // This returns null when the bank is missing.
        if ((font = Game.getBank(13, 2)) == null) {
            return null;
        }
        Game.loadFrameRect(font, 0, 0);
        int y = Game.frameRect[3] + 5;
        int sx;
        // On the right side, x is made relative to viewX - 120 and the marker gets flag 1024. On
        // the other side, y is offset by viewY - 138.
        if (right) {
            sx = x - (Game.viewX - 120);
            y += 43;
        } else {
            sx = x;
            y += Game.viewY - 138;
        }
        Sprite marker = spawnSprite(font, 0, sx, y, 12, 0, 0);
        if (right) {
            marker.flags |= 1024;
        }
        marker.timer = lifetime;
        return marker;
    }

    private void advanceBy(int i) {
        if (i > 0) {
            this.startTimed(i);
        }
    }

    private Sprite spawnChild(int i, int i1, int i2) {
        // The arguments are (x, y, action). If replacement was refused, this returns the effect
        // that was already attached.
        this.startActionAt(i2, i, i1, 13, 540672);
        return this.bonusTarget;
    }

    private static int nextIndex(byte[] bytes, int index) {
        int length = bytes.length;
        byte first = bytes[0];
        // The first byte is the index to wrap back to. An empty array throws on the bytes[0] read.
        if (++index >= length) {
            index = first;
        }
        return index;
    }

    private static int speedMultiplier() {
        if (checkpointIndex == 2) {
            return 3;
        }
        return 1;
    }

    private int chooseDirection() {
        int dir = this.posX < Game.player.posX ? 1 : -1;
        int nearEdge = 0;
        int ax;
        int bx;
        // The push goes from this sprite toward the player, and is reversed when the player is
        // within 50 px of that stage edge. With the right edge at 400, the player at 360 and this
        // sprite at 300, the direction becomes -1.
        if (dir == -1) {
            ax = Game.player.posX;
            bx = Game.stageBounds[0];
        } else {
            ax = Game.stageBounds[2];
            bx = Game.player.posX;
        }
        int gap;
        if ((gap = ax - bx) < 50) {
            dir = dir == -1 ? 1 : -1;
        }
        return dir;
    }

    private void launch(int kind) {
        // Nothing happens with an empty queue. For kind 0 there is no penalty.
        if (this.isQueueEmpty()) {
            return;
        }
        Sprite other;
        int dir;
        int speed;
        int accel;
        int maxSpeed;
        int turn;
        if (kind == 0) {
            other = Game.player;
            dir = this.chooseDirection();
            speed = 16;
            accel = 2048;
            maxSpeed = 3072;
            turn = 0;
        } else {
            sendPenalty(kind, 30);
            // In state 10, the penalty is still sent but no spin follows.
            if (currentState == 10) {
                return;
            }
            other = Game.player;
            dir = this.chooseDirection();
            speed = 9;
            accel = 2048;
            maxSpeed = 4096;
            turn = 128;
        }
        other.launchSpin(dir, speed, accel, maxSpeed, turn, 512);
    }

    private void resetCounters() {
        frameTicks = 0;
        this.consumeFlag(131072);
        this.consumeFlag(2097152);
        this.consumeFlag(1048576);
        this.consumeFlag(2048);
    }

    private boolean tryFire(int lane, int action, int fireA, int fireB) {
        int matched = this.lastAction == lane ? 1 : 0;
        int fired = 0;
        // Flag 2048 wins regardless of lane and counts 1 or 3. Each later consumeFlag runs before
        // the lane test because of the && order, so it is called even for a mismatched lane.
        if (this.consumeFlag(2048)) {
            fired = speedMultiplier();
        } else if (this.consumeFlag(131072) && matched != 0) {
            Game.player.applyOffset(this.chooseDirection());
            fired = 1;
        } else if (this.consumeFlag(2097152) && matched != 0) {
            Game.player.applyOffset(this.chooseDirection());
            fired = 1;
        } else {
            Sprite other;
            int dir;
            int speed;
            if (this.consumeFlag(1048576) && matched != 0) {
                fired = 1;
                other = Game.player;
                dir = Game.player.facingLeft ? 1 : -1;
                speed = 16;
                other.launchSpin(dir, speed, 2048, 2560, 128, 512);
            } else if (this.consumeFlag(4194304) && matched != 0) {
                fired = 1;
                other = Game.player;
                dir = Game.player.facingLeft ? 1 : -1;
                speed = 16;
                other.launchSpin(dir, speed, 2048, 2560, 128, 512);
            }
        }
        // If the hit finishes the health, the sprite switches action and enters state 1. Otherwise
        // fireB is launched only for a multiplied hit.
        if (fired > 0) {
            this.facingLeft = this.posX < Game.player.posX;
            frameTicks += fired;
            if (this.reduceHealth(fired)) {
                this.clearAction();
                this.setAction(action);
                this.state = 1;
                return true;
            }
            int next = fireA;
            if (fired > 1) {
                next = fireB;
            }
            this.launchAt(next, lane, false);
        }
        return false;
    }

    private void enterDeadState() {
        this.addSharedFlag(32);
        this.clearAction();
        Game.refreshStatus();
        this.clearBonus();
        this.state = 30;
    }

    private void updateApproach() {
        this.computeDrawBox(this.getState(2), this.getState(3), this.getState(0), this.getState(1));
        --this.timer;
        Sprite self;
        int next;
        switch (this.state) {
            case 0:
                if (this.children != null && this.children[0] != null) {
                    this.actionFlags = 16777219;
                    int dirX = Game.viewX < this.children[0].posX ? -1 : 1;
                    // + binds tighter than <<, so the sum is scaled to fixed point. A child at x
                    // 100 with dirX -1 gives 65 << 8 = 16640.
                    this.setPosition(this.children[0].posX + dirX * 35 << 8, this.children[0].posY - 150 << 8);
                    this.facingLeft = this.posX > this.children[0].posX;
                    this.clearBonus();
                    this.launchAt(0, 2, false);
                    // Each flag bit plays its item only once. Item 10 is used on the first
                    // approach after bit 1 is already set.
                    if (isFlagClear(1)) {
                        setFlag(1);
                        this.children[0].tryUseItem(8);
                    } else if (isFlagClear(4)) {
                        setFlag(4);
                        this.children[0].tryUseItem(10);
                    }
                    self = this;
                    next = 9;
                    break;
                } else {
                    this.flags |= 0;
                    return;
                }
            case 4:
                // The test is strictly less than 0, so after timer = 96 this fires on the 97th
                // update.
                if (this.timer < 0) {
                    this.setAction(1);
                    if (this.children[1] != null) {
                        this.children[1].release();
                    }
                    self = this;
                    next = 12;
                    break;
                } else {
                    return;
                }
            case 6:
                if (!Game.isBlocked() && this.isBusy()) {
                    this.children[0].resetCounters();
                    this.setAction(2);
                    this.timer = 96;
                    this.children[0].runAction(1, 40, 0);
                    if (isFlagClear(8)) {
                        setFlag(8);
                        Game.queueEvent(19, 36, 2);
                    }
                    BitmapFont font;
                    Game.loadFrameRect(font = Game.getBank(0, 6), 5, 0);
                    // The sprite is centered on x 214, with its bottom 1 px above 67 plus its
                    // height.
                    this.children[1] = spawnSprite(font, 5, 214 - (Game.frameRect[2] >> 1), 67 + Game.frameRect[3] - 1, 12, 655360);
                    self = this;
                    next = 4;
                    break;
                } else {
                    return;
                }
            case 9:
                if (!Game.isBlocked() && this.isBoosting()) {
                    this.clearBonus();
                    this.children[0].facingLeft = this.posX > this.children[0].posX;
                    if (isFlagClear(2)) {
                        setFlag(2);
                        this.children[0].tryUseItem(9);
                    }
                    if (this.sharesBounds(Game.player)) {
                        this.launch(0);
                    }
                    this.actionFlags = 16777223;
                    this.state = 6;
                    this.addSharedFlag(32);
                    this.children[0].addFlags(65536);
                    return;
                } else {
                    return;
                }
            case 12:
                if (this.isBusy()) {
                    this.flags &= ~160;
                    this.state = 1;
                    return;
                }
                return;
            default:
                return;
        }
        self.state = next;
    }

    private static void sendPenaltyTo(Sprite other, int kind) {
        sendPenalty(kind, 30);
        // At equal x, the player is pushed in the +1 direction.
        int dirX = Game.player.posX < other.posX ? -1 : 1;
        Game.player.launchSpin(dirX, 9, 2048, 4096, 128, 512);
    }
}
