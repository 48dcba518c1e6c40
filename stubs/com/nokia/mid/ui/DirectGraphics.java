/*
 * Stand-in for the Nokia UI API's DirectGraphics, used because no registry serves that API.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Draws images turned or flipped.
 */
public interface DirectGraphics {
	/**
	 * Draw an image.
	 * @param manipulation 90 or 270 to rotate it counter-clockwise by that many degrees, 8192 to flip
	 * it horizontally, anything else to draw it as it is
	 */
	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
