package com.example.cloudassistance.model;

/**
 * Body of a collection rows request. With LastRowId or LastDate given, only newer rows come back.
 */
public class GetDataRequestBody {
    private Integer PageIndex;
    private Integer PageCount;
    private String LastRowId;
    private String LastDate;
    private String Filter;
    private String Sort;
    private String CollectionId;

    public GetDataRequestBody(Integer pageIndex, Integer pageCount, String lastRowId, String lastDate, String filter, String sort, String collectionId) {
        PageIndex = pageIndex;
        PageCount = pageCount;
        LastRowId = lastRowId;
        LastDate = lastDate;
        Filter = filter;
        Sort = sort;
        CollectionId = collectionId;
    }
}
