/*
 * Stand-in for the camera maker's com.ntk.util.FileItem, which no registry serves: one file of a
 * Novatek camera's file list, with only the members this app calls.
 */
package com.ntk.util;

public class FileItem {
    public String name;
    public String fpath;
    public String size;
    public String timeCode;
    public String time;

    public FileItem(String name, String fpath, String size, String timeCode, String time) {
        this.name = name;
        this.fpath = fpath;
        this.size = size;
        this.timeCode = timeCode;
        this.time = time;
    }
}
