/*
 * Shows one document page as a stack of child views. setPage fits the page into the parent and
 * renders a low-resolution bitmap in a background task, with a spinner shown meanwhile. addHQ then
 * renders only the part of the page visible in the parent, at a larger size, into a second image
 * view laid over the first. Both tasks report finished bitmaps to the owning ReaderView through
 * notifyReaderStop, which drops them unless this view's page is the reader's current page.
 * Detaching cancels both tasks, shuts the notify executor and recycles the low-resolution bitmap;
 * attaching again redraws it from the stored minSize.
 */
package com.huawei.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.radaee.util.DeviceUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * <页视图>
 */
public class PageView extends ViewGroup {
    // 进度提示延迟时间
    private static final int PROGRESS_DIALOG_DELAY = 200;
    
    /**
     * 调试时log的标签, 明文
     */
    private static final String TAG = "PageView";
    private Context context;
    
    private ReadDoc readDoc;
    
    private int curPageNum; // 当前的页码
    private Bitmap minBitmap; // 页面内容位图
    private ImageView minView; // 显示页面内容位图的视图
    private ImageView zoomView; // 显示高清分辨率的位图
    
    /**
     * setPage replaces this point, and addHQ then overwrites its x and y in place with the
     * parent's current size.
     */
    private Point parentSize; // 父视图的大小
    private Point minSize; // 显示页面内容的大小
    private Rect showingZoomArea; // 显示高清分辨率位图的区域
    /**
     * Holds the visible part of the parent in this view's own coordinates; its object identity
     * marks the newest zoom request.
     */
    private Rect zoomArea; // 显示高清分辨率位图区域的大小
    /**
     * Holds this view's bounds in parent coordinates at the last zoom request; isPosChange
     * compares the current bounds against it.
     */
    private Rect parentArea; // 显示页面内容区域的大小
    /**
     * Holds this view's size at the last zoom request; onLayout keeps the sharp image only while
     * the size still matches.
     */
    private Point zoomViewSize; // 显示高清分辨率位图区域的大小
    private AsyncTask<Void, Void, Bitmap> drawMinTask; // 执行绘制位图的过程任务
    private AsyncTask<Void, Void, Bitmap> drawZoomTask; // 执行绘制高清分辨率位图的过程任务
    
    private ProgressBar busyProgressBar; // 等待提示
    
    /**
     * The handler is created on the thread that builds the view, normally the UI thread, so posted
     * snapshots run there.
     */
    private final Handler handler = new Handler();
    private boolean isNotifyFuzzyBitmap = false;
    private ExecutorService notifyThreadPool; // 当前线程池
    
    private ReaderView readerView;
    
    /**
     * Each page view owns a single-thread executor, so its sharp-bitmap notifications run one
     * after another and off the UI thread.
     */
    public PageView(Context context, ReadDoc rd, ReaderView readerView) {
        super(context);
        this.context = context;
        readDoc = rd;
        this.readerView = readerView;
        if (notifyThreadPool == null) {
            notifyThreadPool = Executors.newSingleThreadExecutor();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        // A cancelled task gets onCancelled instead of onPostExecute, so a render that finishes
        // after detach does not touch this view.
        if (drawMinTask != null) {
            drawMinTask.cancel(true);
            drawMinTask = null;
        }
        if (drawZoomTask != null) {
            drawZoomTask.cancel(true);
            drawZoomTask = null;
        }
        // shutdown lets queued notifications run but accepts no new ones. The field is then
        // cleared so that notifyHDBitmap builds a fresh executor if the view is attached again.
        if(notifyThreadPool!=null && !notifyThreadPool.isShutdown()){
        	notifyThreadPool.shutdown();
        }
        notifyThreadPool = null;
        destroyBitmap(minBitmap);
        // Nothing keeps the recycled bitmap: onAttachedToWindow draws the page again.
        minBitmap = null;
        if (minView != null) {
            minView.setImageBitmap(null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A page whose render was cancelled or whose bitmap was recycled at detach is drawn again.
        if (drawMinTask == null && minSize != null) {
            drawMinBitmap(minSize.x, minSize.y);
        }
    }

    /**
     * <设置当前页面>
     * @param pageNum 页码
     * @param parentWidth 宽度
     * @param parentHeight 高度
     */
    public void setPage(int pageNum, int parentWidth, int parentHeight) {
        // The image view is created once and kept when this view is given another page.
        if (minView == null) {
            minView = new ImageView(context);
            addView(minView);
        } 

        curPageNum = pageNum; // 取得文档的当前页码
        float pageWidth = readDoc.getPageWidth(curPageNum); // 取得pageNum页的宽度
        float pageHeight = readDoc.getPageHeight(curPageNum); // 取得pageNum页的高度
        
        // 计算合适的页面缩放比例
        float ratio = Math.min(parentWidth / pageWidth, parentHeight / pageHeight);
        parentSize = new Point(parentWidth, parentHeight);
        // The fit scale is the smaller of the two axis ratios, so the whole page shows. For
        // example, a 600 x 800 page in a 1080 x 1920 parent gives ratios 1.8 and 2.4, a scale of
        // 1.8 and a minSize of 1080 x 1440.
        minSize = new Point((int) (pageWidth * ratio), (int) (pageHeight * ratio));
        
        drawMinBitmap(minSize.x, minSize.y); // 绘制页面内容低分辨率位图
        
        // onMeasure reads minSize, so the new size is already in place before this layout request.
        requestLayout(); // 重新请求布局
    }

    /**
    * <设置页面高清位图视图>
    * @param width
    * @param height
    */
    public void addHQ(int width, int height, ViewGroup parent) {
        // Calls made before setPage, while minSize is still null, or with an empty size are
        // ignored.
        if (width <= 0 || height <= 0 || minSize == null) { // 判断高清页面内容状态是否合理
            return;
        }
        // 判断是否需要绘制高质量的位图
        if(width == minSize.x && height == minSize.y) {
            // A request at exactly the fit size needs no sharper render, so the low-resolution
            // bitmap is reported instead; it is still null while the first render is running.
            notifyReaderStop(minBitmap);
            return;
        }
        // The parent may have resized since setPage, so its current size is read before the
        // visible area is computed.
        parentSize.x = parent.getWidth(); // 取得待显示页的视图宽度
        parentSize.y = parent.getHeight(); //取得待显示页的视图高度
        // The zoom view is added after minView, so it draws above the low-resolution image.
        if (zoomView == null) {
            zoomView = new ImageView(context);
            addView(zoomView);
        }
        drawZoomBitmap(width, height);
    }
    
    /**
     * <设置取消高清位图状态>
     */
    public void removeHQ() {
        if (drawZoomTask != null) {
            drawZoomTask.cancel(true);
            drawZoomTask = null;
        }
        // Without a zoom view there is no image to clear.
        if (zoomView == null) {
            return;
        }
        zoomView.setImageBitmap(null); // 清空显示绘制好的高质量位图
        // This is cleared so that a later request for the same area is rendered again rather than
        // skipped in doInBackground.
        showingZoomArea = null;
    }
    
    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In UNSPECIFIED mode the size falls back to minSize, so setPage must have run before such
        // a measure.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 取得视图的宽度，布局宽度模式
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? minSize.x : MeasureSpec.getSize(widthMeasureSpec);
        // 取得视图的高度，布局高度模式
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? minSize.y : MeasureSpec.getSize(heightMeasureSpec);
        // 根据视图的宽度和高度，设置视图组件的大小
        setMeasuredDimension(width, height);
    }

    /*
     * (non-Javadoc)
     * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        
        if (busyProgressBar != null) { // 等待提示视图不为空
            // 设置等待提示视图的大小，宽度120，高度120
            busyProgressBar.layout((w - 120) / 2, (h - 120) / 2, (w + 120) / 2, (h + 120) / 2);
            // While a render is pending, only the spinner is placed, centred in a 120 x 120
            // square, and the image views keep their old layout. For a 1080 x 1440 view the
            // spinner spans 480,660 to 600,780.
            return;
        }

        if (minView != null) {
            minView.layout(0, 0, w, h); // 设置页面内容视图的大小
        }

        // When no zoom request has been made, there is nothing to place or clear.
        if (zoomView == null && zoomArea == null) {
            return;
        }
        
        if (zoomViewSize != null && zoomViewSize.x == w && zoomViewSize.y == h) {
            // 设置显示页面高清位图视图的大小
            zoomView.layout(zoomArea.left, zoomArea.top, zoomArea.right, zoomArea.bottom);
        } else {
            // 清空数据
            zoomViewSize = null;
            // The view was resized after the zoom render was requested, so the area no longer
            // matches. The sharp image is dropped and showingZoomArea is cleared, so the next
            // request renders again.
            zoomArea = null;
            zoomView.setImageBitmap(null);
            showingZoomArea = null;
        }
    }

    /**
     * <绘制页面内容低分辨率位图> 异步任务
     * @param width
     * @param height
     */
    private void drawMinBitmap(final int width, final int height) {
        // Only the latest page request may deliver a bitmap, because a cancelled task never
        // reaches onPostExecute.
        if (drawMinTask != null) {
            drawMinTask.cancel(true);
            drawMinTask = null;
        }
        drawMinTask = new AsyncTask<Void, Void, Bitmap>() {
            // 异步任务执行前，显示等待提示
            @Override
            protected void onPreExecute() {
                showBusyProgressBar();
            }
            
            // 异步任务后台执行
            @Override
            protected Bitmap doInBackground(Void... unused) {
                return readDoc.getPageBitmap(curPageNum, width, height);
            }

            // 异步任务执行后，显示绘制的位图
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                hideBusyProgressBar();
                // The new bitmap is shown before the old one is recycled, so the image view never
                // holds a recycled bitmap.
                minView.setImageBitmap(bitmap);
                invalidate();
                destroyBitmap(minBitmap);
                minBitmap = bitmap;
                notifyReaderStop(minBitmap);
            }
        };
        drawMinTask.execute();
    }

    /**
     * <位置是否变化>
     */
    public boolean isPosChange() {
        // 说明位置没有发生变化
        if (parentArea == null) {
            // No zoom request has recorded bounds yet.
            return false;
        }
        // 四个值有一个发生变化，即位置发生了变化
        return parentArea.left != getLeft() || parentArea.top != getTop() ||
                parentArea.right != getRight() || parentArea.bottom != getBottom();
    }

    /**
     * <绘制页面内容高分辨率位图> 异步任务
     * @param width 高清位图的宽度
     * @param height 高清位图的高度
     */
    private void drawZoomBitmap(final int width, final int height) {
        // Records this view's bounds in parent coordinates, clips the parent rectangle to them and
        // shifts the result into view coordinates. A view at -540,-300,1620,2580 in a 1080 x 1920
        // parent clips to 0,0,1080,1920, then shifts by 540,300 to 540,300,1620,2220.
        parentArea = new Rect(getLeft(), getTop(), getRight(), getBottom());
        zoomViewSize = new Point(parentArea.width(), parentArea.height());
        zoomArea = new Rect(0, 0, parentSize.x, parentSize.y);
        
        // 与父视图没有相交区域时不绘制
        if(!zoomArea.intersect(parentArea)) {
            // A view wholly outside the parent renders nothing, but the bounds and size recorded
            // above are kept.
            return;
        }
        
        // 重新设置zoomArea
        zoomArea.offset(-parentArea.left, -parentArea.top);
        
        // The screen snapshot is requested before the sharp render starts, so the listener can get
        // a quick image first.
        notifyFuzzyBitmap(); // CPU资源充足时，先通知模糊位图
        
        if (drawZoomTask != null) {
            drawZoomTask.cancel(true);
            drawZoomTask = null;
        }

        // Each task renders the area of its own request.
        final Rect area = zoomArea;
        // The task holds its own area, while any later request replaces zoomArea with a new
        // object.
        drawZoomTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... unused) {
                // An area already on screen is not rendered a second time.
                if (!area.equals(showingZoomArea) && readDoc != null) {
                    //生成位图
                    return readDoc.getPageBitmap(curPageNum, width, height, area);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Identity, not equality, is checked. A newer request or a reset in onLayout
                // replaces zoomArea, so a stale result is dropped.
                if (bitmap != null && zoomArea == area) {
                    // 更新正在显示的位图
                    showingZoomArea = area;
                    zoomView.setImageBitmap(bitmap);
                    // The zoom view is laid out at once, so the new bitmap covers the visible area
                    // without waiting for the next layout pass.
                    zoomView.layout(zoomArea.left, zoomArea.top, zoomArea.right, zoomArea.bottom);
                    notifyHDBitmap(bitmap);
                }
            }
        };
        drawZoomTask.execute();
    }

    /**
     * <高清位图生成后，通知阅读监听者>
     * @param bm zoomView的位图
     */
    private void notifyHDBitmap(final Bitmap bm) {
        // A recycled bitmap is never passed on.
        if(bm == null ||bm.isRecycled() ){
        	return ;
        }
        
        // The executor is rebuilt here after a detach has cleared it.
        if (notifyThreadPool == null) {
        	notifyThreadPool = Executors.newSingleThreadExecutor();
        }
        notifyThreadPool.execute(new Runnable(){
        	@Override
			public void run() {
        		// This runs off the UI thread. notifyReaderStop is synchronized, so it does not
        		// overlap a call made from the UI thread.
        		notifyReaderStop(bm);
        	}
        });
    }
    
    /**
     * <通知不高清的位图>
     */
    private void notifyFuzzyBitmap() {
        // Devices with two cores or fewer, together with a getMaxCpuFreq value of at most 1.5,
        // skip the snapshot. A device with four cores passes this check whatever its frequency.
        if (2 >= DeviceUtil.getInstance().getNumCores()
            && 1.5 >= DeviceUtil.getInstance().getMaxCpuFreq()) {
            // CPU不超过2核且最高频率不超过1.5时，不生成模糊位图，直接返回
            return;
        }
        if (readerView == null) {
            return;
        }
        // The task clears this flag after its snapshot, so a queued task that finds it cleared
        // does nothing. The snapshot draws the views, so it runs on the UI thread.
        isNotifyFuzzyBitmap = true;
        handler.post(new Runnable() {
            @Override 
            public void run() { 
                // Any exception from taking the snapshot is logged rather than thrown from the
                // posted task.
                try {
                    // 已经通知过则直接返回
                    if (!isNotifyFuzzyBitmap) { 
                        return;
                    } 
                    // Turning the cache off and on again discards any old cache, so
                    // getDrawingCache builds a fresh snapshot of the reader.
                    readerView.setDrawingCacheEnabled(false);
                    readerView.setDrawingCacheEnabled(true); 
                    Bitmap bitmap = readerView.getDrawingCache();
                    isNotifyFuzzyBitmap = false;
                    if (bitmap!= null && bitmap.isRecycled()) {
                        // 已经被回收
                        Log.w(TAG, "the bitmap has recycled");
                        return;
                    } 
                    // A null snapshot is not filtered out and reaches the listener as null.
                    notifyReaderStop(bitmap);
                } catch (Exception e) {
                    Log.e(TAG, "get Bitmap error");
                }
            }
        });
    }
    
    /**
     * <销毁位图>
     * @param bitmap
     */
    private void destroyBitmap(Bitmap bitmap) {
        // Only the bitmap object is recycled; the caller's field still refers to it, so each
        // caller clears its own field.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }
    
    /**
     * <显示等待提示>
     */
    private void showBusyProgressBar(){
        // At most one spinner exists; repeated render starts reuse it.
        if(busyProgressBar != null){
            return;
        }
        busyProgressBar = new ProgressBar(context);
        busyProgressBar.setIndeterminate(true);
        addView(busyProgressBar);
        // The spinner is brought to the front so it draws over the page images.
        bringChildToFront(busyProgressBar);
        busyProgressBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * <隐藏等待提示>
     */
    private void hideBusyProgressBar() {
        if(busyProgressBar == null){
            return;
        }
        // Removing the spinner ends the early return in onLayout, so the image views are laid out
        // again on the next pass.
        removeView(busyProgressBar);
        busyProgressBar = null;
    }
    
    /**
     * <通知阅读监听者>
     * @param bitmap 需要展示的位图
     */
    private synchronized void notifyReaderStop(final Bitmap bitmap){
        if(readerView == null){
            return;
        }
        // 确保页码是当前页才展示
        if (readerView.getCurrentPage() != curPageNum) {
            // Every bitmap report passes through here, so a view whose page is not the reader's
            // current page never reports.
            return ;
        }
        readerView.notifyReaderStop(bitmap);
    }
}
