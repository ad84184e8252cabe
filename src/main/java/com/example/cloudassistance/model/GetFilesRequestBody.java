package com.example.cloudassistance.model;

/**
 * Body of a file list request. A PageCount of 0 asks for every file; a LastDate asks only for the
 * files changed since that date marker.
 */
public class GetFilesRequestBody {
    private Integer PageIndex;
    private Integer PageCount;
    private String LastRowId;
    private String LastDate;
    private String Filter;
    private String Sort;

    public GetFilesRequestBody(Integer pageIndex, Integer pageCount, String lastRowId) {
        this(pageIndex, pageCount, lastRowId, "", "", "");
    }

    public GetFilesRequestBody(Integer pageIndex, Integer pageCount, String lastRowId, String lastDate, String filter, String sort) {
        PageIndex = pageIndex;
        PageCount = pageCount;
        LastRowId = lastRowId;
        LastDate = lastDate;
        Filter = filter;
        Sort = sort;
    }
}
