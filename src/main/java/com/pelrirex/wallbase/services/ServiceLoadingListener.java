package com.pelrirex.wallbase.services;

/**
 * Loading listener for tasks that produce a text result.
 */
public interface  ServiceLoadingListener extends AbstractLoadingListener {

    /**
     * This event will be called when the loading is complete.
     * @param result The text result of the loading.
     */
    void onLoadingComplete(String result);
}
