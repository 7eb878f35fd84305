/*
 * Drives the bosses frame by frame through Emulator, starting a fresh level before each test, and
 * places the player beside actors or presses keys to set off their behaviour. Sightings are
 * gathered each frame as "kind/mode/state" strings. They are then checked for the states that each
 * boss and the actors it spawns must pass through. The tug tests share caught, which waits for a
 * kind-44 actor, stands the player by it and presses 0. They then read Sprite.currentState for the
 * player's state.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The bosses: kind 43 and its family through its table, the tug boss's catch, kind 66. */
public class BossesTest {

    @Before
    public void level() throws Exception {
        Emulator.newLevel();
    }

    /** Runs frames until an actor of the kind is in one of the states; null after n frames. */
    static Sprite frameUntil(int kind, int n, int... states) {
        // The scan runs after each frame, so it sees the state that frame left. The first matching
        // sprite in table order is returned.
        for (int f = 0; f < n; f++) {
            Emulator.frames(1);
            for (int i = 0; i < Game.spriteCount; i++) {
                Sprite s = Game.sprites[i];
                if (s == null || s.kind != kind) continue;
                for (int st : states) if (s.state == st) return s;
            }
        }
        return null;
    }

    static void press(int keyCode) {
        Game.launcher.keyPressed(keyCode);
        Emulator.frames(1);
        // The key is held for exactly one frame and released before the next.
        Game.launcher.keyReleased(keyCode);
    }

    /** The player stands on the ground beside the actor, facing it. */
    static void putPlayerBeside(Sprite s, int dx) {
        Emulator.putPlayerAt(s.posX + dx, Game.player.posY);
        // A negative dx puts the player on the actor's left, facing right; a positive dx puts it
        // on the right, facing left.
        Game.player.facingLeft = dx > 0;
    }

    /** Kind 43 waits in state 12 until the player comes into its arena; the player stands there. */
    static Sprite inArena() {
        Sprite boss = ActorsTest.actor(43);
        putPlayerBeside(boss, -100);
        return boss;
    }

    @Test
    public void kind43WaitsInState12WithNoCueUntilThePlayerComes() {
        Sprite boss = ActorsTest.actor(43);
        // Without putPlayerBeside the player never comes near, so 200 frames must change neither
        // the state nor the event timer.
        Emulator.frames(200);
        assertEquals(12, boss.state);
        assertEquals(0, Game.eventTimer);
    }

    @Test
    public void kind43sTableMakesItsTugBossHelperProjectileLobAndThrow() {
        Sprite boss = inArena();
        Set<String> seen = new HashSet<String>();
        for (int f = 0; f < 700; f++) {
            Emulator.frames(1);
            for (int i = 0; i < Game.spriteCount; i++) {
                Sprite s = Game.sprites[i];
                // The boss and kind 0 are left out. Every other sprite adds its kind, mode and
                // state each frame, so a state held for a single frame still counts.
                if (s != null && s != boss && s.kind != 0) seen.add(s.kind + "/" + s.mode + "/" + s.state);
            }
        }
        // the tug boss attacks, the helpers drop and the partner is called off, the projectile
        // flies and ends, the lob and the throw leave their first state
        for (String s : new String[] {"44/24/22", "44/24/6", "50/30/9", "50/30/6", "50/30/12", "69/37/6",
                "65/26/6"}) {
            assertTrue(s + " not seen in " + seen, seen.contains(s));
        }
        assertTrue("the projectile never ended", seen.contains("69/37/11") || seen.contains("69/37/1"));
        boolean lob = false;
        // Any kind-46 record in a state other than 0 counts as the lob having left its first
        // state.
        for (String s : seen) lob |= s.startsWith("46/") && !s.endsWith("/0");
        assertTrue("no kind 46 from runAction 19 in " + seen, lob);
    }

    /** Catches the player with a kind-44 tug boss; the player presses 0 to grip. */
    static Sprite caught() {
        inArena();
        // The tug boss must reach state 6 within 1000 frames. The player is then put 10 px to its
        // left, and one frame runs before 0 is pressed.
        Sprite tug = frameUntil(44, 1000, 6);
        assertNotNull("no tug boss", tug);
        putPlayerBeside(tug, -10);
        Emulator.frames(1);
        press(Canvas.KEY_NUM0);
        return tug;
    }

    @Test
    public void theTugBossCatchesThePlayerWhoWinsTheTugByPressingZero() {
        Sprite tug = caught();
        assertEquals(16, Sprite.currentState);
        assertEquals(10, tug.state);
        // Presses 0 at most 60 times and stops once the tug leaves mode 24. Mode 3 is then
        // expected.
        for (int i = 0; i < 60 && tug.mode == 24; i++) {
            press(Canvas.KEY_NUM0);
        }
        assertEquals(3, tug.mode);
        Emulator.frames(2);
        assertTrue(Sprite.currentState != 16);
    }

    @Test
    public void keyTwoInTheTugGripsAnewFromTheMiddle() {
        Sprite tug = caught();
        for (int i = 0; i < 4; i++) press(Canvas.KEY_NUM0);
        // Four presses have pushed the grip value above 140.
        assertTrue(tug.animFrames[3] > 140);
        press(Canvas.KEY_NUM2);
        // the grip restarts at 128, and the same press counts once in the tug
        assertEquals(132, tug.animFrames[3]);
        assertEquals(16, Sprite.currentState);
    }

    @Test
    public void kind66SwoopsAndItsDroppersDropBlocksThatLand() {
        Sprite boss = ActorsTest.actor(66);
        putPlayerBeside(boss, -150);
        Set<String> seen = new HashSet<String>();
        for (int f = 0; f < 400; f++) {
            Emulator.frames(1);
            for (int i = 0; i < Game.spriteCount; i++) {
                Sprite s = Game.sprites[i];
                // Only the boss (66) and kinds 67 and 68 are recorded.
                if (s != null && (s.kind == 66 || s.kind == 67 || s.kind == 68)) seen.add(s.kind + "/" + s.mode + "/" + s.state);
            }
        }
        for (String s : new String[] {"66/35/4", "66/35/22", "66/35/29", "66/35/3", "66/35/24", "68/36/20",
                "67/27/6", "67/27/11"}) {
            assertTrue(s + " not seen in " + seen, seen.contains(s));
        }
    }

    /** Waypoints 20 px apart: the step to the next one is under 13 px. */
    @Test
    public void kind66PatrolsWaypointsCloseTogether() {
        Sprite boss = ActorsTest.actor(66);
        Emulator.frames(1);
        int x = boss.animFrames[12] >> 16;
        // Waypoint k keeps its low 16 bits and gets x plus 20k in its high 16 bits, so with x at
        // 100, waypoint 2 holds 140 << 16. The shift binds looser than +, so the whole sum is
        // shifted.
        for (int k = 0; k < boss.animFrames[9]; k++) boss.animFrames[12 + k] = x + 20 * k << 16 | boss.animFrames[12 + k] & 0xffff;
        putPlayerBeside(boss, -150);
        // State 29 must come within 200 frames, then state 4 within a further 100.
        assertNotNull(frameUntil(66, 200, 29));
        assertNotNull("the patrol never ended", frameUntil(66, 100, 4));
    }

    /** The pool holds 32 effects: a block that lands releases its shadow, and so must one that hits. */
    @Test
    public void aFallingBlockThatHitsThePlayerReleasesItsShadow() {
        Sprite block = frameUntil(67, 600, 6);
        assertNotNull("no falling block", block);
        Sprite shadow = block.bonusTarget;
        assertNotNull(shadow);
        // With the player 30 px under the block, one frame leaves the block in state 1 and its
        // shadow with flag 64 set.
        Emulator.putPlayerAt(block.posX, block.posY + 30);
        Emulator.frames(1);
        assertEquals(1, block.state);
        assertEquals(64, shadow.flags & 64);
    }

    @Test
    public void aNewLevelStartsWithoutTheClaimsOfTheLast() throws Exception {
        inArena();
        Sprite tug = frameUntil(44, 1000, 6, 19, 22);
        putPlayerBeside(tug, -10);
        Emulator.frames(1);
        // The new level starts while the tug may still hold its claim on the player. Pressing 0
        // afterwards must not enter state 16.
        Emulator.newLevel();
        press(Canvas.KEY_NUM0);
        assertTrue(Sprite.currentState != 16);
    }

    @Test
    public void aHelperThatHasLandedCallsInTheRecordOfKind43AndQueuesCue36() {
        Sprite boss = inArena();
        Emulator.frames(1);
        // children[1] is read after one frame, once the boss has set up its records.
        Sprite called = boss.children[1];
        int f = 0;
        while (f++ < 600 && !(Game.eventTimer > 0 && Game.eventCue == 36)) Emulator.frames(1);
        assertTrue("cue 36 never queued", f < 600);
        assertEquals(13, boss.state);
        assertEquals(12, called.getState(2));
    }
}
