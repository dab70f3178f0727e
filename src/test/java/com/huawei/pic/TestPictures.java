/*
 * Writes small two-colour PNGs, pads files to a chosen length, builds MediaStore cursors for
 * files, and runs the main Looper until a condition holds. The tests and ReaderExample combine
 * them. png and pad make files whose byte size drives sampling, rows feeds those files to the
 * ContentResolver, and idleUntil waits for callbacks and broadcasts posted to the main thread.
 */
package com.huawei.pic;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.fakes.RoboCursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Pictures that the tests and the example write, and the MediaStore rows that stand for them.
 */
public final class TestPictures {
    private TestPictures() {
    }

    /**
     * A w x h PNG, its left half in one colour and its right half in another.
     */
    public static File png(File dir, String name, int w, int h, int left, int right) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        // The right half starts at w / 2, so for an odd w the right colour gets the extra column;
        // w 5 paints columns 2..4.
        for (int x = w / 2; x < w; x++) {
            for (int y = 0; y < h; y++) {
                bitmap.setPixel(x, y, right);
            }
        }
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the colours read back exactly, and the quality value of 100 has
            // no effect on PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * Pads a picture to the given length: decoders stop at the picture's end, the size grows.
     */
    public static File pad(File file, long length) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            // setLength grows the file with filler after the PNG's end, or cuts it short if the
            // length is smaller than the PNG.
            raf.setLength(length);
        } finally {
            raf.close();
        }
        return file;
    }

    /**
     * The MediaStore rows of these files, as the host answers a query for pictures.
     */
    public static RoboCursor rows(File... files) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME));
        Object[][] results = new Object[files.length][];
        for (int i = 0; i < files.length; i++) {
            // _ID is the row index, and the size column holds the file's length at this call, so
            // pad must run before rows.
            results[i] = new Object[] {(long) i, files[i].getPath(), files[i].length(), files[i].getName()};
        }
        cursor.setResults(results);
        return cursor;
    }

    /**
     * Runs the main Looper until the condition holds, for at most ten seconds.
     */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // idle runs everything posted to the main Looper so far. The sleep between rounds
            // gives other threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
