package STTH;

import javax.microedition.lcdui.Display;

import jukebox.CMIDlet;

public final class a {

	public a() {
		// e.a_2 must hold the MIDlet before a() passes it to Display.getDisplay.
		e.a_2 = CMIDlet.midlet;
		new e();
	}

	public static void a() {
        if (e.a_3 != null) {
            e.a_3.a();
            Display.getDisplay(e.a_2).setCurrent(e.a_3);
        }
	}

}
