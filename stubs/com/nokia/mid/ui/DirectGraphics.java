// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves, with only what the
// game calls. DirectUtils hands out the implementation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
	/**
	 * manipulation is a rotation in degrees, counter-clockwise: 0, 90, 180 or 270.
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
