/*
 * Stand-in for the Nokia UI API's FullCanvas, used because no registry serves that API.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that takes the whole screen, so the soft keys reach keyPressed as KEY_SOFTKEY1 (left)
 * and KEY_SOFTKEY2 (right) instead of driving commands.
 */
public abstract class FullCanvas extends Canvas {
	/** key code of the left soft key */
	public static final int KEY_SOFTKEY1 = -6;
	/** key code of the right soft key */
	public static final int KEY_SOFTKEY2 = -7;

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
