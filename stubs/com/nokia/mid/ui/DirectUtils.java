// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: DirectGraphics
// drawn through MIDP's Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            // Format and manipulation are ignored: pixels are read as 4444 ARGB, never flipped or
            // rotated, unlike Nokia's.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
            {
                // Only the part inside the clip is drawn, as drawRGB here does not clip.
                int left = Math.max(x, g.getClipX());
                int top = Math.max(y, g.getClipY());
                int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());

                if (right <= left || bottom <= top)
                    return;

                int[] argb = new int[(right - left) * (bottom - top)];
                int i = 0;

                for (int row = top - y; row < bottom - y; row++)
                {
                    for (int col = left - x; col < right - x; col++)
                    {
                        int p = pixels[offset + row * scanlength + col];
                        // Each 4-bit channel n becomes the 8-bit value n * 17 (0xf -> 0xff).
                        int alpha = transparency ? (p >> 12 & 0xf) * 0x11 : 0xff;
                        argb[i++] = alpha << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
                    }
                }

                g.drawRGB(argb, 0, right - left, left, top, right - left, bottom - top, true);
            }
        };
    }
}
