package com.huawei.pic;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Hears the bitmap that PicLruCach decoded for an ImageView.
 */
public interface PicImgCallBack {
    /**
     * @param imageView the view the bitmap was asked for
     * @param bitmap the decoded bitmap, or null when the picture could not be decoded
     */
    void resultPicImgCallBack(ImageView imageView, Bitmap bitmap);
}
