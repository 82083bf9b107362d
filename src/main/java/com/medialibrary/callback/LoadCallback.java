package com.medialibrary.callback;

/**
 * Receives what a load produced, on the main thread.
 */
public interface LoadCallback<T> {
    void onLoaded(T result);
}
