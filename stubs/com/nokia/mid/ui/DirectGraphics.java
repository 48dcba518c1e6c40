/*
 * Stand-in for the Nokia UI API's DirectGraphics, used because no registry serves that API.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Draws images turned or flipped.
 */
public interface DirectGraphics {
	/** turn an image 90 degrees counter-clockwise */
	int ROTATE_90 = 90;
	/** turn an image 270 degrees counter-clockwise */
	int ROTATE_270 = 270;
	/** flip an image horizontally */
	int FLIP_HORIZONTAL = 8192;

	/**
	 * Draw an image.
	 * @param manipulation ROTATE_90, ROTATE_270 or FLIP_HORIZONTAL, anything else to draw it as it is
	 */
	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
