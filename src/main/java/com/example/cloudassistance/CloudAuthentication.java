/*
 * Gets a session key for an app key from the backend without blocking and reports it to an
 * AuthCompleteListener. getInstance builds the one instance on first use, and each call replaces
 * its app key, so doAuthentication sends whichever key the latest getInstance gave. The answer
 * arrives on the main thread, because the service from ConnectionServiceGenerator posts its
 * callbacks there. On success both keys are written to preferences before the listener runs. On
 * any failure the listener gets a null key and a message.
 */
package com.example.cloudassistance;

import android.content.Context;

import com.example.cloudassistance.AuthUtils.AuthCompleteListener;
import com.example.cloudassistance.ConenctionUtils.ConnectionApiService;
import com.example.cloudassistance.ConenctionUtils.ConnectionServiceGenerator;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the backend for a session key for the app key and keeps both in the "cloudsp" preferences,
 * where CloudConnection reads them: "akey" as given, "skey" as the Base64 text the backend sends.
 * Like CloudConnection, one instance keeps the context from the first call.
 */
public class CloudAuthentication {
    /**
     * Shared by every caller; the tests clear it through reflection so a new instance builds a
     * service for their own server address.
     */
    private static CloudAuthentication instance = null;
    private ConnectionApiService connectionApiService;
    private Context context;
    private String akey;

    private CloudAuthentication(Context mContext) {
        // The backend address is read here, once, so later changes to cloud.base.url do not reach
        // an existing instance.
        connectionApiService = ConnectionServiceGenerator.createService(ConnectionApiService.class);
        context = mContext;
    }

    public static CloudAuthentication getInstance(Context mContext, String akey) {
        if (instance == null) {
            synchronized (CloudAuthentication.class) {
                if (instance == null) {
                    instance = new CloudAuthentication(mContext);
                }
            }
        }
        // Set outside the lock on every call, even when the instance already exists; the context,
        // by contrast, stays the first one given.
        instance.akey = akey;
        return instance;
    }

    public void doAuthentication(AuthCompleteListener listener) {
        Call<ResponseBody> call = connectionApiService.authenticate(akey);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Any non-2xx status, such as 406, ends here with only the status code in the
                // message; nothing is stored.
                if (!response.isSuccessful()) {
                    listener.onAuthComplete(null, "Authentication failed: " + response.code());
                    return;
                }
                try {
                    // A body without "SessionKey" throws JSONException and goes to the catch
                    // below, so a malformed answer also leaves the stored keys untouched.
                    String sessionKey = new JSONObject(response.body().string()).getString("SessionKey");
                    // commit writes synchronously, so a CloudConnection call made from the
                    // listener already reads the new keys.
                    context.getApplicationContext().getSharedPreferences("cloudsp", Context.MODE_PRIVATE).edit()
                            .putString("akey", akey)
                            .putString("skey", sessionKey)
                            .commit();
                    listener.onAuthComplete(sessionKey, null);
                } catch (IOException | JSONException e) {
                    listener.onAuthComplete(null, e.toString());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached when no HTTP answer arrives at all, for example a refused connection;
                // the throwable's message is appended.
                listener.onAuthComplete(null, "Unexpected Error!!! Try Later...\nError: " + t.getMessage());
            }
        });
    }
}
