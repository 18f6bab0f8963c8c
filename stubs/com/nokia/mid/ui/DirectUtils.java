/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics fills a
 * polygon into an ARGB image the size of the polygon's bounds and draws that image on the MIDP
 * Graphics, so the colour's alpha blends with the scene.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; ++i) {
                    left = Math.min(left, xPoints[xOffset + i]);
                    right = Math.max(right, xPoints[xOffset + i]);
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                int width = right - left, height = bottom - top;
                if (width <= 0 || height <= 0) {
                    return;
                }
                int[] pixels = new int[width * height];
                // Even-odd rule at the centre of each pixel: a ray to its right crosses the edges
                // of the polygon an odd number of times from inside.
                for (int row = 0; row < height; ++row) {
                    double y = top + row + 0.5;
                    for (int col = 0; col < width; ++col) {
                        double x = left + col + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                            int x1 = xPoints[xOffset + j], y1 = yPoints[yOffset + j];
                            int x2 = xPoints[xOffset + i], y2 = yPoints[yOffset + i];
                            if ((y1 < y) != (y2 < y) && x < x1 + (y - y1) * (x2 - x1) / (y2 - y1)) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            pixels[row * width + col] = argbColor;
                        }
                    }
                }
                graphics.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
