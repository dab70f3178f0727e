package com.huawei.pic;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class use to read store the information about Picture  to  bitmap with references between them.
 */
public final class PicLruCach {
    private static final String TAG = "PicLruCach";
    /**
     * Each limit is a fraction of the heap ceiling. For a 256 MiB heap: LARGE 32 MiB, MID about
     * 21.3 MiB, SMALL 16 MiB.
     */
    public static final int LARGE_MEMORY = (int) Runtime.getRuntime().maxMemory() / 8;
    public static final int MID_MEMORY = (int) Runtime.getRuntime().maxMemory() / 12;
    public static final int SMALL_MEMORY = (int) Runtime.getRuntime().maxMemory() / 16;
    private int maxSize = MID_MEMORY;
    private LruCache<String, Bitmap> imgCach;
    private ExecutorService pool;
    private Size size;

    public PicLruCach() {
        this(SMALL_MEMORY);
    }

    public PicLruCach(int maxSize) {
        this(maxSize, null);
    }

    public PicLruCach(Size size) {
        this(SMALL_MEMORY, size);
    }

    /**
     * Entries are evicted least-recently-used first once the cache's maxSize is reached.
     */
    public PicLruCach(int maxSize, Size size) {
        this.maxSize = maxSize;
        // maxSize is in bytes, so each entry counts as its bitmap's byte count.
        this.imgCach = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        this.size = size;
    }

    /**
     * Create the Executor of ExecutorService.
     * @return Execute
     */
    public ExecutorService getThreadPool() {
        // The pool is created lazily, once per instance, until clearCach or cancelExcuter resets
        // the field to null.
        synchronized (ExecutorService.class) {
            if (pool == null) {
                pool = Executors.newFixedThreadPool(5);
            }
        }
        return pool;
    }

    /**
     * Create the Bitmap according to the PicBean.
     * @param picBean PicBean
     * @param imageView ImageView
     * @param callBack PicImgCallBack
     * @return Bitmap
     */
    public Bitmap getBitmap(final PicBean picBean, final ImageView imageView, final PicImgCallBack callBack) {
        if (picBean == null) {
            Log.e(TAG, "inpur param picBean is null.");
            return null;
        }
        // The cache key is the whole path, so two files never share an entry.
        final String imgPath = picBean.getPath();
        Bitmap bitmap = imgCach.get(imgPath);
        if (bitmap != null) {
            return bitmap;
        }
        // The Handler binds to the Looper of the thread that calls getBitmap, so callers need a
        // Looper thread such as the main thread. The callback then runs on that thread.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                callBack.resultPicImgCallBack(imageView, (Bitmap) msg.obj);
            }
        };
        // On a miss the decode runs on the pool and this method returns null. The result reaches
        // only the callback, and it may be a null bitmap.
        getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = getCompressImage(picBean);
                Message msg = handler.obtainMessage();
                msg.obj = bitmap;
                handler.sendMessage(msg);
                // The bitmap is cached after it is posted. Null bitmaps are skipped, and an
                // existing entry under the same key is kept.
                addBitmapToMemory(imgPath, bitmap);
            }
        });
        return null;
    }

    private void addBitmapToMemory(String imgPath, Bitmap bitmap) {
        if (imgPath == null || bitmap == null) {
            Log.e(TAG, "inpur param imgPath or bitmap is null.");
            return;
        }
        if (imgCach.get(imgPath) == null) {
            imgCach.put(imgPath, bitmap);
        }
    }

    /**
     * Clear cach if not use.
     */
    public void clearCach() {
        if (imgCach != null) {
            imgCach.evictAll();
        }
        if (pool != null && !pool.isShutdown()) {
            // shutdown lets queued decodes finish. Clearing the field makes the next getBitmap
            // build a fresh pool.
            pool.shutdown();
        }
        pool = null;
    }

    /**
     * Cancel execute.
     */
    public void cancelExcuter() {
        if (pool != null && !pool.isShutdown()) {
            // shutdownNow also interrupts running decodes and drops queued ones, so their
            // callbacks never fire.
            pool.shutdownNow();
            pool = null;
        }
    }

    private Bitmap getCompressImage(PicBean bean) {
        if (bean == null) {
            Log.e(TAG, "bean is null.");
            return null;
        }
        int inSampleSize = 1;
        Bitmap.Config config =  Bitmap.Config.RGB_565;

        // With no size, or for images smaller than size in both dimensions, the decode is at full
        // resolution. Larger ones over 1.5 MiB (1,572,864 bytes) use sample 16, otherwise 3.
        // BitmapFactory rounds the sample down to a power of two, so 3 acts as 2.
        if (size == null || bean.getWidth() < size.width && bean.getHeight() < size.height) {
            inSampleSize = 1;
        } else {
            if (bean.getSize() > 1.5 * 1024 * 1024) {
                inSampleSize = 16;
            } else {
                inSampleSize = 3;
            }
        }

        return PictureUtil.getCompressImage(bean, inSampleSize, config);
    }

    public static class Size {

        public int width;
        public int height;

        public Size(int w, int h) {
            width = w;
            height = h;
        }
    }
}
