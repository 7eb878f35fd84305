package app.game;

import jukebox.CMIDlet;

public final class Launcher {

    public Launcher() {
        // Assigned first so it is already set while the Game constructor runs.
        Game.midlet = CMIDlet.instance;
        new Game();
    }

    /**
     * Forwards to the game's launcher, if one is set.
     */
    public static void releaseResources() {
        if (Game.launcher != null) {
            Game.launcher.releaseResources();
        }
    }
}
