/*
 * MIDlet lifecycle entry point: it stores itself in a static field and creates a Launcher, then
 * shows and starts Game.launcher on start, and on destroy may keep the app running depending on
 * Game.currentScreen.
 */
package jukebox;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.game.Game;
import app.game.Launcher;

public class CMIDlet extends MIDlet {

	public static CMIDlet instance;
	public static Launcher app;

	public CMIDlet() {
		instance = this;
		app = new Launcher();
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(Game.launcher);
		Game.launcher.start();
	}

	public void pauseApp() {
		Game.setPaused(true);
	}

	public void destroyApp(boolean unconditional) {
		// Only screens 15 and 16 block destruction: screen 15 advances to 16, and screen 16 resets
		// the game and restarts; any other screen exits.
		switch (Game.currentScreen) {
		case 15:
			Game.currentScreen = 16;
			break;
		case 16:
			Game.running = false;
			Game.endLevel();
			Game.newGame();
			Launcher.releaseResources();
			startApp();
			break;
		default:
			notifyDestroyed();
		}
	}
}
