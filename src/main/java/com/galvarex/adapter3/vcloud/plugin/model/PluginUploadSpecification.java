package com.galvarex.adapter3.vcloud.plugin.model;

/**
 * Body that asks the cloud director for a UI-plugin upload link: the file name and its size in bytes.
 */
public class PluginUploadSpecification {

    private String fileName;
    private long size;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
