/*
 * Checks that PicReadDoc turns a list of PicBean into pages. Page count and sizes come from the
 * beans, and bitmaps are decoded from the files. Nothing is read once the file is gone or
 * releaseResource has run. The static bean helper builds the PicBean that the other picture tests
 * use too.
 */
package com.huawei.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicReadDocTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The size comes from the file's length, which size-based sampling reads. Width and height are
     * taken as given and not checked against the file.
     */
    public static PicBean bean(File file, int width, int height) {
        PicBean bean = new PicBean();
        bean.setPath(file.getPath());
        bean.setSize(file.length());
        bean.setWidth(width);
        bean.setHeight(height);
        return bean;
    }

    @Test
    public void readsPicturesAsPages() throws Exception {
        File small = TestPictures.png(tmp.getRoot(), "small.png", 40, 20, Color.RED, Color.BLUE);
        // 1600 KiB is three whole 500 KiB units: the page decodes at sample 2.
        File large = TestPictures.pad(TestPictures.png(tmp.getRoot(), "large.png", 40, 20, Color.RED, Color.BLUE),
                1600 * 1024);
        List<PicBean> beans = new ArrayList<PicBean>();
        beans.add(bean(small, 40, 20));
        beans.add(bean(large, 40, 20));
        PicReadDoc doc = new PicReadDoc(beans);

        assertEquals(2, doc.countPages());
        assertEquals(40f, doc.getPageWidth(1), 0);
        assertEquals(20f, doc.getPageHeight(1), 0);
        Bitmap page = doc.getPageBitmap(0, 80, 40);
        // Asking for 80 x 40 does not scale up: the whole page comes back at the picture's own 40
        // pixels. The padded page comes back halved to 20.
        assertEquals(40, page.getWidth());
        assertEquals(Color.RED, page.getPixel(5, 10));
        assertEquals(Color.BLUE, page.getPixel(35, 10));
        assertEquals(20, doc.getPageBitmap(1, 80, 40).getWidth());
        // The middle of the page at twice its size: red on the left, blue on the right.
        Bitmap region = doc.getPageBitmap(0, 80, 40, new Rect(20, 0, 60, 40));
        // The Rect lies in the 80 x 40 page space, so its 40 x 40 covers picture x 10..30. Pixel 5
        // maps to picture x 12.5 and is red; pixel 35 maps to 27.5 and is blue, past the border at
        // 20.
        assertEquals(40, region.getWidth());
        assertEquals(40, region.getHeight());
        assertEquals(Color.RED, region.getPixel(5, 20));
        assertEquals(Color.BLUE, region.getPixel(35, 20));

        // A picture that can no longer be read gives no bitmap, whole or zoomed.
        assertTrue(small.delete());
        assertNull(doc.getPageBitmap(0, 80, 40));
        assertNull(doc.getPageBitmap(0, 80, 40, new Rect(20, 0, 60, 40)));

        doc.releaseResource();
        // After releaseResource the document reports no pages and gives null for any page.
        assertEquals(0, doc.countPages());
        assertNull(doc.getPageBitmap(0, 80, 40));
    }
}
