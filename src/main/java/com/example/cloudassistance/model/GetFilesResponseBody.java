package com.example.cloudassistance.model;

import android.content.Context;

import java.util.List;

/**
 * Answer to a file list request: one page of files, an error text, the page count and the
 * backend's date marker for the next "what is new" request.
 */
public class GetFilesResponseBody {
    private List<File> Files;
    private String ErrorList;
    private int MaxPages;
    private String SystemDate;

    public List<File> getFiles() {
        return Files;
    }

    public String getErrorList() {
        return ErrorList;
    }

    public int getMaxPages() {
        return MaxPages;
    }

    /**
     * Keeps the date marker as "lastDate" in "cloudspindex", where getNewFilesFromCloud reads it.
     */
    public void saveLastDate(Context context) {
        context.getApplicationContext().getSharedPreferences("cloudspindex", Context.MODE_PRIVATE)
                .edit().putString("lastDate", SystemDate).commit();
    }
}
