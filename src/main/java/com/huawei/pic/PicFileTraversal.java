/*
 * Pairs a folder name with a list of picture paths. The list starts empty, and getFilecontent
 * returns the field itself, so callers add paths through it.
 */
package com.huawei.pic;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder of pictures: its name and the paths of the pictures in it.
 */
public class PicFileTraversal {
    private String filename;
    private List<String> filecontent = new ArrayList<String>();

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public List<String> getFilecontent() {
        return filecontent;
    }
}
