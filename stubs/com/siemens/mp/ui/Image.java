package com.siemens.mp.ui;

/**
 * Stand-in for the Siemens phone's image tools (com.siemens.mp.ui.Image): flips a mutable MIDP image
 * in place, left-right or top-bottom.
 */
public class Image {

    public static void mirrorImageHorizontally(javax.microedition.lcdui.Image image) {
        mirror(image, true);
    }

    public static void mirrorImageVertically(javax.microedition.lcdui.Image image) {
        mirror(image, false);
    }

    private static void mirror(javax.microedition.lcdui.Image image, boolean leftRight) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] src = new int[w * h];
        int[] dst = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                dst[y * w + x] = leftRight ? src[y * w + (w - 1 - x)] : src[(h - 1 - y) * w + x];
            }
        }
        image.getGraphics().drawRGB(dst, 0, w, 0, 0, w, h, false);
    }
}
