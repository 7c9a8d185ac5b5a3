// Stands in for the Nokia UI API, which no registry serves: only the members this game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** Mirrors the image left to right. */
    int FLIP_HORIZONTAL = 8192;

    /** manipulation is 0 (as is) or FLIP_HORIZONTAL; anchor as in Graphics.drawImage. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
