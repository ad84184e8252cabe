package com.example.cloudassistance.ConenctionUtils;

import com.example.cloudassistance.model.Collection;
import com.example.cloudassistance.model.GetDataRequestBody;
import com.example.cloudassistance.model.GetFilesRequestBody;
import com.example.cloudassistance.model.GetFilesResponseBody;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The backend's calls. List and data requests carry the app key and the session key as headers;
 * the backend answers 406 when the session key is no live session.
 */
public interface ConnectionApiService {
    @POST("api/Core/Authenticate")
    Call<ResponseBody> authenticate(@Header("akey") String akey);

    @POST("api/Core/GetFiles")
    Call<GetFilesResponseBody> getFiles(@Body GetFilesRequestBody body, @Header("akey") String akey, @Header("skey") String skey);

    @POST(Collection.GET_COLLECTION)
    Call<ResponseBody> getDatas(@Body GetDataRequestBody body, @Header("akey") String akey, @Header("skey") String skey);

    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String url);
}
