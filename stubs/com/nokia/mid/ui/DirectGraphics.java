// Stand-in for the phone maker's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// the two calls the game makes, done with MIDP's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    /** Fills the polygon with an ARGB colour whose alpha may be translucent. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
    {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++)
        {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        // Only the part inside the clip is built.
        left = Math.max(left, g.getClipX());
        top = Math.max(top, g.getClipY());
        right = Math.min(right, g.getClipX() + g.getClipWidth());
        bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
        int w = right - left, h = bottom - top;
        if (w <= 0 || h <= 0)
        {
            return;
        }
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                // Even-odd rule, sampled at the pixel centre.
                double px = left + x + 0.5, py = top + y + 0.5;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
                {
                    double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi)
                    {
                        inside = !inside;
                    }
                }
                rgb[y * w + x] = inside ? argbColor : 0;
            }
        }
        // An ARGB image is blended by its alpha; MicroEmulator's drawRGB would write it unblended.
        g.drawImage(Image.createRGBImage(rgb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws 4444-ARGB pixels; with transparency, pixels whose alpha is under half are skipped, else
     * all are opaque. Drawn as runs of fillRect, since MicroEmulator's drawRGB writes the pixels
     * as they are, ignoring alpha, clip and translation.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format)
    {
        // manipulation and format are ignored here; Nokia's drawPixels applies the flips and
        // rotations given in manipulation and reads the pixels in the format given.
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; )
            {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int run = 1;
                while (col + run < width && (pixels[offset + row * scanlength + col + run] & 0xFFFF) == p)
                {
                    run++;
                }
                if (!transparency || (p >> 12) >= 8)
                {
                    g.setColor(((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17);
                    g.fillRect(x + col, y + row, run, 1);
                }
                col += run;
            }
        }
    }
}
