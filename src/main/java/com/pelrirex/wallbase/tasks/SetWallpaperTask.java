/*
 * Sets a bitmap as the device wallpaper on a background thread and reports start, success, failure
 * or cancellation to a listener. The constructor stores the listener and the application context.
 * onPreExecute signals the start. doInBackground never throws: it records an error code and the
 * exception in fields. onPostExecute reads those fields to choose between the failure and
 * completion callbacks.
 */
package com.pelrirex.wallbase.tasks;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.pelrirex.wallbase.data.ErrorCode;
import com.pelrirex.wallbase.services.NoResultLoadingListener;

import java.io.IOException;

public class SetWallpaperTask extends AsyncTask<Bitmap, Void, Void> {

    private static final String TAG = "SetWallpaperTask";

    private Context context;
    /**
     * A do-nothing default listener that the constructor always replaces with the one it is given.
     */
    private NoResultLoadingListener listener = new NoResultLoadingListener() {
        @Override
        public void onLoadingComplete() {
        }

        @Override
        public void onLoadingStarted(String url) {
        }

        @Override
        public void onLoadingFailed(ErrorCode errorCode, Throwable exception) {
        }

        @Override
        public void onLoadingCancelled() {
        }
    };
    private ErrorCode errorCode;
    protected Throwable exception;

    public SetWallpaperTask(Context context, NoResultLoadingListener listener) {
        // Keeping the application context means a running task holds no reference to the calling
        // activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        errorCode = ErrorCode.NO_ERROR;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        listener.onLoadingStarted(null);
    }

    @Override
    protected Void doInBackground(Bitmap... params) {
        // Only the first bitmap is used; any further arguments are ignored.
        Bitmap bitmap = params[0];

        try {
            if (bitmap != null && context != null) {
                WallpaperManager wm = WallpaperManager.getInstance(context);
                wm.setBitmap(bitmap);
            } else {
                // A null bitmap or context fails with UNKNOWN but no exception, so onLoadingFailed
                // receives a null throwable.
                errorCode = ErrorCode.UNKNOWN;
            }
        } catch (IOException ioe) {
            Log.e(TAG, "IOException", ioe);
            errorCode = ErrorCode.UNKNOWN;
            exception = ioe;
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            errorCode = ErrorCode.UNKNOWN;
            exception = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // These fields were written in doInBackground, which has finished before this runs, so the
        // outcome is final here.
        if (errorCode != ErrorCode.NO_ERROR) {
            listener.onLoadingFailed(errorCode, exception);
        } else {
            listener.onLoadingComplete();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        listener.onLoadingCancelled();
    }
}
