/*
 * Holds the data of one picture in plain fields behind setters and getters. The tests fill path,
 * size, width and height from files and read back path, size and the dimensions.
 */
package com.huawei.pic;

/**
 * One picture of the device: its path, size in bytes, display name, dimensions and the storage it
 * was found in.
 */
public class PicBean {
    private String path;
    /**
     * Length of the file in bytes. The tests set it from File.length() and compare it with what
     * getAllImages reports.
     */
    private long size;
    private String displayname;
    private int width;
    private int height;
    private int position;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @param position 0 for the internal storage, 1 for the external one
     */
    public void setPosition(int position) {
        this.position = position;
    }
}
