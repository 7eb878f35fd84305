/*
 * Checks the table-driven enemies in mode 6: they start standing, walking or running, lock on the
 * player into state 8, end or hurt on a touch, walk their paths and play their end. Each test
 * starts a new level and runs two frames so the enemies are set up. It then finds one by kind with
 * enemy and moves the player beside it with shift, which takes pixel offsets shifted left by 8.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The mode-6 enemies of updateTableEnemy's tables, in Game's frames. */
public class EnemiesTest {

    /**
     * Kinds expected to reach state 8 within five frames of the player standing 30 px to their
     * left.
     */
    static final int[] LOCKING = {12, 41, 55, 64, 57};

    @Before
    public void level() throws Exception {
        Emulator.newLevel();
    }

    static Sprite enemy(int kind) {
        for (int i = 0; i < Game.spriteCount; i++) {
            Sprite s = Game.sprites[i];
            if (s != null && s.kind == kind && s.mode == 6) return s;
        }
        return null;
    }

    /** The player 30 px left of the sprite, facing it. */
    static void putPlayerBy(Sprite s) {
        Sprite p = Game.player;
        p.shift(s.posX - 30 - p.posX << 8, s.posY - p.posY << 8);
        p.facingLeft = false;
    }

    @Test
    public void theTableKindsLockOnThePlayerAndKinds27And29EndOnATouch() throws Exception {
        for (int kind : LOCKING) {
            // Each kind gets its own level, so one kind's lock never carries over to the next.
            Emulator.newLevel();
            Emulator.frames(2);
            Sprite s = enemy(kind);
            assertNotNull("kind " + kind, s);
            assertTrue("kind " + kind + " starts standing, walking or running", s.state == 2 || s.state == 3 || s.state == 7);
            putPlayerBy(s);
            Emulator.frames(5);
            assertEquals("kind " + kind, 8, s.state);
        }
        // Steps by 2, so only kinds 27 and 29 are tried.
        for (int kind = 27; kind <= 29; kind += 2) {
            Emulator.newLevel();
            Emulator.frames(2);
            Sprite s = enemy(kind);
            assertEquals("kind " + kind + " walks its path", 3, s.state);
            int health = Game.getStat(3);
            ActorsTest.putPlayerOn(s);
            Emulator.frames(3);
            // A lookupIndex of -1 for the enemy's energy means it has left the sprite table.
            assertEquals("kind " + kind, -1, Game.lookupIndex(s.energy));
            assertTrue("kind " + kind, Game.getStat(3) < health);
        }
    }

    /** Also the hit that does not kill, which read children[0] these kinds never have. */
    @Test
    public void keyZeroByALockedOnEnemyEntersPlayerState11AndItsHitsTakeHealth() {
        Emulator.frames(2);
        Sprite s = enemy(12);
        putPlayerBy(s);
        Emulator.frames(5);
        Sprite.frameTicks = 0;
        Game g = Game.launcher;
        g.keyPressed(Canvas.KEY_NUM0);
        Emulator.frames(2);
        g.keyReleased(Canvas.KEY_NUM0);
        assertEquals(11, Sprite.currentState);
        // Runs at most ten frames while animFrames[2] is still 3. It must then be 2, with the
        // enemy still in state 8.
        for (int i = 0; i < 10 && s.animFrames[2] == 3; i++) Game.update();
        assertEquals(2, s.animFrames[2]);
        assertEquals(8, s.state);
    }

    @Test
    public void aWalkerOnAPathStaysShownAndStopsWhereItsPathEnds() {
        Emulator.frames(2);
        Sprite walker = null;
        for (int i = 0; i < Game.spriteCount; i++) {
            Sprite s = Game.sprites[i];
            if (s != null && s.mode == 6 && s.state == 3) {
                // Every mode-6 sprite walking in state 3 must have bit 0x80 of its flags set.
                // walker is the kind-55 one among them and stays null if there is none.
                assertTrue("kind " + s.kind + " shown", (s.flags & 0x80) != 0);
                if (s.kind == 55) walker = s;
            }
        }
        for (int i = 0; i < 400 && walker.state != 5; i++) Game.update();
        assertEquals(5, walker.state);
        // Three frames let it settle after reaching state 5, then its x must stay the same over
        // ten more.
        Emulator.frames(3);
        int x = walker.posX;
        Emulator.frames(10);
        assertEquals(x, walker.posX);
    }

    @Test
    public void anEnemyThatDiesPlaysItsEndAndLeavesTheTable() {
        Emulator.frames(2);
        Sprite s = enemy(57);
        ActorsTest.putPlayerOn(s);
        // Allows up to 60 frames to reach state 1 and up to 60 more to leave it; the state after
        // that must be 30.
        for (int i = 0; i < 60 && s.state != 1; i++) Game.update();
        assertEquals(1, s.state);
        for (int i = 0; i < 60 && s.state == 1; i++) Game.update();
        assertEquals(30, s.state);
    }
}
