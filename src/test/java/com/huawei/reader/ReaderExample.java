/*
 * Opens a document from the doc system property and prints its page count and page sizes. It then
 * shows the document in a ReaderView inside a Robolectric activity and drives it with a tap, a
 * fling and a pinch. A folder is read as pictures through PictureUtil and PicReadDoc; any other
 * path goes to RadaeeDoc. The stops counter, raised in onReaderStop, lets awaitStop wait for each
 * page bitmap before the next gesture, and the document is released at the end.
 */
package com.huawei.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.huawei.pic.PicBean;
import com.huawei.pic.PicReadDoc;
import com.huawei.pic.PictureUtil;
import com.huawei.pic.TestPictures;
import com.huawei.reader.radaee.RadaeeDoc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The library's example: the part of an app that shows a document in a ReaderView, with
 * Robolectric as the Android host. It is not named like a test, so it runs only by name:
 * mvn -B test -Dtest=ReaderExample -Ddoc=PATH, PATH a PDF or a folder of pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    /**
     * Raised by each onReaderStop. awaitStop waits for it to pass the value it saw on entry.
     */
    private int stops;
    private boolean picturesFound;

    @Test
    public void run() throws Exception {
        String path = System.getProperty("doc");
        if (path == null) {
            System.out.println("Name a document: -Ddoc=PATH, a PDF or a folder of pictures.");
            return;
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReadDoc doc = new File(path).isDirectory() ? readPictures(activity, new File(path))
                : new RadaeeDoc(activity, path);
        int count = doc.countPages();
        System.out.println("pages: " + count);
        for (int i = 0; i < count; i++) {
            System.out.println("page " + i + ": " + doc.getPageWidth(i) + " x " + doc.getPageHeight(i));
        }
        // With no pages the reader is never built.
        if (count == 0) {
            return;
        }

        final ReaderView reader = new ReaderView(activity);
        // setAdapter selects page 0, but its view is only made on the first layout, after
        // setContentView attaches the reader.
        reader.setAdapter(new PageAdapter(activity, doc));
        reader.setReaderChangeListener(new ReaderChangeListener() {
            @Override
            public void onReaderClick() {
                System.out.println("click on page " + reader.getCurrentPage());
            }

            @Override
            public void onReaderMove(MotionEvent e1, MotionEvent e2, float velocityX) {
                System.out.println("move on page " + reader.getCurrentPage() + ", velocity " + velocityX);
            }

            @Override
            public void onReaderStop(Bitmap bitmap) {
                stops++;
                System.out.println("stop on page " + reader.getCurrentPage() + ": bitmap "
                        + (bitmap == null ? "none" : bitmap.getWidth() + " x " + bitmap.getHeight()));
            }

            @Override
            public void onReaderChange() {
                System.out.println("page changed to " + reader.getCurrentPage());
            }
        });
        activity.setContentView(reader);

        // The first stop comes from page 0 being drawn. The tap prints a click, the right-to-left
        // fling gives a negative velocity and turns to the next page if one exists, and the pinch
        // zooms in.
        awaitStop();
        Gestures.tap(reader, reader.getWidth() / 2f, reader.getHeight() / 2f);
        Gestures.fling(reader, reader.getWidth() - 20, 20);
        awaitStop();
        Gestures.pinchOut(reader);
        awaitStop();
        doc.releaseResource();
        System.out.println("released");
    }

    /**
     * MediaStore is the host's: its rows are the folder's files. The pictures are found once the
     * "picRec" broadcast comes.
     */
    private ReadDoc readPictures(Activity activity, File folder) throws Exception {
        File[] files = folder.listFiles();
        // listFiles gives no order, so sorting fixes the row order.
        Arrays.sort(files);
        shadowOf(activity.getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                TestPictures.rows(files));
        // The internal storage gets an empty cursor, so only the folder's files are found.
        shadowOf(activity.getContentResolver()).setCursor(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                TestPictures.rows());
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                picturesFound = true;
            }
        }, new IntentFilter("picRec"));
        List<PicBean> pictures = new ArrayList<PicBean>();
        // The returned code is not checked; the list goes to PicReadDoc after the wait for picRec.
        PictureUtil.getAllImages(activity.getContentResolver(), pictures, activity);
        TestPictures.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picturesFound;
            }
        });
        return new PicReadDoc(pictures);
    }

    private void awaitStop() throws Exception {
        // The count is read before waiting, so a stop that came earlier does not end the wait. If
        // none comes, the wait ends after ten seconds without failing.
        final int before = stops;
        TestPictures.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stops > before;
            }
        });
    }
}
