/*
 * Checks PicLruCach under Robolectric. A miss returns null and later delivers the decoded bitmap
 * to the PicImgCallBack on the main Looper; after that, the same bitmap comes straight from the
 * cache. The decode helper turns that asynchronous answer into a return value by running the main
 * Looper until the callback list grows. The other tests bound the cache by bytes or by a
 * PicLruCach.Size to see eviction and downsampling.
 */
package com.huawei.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PicLruCachTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ImageView imageView = new ImageView(RuntimeEnvironment.getApplication());
    private final List<Bitmap> answers = new ArrayList<Bitmap>();
    /**
     * The assertions run inside the delivery, so a wrong view or a delivery off the main thread
     * fails the test while idleUntil runs the Looper.
     */
    private final PicImgCallBack callBack = new PicImgCallBack() {
        @Override
        public void resultPicImgCallBack(ImageView view, Bitmap bitmap) {
            assertSame(imageView, view);
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            answers.add(bitmap);
        }
    };

    private Bitmap decode(PicLruCach cache, PicBean bean) throws Exception {
        // Reading the size first lets one list serve many decodes, and answers.get(before) is
        // exactly this request's bitmap, which may be null.
        final int before = answers.size();
        // null shows the picture was not cached yet, so the bitmap can only arrive through the
        // callback.
        assertNull(cache.getBitmap(bean, imageView, callBack));
        assertTrue(TestPictures.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answers.size() > before;
            }
        }));
        return answers.get(before);
    }

    @Test
    public void getBitmapDecodesOnThePoolThenServesFromTheCache() throws Exception {
        File file = TestPictures.png(tmp.getRoot(), "a.png", 40, 20, Color.RED, Color.BLUE);
        PicBean bean = PicReadDocTest.bean(file, 40, 20);
        PicLruCach cache = new PicLruCach();

        Bitmap bitmap = decode(cache, bean);

        // No size bounds the decode: it is at full resolution.
        assertEquals(40, bitmap.getWidth());
        // The same instance comes back without a new callback, which is a cache hit. The cached
        // bitmap is still returned after cancelExcuter, and after clearCach the picture decodes
        // again.
        assertSame(bitmap, cache.getBitmap(bean, imageView, callBack));
        cache.cancelExcuter();
        assertSame(bitmap, cache.getBitmap(bean, imageView, callBack));
        cache.clearCach();
        assertEquals(40, decode(cache, bean).getWidth());
    }

    @Test
    public void theCacheHoldsBitmapsUpToItsMaxSizeInBytes() throws Exception {
        File a = TestPictures.png(tmp.getRoot(), "a.png", 40, 20, Color.RED, Color.BLUE);
        File b = TestPictures.png(tmp.getRoot(), "b.png", 40, 20, Color.RED, Color.BLUE);
        PicBean first = PicReadDocTest.bean(a, 40, 20);
        PicBean second = PicReadDocTest.bean(b, 40, 20);
        // There is room for one bitmap's bytes and a half.
        int bytes = PictureUtil.getCompressImage(first, 1, Bitmap.Config.RGB_565).getByteCount();
        PicLruCach cache = new PicLruCach(bytes * 3 / 2);

        decode(cache, first);
        Bitmap kept = decode(cache, second);

        assertSame(kept, cache.getBitmap(second, imageView, callBack));
        assertNull(cache.getBitmap(first, imageView, callBack));
        cache.cancelExcuter();
    }

    @Test
    public void aPictureOverTheSizeIsDownsampledByItsFileSize() throws Exception {
        File small = TestPictures.png(tmp.getRoot(), "small.png", 64, 32, Color.RED, Color.BLUE);
        File large = TestPictures.pad(TestPictures.png(tmp.getRoot(), "large.png", 64, 32, Color.RED, Color.BLUE),
                2 * 1024 * 1024);
        // A 64 x 32 picture exceeds the 100 x 30 size by its height, while 64 x 20 fits and keeps
        // its full width.
        PicLruCach cache = new PicLruCach(new PicLruCach.Size(100, 30));

        // Over the size, a file up to 1.5 MiB is sampled by 3 and a larger one by 16.
        PicBean bean = PicReadDocTest.bean(small, 64, 32);
        assertEquals(PictureUtil.getCompressImage(bean, 3, Bitmap.Config.RGB_565).getWidth(),
                decode(cache, bean).getWidth());
        // The 2 MiB padded file is over 1.5 MiB, so it is sampled by 16, leaving 64 / 16 = 4
        // pixels of width.
        assertEquals(4, decode(cache, PicReadDocTest.bean(large, 64, 32)).getWidth());
        File fits = TestPictures.png(tmp.getRoot(), "fits.png", 64, 20, Color.RED, Color.BLUE);
        assertEquals(64, decode(cache, PicReadDocTest.bean(fits, 64, 20)).getWidth());
    }
}
