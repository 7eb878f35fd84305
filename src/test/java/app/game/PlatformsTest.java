/*
 * Finds each kind of actor in a freshly loaded level by its mode and flag bits, places the player
 * on or near it, and runs Game's frames until the actor reaches the expected mode and state. The
 * helpers share Game's static sprite table and player: actor and bomb scan Game.sprites, standOn
 * moves the player, and runUntil advances frames one at a time. Positions are compared in the
 * level's own units, with smaller posY higher up, as the spring test's use of Math.min shows.
 * Every test starts from newLevel, so no state carries over between them.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The platforms section: lifts, falling and sinking platforms, the turning platform, the spring,
 * the hanging hazard and block, the bomber, its bombs and their targets, in Game's frames. */
public class PlatformsTest {

    @Before
    public void level() throws Exception {
        // A new level for every test puts modes, states and positions back to the level data,
        // whatever earlier tests' frames did to them.
        Emulator.newLevel();
    }

    /** The first actor of this mode whose falling and sinking bits (0x2000000, 0x10000) are these. */
    static Sprite actor(int mode, int flags) {
        for (int i = 0; i < Game.spriteCount; i++) {
            Sprite s = Game.sprites[i];
            // The mask covers both bits at once, so flags 0 selects an actor with neither bit,
            // 0x2000000 one with only the falling bit, and 0x10000 one with only the sinking bit.
            if (s != null && s.mode == mode && (s.flags & 0x2010000) == flags) return s;
        }
        // Null when no actor matches; a test that gets null fails at its first field access.
        return null;
    }

    static Sprite actor(int mode) {
        return actor(mode, 0);
    }

    /** The player stands on the sprite's top, in its middle. */
    static void standOn(Sprite s) {
        // The player's posY is where its feet are, so setting it to the sprite's top stands it on
        // the sprite.
        Emulator.putPlayerAt(s.posX, s.bounds[1]);
    }

    /** Runs frames until the sprite is in this mode and state; false when it is not within n. */
    static boolean runUntil(Sprite s, int mode, int state, int n) {
        for (int i = 0; i < n; i++) {
            // Only the low 24 bits of state are compared. The check comes before each frame, so an
            // actor already in that mode and state returns true without running a frame.
            if (s.mode == mode && (s.state & 0xffffff) == state) return true;
            Emulator.frames(1);
        }
        // The final check covers a state reached on the n-th frame; at most n frames run.
        return s.mode == mode && (s.state & 0xffffff) == state;
    }

    /** The player rode a lift its box height above the lift's top. */
    @Test
    public void aLiftCarriesThePlayerStandingOnItsTop() {
        Sprite lift = null;
        for (int i = 0; i < Game.spriteCount && lift == null; i++) {
            Sprite s = Game.sprites[i];
            // a lift: mode 8 with a first waypoint, neither falling nor sinking
            if (s != null && s.mode == 8 && (s.flags & 0x2010000) == 0 && s.getState(1) > 0) lift = s;
        }
        // Two frames run before any position is read, so the values compared come from the running
        // level and not only from its load.
        Emulator.frames(2);
        // at its first stop it waits; the player steps on
        assertTrue(runUntil(lift, 8, 4, 200));
        standOn(lift);
        // The start height is taken while the lift waits at its stop; state 3 and 20 more frames
        // must move it at least 20 units from there.
        int from = lift.posY;
        assertTrue(runUntil(lift, 8, 3, 200));
        Emulator.frames(20);
        assertTrue("the lift moved", Math.abs(lift.posY - from) >= 20);
        // The player's feet still equal the lift's top after the ride, so the lift carried it
        // along.
        assertEquals(lift.bounds[1], Game.player.posY);
    }

    @Test
    public void aFallingPlatformDropsWhenStoodOnAndComesBack() {
        Sprite p = actor(8, 0x2000000);
        Emulator.frames(2);
        int y = p.posY;
        standOn(p);
        // Stood on, the platform goes from mode 8 state 9 to mode 12 state 9, where it has dropped
        // below y; back in mode 8 state 2 it is at y again.
        assertTrue(runUntil(p, 8, 9, 40));
        assertTrue(runUntil(p, 12, 9, 60));
        assertTrue(p.posY > y);
        assertTrue(runUntil(p, 8, 2, 100));
        assertEquals(y, p.posY);
    }

    @Test
    public void aSinkingPlatformSinksWithThePlayerAndRisesBack() {
        Sprite p = actor(8, 0x10000);
        Emulator.frames(2);
        int y = p.posY;
        standOn(p);
        // State 13 sinks with the player's feet kept on its top, state 14 rises, and state 2 ends
        // at the starting height.
        assertTrue(runUntil(p, 8, 13, 40));
        Emulator.frames(10);
        assertTrue(p.posY > y);
        assertEquals(p.bounds[1], Game.player.posY);
        assertTrue(runUntil(p, 8, 14, 60));
        assertTrue(runUntil(p, 8, 2, 60));
        assertEquals(y, p.posY);
    }

    @Test
    public void aTurningPlatformHoldsThePlayerWhileItTurns() {
        Sprite p = actor(32);
        Emulator.frames(2);
        standOn(p);
        assertTrue(runUntil(p, 32, 3, 60));
        assertTrue(runUntil(p, 32, 4, 60));
        assertEquals(p.bounds[1], Game.player.posY);
        // Bit 0x10000000 of the player's flags is set while the turning platform holds it.
        assertEquals(0x10000000, Game.player.flags & 0x10000000);
    }

    @Test
    public void aSpringThrowsThePlayerUp() {
        Sprite spring = actor(9);
        Emulator.frames(2);
        // The player starts 8 units above the spring's top; tracking the smallest posY over 12
        // frames gives the highest point reached, which must be more than 10 units above the top.
        Emulator.putPlayerAt(spring.posX, spring.bounds[1] - 8);
        int lowest = Game.player.posY, highest = lowest;
        for (int i = 0; i < 12; i++) {
            Emulator.frames(1);
            highest = Math.min(highest, Game.player.posY);
        }
        assertEquals(1, spring.lastAction);
        assertTrue(highest < spring.bounds[1] - 10);
    }

    @Test
    public void aHazardHurtsThePlayerWhoseTopTouchesIt() {
        Sprite hazard = actor(34);
        Emulator.frames(2);
        int health = Game.getStat(3);
        // With posY at the feet, the player's top is posY minus its box height, here bounds[3]
        // minus 30: 30 units up from the hazard's lower edge, so the two overlap.
        Emulator.putPlayerAt(hazard.posX, hazard.bounds[3] + Game.player.boundsHeight() - 30);
        Emulator.frames(1);
        // One frame is enough for stat 3 to drop below its earlier value.
        assertTrue(Game.getStat(3) < health);
    }

    /** Mode 33 waited in state 6 on the last move's ground flags, which a block at rest never sets. */
    @Test
    public void aHangingBlockDropsWhenHitAndComesBack() {
        Sprite block = actor(33);
        Emulator.frames(2);
        int y = block.posY;
        // what a thrown grabbable that hits it gives it (applyRetreat)
        block.stateFlags |= 0x10000;
        // Within 5 frames the block reaches state 6, then state 5, then mode 12 while it drops; up
        // to 200 frames bring it back to y, and within 5 more it waits again in mode 33 state 2.
        assertTrue(runUntil(block, 33, 6, 5));
        assertTrue(runUntil(block, 33, 5, 30));
        assertTrue(runUntil(block, 12, 0, 60));
        for (int i = 0; i < 200 && block.posY != y; i++) Emulator.frames(1);
        assertEquals(y, block.posY);
        assertTrue(runUntil(block, 33, 2, 5));
    }

    /**
     * The first mode 29 sprite in the table, or null when none exists yet.
     */
    static Sprite bomb() {
        for (int i = 0; i < Game.spriteCount; i++) {
            Sprite s = Game.sprites[i];
            if (s != null && s.mode == 29) return s;
        }
        return null;
    }

    /** Mode 28 waits in state 2 until Game starts its run (restart), which it does once in view. */
    @Test
    public void aBomberStartsInViewAndDropsBombs() {
        Sprite bomber = actor(28);
        Emulator.frames(2);
        assertEquals(2, bomber.state);
        // The player moves 60 units left of the bomber at its own height, and needsRedraw is set
        // along with the move; two frames later the bomber has left state 2 for state 7.
        Emulator.putPlayerAt(bomber.posX - 60, Game.player.posY);
        Game.needsRedraw = true;
        Emulator.frames(2);
        assertEquals(7, bomber.state);
        Sprite bomb = null;
        // A bomb may take some time to appear, so this polls up to 200 frames for the first mode
        // 29 sprite, which must then be of kind 46.
        for (int i = 0; i < 200 && bomb == null; i++) {
            Emulator.frames(1);
            bomb = bomb();
        }
        assertNotNull(bomb);
        assertEquals(46, bomb.kind);
    }

    @Test
    public void aBombBlastEndsATargetInAOneShotEffect() {
        Sprite bomber = actor(28), target = null;
        for (int i = 0; i < Game.spriteCount; i++) {
            Sprite s = Game.sprites[i];
            // The target is the mode 31 sprite with the smallest posX to the right of the bomber.
            if (s != null && s.mode == 31 && s.posX > bomber.posX && (target == null || s.posX < target.posX)) target = s;
        }
        Emulator.frames(2);
        Emulator.putPlayerAt(target.posX - 40, Game.player.posY);
        Game.needsRedraw = true;
        // The target's energy is used as its id; lookupIndex returns -1 once no sprite has that
        // id.
        int id = target.energy;
        boolean effect = false;
        // Up to 800 frames run while the target still exists; slot 3 is set to 10 before each of
        // them.
        for (int i = 0; i < 800 && Game.lookupIndex(id) >= 0; i++) {
            Game.setSlot(3, 10, false);
            Emulator.frames(1);
            // The flag latches, so passing through mode 3 on any single frame before removal is
            // enough.
            effect |= target.mode == 3;
        }
        assertTrue("the target became a one-shot effect", effect);
        assertEquals(-1, Game.lookupIndex(id));
    }
}
