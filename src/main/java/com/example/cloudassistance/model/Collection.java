/*
 * Holds one collection record (status, id, deleted flag and a JSON payload) in mutable fields that
 * the constructor fills and the getters and setters read and replace directly.
 */
package com.example.cloudassistance.model;

import org.json.JSONObject;

public class Collection {
    /**
     * Relative endpoint path; nothing in this class uses it.
     */
    public static final String GET_COLLECTION = "api/Core/GetCollectionData";
    //Returns collections as class object
    private Integer Status;
    private Integer Id;
    private boolean isDeleted;
    private JSONObject Data;

    /**
     * Stores the arguments as given, with no validation, so nulls are kept.
     */
    public Collection(Integer status, Integer id, boolean isDeleted, JSONObject data){
        this.Status = status;
        this.Id = id;
        this.isDeleted = isDeleted;
        this.Data = data;
    }
    public void setStatus(Integer status) {
        this.Status = status;
    }
    public void setId(Integer id) {
        this.Id = id;
    }
    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }
    /**
     * Keeps the caller's JSONObject itself, so later changes to it show through getData.
     */
    public void setData(JSONObject data) {
        this.Data = data;
    }
    public Integer getStatus() {
        return this.Status;
    }
    public Integer getId() {
        return this.Id;
    }
    /**
     * Named getDeleted rather than isDeleted, reading the same flag setDeleted writes.
     */
    public boolean getDeleted() {
        return this.isDeleted;
    }
    public JSONObject getData() {
        return this.Data;
    }
}
