/*
 * Drives the MIDlet through the host's lifecycle calls and checks what Game shows and runs after
 * each. The tests run in name order because they share one emulator and one MIDlet instance: a
 * starts the emulator, b and c load a fresh level into it, and c ends the MIDlet, so it has to
 * come last. Each test halts the frame loop before it returns, and the next startApp or destroyApp
 * resumes it.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import jukebox.CMIDlet;

/** The MIDlet's start, pause and resume, and leaving; in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {

    @Test
    public void a_startShowsTheGameLoadsTheLevelAndRunsFrames() throws Exception {
        Emulator.start();
        // the host's start call, which also resumes a loop another test stopped
        CMIDlet.instance.startApp();
        assertSame(CMIDlet.instance, Game.midlet);
        // The launcher may not be shown at once after startApp, so this polls up to 100 times with
        // 20 ms sleeps, about two seconds, before the assertion fails.
        for (int i = 0; i < 100 && !Game.launcher.isShown(); i++) Thread.sleep(20);
        assertTrue(Game.launcher.isShown());
        // the player's frames run once the loop has loaded the level
        assertTrue(Emulator.framesRun(Game.frameCounter) > 0);
        assertNotNull(Game.player);
        assertEquals(0, Game.player.kind);
        // Every record of the level became a sprite, so the sprite count equals the record count.
        assertEquals(Game.records.length, Game.spriteCount);
        Emulator.halt();
    }

    @Test
    public void b_pauseStopsTheFramesAndStartResumesThem() throws Exception {
        Emulator.newLevel();
        CMIDlet.instance.startApp();
        assertTrue(Emulator.framesRun(Game.frameCounter) > 0);
        CMIDlet.instance.pauseApp();
        assertTrue(Game.isPaused());
        // The first sleep lets a frame already under way finish before the count is taken, so any
        // change in the following 200 ms means frames still run while paused.
        Thread.sleep(100);
        int frames = Game.frameCounter;
        Thread.sleep(200);
        assertEquals(frames, Game.frameCounter);
        CMIDlet.instance.startApp();
        // Frames counted beyond the paused count show that startApp resumed the loop that pauseApp
        // stopped.
        assertTrue(Emulator.framesRun(frames) > 0);
        Emulator.halt();
    }

    @Test
    public void c_leavingEndsTheMidletExceptAtGameOver() throws Exception {
        Emulator.newLevel();
        // 15 (game over shown) moves to 16 (waiting for the restart)
        Game.currentScreen = 15;
        CMIDlet.instance.destroyApp(true);
        assertEquals(16, Game.currentScreen);
        // 16 keeps the MIDlet and runs its frames again
        CMIDlet.instance.destroyApp(true);
        assertTrue(Emulator.framesRun(Game.frameCounter) > 0);
        Emulator.halt();
        // otherwise the MIDlet ends: the host's current MIDlet is no longer this one
        CMIDlet.instance.destroyApp(true);
        assertNotSame(CMIDlet.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
