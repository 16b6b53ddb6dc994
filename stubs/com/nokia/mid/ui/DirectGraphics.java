// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws through a MIDP Graphics: polygons in an ARGB colour with its alpha blended, and images
 * turned or flipped. Rotations turn counter-clockwise.
 */
public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        int transform;
        switch (manipulation)
        {
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case FLIP_VERTICAL:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb)
    {
        fillPolygon(new int[] {x1, x2, x3}, 0, new int[] {y1, y2, y3}, 0, 3, argb);
    }

    /**
     * Fills the pixels inside the polygon or on its edges, blending the colour by its alpha.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb)
    {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++)
        {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        // Only the part inside the clip is drawn.
        minX = Math.max(minX, g.getClipX());
        minY = Math.max(minY, g.getClipY());
        maxX = Math.min(maxX, g.getClipX() + g.getClipWidth() - 1);
        maxY = Math.min(maxY, g.getClipY() + g.getClipHeight() - 1);
        if (minX > maxX || minY > maxY)
            return;
        int w = maxX - minX + 1;
        int h = maxY - minY + 1;
        int[] rgb = new int[w * h];
        for (int py = minY; py <= maxY; py++)
        {
            for (int px = minX; px <= maxX; px++)
            {
                if (covers(xPoints, xOffset, yPoints, yOffset, nPoints, px, py))
                    rgb[(py - minY) * w + px - minX] = argb;
            }
        }
        g.drawRGB(rgb, 0, w, minX, minY, w, h, true);
    }

    private static boolean covers(int[] xs, int xOffset, int[] ys, int yOffset, int n, int px, int py)
    {
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++)
        {
            int xi = xs[xOffset + i];
            int yi = ys[yOffset + i];
            int xj = xs[xOffset + j];
            int yj = ys[yOffset + j];
            // On the edge from j to i.
            if ((long) (xj - xi) * (py - yi) == (long) (yj - yi) * (px - xi)
                    && px >= Math.min(xi, xj) && px <= Math.max(xi, xj)
                    && py >= Math.min(yi, yj) && py <= Math.max(yi, yj))
                return true;
            // Even-odd rule: count the edges that a ray to the right crosses.
            if ((yi > py) != (yj > py) && px < (long) (xj - xi) * (py - yi) / (double) (yj - yi) + xi)
                inside = !inside;
        }
        return inside;
    }
}
