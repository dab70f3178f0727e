/*
 * Checks PictureUtil's static helpers against Robolectric's ContentResolver, whose external and
 * internal image queries are answered by cursors from TestPictures.rows. getAllImages returns
 * SUCCESS, and the list is read only after the "picRec" broadcast, which the receiver registered
 * in setUp counts. The tests also cover grouping paths by folder into PicFileTraversal, the shared
 * static picBeanMap, and downsampled decoding.
 */
package com.huawei.pic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PictureUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private ContentResolver resolver;
    private File a;
    private File c;
    /**
     * JUnit makes a new instance for each test, so this starts at 0 and the helper waits for
     * exactly the first broadcast.
     */
    private int broadcasts;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter("picRec"));
        // The pictures sit in temporary DCIM and media folders. The cursor rows only point at
        // these paths, so the files must exist on disk.
        a = TestPictures.png(new File(tmp.getRoot(), "DCIM"), "a.png", 40, 30, Color.RED, Color.BLUE);
        c = TestPictures.png(new File(tmp.getRoot(), "media"), "c.png", 20, 10, Color.GREEN, Color.GREEN);
    }

    private List<PicBean> getAllImages() throws Exception {
        final List<PicBean> vessel = new ArrayList<PicBean>();
        // The list is read only once the broadcast has come, which idleUntil waits for by running
        // the main Looper for up to ten seconds.
        assertEquals(PictureUtil.SUCCESS, PictureUtil.getAllImages(resolver, vessel, context));
        assertTrue("picRec", TestPictures.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return broadcasts == 1;
            }
        }));
        return vessel;
    }

    private static List<String> paths(List<PicBean> beans) {
        List<String> paths = new ArrayList<String>();
        for (PicBean bean : beans) {
            paths.add(bean.getPath());
        }
        return paths;
    }

    @Test
    public void getAllImagesReadsBothStoragesAndLeavesOutLargeAndUnreadableFiles() throws Exception {
        // One byte over MAX_SIZE is enough to leave a file out, and bad.jpg holds text that no
        // picture decoder reads.
        File big = TestPictures.pad(TestPictures.png(a.getParentFile(), "big.png", 10, 10, Color.RED, Color.RED),
                PictureUtil.MAX_SIZE + 1);
        File bad = new File(a.getParentFile(), "bad.jpg");
        FileOutputStream out = new FileOutputStream(bad);
        out.write("no picture".getBytes("UTF-8"));
        out.close();
        // External storage answers with three rows, internal with one.
        shadowOf(resolver).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, TestPictures.rows(a, big, bad));
        shadowOf(resolver).setCursor(MediaStore.Images.Media.INTERNAL_CONTENT_URI, TestPictures.rows(c));

        List<PicBean> found = getAllImages();

        // Only the readable files within the size limit remain, external before internal. Width
        // and height, which the rows do not carry, come from the pictures themselves.
        assertEquals(Arrays.asList(a.getPath(), c.getPath()), paths(found));
        assertEquals(40, found.get(0).getWidth());
        assertEquals(30, found.get(0).getHeight());
        assertEquals(a.length(), found.get(0).getSize());
        assertEquals(20, found.get(1).getWidth());
    }

    @Test
    public void getAllImagesFindsInternalPicturesWhenExternalHasNone() throws Exception {
        shadowOf(resolver).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, TestPictures.rows());
        shadowOf(resolver).setCursor(MediaStore.Images.Media.INTERNAL_CONTENT_URI, TestPictures.rows(c));

        // An empty external cursor still leads on to the internal query.
        assertEquals(Arrays.asList(c.getPath()), paths(getAllImages()));
    }

    @Test
    public void eachStorageCanBeQueriedAlone() throws Exception {
        // As in an app that has not called getAllImages yet, PictureUtil has no context.
        Field context = PictureUtil.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(null, null);
        shadowOf(resolver).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, TestPictures.rows(a));
        shadowOf(resolver).setCursor(MediaStore.Images.Media.INTERNAL_CONTENT_URI, TestPictures.rows(c));
        List<PicBean> external = new ArrayList<PicBean>();
        List<PicBean> internal = new ArrayList<PicBean>();

        // Each call fills only its own list from its own storage.
        PictureUtil.getImgInExternal(resolver, external);
        PictureUtil.getImgInternal(resolver, internal);

        assertEquals(Arrays.asList(a.getPath()), paths(external));
        assertEquals(Arrays.asList(c.getPath()), paths(internal));
    }

    @Test
    public void getLocalImgFileListGroupsPathsBySortedFolder() {
        // picBeanMap is static and shared between tests, so it is cleared before and after.
        PictureUtil.clearPicBeanMap();
        List<PicBean> beans = new ArrayList<PicBean>();
        for (String path : new String[] {"/sdcard/b/1.png", "/sdcard/a/2.png", "/sdcard/b/3.png"}) {
            PicBean bean = new PicBean();
            bean.setPath(path);
            beans.add(bean);
        }

        // Folders come out sorted by name, a before b, and each keeps its paths in input order.
        // Every bean is also entered in picBeanMap under its path.
        List<PicFileTraversal> folders = PictureUtil.getLocalImgFileList(beans);

        assertEquals(2, folders.size());
        assertEquals("a", folders.get(0).getFilename());
        assertEquals(Arrays.asList("/sdcard/a/2.png"), folders.get(0).getFilecontent());
        assertEquals("b", folders.get(1).getFilename());
        assertEquals(Arrays.asList("/sdcard/b/1.png", "/sdcard/b/3.png"), folders.get(1).getFilecontent());
        assertEquals(3, PictureUtil.picBeanMap.size());
        assertSame(beans.get(2), PictureUtil.picBeanMap.get("/sdcard/b/3.png"));
        PictureUtil.clearPicBeanMap();
        // Clearing sets the map to null rather than emptying it.
        assertNull(PictureUtil.picBeanMap);
    }

    @Test
    public void getCompressImageDecodesDownsampledOrGivesNull() {
        PicBean bean = new PicBean();
        bean.setPath(a.getPath());

        // Sample 2 halves 40 x 30 to 20 x 15. The probed pixels at x 2 and 17 lie on either side
        // of the colour border, which moves from x 20 to 10.
        Bitmap bitmap = PictureUtil.getCompressImage(bean, 2, Bitmap.Config.RGB_565);

        assertArrayEquals(new int[] {20, 15}, new int[] {bitmap.getWidth(), bitmap.getHeight()});
        assertEquals(Color.RED, bitmap.getPixel(2, 7));
        assertEquals(Color.BLUE, bitmap.getPixel(17, 7));
        bean.setPath(new File(tmp.getRoot(), "missing.png").getPath());
        // A missing file gives null rather than an exception.
        assertNull(PictureUtil.getCompressImage(bean, 1, Bitmap.Config.RGB_565));
    }
}
