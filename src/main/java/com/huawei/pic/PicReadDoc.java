/*
 * Serves a list of picture descriptions as document pages. Page count and sizes come from each
 * bean's stored width and height, and page bitmaps are decoded from the file through
 * PictureUtil.getCompressImage. Rendering picks a sample size from the file's size and, for a
 * region, from the zoom rate, then scales and crops. minBitmap holds the latest decode until
 * releaseResource recycles it.
 */
package com.huawei.pic;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.huawei.reader.ReadDoc;

import java.util.List;

/**
 * Use to implement the Interface ReadDoc
 */
public class PicReadDoc implements ReadDoc {

    /**
     * Static, so renders from every instance take turns on this one monitor.
     */
    private static final byte[] datalock = new byte[0];
    private List<PicBean> imgList;
    /**
     * Last decoded bitmap; on the full-page path it is also the bitmap handed back to the caller.
     */
    private Bitmap minBitmap;

    public PicReadDoc(List<PicBean> imgList) {
        this.imgList = imgList;
    }

    @Override
    public void releaseResource() {
        if (imgList != null) {
            imgList.clear();
        }
        imgList = null;
        if (minBitmap != null && !minBitmap.isRecycled()) {
            minBitmap.recycle();
        }
        minBitmap = null;
    }

    @Override
    synchronized public int countPages() {
        if (imgList != null) {
            return imgList.size();
        }
        return 0;
    }

    @Override
    synchronized public float getPageWidth(int index) {
        // An empty or released list reports zero.
        if (imgList != null && imgList.size() > 0) {
            return imgList.get(index).getWidth();
        }
        return 0;
    }

    @Override
    synchronized public float getPageHeight(int index) {
        if (imgList != null && imgList.size() > 0) {
            return imgList.get(index).getHeight();
        }
        return 0;
    }

    @Override
    public Bitmap getPageBitmap(int index, int bitmapW, int bitmapH) {
        return getPageBitmap(index, bitmapW, bitmapH, null);
    }

    @Override
    public Bitmap getPageBitmap(int index, int bitmapW, int bitmapH, Rect rect) {
        return renderPage(index, bitmapW, bitmapH, rect);
    }

    private Bitmap renderPage(int index, int bitmapW, int bitmapH, Rect rect) {
        if (imgList == null) {
            return null;
        }
        PicBean bean = imgList.get(index);
        if (bean == null) {
            return null;
        }
        synchronized (datalock) {
            // Size in KiB divided by 500 gives a band; 1,600,000 bytes is 1562 KiB, band 3, so
            // sample 2.
            int imageSize = (int) (bean.getSize() / 1024);
            imageSize = imageSize / 500;
            // A missing rect, or one exactly as big as the output, means the whole page is wanted.
            if (rect == null || bitmapH == rect.bottom - rect.top && bitmapW == rect.right - rect.left) {

                int sampleSize;
                switch (imageSize) {
                    case 0:
                    case 1:
                    case 2:
                        sampleSize = 1;
                        break;
                    case 3:
                    case 4:
                        sampleSize = 2;
                        break;
                    default:
                        sampleSize = 4;
                        break;
                }
                minBitmap = PictureUtil.getCompressImage(bean, sampleSize, Bitmap.Config.ARGB_8888);
                return minBitmap;
            }
            // Zoom of the region: a 1500-pixel-wide output for a 1000-pixel-wide rect gives 1.5,
            // which with a band above 4 decodes at sample 2.
            float rate = Math.max((float) bitmapH / (rect.bottom - rect.top), (float) bitmapW
                    / (rect.right - rect.left));
            if (rate > 1.0 && rate < 1.5 && imageSize > 4) {
                minBitmap = PictureUtil.getCompressImage(bean, 4, Bitmap.Config.ARGB_8888);
            } else if (rate >= 1.5 && rate <= 2.0 && imageSize > 4) {
                minBitmap = PictureUtil.getCompressImage(bean, 2, Bitmap.Config.ARGB_8888);
            } else {
                minBitmap = PictureUtil.getCompressImage(bean, 1, Bitmap.Config.ARGB_8888);
            }
            if (minBitmap == null) {
                return null;
            }
            // The whole page is scaled to bitmapW by bitmapH and the rect is cut from that, so the
            // rect uses those scaled coordinates and must fit inside them.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(minBitmap, bitmapW, bitmapH, false);
            if(scaledBitmap == null){
                 return null;
            }
            return Bitmap.createBitmap(scaledBitmap, rect.left, rect.top, rect.right - rect.left,
                    rect.bottom - rect.top);
        }
    }
}
