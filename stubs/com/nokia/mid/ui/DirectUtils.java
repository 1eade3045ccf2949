// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the members the
// game calls, drawn with plain MIDP 2.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

    private DirectUtils() {
    }

    /** A mutable image of the given size filled with the colour's RGB part. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // Drops the alpha, so the image is opaque, unlike Nokia's, which keeps ARGB transparency.
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                if (manipulation == FLIP_HORIZONTAL) {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, anchor);
                } else {
                    // Other manipulations are ignored here, unlike Nokia's, which applies them.
                    g.drawImage(img, x, y, anchor);
                }
            }
        };
    }
}
