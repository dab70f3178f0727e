/*
 * Stand-in for the Radaee PDF SDK, which no registry serves: only what RadaeeDoc calls, written
 * from those calls. The work is handed on to Apache PDFBox.
 */
package com.radaee.pdf;

/**
 * Maps a point (x, y) of PDF space to (sx * x + x0, sy * y + y0) in a pixel buffer.
 */
public class Matrix {
    final float sx;
    final float sy;
    final float x0;
    final float y0;

    public Matrix(float sx, float sy, float x0, float y0) {
        this.sx = sx;
        this.sy = sy;
        this.x0 = x0;
        this.y0 = y0;
    }

    /**
     * Does nothing here, since this Matrix holds only four floats, while the SDK's Matrix frees
     * its native object here.
     */
    public void Destroy() {
    }
}
