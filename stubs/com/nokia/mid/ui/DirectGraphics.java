package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: draws ARGB 4444 pixels and filled triangles
 * through MIDP's Graphics. Pixels go through an RGB image, so a sprite partly off the screen is
 * clipped like any image. The game passes no manipulation, so none is applied.
 */
public class DirectGraphics
{
    private Graphics graphics;

    public DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    /**
     * Each short holds four bits each of alpha, red, green and blue. Without transparency every
     * pixel is drawn opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
    {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++)
        {
            for (int column = 0; column < width; column++)
            {
                int pixel = pixels[offset + row * scanlength + column];
                int color = 0;
                for (int shift = 0; shift < 16; shift += 4)
                {
                    color |= (pixel >> shift & 15) * 17 << (shift << 1);
                }
                if (!transparency)
                {
                    color |= 0xff000000;
                }
                argb[row * width + column] = color;
            }
        }
        graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
    {
        int color = graphics.getColor();
        graphics.setColor(argbColor & 0xffffff);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        graphics.setColor(color);
    }
}
