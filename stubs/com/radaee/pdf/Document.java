/*
 * Stand-in for the Radaee PDF SDK, which no registry serves: only what RadaeeDoc calls, written
 * from those calls. The work is handed on to Apache PDFBox.
 */
package com.radaee.pdf;

import com.radaee.util.PDFFileStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Graphics2D;
import java.io.IOException;

/**
 * A PDF document read by PDFBox. Sizes are in PDF points, as the page is shown.
 */
public class Document {
    private PDDocument document;
    private PDFRenderer renderer;

    /**
     * @return 0 when the stream holds a PDF that could be opened, 1 when it does not
     */
    public synchronized int OpenStream(PDFFileStream stream, String password) {
        Close();
        try {
            document = Loader.loadPDF(stream.readAll(), password == null ? "" : password);
            renderer = new PDFRenderer(document);
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    public synchronized int GetPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    public synchronized float GetPageWidth(int index) {
        PDPage page = document.getPage(index);
        return isTurned(page) ? page.getCropBox().getHeight() : page.getCropBox().getWidth();
    }

    public synchronized float GetPageHeight(int index) {
        PDPage page = document.getPage(index);
        return isTurned(page) ? page.getCropBox().getWidth() : page.getCropBox().getHeight();
    }

    private static boolean isTurned(PDPage page) {
        return page.getRotation() % 180 != 0;
    }

    public synchronized Page GetPage(int index) {
        if (document == null || index < 0 || index >= document.getNumberOfPages()) {
            return null;
        }
        return new Page(this, index);
    }

    /**
     * Draws the page through the graphics' transform, one page at a time.
     * @return false when no document is open or the page could not be drawn
     */
    synchronized boolean render(int index, Graphics2D graphics) {
        if (renderer == null) {
            return false;
        }
        try {
            renderer.renderPageToGraphics(index, graphics, 1);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void Close() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                // nothing is left to release
            }
        }
        document = null;
        renderer = null;
    }
}
