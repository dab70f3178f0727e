package com.huawei.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * 
 * <阅读接口>
 */
public interface ReadDoc {
    
    /**
     * PDF_SUFFIX: pdf后缀
     */
    String PDF_SUFFIX = ".pdf";
    
    /**
     * <释放资源>
     */
    public void releaseResource();

    /**
     * <页数>
     * @return the number of pages
     */
    public int countPages();

    /**
     * <当前页面宽度>
     * @param pageno 页码
     * @return 页面宽度
     */
    public float getPageWidth(int pageno);

    /**
     * <当前页面高度>
     * @param pageno 页码
     * @return 页面高度
     */
    public float getPageHeight(int pageno);
    
    /**
     * 根据页码，指定分辨率大小，获取位图
     * @param pageNum 页码
     * @param width 位图的宽度
     * @param height 位图的高度
     * @return 渲染后的位图
     */
    public Bitmap getPageBitmap(int pageNum, int width, int height);

    /**
    * <根据页码和指定的分辨率获取对应位图>
    * @param pageno 产生位图的页码
    * @param width 产生位图的宽度
    * @param height 产生位图的高度
    * @param area 产生位图的区域
    * @return 渲染后的位图
    */
    public Bitmap getPageBitmap(int pageno, int width, int height, Rect area);

}
