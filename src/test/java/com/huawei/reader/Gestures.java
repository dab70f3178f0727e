/*
 * Builds MotionEvents and dispatches them to a view to act out taps, flings, drags and pinches
 * with set timing. All events of a gesture share one downTime and go through send, which makes one
 * finger per coordinate pair and recycles each event after dispatch. The timing decides what the
 * detectors see: fast moves for a fling, slow moves and a long rest for a drag, two pointers for a
 * pinch.
 */
package com.huawei.reader;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * A user's touches on a view, for the tests and the example.
 */
public final class Gestures {
    private Gestures() {
    }

    private static void send(View view, long downTime, long time, int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow argument order, so the first pair stays pointer 0 in every event
            // of a gesture.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments are meta state, button state, x and y precision of 1, device id,
        // edge flags, source and flags, all left at their defaults.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, points.length, properties, coords, 0, 0, 1, 1,
                0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatched, so no view may keep it.
        event.recycle();
    }

    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        send(view, t, t, MotionEvent.ACTION_DOWN, new float[] {x, y});
        send(view, t, t + 50, MotionEvent.ACTION_UP, new float[] {x, y});
    }

    /**
     * A quick horizontal swipe across the middle of the view.
     */
    public static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // The three moves cover quarters of the distance at 10 ms steps, and the up comes at 40
        // ms. From 460 to 20 the finger moves 110 px every 10 ms, about 11000 px/s.
        float y = view.getHeight() / 2f;
        send(view, t, t, MotionEvent.ACTION_DOWN, new float[] {fromX, y});
        for (int i = 1; i <= 3; i++) {
            send(view, t, t + 10 * i, MotionEvent.ACTION_MOVE, new float[] {fromX + (toX - fromX) * i / 4, y});
        }
        send(view, t, t + 40, MotionEvent.ACTION_UP, new float[] {toX, y});
    }

    /**
     * A slow horizontal drag from the middle of the view.
     */
    public static void drag(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        send(view, t, t, MotionEvent.ACTION_DOWN, new float[] {x, y});
        // Moves 100 ms apart, then the finger rests in place for 800 ms before it lifts.
        send(view, t, t + 100, MotionEvent.ACTION_MOVE, new float[] {x + dx / 2, y});
        send(view, t, t + 200, MotionEvent.ACTION_MOVE, new float[] {x + dx, y});
        send(view, t, t + 1000, MotionEvent.ACTION_UP, new float[] {x + dx, y});
    }

    /**
     * Two fingers about the middle of the view that spread to twice their distance.
     */
    public static void pinchOut(View view) {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The fingers start 120 x 180 px apart, a span of about 216 px. Each of the six moves
        // pushes both fingers 10 px and 15 px further out, ending at 240 x 360, about 432 px,
        // twice the start.
        send(view, t, t, MotionEvent.ACTION_DOWN, new float[] {cx - 60, cy - 90});
        int shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The pointer index sits in the bits above ACTION_POINTER_INDEX_SHIFT, so this down and
        // the later up name the second finger, index 1.
        send(view, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << shift), new float[] {cx - 60, cy - 90},
                new float[] {cx + 60, cy + 90});
        for (int i = 1; i <= 6; i++) {
            send(view, t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, new float[] {cx - 60 - 10 * i, cy - 90 - 15 * i},
                    new float[] {cx + 60 + 10 * i, cy + 90 + 15 * i});
        }
        send(view, t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << shift), new float[] {cx - 120, cy - 180},
                new float[] {cx + 120, cy + 180});
        // The last up carries only the first finger, as the second has already lifted.
        send(view, t, t + 210, MotionEvent.ACTION_UP, new float[] {cx - 120, cy - 180});
    }
}
