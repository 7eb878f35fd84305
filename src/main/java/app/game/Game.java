/*
 * Runs the game on a full-screen canvas with a 40 ms frame loop on its own thread. Each pass calls
 * update, then repaints the tile grid, the sprites and the status bar. update turns the key
 * presses into this frame's edges, runs every level sprite, and then moves the camera and runs the
 * timers, the queued event and the respawn check. All state is static and shared with Sprite.
 * startLevel reads level.bin into the tile layers, the records and Sprite's path, curve and shape
 * tables, spawns one sprite per record and takes the checkpoint; endLevel unloads them. Until
 * startLevel has filled layers, paint draws only the background.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: the Canvas the MIDlet shows, the frame loop, the level, the camera, the keys, the
 * counters and the banks. The screen is 240x320: a 43-pixel status area, then the play area of
 * 240x277 whose centre is the camera (cameraX, cameraY).
 */
public final class Game extends Canvas implements Runnable {

    public static MIDlet midlet;
    public static Game launcher;
    public static boolean running;
    /**
     * The loop thread. run keeps going only while this still refers to its own thread, so
     * replacing it ends the older loop.
     */
    static Thread thread;
    // 15 shows "game over", 16 waits for the restart; 0 while playing
    public static int currentScreen;

    /**
     * Set by startLevel to the sprite built from the kind-0 record; null between endLevel and the
     * next startLevel.
     */
    static Sprite player;
    /**
     * Grows by doubling in spawn. remove nulls entries without closing the gap, so every loop over
     * it skips nulls.
     */
    static Sprite[] sprites = new Sprite[32];
    static int spriteCount;
    static Sprite bonusTarget;
    static short[][] records;

    // {x, y, w, h} of the last measured frame; x and y from the anchor (bottom centre)
    static int[] frameRect = new int[4];
    /**
     * Camera centre in world pixels; updateCamera clamps it so the 240x277 view stays inside
     * worldBounds.
     */
    static int cameraX;
    static int cameraY;
    /**
     * updateCamera copies the camera into all 14 entries every frame, so every layer scrolls with
     * it.
     */
    static int[] layerX = new int[14];
    static int[] layerY = new int[14];
    /**
     * {left, top, right, bottom} in pixels, at 24 pixels per tile.
     */
    static int[] worldBounds = new int[4];
    static int screenHeight;
    /**
     * The play area as {x, y, w, h}; applyClip restores it after the status bar has drawn over the
     * whole screen.
     */
    static int[] clipState = {0, 43, 240, 277};
    /**
     * flashTimer & 2, so it alternates between 0 and 2 while a flash runs.
     */
    static int yOffset;
    static int scrollDx;
    /**
     * The camera auto-scrolls only while this is 1 or -1 (hasTarget); with any other value it
     * follows the player.
     */
    static int scrollDir = 99;
    /**
     * Pixels of auto-scroll left; the scroll ends when it reaches 0.
     */
    static int scrollTimer;
    static int scrollRate;
    /**
     * The scroll remainder in 1/256 pixel, carried from frame to frame.
     */
    static int scrollFraction;
    static int pendingCount;
    /**
     * When above 0, it caps the camera's vertical step per eased frame.
     */
    static int cameraMode;
    static int mode;
    static int focusY;
    static int focusMode;
    /**
     * While set, the next updateCamera jumps straight to its target instead of easing; it clears
     * the flag after that.
     */
    static boolean needsRedraw;
    static int splitY;
    static int splitMode;

    // tiles: layer 1 collision kinds (-1 empty, bit 0x40 mirrors the tile), layer 3 the same
    // with what sprites place over it (0x4000 | id links a cell to the sprite with that id)
    static short[][] layers;
    static int mapCols;
    static int mapRows;
    /**
     * Side result of tileAt on layer 1: whether the last cell read had the mirror bit.
     */
    static boolean mirrored;

    static int tick;
    static byte[][] stagePatterns;
    static short[][] patterns;
    static byte[] maxSlots;
    static byte[] chanceTable;
    static short[][] levelCells;
    static short[] catchBounds;
    static short[] landBounds;
    static int[] spanTable;
    /**
     * Marks used through tryPlace; newGame zeroes them.
     */
    static byte[] tiles = new byte[256];

    // bit 0: input off (game over), bit 1: actors frozen (flash)
    static int gameFlags;
    /**
     * Copied from bit 0 of gameFlags each frame before Sprite.pollInput runs.
     */
    static boolean inputLocked;
    static boolean pausedFlag;
    static int flashTimer;
    /**
     * Text id shown in the message bar while paused; -1 when no cue is shown.
     */
    static int cue = -1;
    static int queuedCue = -1;
    static int eventCode;
    /**
     * Frames until eventId is triggered and eventCue starts; queueEvent sets it at 25 frames a
     * second.
     */
    static int eventTimer;
    static int eventId;
    static int eventCue;
    static boolean respawnPending;

    /**
     * Uses shown here: 3 is printed in the status bar, 2 counts down in tickClock, 6 halves costs
     * while non-zero, and 0 and 1 come back from savedStats on a respawn.
     */
    static int[] stats = new int[16];
    /**
     * Copy taken by updateAll at each checkpoint.
     */
    static int[] savedStats = new int[16];
    static int[] counters = new int[10];
    /**
     * Maps a record id to its stored state as an Integer. endLevel keeps it and newGame clears it,
     * so a taken object stays taken across level restarts within one game.
     */
    static Hashtable slotStore = new Hashtable();
    static boolean hasKey;
    static boolean itemsEnabled = true;
    static int item = -1;
    static int delay;
    static int markTimer;
    static int soundCooldown;
    static int frameCounter;
    static int lastSprite = -1;

    /**
     * Bits from keyBit: set on press, cleared on release.
     */
    static int keysHeld;
    // presses since the last frame, and the presses the current frame sees
    static int keysPressed;
    static int keysEdge;

    /**
     * Cached fonts keyed by bank << 8 | variant; cleared by releaseResources and reloaded on
     * demand.
     */
    static Hashtable banks = new Hashtable();
    static BitmapFont font;
    static byte[][] texts;
    static Random random = new Random();

    /**
     * Loads texts, the font and the per-kind parameters, then resets the counters. The level
     * itself is built by run on the first start, because player is still null then.
     */
    public Game() {
        launcher = this;
        setFullScreenMode(true);
        texts = splitLines(readResource("/texts.txt"));
        font = new BitmapFont();
        font.load(readResource("/font.bin"), 0);
        font.charLookup = readResource("/font_map.bin");
        font.encodingMode = 0;
        font.preferImages = true;
        font.init();
        loadParams(readResource("/params.bin"));
        newGame();
    }

    // ---- start, pause, resources

    /**
     * Shows the canvas' frames again: starts the loop thread if none runs, and clears the pause.
     */
    public void start() {
        if (!running) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
        // Also drops any presses made while stopped, through setPaused.
        setPaused(false);
    }

    public void run() {
        // Captured so that this loop ends when start has replaced thread with a newer one.
        Thread self = thread;
        // Only the first start builds the level; a later start after a pause keeps it as it was.
        if (player == null) {
            startLevel();
        }
        while (running && thread == self) {
            long t = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            // Aims at 40 ms a frame (25 frames a second). If update and paint took 15 ms, the
            // thread sleeps 25 ms; if they overran, it still sleeps 1 ms.
            long wait = 40 - (System.currentTimeMillis() - t);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Drops the banks; getBank loads them again on the next use.
     */
    public void releaseResources() {
        // Each sprite is detached before the banks are dropped; getBank reads them from the
        // resources again on next use.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null) sprites[i].detach();
        }
        banks.clear();
        System.gc();
    }

    public static boolean isPaused() {
        return pausedFlag;
    }

    public static void setPaused(boolean paused) {
        pausedFlag = paused;
        // Clearing the presses keeps the key that paused or resumed from being seen by the next
        // frame.
        keysPressed = 0;
        keysEdge = 0;
    }

    // ---- the level

    public static void newGame() {
        // stats 3 and 7 both start at 10 and stat 5 at 3; the enemy test expects stat 3 to fall
        // below stat 7 after damage.
        for (int i = 0; i < 16; i++) stats[i] = 0;
        stats[3] = 10;
        stats[7] = 10;
        stats[5] = 3;
        for (int i = 0; i < 10; i++) counters[i] = 0;
        slotStore.clear();
        for (int i = 0; i < 256; i++) tiles[i] = 0;
        hasKey = false;
        item = -1;
        // Clearing bit 0 gives input back after a game over.
        gameFlags = 0;
        currentScreen = 0;
    }

    static void startLevel() {
        try {
            // level.bin layout: columns, rows, one byte per cell, tick, the records, then
            // count-prefixed lists of paths, curves and shapes, the cell and pattern rows, the
            // byte tables and three short arrays.
            DataInputStream in = new DataInputStream(Game.class.getResourceAsStream("/level.bin"));
            mapCols = in.readShort();
            mapRows = in.readShort();
            // Layers 1 and 3 both start as the read cell kinds; 0 and 2 start empty (-1). readByte
            // is signed, so a stored 0xFF reads as -1, an empty cell.
            layers = new short[4][mapCols * mapRows];
            for (int i = 0; i < mapCols * mapRows; i++) {
                layers[1][i] = in.readByte();
                layers[3][i] = layers[1][i];
                layers[0][i] = -1;
                layers[2][i] = -1;
            }
            worldBounds[0] = 0;
            worldBounds[1] = 0;
            // 24 pixels per tile: for example, 40 columns make the world 960 pixels wide.
            worldBounds[2] = mapCols * 24;
            worldBounds[3] = mapRows * 24;
            // Both start at the world's bottom; noteShape can only raise screenHeight.
            screenHeight = worldBounds[3];
            splitY = worldBounds[3];
            tick = in.readShort();
            // One row per sprite record; entry 1 is the record id that spawnSprite and the slot
            // store use.
            records = readShortRows(in);

            // The Sprite tables are reset before the lists below are added to them.
            Sprite.deactivateAll();
            Sprite.initKeys();
            Sprite.clearKeys();
            Sprite.resetCount();
            Sprite.resetSearch();
            Sprite.resetClaims();
            Sprite.resetPathCount();
            // Each list starts with its count; a path or curve takes five shorts and a shape six.
            for (int n = in.readShort(); n > 0; n--) {
                Sprite.addPath(in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort());
            }
            Sprite.resetCurves();
            for (int n = in.readShort(); n > 0; n--) {
                Sprite.addCurve(in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort());
            }
            Sprite.resetShapes();
            for (int n = in.readShort(); n > 0; n--) {
                Sprite.addShape(in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort());
            }
            levelCells = readShortRows(in);
            patterns = readShortRows(in);
            // A count, then each pattern as a length-prefixed run of bytes.
            stagePatterns = new byte[in.readShort()][];
            for (int i = 0; i < stagePatterns.length; i++) {
                stagePatterns[i] = new byte[in.readShort()];
                in.readFully(stagePatterns[i]);
            }
            maxSlots = new byte[in.readShort()];
            in.readFully(maxSlots);
            chanceTable = new byte[in.readShort()];
            in.readFully(chanceTable);
            // readShorts reads a count, then that many shorts.
            catchBounds = readShorts(in);
            landBounds = readShorts(in);
            short[] span = readShorts(in);
            spanTable = new int[span.length];
            for (int i = 0; i < span.length; i++) spanTable[i] = span[i];
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        spriteCount = 0;
        player = null;
        bonusTarget = null;
        // the new player's setState(0) enters its state afresh
        Sprite.currentState = -1;
        for (int i = 0; i < records.length; i++) {
            // the player is the kind-0 record
            Sprite s = spawn(records[i], records[i].length);
            if (s.kind == 0) player = s;
        }
        // Level start leaves any auto-scroll: the camera follows the player.
        scrollDir = 99;
        scrollDx = 0;
        cameraMode = 0;
        mode = 0;
        // The level start is a checkpoint: cues and pending events are dropped, and the stats are
        // saved for a respawn.
        clearCues();
        flushAll();
        updateAll();
        // Makes the first updateCamera jump straight to the player.
        needsRedraw = true;
        updateCamera();
    }

    public static void endLevel() {
        // Unloads every sprite and empties its slot, then resets Sprite's pools and keys;
        // slotStore is kept.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null) sprites[i].unload();
            sprites[i] = null;
        }
        Sprite.deactivateAll();
        Sprite.clearKeys();
        spriteCount = 0;
        player = null;
        bonusTarget = null;
    }

    static Sprite spawn(short[] record, int length) {
        Sprite s = new Sprite(record, length, 0);
        // Full array: copies into one twice the size, for example 32 to 64.
        if (spriteCount == sprites.length) {
            Sprite[] grown = new Sprite[spriteCount * 2];
            System.arraycopy(sprites, 0, grown, 0, spriteCount);
            sprites = grown;
        }
        sprites[spriteCount++] = s;
        // the record id keys the object's persistent state (readBits, updateSlot)
        s.shieldLevel = record[1];
        s.initialize();
        return s;
    }

    /**
     * The level sprite with this record id; one is built from the level's record when none is
     * active.
     */
    static Sprite spawnSprite(int id) {
        // An active sprite is found by its energy field; otherwise the first record whose entry 1
        // equals id is spawned.
        int i = lookupIndex(id);
        if (i >= 0) return sprites[i];
        for (int r = 0; r < records.length; r++) {
            if (records[r][1] == id) return spawn(records[r], records[r].length);
        }
        return null;
    }

    /**
     * Linear search for the first non-null sprite whose energy equals id; -1 when none.
     */
    static int lookupIndex(int id) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null && sprites[i].energy == id) return i;
        }
        return -1;
    }

    /**
     * The sprite a layer-0 cell links to.
     */
    static Sprite spriteByIndex(int value) {
        // Keeps the found index (or -1) in lastSprite.
        lastSprite = lookupIndex(value);
        return lastSprite < 0 ? null : sprites[lastSprite];
    }

    static void remove(Sprite s) {
        // Only nulls the slot; spriteCount stays the same, so the other sprites keep their
        // indices.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] == s) sprites[i] = null;
        }
        if (bonusTarget == s) bonusTarget = null;
    }

    /**
     * The sprite is the selection or the candidate of the search running.
     */
    static boolean isTracked(Sprite s) {
        return s == Sprite.leader || s == Sprite.cursor;
    }

    // ---- the frame

    static void update() {
        // The presses gathered since the last frame become this frame's edges; new presses gather
        // again in keysPressed.
        keysEdge = keysPressed;
        keysPressed = 0;
        if (pausedFlag) {
            // a cue or a pause waits for fire; a queued cue follows the one shown
            if (isKeyPressed(33024)) {
                // With a cue shown and another queued, fire shows the queued one and the game
                // stays paused; otherwise fire clears the cue and resumes.
                if (cue >= 0 && queuedCue >= 0) {
                    cue = queuedCue;
                    queuedCue = -1;
                } else {
                    cue = -1;
                    setPaused(false);
                }
            }
            return;
        }
        // Game over takes two presses: the first moves screen 15 to 16, the second restarts the
        // game and the level.
        if (currentScreen == 15 || currentScreen == 16) {
            if (isKeyPressed(33024)) {
                if (currentScreen == 15) {
                    currentScreen = 16;
                } else {
                    endLevel();
                    newGame();
                    startLevel();
                }
            }
            return;
        }
        inputLocked = (gameFlags & 1) != 0;
        Sprite.pollInput();
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[i];
            if (s == null) continue;
            // Per sprite: the hit state first, then the bomber restart, the actor logic and the
            // facing.
            s.updateHitState();
            // a bomber (mode 28) waits in state 2 for its run to start: it starts when in view
            if (s.mode == 28 && s.state == 2 && s.cooldown == 0) s.restart();
            s.updateActor();
            s.updateFacing();
            // the claims the actors make reach the player's next update
            if (s == player) Sprite.resetClaims();
        }
        // The pooled sprites run after all level actors, and the camera then follows the positions
        // they reached.
        Sprite.updateAll();
        updateCamera();

        // flashScreen sets the timer to 6, so actors stay frozen for 6 frames and bit 1 clears
        // when the timer reaches 0.
        if (flashTimer > 0 && --flashTimer == 0) gameFlags &= ~2;
        // Over the flash, 6 through 1 give offsets 2, 0, 0, 2, 2, 0.
        yOffset = flashTimer & 2;
        if (markTimer > 0) markTimer--;
        // The queued event fires once its frames run out, and its cue pauses the game.
        if (eventTimer > 0 && --eventTimer == 0) {
            trigger(eventId);
            startCue(eventCue);
        }
        if (respawnPending) {
            respawnPending = false;
            // Respawn while Sprite.getLevelCount() is above 0; otherwise game over shows screen 15
            // and bit 0 turns input off.
            if (Sprite.getLevelCount() > 0) {
                // the move bits go back to the checkpoint's
                stats[0] = savedStats[0];
                stats[1] = savedStats[1];
                Sprite.resetTimer();
                player.resetRound();
                needsRedraw = true;
            } else {
                currentScreen = 15;
                gameFlags |= 1;
            }
        }
    }

    /**
     * Counts the frames the player lives through and runs the engine's timers on them.
     */
    static void tickClock() {
        // frameCounter also drives tickElapsed. stats[2] stops at 0.
        frameCounter++;
        if (soundCooldown > 0) soundCooldown--;
        if (delay > 0) delay--;
        if (stats[2] > 0) stats[2]--;
    }

    static boolean tickElapsed() {
        // True on every fourth count: 0, 4, 8 and so on.
        return (frameCounter & 3) == 0;
    }

    static void updateCamera() {
        if (player == null) return;
        if (hasTarget()) {
            // an auto-scroll moves the view by itself; scrollRate is in pixels a second
            scrollFraction += (scrollRate << 8) / 25;
            int step = scrollFraction >> 8;
            scrollFraction &= 255;
            if (step > scrollTimer) step = scrollTimer;
            scrollTimer -= step;
            // Once the distance is used up, scrollDir leaves 1 and -1, and the camera follows the
            // player again.
            if (scrollTimer <= 0) scrollDir = 66;
            scrollDx = scrollDir * step;
            // Only a rightward scroll leaves a pending count.
            pendingCount = scrollDx > 0 ? scrollDx : 0;
            cameraX += scrollDx;
        } else {
            scrollDx = 0;
            pendingCount = 0;
            int targetX = player.posX;
            // Mode 3 leads the view 24 pixels in the direction the player faces.
            if (mode == 3) targetX += player.facingLeft ? -24 : 24;
            // Easing covers a quarter of the gap each frame: a gap of 40 moves 10. Division
            // truncates, so a gap under 4 does not move at all.
            cameraX = needsRedraw ? targetX : cameraX + (targetX - cameraX) / 4;
        }
        int targetY = player.centerY();
        // With flag 0x200000 the camera targets focusY instead of the player. focusMode 2 puts
        // focusY at the view's bottom edge; any other mode puts it at the top edge.
        if ((player.flags & 0x200000) != 0) {
            targetY = focusMode == 2 ? focusY - 138 : focusY + 138;
        }
        int dy = needsRedraw ? targetY - cameraY : (targetY - cameraY) / 4;
        if (cameraMode > 0 && !needsRedraw) dy = clamp(dy, -cameraMode, cameraMode);
        cameraY += dy;
        needsRedraw = false;
        // The view spans cameraX - 120 to + 120 and cameraY - 138 to + 139, which is 277 rows. A
        // 960-pixel-wide world keeps cameraX between 120 and 840.
        cameraX = clamp(cameraX, worldBounds[0] + 120, worldBounds[2] - 120);
        cameraY = clamp(cameraY, worldBounds[1] + 138, worldBounds[3] - 139);
        for (int i = 0; i < 14; i++) {
            layerX[i] = cameraX;
            layerY[i] = cameraY;
        }
    }

    static int columnOf(int layer) {
        return layerX[layer];
    }

    static int rowOf(int layer) {
        return layerY[layer];
    }

    /**
     * Left edge of a layer's view.
     */
    static int getOffsetX(int layer) {
        return columnOf(layer) - 120;
    }

    /**
     * Top edge of a layer's view; with screen, less the status area, so world - offset is a
     * screen y.
     */
    static int getOffsetY(int layer, boolean screen) {
        // With cameraY 500, the top is 362 and the screen offset 319, so world y 362 lands on
        // screen y 43, the first row under the status area.
        return rowOf(layer) - 138 - (screen ? 43 : 0);
    }

    /**
     * Does not touch scrollDir; the view moves only while scrollDir is 1 or -1. Rate 60 with
     * distance 40 sets the timer to 0.
     */
    static void startScroll(int rate, int distance) {
        // a rate above the distance stops the scroll
        if (rate > distance) {
            scrollTimer = 0;
            return;
        }
        scrollRate = rate;
        scrollTimer = distance;
        scrollFraction = 0;
    }

    static boolean hasTarget() {
        return scrollDir == 1 || scrollDir == -1;
    }

    static void setMode(int m) {
        mode = m;
    }

    // ---- painting

    protected void paint(Graphics g) {
        // Sprite draws through this Graphics for the rest of the paint.
        Sprite.graphics = g;
        g.setClip(0, 0, 240, 320);
        g.setColor(0x203040);
        g.fillRect(0, 0, 240, 320);
        if (layers == null) return;
        applyClip(clipState);
        g.setColor(0x304868);
        g.fillRect(0, 43, 240, 277);

        int left = cameraX - 120;
        int top = cameraY - 138;
        // Covers every tile that is even partly visible: with the top at 362, rows 15 to 26.
        for (int row = top / 24; row <= (top + 277) / 24; row++) {
            for (int col = left / 24; col <= (left + 240) / 24; col++) {
                int t = tileAt(col, row, 3);
                // Empty cells and cells linked to a sprite are not drawn as tiles.
                if (t == -1 || (t & 0x4000) != 0) continue;
                // Kind 22 has its own colour; other values shade the green by their low five bits.
                g.setColor(t == 22 ? 0x806040 : 0x60A040 + ((t & 0x1F) << 3));
                // 43 moves world rows below the status area.
                g.fillRect(col * 24 - left, row * 24 - top + 43, 24, 24);
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null) sprites[i].draw();
        }
        // Groups are drawn in order 0 to 13, so a later group paints over an earlier one.
        for (int n = 0; n < 14; n++) {
            Sprite.renderGroup(n);
        }
        if (flashTimer > 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 43, 240, 277);
        }
        // Drawn last, so the status area covers anything drawn above row 43.
        drawTopBar(g);
    }

    static void drawTopBar(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 43);
        // Palette 1 is used while markTimer runs, which is 25 frames after each refresh.
        font.currentPalette = markTimer > 0 ? 1 : 0;
        // Text 0 takes stat 3 as argument 0 and the level count as argument 1.
        BitmapFont.setIntArg(getStat(3), 0);
        BitmapFont.setIntArg(Sprite.getLevelCount(), 1);
        font.drawText(g, getText(0), 120, 16, Graphics.HCENTER | Graphics.TOP);
        font.currentPalette = 0;
        if (isTopBarShown()) {
            g.setColor(0x000000);
            g.fillRect(0, 43, 240, 21);
            // A cue wins. Next come pause (2), the game-over screens (3 and 4), and otherwise text
            // 1 while delay runs.
            int id = cue >= 0 ? cue : pausedFlag ? 2 : currentScreen == 15 ? 3 : currentScreen == 16 ? 4 : 1;
            font.drawText(g, getText(id), 120, 48, Graphics.HCENTER | Graphics.TOP);
        }
        // Restores the play-area clip that paint set.
        applyClip(clipState);
    }

    /**
     * The 21-pixel bar under the status area shows a message.
     */
    static boolean isTopBarShown() {
        return delay > 0 || pausedFlag || currentScreen == 15 || currentScreen == 16;
    }

    static void drawBar(int x, int y, int w, int h, int max, int value, int rgb, int border) {
        Graphics g = Sprite.graphics;
        g.setColor(border);
        g.fillRect(x, y, w, h);
        g.setColor(rgb);
        // The inner fill is proportional: width 50, max 10 and value 4 fill 48 * 4 / 10 = 19
        // pixels. The value is first held within 0..max.
        g.fillRect(x + 1, y + 1, (w - 2) * clamp(value, 0, max) / max, h - 2);
    }

    static void setClip(int x, int y, int w, int h) {
        Sprite.graphics.setClip(x, y, w, h);
    }

    static void applyClip(int[] r) {
        Sprite.graphics.setClip(r[0], r[1], r[2], r[3]);
    }

    static byte[] getText(int id) {
        return texts[id];
    }

    // ---- frames and banks

    /**
     * Fills frameRect with the box of one frame of an animation, from its anchor.
     */
    static void loadFrameRect(BitmapFont bank, int action, int frame) {
        // The corners are shifted down by 8 bits. Left -1280 and right 2560 give x -5 and width
        // (2560 + 1280) >> 8 = 15.
        bank.computeSubGlyphBox(frameRect, action, frame, 0, 0, 0, 0, 0);
        frameRect[2] = frameRect[2] - frameRect[0] >> 8;
        frameRect[3] = frameRect[3] - frameRect[1] >> 8;
        frameRect[0] >>= 8;
        frameRect[1] >>= 8;
    }

    /**
     * The bank's font for this variant, loaded on first use; null when the data has none.
     */
    static BitmapFont getBank(int bank, int variant) {
        // Bank 3, variant 1 gives key 769 and the file /bank_3_1.bin. The variant must fit in 8
        // bits to keep keys apart.
        Integer key = new Integer(bank << 8 | variant);
        BitmapFont f = (BitmapFont) banks.get(key);
        if (f == null) {
            byte[] data = readResource("/bank_" + bank + "_" + variant + ".bin");
            // A missing bank is not cached, so each call tries the resource again.
            if (data == null) return null;
            f = new BitmapFont();
            f.load(data, 0);
            // drawn through cached Images, which the Graphics clips on every side
            f.preferImages = true;
            banks.put(key, f);
        }
        return f;
    }

    // ---- tiles

    static int tileAt(int col, int row, int layer) {
        // Cells outside the map read as -1 on every layer.
        if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) return -1;
        int v = layers[layer == 0 ? 3 : layer][row * mapCols + col];
        if (layer == 0) {
            // Layer 0 reads layer 3 and gives the linked sprite id in its low 14 bits. An empty
            // cell (-1) also has bit 0x4000 set as a short, hence the -1 check.
            return (v & 0x4000) != 0 && v != -1 ? v & 0x3FFF : -1;
        }
        if (layer == 1) {
            mirrored = v != -1 && (v & 0x40) != 0;
            // Layer 1 gives the kind in the low five bits and records the mirror bit in mirrored.
            return v == -1 ? -1 : v & 0x1F;
        }
        return v;
    }

    static boolean isSolid(int col, int row) {
        // True for a layer-3 cell that links to a sprite.
        return tileAt(col, row, 0) >= 0;
    }

    static void setBounds(int layer, int value, short[] box) {
        // box is {left, top, right, bottom} in pixels, with right and bottom exclusive. A box of
        // 0, 0, 48, 24 covers columns 0 and 1 of row 0; cells outside the map are skipped.
        for (int row = box[1] / 24; row <= (box[3] - 1) / 24; row++) {
            for (int col = box[0] / 24; col <= (box[2] - 1) / 24; col++) {
                if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) continue;
                // -1 gives the cell back to the level's own tile
                layers[layer][row * mapCols + col] = value == -1 ? layers[1][row * mapCols + col] : (short) value;
            }
        }
    }

    static boolean isBoxBlocked(short[] box) {
        for (int row = box[1] / 24; row <= (box[3] - 1) / 24; row++) {
            for (int col = box[0] / 24; col <= (box[2] - 1) / 24; col++) {
                // Any non-empty layer-1 cell other than kind 22 blocks.
                int t = tileAt(col, row, 1);
                if (t != -1 && t != 22) return true;
            }
        }
        return false;
    }

    /**
     * Marks entry i with mark; false when it is marked already.
     */
    static boolean tryPlace(byte[] table, int i, int mark) {
        if (table[i] == (byte) mark) return false;
        table[i] = (byte) mark;
        return true;
    }

    static void noteShape(int y) {
        // Keeps the largest y seen since startLevel.
        if (y > screenHeight) screenHeight = y;
    }

    // ---- keys

    protected void keyPressed(int keyCode) {
        // Runs on the event thread; the frame loop reads the bits on its next update.
        int bit = keyBit(keyCode);
        keysHeld |= bit;
        keysPressed |= bit;
    }

    protected void keyReleased(int keyCode) {
        // Only held is cleared: the press stays in keysPressed, so a tap shorter than a frame
        // still counts once.
        keysHeld &= ~keyBit(keyCode);
    }

    /**
     * Bits: 2 left, 4 up, 8 right, 16384 down, 32768 fire; the keypad 1-6 from 16 to 512, 7 and 9
     * 4096 and 8192, 0 is 65536.
     */
    private int keyBit(int keyCode) {
        // The keypad digits win; other keys go through the game actions, where GAME_A to GAME_D
        // share the bits of keypad 1, 3, 7 and 9.
        switch (keyCode) {
            case KEY_NUM1: return 16;
            case KEY_NUM2: return 32;
            case KEY_NUM3: return 64;
            case KEY_NUM4: return 128;
            case KEY_NUM5: return 256;
            case KEY_NUM6: return 512;
            case KEY_NUM7: return 4096;
            case KEY_NUM9: return 8192;
            case KEY_NUM0: return 65536;
        }
        switch (getGameAction(keyCode)) {
            case LEFT: return 2;
            case UP: return 4;
            case RIGHT: return 8;
            case DOWN: return 16384;
            case FIRE: return 32768;
            case GAME_A: return 16;
            case GAME_B: return 64;
            case GAME_C: return 4096;
            case GAME_D: return 8192;
        }
        return 0;
    }

    static boolean isKeyDown(int mask) {
        return (keysHeld & mask) != 0;
    }

    static boolean isKeyPressed(int mask) {
        return (keysEdge & mask) != 0;
    }

    /**
     * Drops what is held and pressed, so a key counts again only when pressed anew.
     */
    static void consumeInput() {
        keysHeld = 0;
        keysPressed = 0;
        keysEdge = 0;
    }

    static boolean isBlocked() {
        return (gameFlags & 2) != 0;
    }

    // ---- counters

    static int getStat(int i) {
        return stats[i];
    }

    static void setSlot(int i, int value, boolean mark) {
        stats[i] = value;
        if (mark) refresh();
    }

    /**
     * A cost is halved while the power slot is set.
     */
    static int scaleStat(int value, boolean cost) {
        // 40 becomes 20; odd values round down, so 5 becomes 2.
        if (cost && stats[6] != 0) return value >> 1;
        return value;
    }

    static int readBits(int id, int mask) {
        Integer v = (Integer) slotStore.get(new Integer(id));
        // An id never stored reads as 0.
        return v == null ? 0 : v.intValue() & mask;
    }

    /**
     * Stores an object's state; key marks that the object was a key.
     */
    static void updateSlot(int id, int value, boolean key) {
        // Overwrites any earlier state for the id.
        slotStore.put(new Integer(id), new Integer(value));
        if (key) hasKey = true;
    }

    static void equipItem(int id) {
        item = id;
    }

    static void activateItem(int id) {
        // Sets power slot 6, which halves costs in scaleStat while it is non-zero, and starts the
        // status mark.
        setSlot(6, 250, true);
    }

    static void onLaunch() {
        counters[6]++;
    }

    static void onSpriteRemoved() {
        scrollDir = 66;
    }

    static void refresh() {
        // 25 frames is one second of the alternate status palette.
        markTimer = 25;
    }

    /**
     * Checkpoint: pending events and cues are dropped.
     */
    static void flushAll() {
        eventTimer = 0;
        queuedCue = -1;
    }

    /**
     * Checkpoint: the counters a respawn goes back to.
     */
    static void updateAll() {
        for (int i = 0; i < 16; i++) savedStats[i] = stats[i];
    }

    // ---- events and cues

    /**
     * 18: the player's death is over; the next frame respawns it or ends the game.
     */
    static void sendEvent(int id) {
        // Any other id becomes eventCode straight away.
        if (id == 18) {
            respawnPending = true;
            return;
        }
        trigger(id);
    }

    static void trigger(int id) {
        eventCode = id;
    }

    static void queueEvent(int id, int cueId, int seconds) {
        eventId = id;
        eventCue = cueId;
        // 2 seconds give 50 frames.
        eventTimer = seconds * 25;
    }

    static int cellCode(int raw) {
        return 6 + raw;
    }

    /**
     * Shows a cue's text and pauses until fire is pressed.
     */
    static void startCue(int code) {
        cue = code;
        setPaused(true);
    }

    static void queueCue(int code) {
        queuedCue = code;
    }

    static void clearCues() {
        cue = -1;
        queuedCue = -1;
    }

    /**
     * The low byte of chance is a percentage.
     */
    static boolean rollChance(int chance) {
        // Low byte 50 means 50 in 100. randomInt(100) gives 0 to 99, so 0 never passes and 100 or
        // more always does.
        return randomInt(100) < (chance & 0xFF);
    }

    static void flashScreen() {
        // Freezes the actors through bit 1 until update has counted the 6 frames down.
        flashTimer = 6;
        gameFlags |= 2;
    }

    // ---- sound

    static void playSound(int id) {
        playSound(id, 60);
    }

    static void playSound(int id, int volume) {
        try {
            // Notes 60 + id % 24 keep the sounds within two octaves; a tone lasts 80 ms and the
            // volume is capped at 100.
            Manager.playTone(60 + id % 24, 80, volume > 100 ? 100 : volume);
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    // ---- arithmetic

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    static int isqrt(int v) {
        // Integer square root, bit by bit, rounding down: 10 gives 3. A negative input gives 0.
        int r = 0;
        for (int bit = 1 << 30; bit > 0; bit >>= 2) {
            if (v >= r + bit) {
                v -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
        }
        return r;
    }

    static int randomInt(int n) {
        // n must be positive; Random.nextInt throws otherwise.
        return random.nextInt(n);
    }

    // ---- data

    static byte[] readResource(String name) {
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            // A missing resource gives null; so does any read error below.
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static byte[][] splitLines(byte[] data) {
        // Only bytes ended by a newline (10) form lines, so text after the last newline is
        // dropped; a carriage return stays in its line.
        int n = 0;
        for (int i = 0; i < data.length; i++) if (data[i] == 10) n++;
        byte[][] lines = new byte[n][];
        int start = 0;
        n = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 10) {
                lines[n] = new byte[i - start];
                System.arraycopy(data, start, lines[n++], 0, i - start);
                start = i + 1;
            }
        }
        return lines;
    }

    /**
     * The per-kind parameter rows: a count of kinds, then each row's length and ints.
     */
    static void loadParams(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // all is sized data.length / 4 as an upper bound on the ints the data can hold.
            // rowStarts[k] is where kind k's row begins in slotData: rows of 3 and 2 ints start at
            // 0 and 3.
            int kinds = in.readShort();
            Sprite.rowStarts = new short[kinds];
            int[] all = new int[data.length / 4];
            int n = 0;
            for (int k = 0; k < kinds; k++) {
                Sprite.rowStarts[k] = (short) n;
                for (int len = in.readShort(); len > 0; len--) all[n++] = in.readInt();
            }
            Sprite.slotData = new int[n];
            System.arraycopy(all, 0, Sprite.slotData, 0, n);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static short[] readShorts(DataInputStream in) throws IOException {
        short[] a = new short[in.readShort()];
        for (int i = 0; i < a.length; i++) a[i] = in.readShort();
        return a;
    }

    static short[][] readShortRows(DataInputStream in) throws IOException {
        short[][] a = new short[in.readShort()][];
        for (int i = 0; i < a.length; i++) a[i] = readShorts(in);
        return a;
    }
}
