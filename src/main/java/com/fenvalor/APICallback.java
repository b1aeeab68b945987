/*
 * Receives either a result through onResponse or an error through onFailure.
 */
package com.fenvalor;

public interface APICallback<T> {
    void onResponse(T t);
    void onFailure(Throwable throwable);
}
