package com.example.cloudassistance.ConenctionUtils;

import com.example.cloudassistance.model.File;

import java.util.List;

/**
 * Callback for a file list request: the files of the page, an error message ("" or the body's
 * error text on success) and the number of pages.
 */
public interface GetFilesCompleteListener {
    void onGetFilesComplete(List<File> fileList, String errorMessage, int maxPage);
}
