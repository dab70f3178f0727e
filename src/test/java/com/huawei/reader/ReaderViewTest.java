/*
 * Drives a ReaderView under Robolectric with taps, flings, pinches and drags, and checks what it
 * reports through its ReaderChangeListener and how its selected PageView is laid out. setUp builds
 * three 60 x 40 picture pages in a temporary folder and wraps them in a PicReadDoc that can stall
 * zoomed renders. It also hooks getDrawingCache to note calls made off the main looper, and
 * records clicks, moves and page changes as strings in events and every onReaderStop bitmap in
 * stops. Rendering finishes later than the gesture, so tests never read stops straight after one:
 * they poll through TestPictures.idleUntil, counting either all stops or only those after a
 * remembered index.
 */
package com.huawei.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.huawei.pic.PicBean;
import com.huawei.pic.PicReadDoc;
import com.huawei.pic.PicReadDocTest;
import com.huawei.pic.TestPictures;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ReaderViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ReaderView reader;
    private final List<String> events = new ArrayList<String>();
    private final List<Bitmap> stops = new ArrayList<Bitmap>();
    /**
     * Volatile because the test thread sets it, while the getPageBitmap calls that read it need
     * not run on that thread.
     */
    private volatile boolean slowZoom;
    /**
     * Sticky: it is set once any getDrawingCache call runs off the main looper and is never
     * cleared, so a single such call fails the check at the end of the zoom test.
     */
    private volatile boolean snapshotOffTheUiThread;

    @Before
    public void setUp() throws Exception {
        List<PicBean> pages = new ArrayList<PicBean>();
        for (int i = 0; i < 3; i++) {
            // Each page is its own file, 0.png to 2.png, and its bean is given the same 60 x 40
            // size, so the page's own bitmap is 60 wide, which later tests check.
            File file = TestPictures.png(tmp.getRoot(), i + ".png", 60, 40, Color.RED, Color.BLUE);
            pages.add(PicReadDocTest.bean(file, 60, 40));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        reader = new ReaderView(activity) {
            @Override
            public Bitmap getDrawingCache() {
                // Looper.myLooper() is null on a thread without a looper, and that also counts as
                // off the main thread; the |= keeps an earlier true.
                snapshotOffTheUiThread |= Looper.myLooper() != Looper.getMainLooper();
                return super.getDrawingCache();
            }
        };
        reader.setAdapter(new PageAdapter(activity, new PicReadDoc(pages) {
            @Override
            public Bitmap getPageBitmap(int index, int bitmapW, int bitmapH, Rect rect) {
                // When slowZoom is set, a zoomed render takes a while and goes on when cancelled.
                long end = System.currentTimeMillis() + (slowZoom && rect != null ? 300 : 0);
                // Spinning with yield rather than Thread.sleep means an interrupt does not cut the
                // wait short, so a cancelled zoomed render still takes its full 300 ms; with rect
                // null or slowZoom unset, end is already reached and the loop is skipped.
                while (System.currentTimeMillis() < end) {
                    Thread.yield();
                }
                return super.getPageBitmap(index, bitmapW, bitmapH, rect);
            }
        }));
        reader.setReaderChangeListener(new ReaderChangeListener() {
            @Override
            public void onReaderClick() {
                events.add("click");
            }

            @Override
            public void onReaderMove(MotionEvent e1, MotionEvent e2, float velocityX) {
                events.add("move");
            }

            @Override
            public void onReaderStop(Bitmap sampleBitmap) {
                stops.add(sampleBitmap);
            }

            @Override
            public void onReaderChange() {
                // Records the page at the moment of the change, so the events list shows which
                // page each turn reached.
                events.add("change " + reader.getCurrentPage());
            }
        });
        activity.setContentView(reader);
        // Waits for the first page's bitmap, so every test starts after one stop has been
        // reported, with its bitmap at index 0.
        awaitStops(1);
    }

    /**
     * count is a total since setUp, not a number of new stops, so callers pass the running count
     * they expect.
     */
    private void awaitStops(final int count) throws Exception {
        assertTrue("onReaderStop", TestPictures.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stops.size() >= count;
            }
        }));
    }

    @Test
    public void showsTheFirstPageFittedAndReportsItsBitmap() {
        PageView page = (PageView) reader.getSelectedView();
        // Fit-inside scale: with a 480 x 800 reader, ratio is min(8, 20) = 8, so the page is 480 x
        // 320, and centred vertically its top is (800 - 320) / 2 = 240.
        float ratio = Math.min(reader.getWidth() / 60f, reader.getHeight() / 40f);

        assertEquals(0, reader.getCurrentPage());
        assertEquals((int) (60 * ratio), page.getWidth());
        assertEquals((int) (40 * ratio), page.getHeight());
        assertEquals((reader.getHeight() - page.getHeight()) / 2, page.getTop());
        // The reported bitmap is the page at its own 60 x 40 size, not at the fitted size.
        assertEquals(60, stops.get(0).getWidth());
    }

    @Test
    public void aTapIsAClick() {
        Gestures.tap(reader, 100, 100);

        // A tap gives only a click, with no move.
        assertEquals("[click]", events.toString());
    }

    @Test
    public void aFlingTurnsThePageButNeverPastEitherEnd() throws Exception {
        float right = reader.getWidth() - 20;
        // On page 0 there is no earlier page, so this left-to-right fling reports a move but no
        // change.
        Gestures.fling(reader, 20, right);
        Gestures.fling(reader, right, 20);
        // Waits until page 1's bitmap has been reported as the second stop before the next turn.
        awaitStops(2);
        Gestures.fling(reader, right, 20);
        // Page 2 is the last, so this fling again gives only a move.
        Gestures.fling(reader, right, 20);

        assertEquals("[move, move, change 1, move, change 2, move]", events.toString());
        assertEquals(2, reader.getCurrentPage());
        awaitStops(3);
    }

    @Test
    public void aPinchOrADragWhileZoomedRendersTheVisibleAreaSharp() throws Exception {
        PageView page = (PageView) reader.getSelectedView();
        int fitted = page.getWidth();
        Gestures.pinchOut(reader);

        // More than one and a half times the fitted width: with 480 fitted, above 720.
        assertTrue(page.getWidth() > fitted * 3 / 2);
        awaitSharpBitmap(page, 0);

        // A drag while zoomed moves the page, and the area that is visible then is rendered sharp.
        int left = page.getLeft();
        // Only stops after this index count, so the bitmap found before the drag cannot pass the
        // check again.
        int before = stops.size();
        Gestures.drag(reader, -60);

        // The page follows the finger by the full 60 pixels.
        assertEquals(left - 60, page.getLeft());
        awaitSharpBitmap(page, before);
        // The quick snapshot of the reader draws its views, so it is taken on the UI thread.
        assertFalse(snapshotOffTheUiThread);
    }

    @Test
    public void everyNewZoomRequestIsRenderedSharp() throws Exception {
        PageView page = (PageView) reader.getSelectedView();
        Gestures.pinchOut(reader);
        awaitSharpBitmap(page, 0);

        // Dropped and asked for again over the same area, it is rendered again.
        int before = stops.size();
        // Dropping and re-adding at the same size asks for the same area again; only a stop added
        // after before passes, so the earlier result is not enough.
        page.removeHQ();
        page.addHQ(page.getWidth(), page.getHeight(), reader);
        awaitSharpBitmap(page, before);

        // A request that comes while the render of an earlier one is still running is rendered too.
        slowZoom = true;
        page.removeHQ();
        page.addHQ(page.getWidth(), page.getHeight(), reader);
        // Sleeping 100 ms lands inside the 300 ms render just started, so the drag's request
        // arrives while it still runs.
        Thread.sleep(100);
        before = stops.size();
        Gestures.drag(reader, -60);
        awaitSharpBitmap(page, before);
    }

    @Test
    public void aPageThatIsDetachedAndAttachedAgainIsDrawnAgain() throws Exception {
        PageView page = (PageView) reader.getSelectedView();
        ViewGroup parent = (ViewGroup) reader.getParent();
        parent.removeView(reader);
        parent.addView(reader);
        // Re-attaching leads to a second reported stop.
        awaitStops(2);

        // At the fitted size, the page's own bitmap is reported, and it is a live one.
        page.addHQ(page.getWidth(), page.getHeight(), reader);
        awaitStops(3);
        // Index 2 is the stop from this addHQ call.
        assertEquals(60, stops.get(2).getWidth());
        assertFalse(stops.get(2).isRecycled());
    }

    private void awaitSharpBitmap(PageView page, final int from) throws Exception {
        // The visible part is the page's bounds clipped to the reader's; intersect returns false
        // when they do not overlap, which fails the test instead of waiting. For example, a
        // 1000-wide page at left -200 in a 480-wide reader leaves a visible width of 480.
        Rect visible = new Rect(page.getLeft(), page.getTop(), page.getRight(), page.getBottom());
        assertTrue(visible.intersect(0, 0, reader.getWidth(), reader.getHeight()));
        final int width = visible.width();
        final int height = visible.height();
        assertTrue("sharp bitmap", TestPictures.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Bitmap bitmap : stops.subList(from, stops.size())) {
                    // A match needs both sides equal, so a bitmap of the whole zoomed page does
                    // not count.
                    if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
                        return true;
                    }
                }
                return false;
            }
        }));
    }
}
