/*
 * Renders pages of a PDF file through the Radaee library into Android bitmaps, and reports the
 * page count and page sizes. The constructor sets up the library and opens the file only for paths
 * ending in PDF_SUFFIX; otherwise document stays null and every query returns 0 or null. Every
 * call into the document goes through the shared documentLock. Each render registers in closeLock,
 * so close(), reached from releaseResource() or a reopen, waits for renders before it frees the
 * document, the stream and the template bitmap.
 */
package com.huawei.reader.radaee;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.huawei.reader.ReadDoc;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.util.PDFFileStream;

import java.util.concurrent.atomic.AtomicInteger;

public class RadaeeDoc implements ReadDoc {

    private final static String TAG = "RadaeeDoc";

    private Document document = null;

    private PDFFileStream fileStream = null;

    /**
     * Counts renders in progress so close() can wait for them. It is static, so all instances
     * share it. A render counts itself under documentLock when it takes its page, and close()
     * waits on documentLock, so no render starts while the document is freed.
     */
    private static final AtomicInteger closeLock = new AtomicInteger(0);
    private static final Object documentLock = new Object();

    /**
     * Small template that renderPage scales to the size of the requested region. A successful open
     * creates it and close recycles it, so a null value makes renders return null.
     */
    private Bitmap minBitmap;
    private static final int MIN_W = 176;
    private static final int MIN_H = 144;

    public RadaeeDoc(Activity activity, String path) {
        // A null path leaves the object unopened, and the null checks on document then make every
        // method return 0 or null.
        if (path == null) {
            return;
        }

        if (path.endsWith(PDF_SUFFIX)) {
            Global.Init(activity);
            open(path);
        }
    }

    @Override
    public void releaseResource() {
        close();
        // Temporary library files are removed only after close has waited for renders and freed
        // the document.
        Global.RemoveTmp();
    }

    public int countPages() {
        if (null == document) {
            return 0;
        }

        int count = 0;
        // The lock keeps the library call from overlapping with close freeing the document on
        // another thread.
        synchronized (documentLock) {
            count = document.GetPageCount();
        }
        return count;
    }

    public float getPageWidth(int pageIndex) {
        if (null == document) {
            return 0;
        }

        float width = 0;
        synchronized (documentLock) {
            width = document.GetPageWidth(pageIndex);
        }
        return width;
    }

    public float getPageHeight(int pageIndex) {
        if (null == document) {
            return 0;
        }

        float height = 0;
        synchronized (documentLock) {
            height = document.GetPageHeight(pageIndex);
        }
        return height;
    }

    public Bitmap getPageBitmap(int pageIndex, int width, int height) {
        return getPageBitmap(pageIndex, width, height, null);
    }

    public Bitmap getPageBitmap(int pageIndex, int width, int height, Rect r) {
        return renderPage(pageIndex, width, height, r);
    }

    private Bitmap renderPage(int pageIndex, int width, int height, Rect r) {
        if (null == document) {
            return null;
        }

        Page page = null;
        synchronized (documentLock) {
            // The page is taken and the render counted in one locked block. Either close has
            // already run and document is null here, or close sees this render in its count.
            page = null == document ? null : document.GetPage(pageIndex);
            closeLock.incrementAndGet();
        }
        // Every exit from here takes the count back.
        try {
            if (null == page) {
                return null;
            }
            if (r == null) {
                r = new Rect(0, 0, width, height);
            }

            // Null before a successful open or after close.
            if (minBitmap == null) {
                return null;
            }
            // The scaled copy is exactly the size of r, for example 300 by 200 for Rect(100, 50,
            // 400, 250). It is then cleared to white as the page background.
            Bitmap part = Bitmap.createScaledBitmap(minBitmap, r.width(),
                    r.height(), true);
            if (part == null) {
                return null;
            }

            part.eraseColor(Color.WHITE);
            // Library-side buffer of the region size; each path below that returns frees it.
            int hDib = Global.dibGet(0, r.width(), r.height());
            // render to dib
            float scale = 1;
            // The document is checked again because close may have freed it once its wait ran out.
            synchronized (documentLock) {
                if (document == null) {
                    page.Close();
                    Global.dibFree(hDib);
                    return null;
                }
                // Scale fits the page height to the requested height: a page 792 units high drawn
                // at height 1584 gives 2. The same factor is used for width.
                scale = height / document.GetPageHeight(pageIndex);
            }
            // The negated y factor and the two offsets shift the scaled page so that the corner
            // r.left, r.top falls at the origin of the dib. With r null, the whole page is drawn.
            final Matrix mat = new Matrix(scale, -scale, -r.left, height - r.top);
            page.RenderPrePare(hDib);
            page.Render(hDib, mat);
            mat.Destroy();
            page.Close();
            // The dib is copied into the bitmap's pixels while they are locked, then freed.
            int hLockBmp = Global.lockBitmap(part);
            Global.drawToBmp(hLockBmp, hDib, 0, 0);
            Global.unlockBitmap(part, hLockBmp);
            Global.dibFree(hDib);
            return part;
        } finally {
            closeLock.decrementAndGet();
        }
    }

    private int open(String path) {
        // Reopening first closes any current document, which also waits for running renders.
        close();

        fileStream = new PDFFileStream();
        boolean isOpen = fileStream.open(path);
        // Returns -1 if the file cannot be opened, the library code if parsing fails, and 0 on
        // success.
        if (isOpen == false) {
            return -1;
        }
        document = new Document();
        int ret = document.OpenStream(fileStream, null);
        if (ret != 0) {
            document.Close();
            document = null;
            return ret;
        }
        if (minBitmap == null) {
            minBitmap = Bitmap.createBitmap(MIN_W, MIN_H,
                    Bitmap.Config.ARGB_8888);
        }
        return 0;
    }

    private void close() {
        // Waiting releases documentLock so counted renders can finish; the rest holds it.
        synchronized (documentLock) {
            int timeOutCalc = 0;
            // Waits in steps of 100 ms for at most 50 rounds, about five seconds, and not at all
            // if the count is above 100. After that the document is freed even if renders are
            // still counted.
            while (closeLock.get() > 0 && closeLock.get() <= 100 && timeOutCalc <= 49) {
                timeOutCalc++;
                try {
                    documentLock.wait(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Threed sleep error.");
                }
            }
            if (document != null) {
                document.Close();
                document = null;
            }
            if (fileStream != null) {
                fileStream.close();
                fileStream = null;
            }
            if (minBitmap != null) {
                minBitmap.recycle();
                minBitmap = null;
            }
            // Set back to zero for the next document, whatever renders are still counted.
            closeLock.set(0);
        }
    }
}
