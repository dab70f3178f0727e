/*
 * Checks RadaeeDoc against a two-page PDF that PDFBox writes into a temporary folder. It covers
 * the page count, page sizes in points, a full render at twice the size, and a region render
 * compared pixel for pixel with the same area of the full one. It also checks that releasing, a
 * non-PDF file or a missing path all leave a document with no pages whose renders return null.
 */
package com.huawei.reader.radaee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RadaeeDocTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A 200 x 100 point page with a black box from (20, 60) to (60, 90), near its top left, and a
     * letter-sized page.
     */
    private File writePdf() throws Exception {
        File file = tmp.newFile("two.pdf");
        PDDocument pdf = new PDDocument();
        PDPage page = new PDPage(new PDRectangle(200, 100));
        pdf.addPage(page);
        PDPageContentStream content = new PDPageContentStream(pdf, page);
        // PDF space has y growing upwards from the bottom, so this 40 x 30 box spanning y 60 to 90
        // sits in the top part of the 100-point-high page.
        content.addRect(20, 60, 40, 30);
        content.fill();
        content.close();
        // PDRectangle.LETTER is 612 x 792 points, the sizes checked for page 1.
        pdf.addPage(new PDPage(PDRectangle.LETTER));
        pdf.save(file);
        pdf.close();
        return file;
    }

    @Test
    public void readsAPdf() throws Exception {
        RadaeeDoc doc = new RadaeeDoc(activity, writePdf().getPath());

        assertEquals(2, doc.countPages());
        assertEquals(200f, doc.getPageWidth(0), 0.01);
        assertEquals(100f, doc.getPageHeight(0), 0.01);
        assertEquals(612f, doc.getPageWidth(1), 0.01);
        assertEquals(792f, doc.getPageHeight(1), 0.01);
        // At twice the size the box stands from (40, 20) to (120, 80), y growing downwards.
        Bitmap page = doc.getPageBitmap(0, 400, 200);
        assertEquals(400, page.getWidth());
        assertEquals(200, page.getHeight());
        // (80, 50) lies inside the box, (80, 150) below it and (300, 50) to its right.
        assertEquals(Color.BLACK, page.getPixel(80, 50));
        assertEquals(Color.WHITE, page.getPixel(80, 150));
        assertEquals(Color.WHITE, page.getPixel(300, 50));
        // A 100 x 80 area from (30, 10) to (130, 90) that takes in the whole box, from (40, 20) to
        // (120, 80), with white around it.
        Rect area = new Rect(30, 10, 130, 90);
        Bitmap region = doc.getPageBitmap(0, 400, 200, area);
        // The region bitmap has the area's size, not the full 400 x 200.
        assertEquals(100, region.getWidth());
        assertEquals(80, region.getHeight());
        int[] expected = new int[100 * 80];
        page.getPixels(expected, 0, 100, area.left, area.top, 100, 80);
        int[] actual = new int[100 * 80];
        region.getPixels(actual, 0, 100, 0, 0, 100, 80);
        // Equal pixels mean the region is drawn at the same scale and offset as the full page,
        // only cut to the area.
        assertArrayEquals(expected, actual);

        doc.releaseResource();
        // After releaseResource the document reads as empty, and rendering gives null instead of
        // throwing.
        assertEquals(0, doc.countPages());
        assertNull(doc.getPageBitmap(0, 400, 200));
    }

    @Test
    public void aPathThatIsNoReadablePdfLeavesTheDocumentEmpty() throws Exception {
        File text = tmp.newFile("text.pdf");
        FileOutputStream out = new FileOutputStream(text);
        out.write("no pdf".getBytes("UTF-8"));
        out.close();

        // One file that exists but holds plain text and one path that was never created; both must
        // give an empty document rather than an exception from the constructor.
        for (String path : new String[] {text.getPath(), new File(tmp.getRoot(), "missing.pdf").getPath()}) {
            RadaeeDoc doc = new RadaeeDoc(activity, path);
            assertEquals(0, doc.countPages());
            assertNull(doc.getPageBitmap(0, 400, 200));
        }
    }
}
