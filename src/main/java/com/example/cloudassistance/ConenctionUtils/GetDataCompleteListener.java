/*
 * Callback with a Collection list on success or a message on failure.
 */
package com.example.cloudassistance.ConenctionUtils;

import com.example.cloudassistance.model.Collection;

import java.util.List;

public interface GetDataCompleteListener {
    void onSuccess(List<Collection> collections);
    void onFail(String message);
}
