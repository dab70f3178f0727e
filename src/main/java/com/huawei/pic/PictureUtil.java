package com.huawei.pic;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class is the main class for other model about picture to access.
 */

public class PictureUtil {
    /**
     * 5 MiB, 5,242,880 bytes. Larger files are left out of the result list.
     */
    public static final int MAX_SIZE = 5 * 1024 * 1024;
    /**
     * Use to do success or not.
     */
    public static final int ERROR = -1;
    public static final int SUCCESS = 0;
    private static final String TAG = "PictureUtil";
    public static Map<String, PicBean> picBeanMap = null;
    private static Context mContext;

    /**
     * Get all the pictures information in both of external and not external storage.
     *
     * @param contentResolver ContentResolver
     * @param vessel          List PicBean
     * @param context         Context
     * @return int
     */
    public static int getAllImages(final ContentResolver contentResolver, final List<PicBean> vessel, Context context) {
        // getImg's finally block broadcasts through mContext. Until this method has run, the
        // other query methods send no broadcast.
        mContext = context;
        if (contentResolver == null) {
            return ERROR;
        }
        // The query runs on a new thread and SUCCESS returns at once. vessel is filled from that
        // thread, and the "picRec" broadcast marks completion.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getImg(contentResolver, vessel, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true);
            }
        }).start();
        return SUCCESS;
    }

    /**
     * Get the pictures information in the external storage.
     *
     * @param contentResolver ContentResolver
     * @param vessel          List PicBean
     */
    public static void getImgInExternal(ContentResolver contentResolver, List<PicBean> vessel) {
        getImg(contentResolver, vessel, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
    }

    /**
     * Get the pictures information in the  not  external storage.
     *
     * @param contentResolver ContentResolver
     * @param vessel          List PicBean
     */
    public static void getImgInternal(ContentResolver contentResolver, List<PicBean> vessel) {
        getImg(contentResolver, vessel, MediaStore.Images.Media.INTERNAL_CONTENT_URI, false);
    }

    public  static String getfileinfo(String datainfo){
        // This returns the parent folder name, so "/sdcard/DCIM/a.jpg" gives "DCIM". The path
        // needs at least one '/', or the index becomes -1 and throws.
        String simplefilename[] = datainfo.split("/");
        if(simplefilename != null)
            return simplefilename[simplefilename.length-2];
        else
            return null;
    }

    public static List<PicFileTraversal> getLocalImgFileList(List<PicBean> ImgList){
        if(picBeanMap == null)
            picBeanMap = new HashMap<String, PicBean>(0);
        List<PicFileTraversal> picFileList = new ArrayList<PicFileTraversal>();

        if(ImgList != null){
            // The TreeSet removes duplicate folder names and sorts them, so the list comes back in
            // alphabetical folder order.
            Set<String> set = new TreeSet<String>();
            for(int i = 0;i<ImgList.size();i++){
               set.add(getfileinfo(ImgList.get(i).getPath()));
            }
            String filename[] = set.toArray(new String[0]);
            for(int i = 0; i <filename.length;i++){
                PicFileTraversal pftl = new PicFileTraversal();
                pftl.setFilename(filename[i]);
                picFileList.add(pftl);
                for(int j = 0; j < ImgList.size(); j++){
                   // picFileList.get(i) is the entry just added, since entries are appended in the
                   // same order as filename.
                   if(picFileList.get(i).getFilename().equals(getfileinfo(ImgList.get(j).getPath()))){
                       picFileList.get(i).getFilecontent().add(ImgList.get(j).getPath());
                       // The map is keyed by full path. It keeps entries across calls until
                       // clearPicBeanMap.
                       picBeanMap.put(ImgList.get(j).getPath(),ImgList.get(j));
                   }
                }
            }
            return picFileList;
        }
        return picFileList;
    }
    protected static int getImg(ContentResolver contentResolver, List<PicBean> vessel, Uri uri, boolean isGetAllImgs) {
        if (vessel == null) {
            vessel = new ArrayList<PicBean>();
        }
        List<Uri> uriList = new ArrayList<Uri>();
        // When all images are wanted, both storages are queried and the uri argument is unused.
        if (isGetAllImgs) {
            uriList.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            uriList.add(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        } else {
            uriList.add(uri);
        }
        Cursor cursor = null;
        final String projection[] = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DISPLAY_NAME,
        };

        try {
            PicBean pic = null;
            for (Uri uriItem : uriList) {
                cursor = contentResolver.query(uriItem, projection, null, null, null);
                if (cursor == null) {
                    return ERROR;
                }
                // A new cursor stands before its first row, so an empty one skips the loop.
                while (cursor.moveToNext()) {
                    pic = new PicBean();
                    pic.setPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                    pic.setSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)));
                    pic.setDisplayname(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the header is read, so no pixel memory is allocated. An unreadable file
                    // leaves outWidth and outHeight at -1, and the filter below drops it.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(pic.getPath(), options);
                    pic.setWidth(options.outWidth);
                    pic.setHeight(options.outHeight);
                    pic.setPosition(uriItem == MediaStore.Images.Media.INTERNAL_CONTENT_URI ? 0 : 1);
                    if (pic.getPath() != null && !"".equals(pic.getPath()) && pic.getSize() <= MAX_SIZE && pic.getWidth() != -1 && pic.getHeight() != -1) {
                        vessel.add(pic);
                    }
                }
                // Close each cursor before the next query replaces it
                closeCursor(cursor);
                // The field is nulled so the finally block does not close this cursor a second
                // time.
                cursor = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "getRealImagePath error." + e);
        } finally {
            closeCursor(cursor);
            // Once a context is known, the broadcast is sent on every exit, including the ERROR
            // return and after a logged exception.
            Intent broadCast = new Intent();
            broadCast.setAction("picRec");
            if (mContext != null) {
                mContext.sendBroadcast(broadCast);
            }
        }
        return SUCCESS;
    }

    /**
     * Get Bitmap from the compressed picture.
     *
     * @param bean          PicBean
     * @param inSampleSize  int
     * @param bitmapConfigs Config
     * @return Bitmap
     */
    public static Bitmap getCompressImage(PicBean bean, int inSampleSize, Bitmap.Config bitmapConfigs) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        Bitmap bitmap;
        newOpts.inJustDecodeBounds = true;

        // This bounds-only pass returns null. If the second decode throws, null is returned.
        bitmap = BitmapFactory.decodeFile(bean.getPath(), newOpts);
        newOpts.inJustDecodeBounds = false;
        newOpts.inSampleSize = inSampleSize;
        newOpts.inPreferredConfig = bitmapConfigs;
        newOpts.inPurgeable = true;// 同时设置才会有效
        newOpts.inInputShareable = true;// 当系统内存不够时候图片自动被回收

        try {
            bitmap = BitmapFactory.decodeFile(bean.getPath(), newOpts);
        } catch (Exception e) {
            Log.e(TAG, "BitmapFactory.decodeFile error." + e);
        }
        return bitmap;
    }

    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
    public static void clearPicBeanMap(){
        if(picBeanMap != null){
            picBeanMap.clear();
            picBeanMap = null;
        }
    }
}
