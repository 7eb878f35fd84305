/*
 * Plays keys, health, lives and the game-over screens through Game.update on a new level for each
 * test. It also checks the player's state changes, the exit-then-enter order of setState and that
 * banks are cached. Key presses go through the launcher's getKeyCode, so tests name game actions
 * rather than key codes.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Keys, health, lives and the game over in Game's frames; the player's state dispatch; banks. */
public class GameTest {

    @Before
    public void level() throws Exception {
        Emulator.newLevel();
    }

    void press(int action, int frames) {
        Game g = Game.launcher;
        // getKeyCode turns the game action into the key code that keyPressed and keyReleased take.
        g.keyPressed(g.getKeyCode(action));
        Emulator.frames(frames);
        g.keyReleased(g.getKeyCode(action));
    }

    @Test
    public void aKeyChangesThePlayersStateAndPosition() {
        Emulator.frames(30);
        Sprite p = Game.player;
        int x = p.posX;
        int state = Sprite.currentState;
        press(Canvas.LEFT, 8);
        assertTrue(p.facingLeft);
        assertTrue(p.posX < x);
        assertTrue(Sprite.currentState != state);
    }

    @Test
    public void healthAtZeroCostsALifeAndRestoresHealth() {
        Emulator.frames(5);
        // Slot 3 holds health. With it at 0, up to 300 frames run until lives in stat 5 drop from
        // 3.
        Game.setSlot(3, 0, false);
        for (int i = 0; i < 300 && Game.getStat(5) == 3; i++) Game.update();
        assertEquals(2, Game.getStat(5));
        // The lost life refills health to the value in stat 7.
        assertEquals(Game.getStat(7), Game.getStat(3));
        assertEquals(0, Game.currentScreen);
    }

    @Test
    public void withoutLivesLeftTheGameIsOver() {
        Emulator.frames(5);
        Game.setSlot(5, 0, false);
        Game.setSlot(3, 0, false);
        // With lives and health both at 0, frames run until the screen leaves 0; screen 15 must
        // follow.
        for (int i = 0; i < 300 && Game.currentScreen == 0; i++) Game.update();
        assertEquals(15, Game.currentScreen);
        // fire moves on to the restart screen, fire again starts a new game
        press(Canvas.FIRE, 1);
        assertEquals(16, Game.currentScreen);
        press(Canvas.FIRE, 1);
        assertEquals(0, Game.currentScreen);
        assertEquals(3, Game.getStat(5));
        // the new player's states start afresh: lifted, it falls back to the ground at once
        Sprite p = Game.player;
        int y = p.posY;
        // Lifts the player 30 px, since shift takes pixels shifted left by 8.
        p.shift(0, -30 << 8);
        Emulator.frames(15);
        assertEquals(y, p.posY);
    }

    @Test
    public void setStateRunsTheOldStatesExitThenTheNewStatesEnter() {
        Sprite p = Game.player;
        p.setState(2);
        p.velocity[3] = 500;
        p.velocity[7] = 500;
        p.setState(0);
        // state 2's exit stops the fall; state 0's enter sets the speed window to 0
        assertEquals(0, p.velocity[3]);
        assertEquals(0, p.velocity[7]);
        assertEquals(0, Sprite.currentState);
        assertEquals(0, Sprite.carried);
        // each frame runs the state's update and counts it
        Emulator.frames(1);
        // One update runs state 0's update once, which raises carried from 0 to 1.
        assertEquals(1, Sprite.carried);
    }

    @Test
    public void aMissingBankIsNullAndABankLoadsOnce() {
        assertNull(Game.getBank(99, 9));
        // Two calls return the same object, so the bank is loaded once and kept.
        assertSame(Game.getBank(1, 0), Game.getBank(1, 0));
    }
}
