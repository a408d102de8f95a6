package com.pelrirex.wallbase.services;

import com.pelrirex.wallbase.data.ErrorCode;

/**
 * This interface is the rootliner for every loading listener. It describes an action that must happen whenever a service fail, a service starts or a service ends
 */
public interface AbstractLoadingListener {

    /**
     * This event will be called when any loading is started. It passes a url
     * For generic purpose, this can refer to decoded query (for image loading) or to json file (for json loading) ; For now, this is not used and only have generic value.
     * This is a really good place to initiate loader animation.
     *
     * @param url The url whose we want to query the content
     */
    void onLoadingStarted(String url);

    /**
     * This event will be called when an error occured. Thrown specifies the thrown error and errorCode gives a custom error code.
     *
     * @param errorCode The internal error code.
     * @param thrown    The thrown exception.
     */
    void onLoadingFailed(ErrorCode errorCode, Throwable thrown);

    /**
     * This event will be called when the loading task is cancelled. <br>
     * Whether this event will be called on the {@link android.os.AsyncTask}'s thread depends on the
     * implementation.
     */
    void onLoadingCancelled();
}
