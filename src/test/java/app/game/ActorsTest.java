/*
 * Each test starts from a freshly built shipped level, drives Game's frames and Sprite's methods
 * directly, and checks the counters, slot store and fields they leave. actor finds the first level
 * sprite of a kind. putPlayerOn moves the player onto it, so touching and grabbing happen on the
 * next frames. The later tests build a small two-animation bank to check the effect pool, frame
 * timing, fractional moves, box overlap and distance classes.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The level's actors in Game's frames; then the pool, animation timing, movement, boxes. */
public class ActorsTest {

    @Before
    public void level() throws Exception {
        Emulator.newLevel();
    }

    /**
     * The first non-null level sprite of the kind; null when the level has none.
     */
    static Sprite actor(int kind) {
        for (int i = 0; i < Game.spriteCount; i++) {
            if (Game.sprites[i] != null && Game.sprites[i].kind == kind) return Game.sprites[i];
        }
        return null;
    }

    static void putPlayerOn(Sprite s) {
        Emulator.putPlayerAt(s.posX, s.posY);
    }

    @Test
    public void aPickUpOfTheLevelIsTaken() {
        Sprite pickUp = actor(2);
        // Two frames let the level settle before the player is moved onto the pickup.
        Emulator.frames(2);
        int taken = Game.counters[9];
        putPlayerOn(pickUp);
        Emulator.frames(1);
        // Taken means the sprite has left the array, bit 0 of its record state is set, and counter
        // 9 has risen by one.
        assertEquals(-1, Game.lookupIndex(pickUp.energy));
        assertEquals(1, Game.readBits(pickUp.shieldLevel, 1));
        assertEquals(taken + 1, Game.counters[9]);
    }

    /**
     * Each actor of the shipped level leaves the state it starts in (0), is hidden or taken, the
     * player beside it pressing 0 (grab) now and then. A door stays in state 0; the player goes
     * through it (ItemsTest).
     */
    @Test
    public void everyActorOfTheLevelLeavesItsFirstState() {
        // Works on a copy of the level's sprites, so sprites spawned during the frames are not
        // checked.
        Sprite[] level = new Sprite[Game.spriteCount];
        System.arraycopy(Game.sprites, 0, level, 0, level.length);
        String still = "";
        for (int i = 0; i < level.length; i++) {
            Sprite s = level[i];
            int mode = s.mode;
            if (s == Game.player || mode == 11) continue;
            putPlayerOn(s);
            // Up to 100 frames, stopping as soon as the sprite changes mode or state, loses flag
            // 0x80 or leaves the array.
            for (int n = 0; n < 100 && s.mode == mode && s.state == 0 && (s.flags & 0x80) != 0
                    && Game.lookupIndex(s.energy) >= 0; n++) {
                // the player lives on, and a cue goes on as fire makes it
                Game.setSlot(3, 10, false);
                Game.setSlot(5, 3, false);
                if (Game.isPaused()) Game.setPaused(false);
                // Grab is pressed on frames 5, 15, 25 and so on, and released after each frame so
                // that every press is new.
                if (n % 10 == 5) Game.launcher.keyPressed(Canvas.KEY_NUM0);
                Emulator.frames(1);
                Game.launcher.keyReleased(Canvas.KEY_NUM0);
            }
            if (s.mode == mode && s.state == 0 && (s.flags & 0x80) != 0 && Game.lookupIndex(s.energy) >= 0) {
                still += " kind " + s.kind + " mode " + mode;
            }
        }
        assertEquals("", still);
    }

    @Test
    public void touchingAnEnemyOfTheLevelCostsHealth() {
        Sprite enemy = actor(11);
        Emulator.frames(2);
        putPlayerOn(enemy);
        // Ten frames on the kind-11 enemy must bring stat 3 below stat 7.
        Emulator.frames(10);
        assertTrue(Game.getStat(3) < Game.getStat(7));
    }

    /** Animation 0: two frames of 3 and 1 ticks; animation 1: one frame held (0 ticks). */
    static BitmapFont frames() {
        return new Bank().glyphs(1, 1).table(1, 0, 0, 0, 0).table(0).table(1, 1, 0, 0, 0, 0)
                .table(3, 0, 3, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0)
                .table(2, 2, 0, 0, 0, 1, 0, 2, 0)
                .palettes32(new int[][] {{0xFF000000}}).pixels(22018, new int[] {0}).font();
    }

    @Test
    public void aPooledEffectRunsInTheFramesAndIsFreedAfterItsLoop() {
        // Animation 0 lasts 3 + 1 ticks: after 3 frames flag 64 is still clear, and after the
        // fourth it is set.
        Sprite fx = Sprite.spawnSprite(frames(), 0, 100, 100, 5, 8192);
        Emulator.frames(3);
        assertEquals(0, fx.flags & 64);
        Emulator.frames(1);
        assertEquals(64, fx.flags & 64);
    }

    @Test
    public void aFreedSlotIsReusedFromTheNextFrameOn() {
        Sprite.deactivateAll();
        BitmapFont f = frames();
        Sprite a = Sprite.spawnSprite(f, 0, 0, 0, 5);
        a.deactivate();
        // A slot freed this frame is not reused yet; after updateAll the same object comes back
        // with the new action and position.
        Sprite b = Sprite.spawnSprite(f, 0, 0, 0, 5);
        assertNotSame(a, b);
        Sprite.updateAll();
        assertSame(a, Sprite.spawnSprite(f, 1, 7, 8, 5));
        assertEquals(1, a.lastAction);
        assertEquals(7, a.posX);
        assertEquals(0, a.flags & 64);
        // past 32 active effects the pool grows
        Sprite last = null;
        // 33 spawns go past the first 32 active effects, and the last one is still active.
        for (int i = 0; i < 33; i++) last = Sprite.spawnSprite(f, 0, 0, 0, 5);
        assertEquals(0, last.flags & 64);
    }

    @Test
    public void framesAdvanceByTheirTicksLoopOrTakeTheQueuedAction() {
        Sprite s = Sprite.spawnSprite(frames(), 0, 0, 0, 5);
        // The first frame's 3 ticks bring it to edgeLeft 1; one more step ends the loop.
        for (int i = 0; i < 3; i++) s.runFrameStep();
        assertEquals(1, s.edgeLeft);
        assertFalse(s.isFinished());
        s.runFrameStep();
        assertEquals(0, s.edgeLeft);
        assertTrue(s.isFinished());
        s.queuedAction = 1;
        // After the loop, the queued action 1 takes over.
        for (int i = 0; i < 4; i++) s.runFrameStep();
        assertEquals(1, s.lastAction);
        // a frame of 0 ticks is held
        s.runFrameStep();
        assertEquals(0, s.edgeLeft);
        assertEquals(0, s.edgeRight);
        s.deactivate();
    }

    @Test
    public void movesKeepTheFractionAndClampToTheWorld() {
        Sprite s = new Sprite();
        // Before ensureVelocity, the 1.5-pixel moves keep no fraction (two give 2). After it they
        // add up (2 + 3 = 5), and -0.5 rounds down to -1.
        s.shift(0x180, 0);
        s.shift(0x180, 0);
        assertEquals(2, s.posX);
        s.ensureVelocity();
        s.shift(0x180, -0x80);
        s.shift(0x180, 0);
        assertEquals(5, s.posX);
        assertEquals(-1, s.posY);
        // flag 2 keeps the box inside the world
        s.flags |= 2;
        s.bounds[0] = (short) (s.posX - 10);
        s.bounds[2] = (short) (s.posX + 10);
        s.bounds[1] = (short) (s.posY - 30);
        s.bounds[3] = (short) s.posY;
        // A huge move is held so the box's left edge stays at 0 (posX 10) and posY stays at the
        // world's bottom; velocity[4] is left at 10 << 8.
        s.shift(-9999 << 8, 9999 << 8);
        assertEquals(10, s.posX);
        assertEquals(Game.worldBounds[3], s.posY);
        assertEquals(10 << 8, s.velocity[4]);
    }

    @Test
    public void boxesOverlapAtTheirEdgesAndCollisionsClassifyByDistance() {
        short[] box = {0, 0, 10, 10};
        // Boxes that share an edge overlap; a one-pixel gap on either axis does not.
        assertTrue(Sprite.overlaps(box, new short[] {10, 10, 20, 20}));
        assertFalse(Sprite.overlaps(box, new short[] {11, 0, 20, 10}));
        assertFalse(Sprite.overlaps(box, new short[] {0, 11, 10, 20}));
        int x = Game.columnOf(0), y = Game.rowOf(0);
        short[] near = {(short) (x + 40), (short) y, (short) (x + 60), (short) (y + 20)};
        short[] far = {(short) (x + 80), (short) (y + 200), (short) (x + 100), (short) (y + 220)};
        // Distances are measured from layer 0's camera: the near box gives class 0, the far one
        // class 3.
        assertEquals(0, Sprite.classifyCollision(1, near, 0, 0));
        assertEquals(3, Sprite.classifyCollision(1, far, 0, 0));
        // flag 0x40000 ignores the vertical distance
        far[0] = near[0];
        far[2] = near[2];
        assertEquals(0, Sprite.classifyCollision(1, far, 0x40000, 0));
        // an actor in its kind's wider range (params 0, 1) is 1 there, as classifyCollision gives
        Sprite target = actor(1);
        int row = Sprite.rowStarts[1], rx = Sprite.slotData[row], ry = Sprite.slotData[row + 1];
        // Kind 1's parameters 0 and 1 are widened to 300 so the target, 200 pixels right of its
        // layer's camera, gets cooldown 1. The finally block restores them for the other tests.
        Sprite.slotData[row] = Sprite.slotData[row + 1] = 300;
        try {
            target.shift(Game.columnOf(target.angle) + 200 - target.posX << 8, Game.rowOf(target.angle) - target.posY << 8);
            target.updateHitState();
            assertEquals(1, target.cooldown);
        } finally {
            Sprite.slotData[row] = rx;
            Sprite.slotData[row + 1] = ry;
        }
    }
}
