/*
 * Tests pick-ups, carried items, grids, doors, power items, slopes and water on a new level that
 * has already run two frames. Actors are found by kind and by the value in their state slot 1. The
 * player is moved onto them, and keys are pressed or held while frames run. The player reads
 * claims made in the frame before, so at least one frame runs between placing the player and
 * pressing a key.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The items section: pick-ups, grabbables, the grid, the door pair, slopes and water. */
public class ItemsTest {

    @Before
    public void level() throws Exception {
        Emulator.newLevel();
        Emulator.frames(2);
    }

    static Sprite actor(int kind, int effect) {
        for (int i = 0; i < Game.spriteCount; i++) {
            Sprite s = Game.sprites[i];
            // A negative effect matches any sprite of the kind; otherwise getState(1) must equal
            // it. The first match in table order wins.
            if (s != null && s.kind == kind && (effect < 0 || s.getState(1) == effect)) return s;
        }
        return null;
    }

    static void press(int keyCode, int frames) {
        Game.launcher.keyPressed(keyCode);
        Emulator.frames(frames);
        Game.launcher.keyReleased(keyCode);
    }

    /** Holds a key until the player enters the state; false if it never does. */
    static boolean reaches(int keyCode, int state, int frames) {
        Game.launcher.keyPressed(keyCode);
        boolean seen = false;
        for (int i = 0; i < frames && !seen; i++) {
            Emulator.frames(1);
            // Checked after each frame, so a state held for a single frame is still seen. The key
            // is released either way.
            seen = Sprite.currentState == state;
        }
        Game.launcher.keyReleased(keyCode);
        return seen;
    }

    /** The first column of the level whose tile of layer 1 in the row is the kind. */
    static int column(int kind, int row) {
        for (int c = 0; c < Game.mapCols; c++) {
            // Scans layer 1 of the given row from left to right and returns -1 if no tile of the
            // kind is there.
            if (Game.tileAt(c, row, 1) == kind) return c;
        }
        return -1;
    }

    @Test
    public void pickUpsAddHealthAndLivesAndOneComesBack() {
        int health = Game.getStat(3), lives = Game.getStat(5);
        Sprite heal = actor(9, 0), life = actor(10, -1), back = actor(9, 1);
        ActorsTest.putPlayerOn(heal);
        Emulator.frames(1);
        assertEquals(health + heal.getState(0), Game.getStat(3));
        ActorsTest.putPlayerOn(life);
        Emulator.frames(1);
        // Lives grow by the pick-up's getState(0) less one.
        assertEquals(lives + life.getState(0) - 1, Game.getStat(5));
        ActorsTest.putPlayerOn(back);
        Emulator.frames(1);
        // The heal leaves the table once used, while back stays in it with mode 2.
        assertEquals(-1, Game.lookupIndex(heal.energy));
        assertSame(back, Game.sprites[Game.lookupIndex(back.energy)]);
        assertEquals(2, back.mode);
    }

    @Test
    public void theGridBreaksFromBelowAndDropsTheItemOfItsCurve() {
        Sprite grid = actor(18, -1);
        // Stands the player at y 336, 12 px inside the grid's left bound, so pressing up for four
        // frames reaches it from below.
        Emulator.putPlayerAt(grid.bounds[0] + 12, 336);
        Emulator.frames(2);
        press(Game.launcher.getKeyCode(Canvas.UP), 4);
        Emulator.frames(20);
        assertNotNull("no item from the grid's first cell", actor(7, -1));
    }

    @Test
    public void aBeaconThrownAtAGridSpreadsTheBreakThroughIt() {
        Sprite beacon = actor(58, -1), grid = null;
        for (int i = 0; i < Game.spriteCount; i++) {
            Sprite s = Game.sprites[i];
            // The grid is a mode-4 sprite with bit 8 set in its state slot 0. If several match,
            // the last one is used.
            if (s != null && s.mode == 4 && (s.getState(0) & 8) != 0) grid = s;
        }
        ActorsTest.putPlayerOn(beacon);
        Emulator.frames(2);
        press(Canvas.KEY_NUM0, 1);
        Emulator.frames(20);
        // The beacon was picked up with 0. Key 1 or 3 is chosen by which side the grid is on, and
        // the next press of 0 throws the beacon.
        press(grid.posX < beacon.posX ? Canvas.KEY_NUM1 : Canvas.KEY_NUM3, 1);
        Emulator.frames(10);
        press(Canvas.KEY_NUM0, 1);
        boolean spreading = false;
        for (int i = 0; i < 20 && !spreading; i++) {
            Emulator.frames(1);
            spreading = grid.state == 6;
        }
        assertTrue("the grid did not spread", spreading);
        Emulator.frames(10);
        // Once the spread ends, row 0 of the grid's collision map holds -3 at the cell before the
        // index in its state slot 4.
        assertEquals(-3, grid.collisionMap[0][grid.getState(4) - 1]);
    }

    /** The player reads the claims made in the frame before. */
    @Test
    public void thePlayerGrabsAndThrowsAPickUp() {
        Sprite box = actor(13, -1);
        ActorsTest.putPlayerOn(box);
        Emulator.frames(2);
        press(Canvas.KEY_NUM0, 1);
        Emulator.frames(20);
        // While held, the box sits 20 px above the player's anchor.
        assertEquals(Game.player.posY - 20, box.posY);
        press(Canvas.KEY_NUM0, 1);
        Emulator.frames(3);
        // in flight, away from the player that threw it
        assertEquals(5, box.state);
        assertEquals(2, box.mode);
        // After three frames the box must be more than 40 px from the thrower.
        assertTrue(Math.abs(box.posX - Game.player.posX) > 40);
    }

    /** A door (action 0) takes its claim and sends the player to its partner. */
    @Test
    public void thePlayerGoesThroughADoor() {
        Sprite door = actor(15, -1);
        // The partner is spawned from the door's state slot 0.
        Sprite partner = Game.spawnSprite(door.getState(0));
        ActorsTest.putPlayerOn(door);
        Emulator.frames(2);
        press(Canvas.KEY_NUM5, 1);
        Emulator.frames(20);
        // The player's x must end up between the partner's bounds at index 0 and index 2.
        assertTrue(Game.player.posX >= partner.bounds[0] && Game.player.posX <= partner.bounds[2]);
    }

    /** The power item gives the power for its time, then it ends. */
    @Test
    public void thePowerItemGivesTheTimedPower() {
        Sprite power = actor(14, -1);
        ActorsTest.putPlayerOn(power);
        Emulator.frames(1);
        assertTrue(Sprite.isInvulnerable());
        // While the power lasts, scaleStat halves 10 to 5.
        assertEquals(5, Game.scaleStat(10, true));
        // Two frames past the power's time, stat 6 is 0 and scaleStat gives 10 again.
        Emulator.frames(power.getState(0) + 2);
        assertEquals(0, Game.getStat(6));
        assertEquals(10, Game.scaleStat(10, true));
    }

    /** The state-12 pick-up holds the player in state 12 for its own time. */
    @Test
    public void theState12PickUpGivesItsOwnTime() {
        Sprite lift = actor(9, 2);
        ActorsTest.putPlayerOn(lift);
        Emulator.frames(2);
        assertEquals(12, Sprite.currentState);
        // Slot 2 times 12, divided by 1000 and rounded to the nearest whole by adding 500, so 2000
        // gives 24 frames.
        int ticks = (lift.getState(2) * 12 + 500) / 1000;
        // Checking four frames before the end and four after leaves room for the rounding and for
        // the two frames already run.
        Emulator.frames(ticks - 4);
        assertEquals(12, Sprite.currentState);
        Emulator.frames(8);
        assertTrue(Sprite.currentState != 12);
    }

    @Test
    public void thePlayerSlidesDownASlopeAndSwimsInWater() {
        int slope = column(25, 14), water = column(9, 12);
        // Puts the player at y 336, 20 px left of the slope column times 24, and holds key 3 until
        // state 8 is entered.
        Emulator.putPlayerAt(slope * 24 - 20, 336);
        assertTrue("no slide", reaches(Canvas.KEY_NUM3, 8, 40));
        Emulator.putPlayerAt(water * 24 - 20, 336);
        Emulator.frames(2);
        assertTrue("no swim", reaches(Canvas.KEY_NUM3, 13, 40));
        assertTrue("no dash in water", reaches(Canvas.KEY_NUM0, 14, 5));
        // an enemy touching the swimming player from below pushes it up
        Emulator.frames(20);
        Sprite p = Game.player, enemy = ActorsTest.actor(11);
        int y = p.posY;
        // Moves the enemy to the player's x and 8 px below the player's anchor.
        enemy.shift(p.posX - enemy.posX << 8, y + 8 - enemy.posY << 8);
        Emulator.frames(3);
        assertTrue("not pushed up", p.posY < y);
    }
}
