/*
 * Shows one page of an Adapter at a time and lets touch turn, zoom and pan it. onTouchEvent hands
 * each event to a ScaleGestureDetector and then a GestureDetector. Their callbacks change
 * curPageNum, scale and the offsets, then either reload the page through setSelection or place it
 * directly through layoutPage. The page view is only created in onLayout, once this view has a
 * size. Every placement goes through layoutPage, which clamps the offsets. Gesture callbacks reach
 * the listener on the touch thread, while notifyReaderStop posts to the main Looper.
 */
package com.huawei.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * 
 * <阅读视图> 一次显示一页，可翻页、缩放
 */
public class ReaderView extends AdapterView<Adapter> {
    // 最大缩放比例，1为适配视图的大小
    private static final float MAX_SCALE = 4;
    
    private Adapter adapter;
    
    private ReaderChangeListener readerChangeListener;
    
    /**
     * Set to -1 in setAdapter so that setSelection(0) cannot match it and always reloads. volatile
     * makes a write here visible to getCurrentPage on any thread.
     */
    private volatile int curPageNum; // 当前的页码
    private PageView pageView; // 当前页面的视图
    
    /**
     * onScale keeps this between 1 and MAX_SCALE. Panning and page turns both test whether it
     * exceeds 1.
     */
    private float scale = 1; // 当前的缩放比例
    /**
     * In view pixels, clamped by layoutPage so the scaled page leaves no gap at an edge. Both
     * offsets stay 0 while the page is no larger than the view.
     */
    private float offsetX; // 页面中心相对视图中心的横向偏移
    private float offsetY; // 页面中心相对视图中心的纵向偏移
    
    // The listener always hears on the UI thread, also when a PageView notifies from its worker.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    
    public ReaderView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (readerChangeListener != null) {
                    readerChangeListener.onReaderClick();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // 放大时拖动页面
                if (scale > 1 && !scaleGestureDetector.isInProgress()) {
                    // distanceX is the previous x minus the new x, so subtracting it moves the
                    // page with the finger. For example, a finger moving 30 px right gives
                    // distanceX -30, and offsetX grows by 30. The isInProgress test keeps a
                    // two-finger pinch from also panning.
                    offsetX -= distanceX;
                    offsetY -= distanceY;
                    layoutPage();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The listener hears every fling, including ones that turn no page or happen while
                // zoomed.
                if (readerChangeListener != null) {
                    readerChangeListener.onReaderMove(e1, e2, velocityX);
                }
                // Only a horizontal fling at the fitted size turns the page: leftward to the next
                // one, rightward to the previous one.
                if (scale > 1 || Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return true;
                }
                // A negative velocityX is a leftward swipe and picks the next page; on page 3, a
                // velocityX of -2000 gives 4. A page outside 0..count-1 is dropped without notice,
                // so the first and last pages do not wrap.
                int page = velocityX < 0 ? curPageNum + 1 : curPageNum - 1;
                if (adapter != null && page >= 0 && page < adapter.getCount()) {
                    // setSelection discards the current view and resets the zoom. The new page
                    // view appears only after the next layout pass.
                    setSelection(page);
                    if (readerChangeListener != null) {
                        readerChangeListener.onReaderChange();
                    }
                }
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning false makes the detector ignore the rest of the pinch, so onScale
                // never runs without a page.
                if (pageView == null) {
                    return false;
                }
                pageView.removeHQ(); // 缩放时去掉高清位图
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // For example, at scale 3.5 a factor of 1.5 gives 5.25, which is cut to 4. A pinch
                // below 1 stays at 1.
                float newScale = Math.max(1, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // 以手指的中心点为缩放中心
                float ratio = newScale / scale;
                // The focus is moved into view-centre coordinates, the frame of the offsets, and
                // the offset is scaled about it so the point under the fingers stays put. For
                // example, with the focus 100 px right of centre, offsetX 0 and ratio 2, offsetX
                // becomes 100 + (0 - 100) * 2 = -100.
                float focusX = detector.getFocusX() - getWidth() / 2f;
                float focusY = detector.getFocusY() - getHeight() / 2f;
                offsetX = focusX + (offsetX - focusX) * ratio;
                offsetY = focusY + (offsetY - focusY) * ratio;
                scale = newScale;
                // layoutPage may clamp the new offset, so near an edge the point under the fingers
                // can drift.
                layoutPage();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Once the fingers lift, the high-quality bitmap is asked for at the page's
                // current laid-out size.
                pageView.addHQ(pageView.getWidth(), pageView.getHeight(), ReaderView.this);
            }
        });
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        curPageNum = -1;
        setSelection(0);
    }

    @Override
    public View getSelectedView() {
        return pageView;
    }

    /**
     * <显示指定页面> 页面以适配视图的大小显示
     * @param position 页码
     */
    @Override
    public void setSelection(int position) {
        // The early return only skips a page whose view already exists, which keeps its zoom. A
        // selected page whose view has not been made yet is reset and laid out again.
        if (position == curPageNum && pageView != null) {
            return;
        }
        curPageNum = position;
        scale = 1;
        offsetX = 0;
        offsetY = 0;
        // 旧页面的视图离开，新页面的视图在布局时生成
        removeAllViewsInLayout();
        pageView = null;
        requestLayout();
        invalidate();
    }

    /**
     * <当前页码>
     * @return 页码
     */
    public int getCurrentPage() {
        return curPageNum;
    }

    /**
     * <设置阅读监听者>
     * @param listener 监听者
     */
    public void setReaderChangeListener(ReaderChangeListener listener) {
        readerChangeListener = listener;
    }

    /**
     * <通知阅读监听者页面静止时的位图> 在UI线程中通知
     * @param bitmap 位图
     */
    public void notifyReaderStop(final Bitmap bitmap) {
        // Posting to the main-Looper handler moves the call onto the UI thread, whatever thread
        // calls this. The listener is read only when the post runs, so a listener set in between
        // still hears it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (readerChangeListener != null) {
                    readerChangeListener.onReaderStop(bitmap);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees each event first, so isInProgress is already current when
        // onScroll checks it.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // 拖动结束后，为新的可见区域绘制高清位图
        if (event.getActionMasked() == MotionEvent.ACTION_UP && pageView != null && pageView.isPosChange()) {
            pageView.addHQ(pageView.getWidth(), pageView.getHeight(), this);
        }
        // Returning true keeps every later event of the gesture, moves and ups included, coming to
        // this view.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // PageAdapter fits the page to this view's size, so the page is only asked for once it
        // is known.
        if (pageView == null && adapter != null && curPageNum >= 0 && curPageNum < adapter.getCount()
                && getWidth() > 0 && getHeight() > 0) {
            // The adapter must return a PageView, or this cast throws ClassCastException.
            // convertView is null, so each page gets a new view.
            pageView = (PageView) adapter.getView(curPageNum, null, this);
            addViewInLayout(pageView, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // UNSPECIFIED lets the page report its own preferred size, which layoutPage multiplies
            // by scale.
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            pageView.measure(unspecified, unspecified);
        }
        // This runs on every layout, so after a resize the page is recentred and its offsets are
        // clamped again.
        layoutPage();
    }

    /**
     * <布局当前页面> 按缩放比例居中，放大时按偏移移动，页面不离开视图
     */
    private void layoutPage() {
        if (pageView == null) {
            return;
        }
        // For example, a 1000 x 1400 measured page in a 1080 x 1920 view at scale 2 becomes 2000 x
        // 2800. offsetX may then range over ±460 and offsetY over ±440. At offset 0 the page's
        // left edge sits at (1080 - 2000) / 2 = -460.
        int w = (int) (pageView.getMeasuredWidth() * scale);
        int h = (int) (pageView.getMeasuredHeight() * scale);
        float maxX = Math.max(0, (w - getWidth()) / 2f);
        float maxY = Math.max(0, (h - getHeight()) / 2f);
        offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
        offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
        // The int casts drop fractions, so sub-pixel pans collect in the float offsets until they
        // cross a whole pixel.
        int l = (getWidth() - w) / 2 + (int) offsetX;
        int t = (getHeight() - h) / 2 + (int) offsetY;
        pageView.layout(l, t, l + w, t + h);
    }
}
