// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: drawing of raw
// pixel arrays.
package com.nokia.mid.ui;

public interface DirectGraphics
{
    /** Pixels of 16 bits: 4 bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * Nokia's interface declares more methods than this one.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
