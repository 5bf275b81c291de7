// Stand-in for the phone maker's UI extension com.nokia.mid.ui.DirectGraphics, which no registry
// serves. Only fillPolygon is called: it fills the polygon with an ARGB colour, alpha included,
// by building the covered pixels of its bounding box and drawing them with Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        // Only the part inside the clip is built.
        left = Math.max(left, g.getClipX() - g.getTranslateX());
        top = Math.max(top, g.getClipY() - g.getTranslateY());
        right = Math.min(right, g.getClipX() - g.getTranslateX() + g.getClipWidth());
        bottom = Math.min(bottom, g.getClipY() - g.getTranslateY() + g.getClipHeight());
        int width = right - left, height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            // Even-odd rule, sampled at the pixel centre.
            double y = top + row + 0.5;
            for (int col = 0; col < width; col++) {
                double x = left + col + 0.5;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if ((yi > y) != (yj > y) && x < (double) (xj - xi) * (y - yi) / (yj - yi) + xi) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    pixels[row * width + col] = argbColor;
                }
            }
        }
        g.drawRGB(pixels, 0, width, left, top, width, height, true);
    }
}
