/*
 * Stand-in for the Nokia UI API's DirectUtils, used because no registry serves that API.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
	private DirectUtils() {
	}

	/**
	 * Wrap a Graphics; the turns are drawn with MIDP's drawRegion and a Sprite transform, whose
	 * rotations run clockwise.
	 */
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				int transform = Sprite.TRANS_NONE;
				if (manipulation == DirectGraphics.ROTATE_90) {
					transform = Sprite.TRANS_ROT270;
				} else if (manipulation == DirectGraphics.ROTATE_270) {
					transform = Sprite.TRANS_ROT90;
				} else if (manipulation == DirectGraphics.FLIP_HORIZONTAL) {
					transform = Sprite.TRANS_MIRROR;
				}
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
