package jukebox;

import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

	public static CMIDlet midlet;
	public static a app;

	public CMIDlet() {
		midlet = this;
		app = new a();
	}

	public void startApp() {
		app.b();
	}

	public void pauseApp() {
		app.c();
	}

	public void destroyApp(boolean unconditional) {
		// State 15 only moves to 16, and state 16 resets and restarts instead of exiting.
		switch (a.F) {
		case 15:
			a.F = 16;
			break;
		case 16:
			a.c_3 = false;
			a.d();
			a.g();
			app.a();
			startApp();
			break;
		default:
			notifyDestroyed();
		}
	}
}
