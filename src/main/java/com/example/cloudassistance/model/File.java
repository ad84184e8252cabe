/*
 * Holds one entry of a file list answer as Gson fills it from the JSON, plus a deleted flag that
 * is set after parsing.
 */
package com.example.cloudassistance.model;

/**
 * One file of the backend's list. Status 0 marks it deleted; CloudConnection sets isDeleted from
 * it.
 */
public class File {
    /**
     * Field names must match the JSON keys exactly, capitals included, or Gson leaves them null or
     * 0.
     */
    private String FileId;
    private String Title;
    private String Description;
    private String DownloadLink;
    private String Thumbnail;
    private int Status;
    /**
     * Transient, so Gson neither reads nor writes it; it stays false until setDeleted is called.
     */
    private transient boolean isDeleted;

    public String getFileId() {
        return FileId;
    }

    public String getTitle() {
        return Title;
    }

    public String getDescription() {
        return Description;
    }

    public String getDownloadLink() {
        return DownloadLink;
    }

    public String getThumbnail() {
        return Thumbnail;
    }

    public int getStatus() {
        return Status;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }
}
