package STTH;

import javax.microedition.lcdui.Display;

import app.game.Game;
import jukebox.CMIDlet;

public final class a {

	public a() {
		// Game.midlet must hold the MIDlet before a() passes it to Display.getDisplay.
		Game.midlet = CMIDlet.instance;
		new Game();
	}

	public static void a() {
        if (Game.launcher != null) {
            Game.launcher.releaseResources();
            Display.getDisplay(Game.midlet).setCurrent(Game.launcher);
        }
	}

}
