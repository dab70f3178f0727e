package com.huawei.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.huawei.pic.PicBean;
import com.huawei.pic.PicReadDoc;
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

    @Before
    public void setUp() throws Exception {
        List<PicBean> pages = new ArrayList<PicBean>();
        for (int i = 0; i < 3; i++) {
            File file = TestPictures.png(tmp.getRoot(), i + ".png", 60, 40, Color.RED, Color.BLUE);
            PicBean bean = new PicBean();
            bean.setPath(file.getPath());
            bean.setSize(file.length());
            bean.setWidth(60);
            bean.setHeight(40);
            pages.add(bean);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        reader = new ReaderView(activity);
        reader.setAdapter(new PageAdapter(activity, new PicReadDoc(pages)));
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
                events.add("change " + reader.getCurrentPage());
            }
        });
        activity.setContentView(reader);
        awaitStops(1);
    }

    private void awaitStops(final int count) throws Exception {
        assertTrue("onReaderStop", TestPictures.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stops.size() >= count;
            }
        }));
    }

    private void send(long downTime, long time, int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(downTime, time, action, points.length, properties, coords, 0, 0, 1, 1,
                0, 0, 0, 0);
        reader.dispatchTouchEvent(event);
        event.recycle();
    }

    private void fling(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = reader.getHeight() / 2f;
        send(t, t, MotionEvent.ACTION_DOWN, new float[] {fromX, y});
        for (int i = 1; i <= 3; i++) {
            send(t, t + 10 * i, MotionEvent.ACTION_MOVE, new float[] {fromX + (toX - fromX) * i / 4, y});
        }
        send(t, t + 40, MotionEvent.ACTION_UP, new float[] {toX, y});
    }

    @Test
    public void showsTheFirstPageFittedAndReportsItsBitmap() {
        PageView page = (PageView) reader.getSelectedView();
        float ratio = Math.min(reader.getWidth() / 60f, reader.getHeight() / 40f);

        assertEquals(0, reader.getCurrentPage());
        assertEquals((int) (60 * ratio), page.getWidth());
        assertEquals((int) (40 * ratio), page.getHeight());
        assertEquals((reader.getHeight() - page.getHeight()) / 2, page.getTop());
        assertEquals(60, stops.get(0).getWidth());
    }

    @Test
    public void aTapIsAClick() {
        long t = SystemClock.uptimeMillis();
        send(t, t, MotionEvent.ACTION_DOWN, new float[] {100, 100});
        send(t, t + 50, MotionEvent.ACTION_UP, new float[] {100, 100});

        assertEquals("[click]", events.toString());
    }

    @Test
    public void aFlingTurnsThePageButNeverPastEitherEnd() throws Exception {
        float right = reader.getWidth() - 20;
        fling(20, right);
        fling(right, 20);
        awaitStops(2);
        fling(right, 20);
        fling(right, 20);

        assertEquals("[move, move, change 1, move, change 2, move]", events.toString());
        assertEquals(2, reader.getCurrentPage());
        awaitStops(3);
    }

    @Test
    public void aPinchOrADragWhileZoomedRendersTheVisibleAreaSharp() throws Exception {
        PageView page = (PageView) reader.getSelectedView();
        int fitted = page.getWidth();
        float cx = reader.getWidth() / 2f;
        float cy = reader.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        send(t, t, MotionEvent.ACTION_DOWN, new float[] {cx - 60, cy - 90});
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        send(t, t + 10, pointerDown, new float[] {cx - 60, cy - 90}, new float[] {cx + 60, cy + 90});
        for (int i = 1; i <= 6; i++) {
            send(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, new float[] {cx - 60 - 10 * i, cy - 90 - 15 * i},
                    new float[] {cx + 60 + 10 * i, cy + 90 + 15 * i});
        }
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        send(t, t + 200, pointerUp, new float[] {cx - 120, cy - 180}, new float[] {cx + 120, cy + 180});
        send(t, t + 210, MotionEvent.ACTION_UP, new float[] {cx - 120, cy - 180});

        assertTrue(page.getWidth() > fitted * 3 / 2);
        awaitSharpBitmap(page, 0);

        // A drag while zoomed moves the page, and the area that is visible then is rendered sharp.
        int left = page.getLeft();
        int before = stops.size();
        t = SystemClock.uptimeMillis();
        send(t, t, MotionEvent.ACTION_DOWN, new float[] {cx, cy});
        send(t, t + 100, MotionEvent.ACTION_MOVE, new float[] {cx - 30, cy});
        send(t, t + 200, MotionEvent.ACTION_MOVE, new float[] {cx - 60, cy});
        send(t, t + 1000, MotionEvent.ACTION_UP, new float[] {cx - 60, cy});

        assertEquals(left - 60, page.getLeft());
        awaitSharpBitmap(page, before);
    }

    private void awaitSharpBitmap(PageView page, final int from) throws Exception {
        Rect visible = new Rect(page.getLeft(), page.getTop(), page.getRight(), page.getBottom());
        assertTrue(visible.intersect(0, 0, reader.getWidth(), reader.getHeight()));
        final int width = visible.width();
        final int height = visible.height();
        assertTrue("sharp bitmap", TestPictures.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Bitmap bitmap : stops.subList(from, stops.size())) {
                    if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
                        return true;
                    }
                }
                return false;
            }
        }));
    }
}
