package com.example.cloudassistance.AuthUtils;

/**
 * Callback for CloudAuthentication.doAuthentication: the new session key, or null with an error
 * message.
 */
public interface AuthCompleteListener {
    void onAuthComplete(String sessionKey, String error);
}
