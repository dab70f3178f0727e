/*
 * Stand-in for the Radaee PDF SDK, which no registry serves: only what RadaeeDoc calls, written
 * from those calls. The work is handed on to Apache PDFBox.
 */
package com.radaee.pdf;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Pixel buffers (dibs) and locked bitmaps, each known by an int handle.
 */
public class Global {
    private static final Map<Integer, Object> handles = new HashMap<Integer, Object>();
    private static int lastHandle = 0;

    /**
     * A w x h buffer of ARGB pixels.
     */
    static class Dib {
        final int width;
        final int height;
        final int[] pixels;

        Dib(int width, int height) {
            this.width = width;
            this.height = height;
            pixels = new int[width * height];
        }
    }

    /**
     * The stand-in keeps no files, so there is nothing to set up.
     */
    public static void Init(Activity activity) {
    }

    /**
     * The stand-in writes no temporary files, so there is nothing to remove.
     */
    public static void RemoveTmp() {
    }

    private static synchronized int register(Object target) {
        handles.put(++lastHandle, target);
        return lastHandle;
    }

    static synchronized Object get(int handle) {
        return handles.get(handle);
    }

    private static synchronized void release(int handle) {
        handles.remove(handle);
    }

    /**
     * @param dib an earlier buffer that the new one replaces, or 0
     * @return the handle of a new w x h buffer
     */
    public static int dibGet(int dib, int w, int h) {
        release(dib);
        return register(new Dib(w, h));
    }

    public static void dibFree(int dib) {
        release(dib);
    }

    public static int lockBitmap(Bitmap bitmap) {
        return register(bitmap);
    }

    public static void unlockBitmap(Bitmap bitmap, int bmp) {
        release(bmp);
    }

    /**
     * Copies the buffer's pixels into the locked bitmap with the buffer's corner at (x, y).
     */
    public static void drawToBmp(int bmp, int dib, int x, int y) {
        Bitmap bitmap = (Bitmap) get(bmp);
        Dib src = (Dib) get(dib);
        if (bitmap == null || src == null) {
            return;
        }
        int left = Math.max(x, 0);
        int top = Math.max(y, 0);
        int w = Math.min(x + src.width, bitmap.getWidth()) - left;
        int h = Math.min(y + src.height, bitmap.getHeight()) - top;
        if (w <= 0 || h <= 0) {
            return;
        }
        bitmap.setPixels(src.pixels, (top - y) * src.width + (left - x), src.width, left, top, w, h);
    }
}
