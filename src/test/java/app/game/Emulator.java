/*
 * Runs the game headless for tests. start launches the MIDlet once, halt stops its frame thread so
 * tests step frames with Game.update, and newLevel resets to a fresh level. Test setups call halt
 * or newLevel before running any frames.
 */
package app.game;

import java.io.File;

import jukebox.CMIDlet;

/**
 * Starts the MIDlet once per JVM under MicroEmulator's headless host (which also sets up the
 * device that Image and Canvas need), and stops or restarts the frame loop for the tests.
 */
final class Emulator {

    static synchronized void start() throws Exception {
        // Returns at once after the first start, so only one MIDlet runs per JVM.
        if (CMIDlet.instance != null) return;
        String jad = new File(Emulator.class.getResource("/test.jad").toURI()).getPath();
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "-d", "org/microemu/device/large/device.xml", "jukebox.CMIDlet", "--propertiesjad", jad});
    }

    /** Stops the loop thread, so the test runs the frames itself with Game.update(). */
    static void halt() throws Exception {
        start();
        Game.running = false;
        // Waits at most two seconds for the loop thread to end after running is cleared.
        if (Game.thread != null) Game.thread.join(2000);
        Game.setPaused(false);
    }

    /** A new level, as after a restart, with the loop stopped. */
    static void newLevel() throws Exception {
        halt();
        // The old level is ended before the new game and the new level start.
        Game.endLevel();
        Game.newGame();
        Game.startLevel();
    }

    /** Moves the player's anchor (bottom centre) to x, y. */
    static void putPlayerAt(int x, int y) {
        Sprite p = Game.player;
        // shift takes offsets shifted left by 8, so the pixel differences are scaled here.
        p.shift(x - p.posX << 8, y - p.posY << 8);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) Game.update();
    }

    /** Waits up to two seconds for the loop thread to run frames; the frames counted. */
    static int framesRun(int before) throws InterruptedException {
        // Polls every 20 ms, at most 100 times.
        for (int i = 0; i < 100 && Game.frameCounter == before; i++) Thread.sleep(20);
        return Game.frameCounter - before;
    }
}
