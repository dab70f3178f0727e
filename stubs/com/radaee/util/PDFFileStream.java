/*
 * Stand-in for the Radaee PDF SDK, which no registry serves: only what RadaeeDoc calls, written
 * from those calls. The work is handed on to Apache PDFBox.
 */
package com.radaee.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A PDF file opened for reading.
 */
public class PDFFileStream {
    private RandomAccessFile file;

    /**
     * @return true when the file could be opened for reading
     */
    public boolean open(String path) {
        close();
        try {
            file = new RandomAccessFile(path, "r");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The whole file, as Document reads it.
     */
    public byte[] readAll() throws IOException {
        byte[] data = new byte[(int) file.length()];
        file.seek(0);
        file.readFully(data);
        return data;
    }

    public void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                // nothing is left to release
            }
            file = null;
        }
    }
}
