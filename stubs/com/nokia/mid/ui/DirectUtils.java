// Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics draws
// through MIDP 2.0's Graphics.drawRegion with the matching Sprite transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
	// Sprite rotations turn clockwise, so a counter-clockwise turn of 90 is Sprite's 270.
	private static final int[] ROTATIONS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90 };

	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawImage(final Image img, final int x, final int y, final int anchor, final int manipulation)
			{
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), ROTATIONS[manipulation / 90 % 4], x, y, anchor);
			}
		};
	}
}
