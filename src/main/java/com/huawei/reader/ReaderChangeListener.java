package com.huawei.reader;

import android.graphics.Bitmap;
import android.view.MotionEvent;

/**
 * 
 * <阅读监听者>
 */
public interface ReaderChangeListener {
    /**
     * <点击页面处理>
     */
    public void onReaderClick();

    /**
     * <移动页面处理>
     * @param e1 起点处理
     * @param e2 终点处理
     * @param velocityX x方向上的速度
     */
    public void onReaderMove(MotionEvent e1, MotionEvent e2, float velocityX);
    
    /**
     * <页面静止时，展示位图信息>
     * @param sampleBitmap 位图
     */
    public void onReaderStop(Bitmap sampleBitmap);
    
    /**
     * <页面发生变化>
     */
    public void onReaderChange();
}
