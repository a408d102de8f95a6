/*
 * Base asynchronous task that turns a URL string into a list of WallbaseImage and reports the
 * outcome to an ImageListLoadingListener. Subclasses replace doInBackground and record failures in
 * errorCode and exception. onPostExecute then reads errorCode to choose between onLoadingFailed
 * and onLoadingComplete. onPreExecute and onCancelled forward the start and any cancellation to
 * the same listener.
 */
package com.pelrirex.wallbase.services;

import android.os.AsyncTask;

import com.pelrirex.wallbase.data.ErrorCode;
import com.pelrirex.wallbase.data.WallbaseImage;

import java.util.ArrayList;

/**
 * This class is the rootliner for every asynchronous loading task
 *
 */
public abstract class GetImageListTask extends AsyncTask<String, Void, ArrayList<WallbaseImage>> {

    /**
     * TAG used for logging.
     */
    private static final String TAG = "GetImageListTask";

    protected String url;
    /**
     * Empty listener used until a constructor replaces it, so the callbacks below never need a
     * null check.
     */
    protected ImageListLoadingListener listener = new ImageListLoadingListener() {
        @Override
        public void onLoadingComplete(ArrayList<WallbaseImage> images) {

        }

        @Override
        public void onLoadingStarted(String url) {

        }

        @Override
        public void onLoadingFailed(ErrorCode errorCode, Throwable thrown) {

        }

        @Override
        public void onLoadingCancelled() {

        }
    };

    protected ErrorCode errorCode;
    protected Throwable exception;

    public GetImageListTask() {

    }

    /**
     * Default constructor.
     *
     * @param listener The listener that will be listening to this task.
     */
    public GetImageListTask(ImageListLoadingListener listener) {
        this.listener = listener;
        this.errorCode = ErrorCode.NO_ERROR;
    }

    @Override
    protected ArrayList<WallbaseImage> doInBackground(String... params) {
        return new ArrayList<WallbaseImage>();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onLoadingStarted("");
    }

    @Override
    protected void onPostExecute(ArrayList<WallbaseImage> wallbaseList) {
        super.onPostExecute(wallbaseList);
        // Any value other than NO_ERROR, set by a subclass in doInBackground, reports failure even
        // if a list was returned.
        if (this.errorCode != ErrorCode.NO_ERROR) {
            listener.onLoadingFailed(this.errorCode, this.exception);
        } else {
            listener.onLoadingComplete(wallbaseList);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        listener.onLoadingCancelled();
    }
}
