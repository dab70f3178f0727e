/*
 * Stand-in for the Radaee PDF SDK, which no registry serves: only what RadaeeDoc calls, written
 * from those calls. The work is handed on to Apache PDFBox.
 */
package com.radaee.pdf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * One page of a Document, rendered by PDFBox.
 */
public class Page {
    private final Document document;
    private final int index;

    Page(Document document, int index) {
        this.document = document;
        this.index = index;
    }

    /**
     * Clears the buffer to white.
     */
    public void RenderPrePare(int dib) {
        Global.Dib buffer = (Global.Dib) Global.get(dib);
        if (buffer != null) {
            Arrays.fill(buffer.pixels, 0xFFFFFFFF);
        }
    }

    /**
     * Draws the page into the buffer through the matrix.
     */
    public boolean Render(int dib, Matrix mat) {
        Global.Dib buffer = (Global.Dib) Global.get(dib);
        if (buffer == null) {
            return false;
        }
        BufferedImage image = new BufferedImage(buffer.width, buffer.height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, buffer.width, buffer.height, buffer.pixels, 0, buffer.width);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // PDFBox clears the page's area with the background colour before it draws.
        graphics.setBackground(Color.WHITE);
        // PDFBox draws a point (x, y) of the page at (x, h - y), h the page's height: this turns
        // that into (sx * x + x0, sy * y + y0).
        float h = document.GetPageHeight(index);
        graphics.transform(new AffineTransform(mat.sx, 0, 0, -mat.sy, mat.x0, mat.sy * h + mat.y0));
        boolean drawn = document.render(index, graphics);
        graphics.dispose();
        if (drawn) {
            image.getRGB(0, 0, buffer.width, buffer.height, buffer.pixels, 0, buffer.width);
        }
        return drawn;
    }

    /**
     * Does nothing here, since this Page holds only a document and an index, while the SDK's Page
     * releases its native page here.
     */
    public void Close() {
    }
}
