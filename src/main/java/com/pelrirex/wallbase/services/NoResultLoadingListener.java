package com.pelrirex.wallbase.services;

/**
 * Loading listener for tasks that produce no result.
 */
public interface NoResultLoadingListener extends AbstractLoadingListener {

    /**
     * This event will be called when the loading is complete.
     */
    void onLoadingComplete();
}
