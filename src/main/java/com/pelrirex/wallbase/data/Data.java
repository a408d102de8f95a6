package com.pelrirex.wallbase.data;

/**
 * Process-wide singleton that carries the image list state between a grid and the gallery.
 */
public class Data {

    private static final String TAG = "Data";

    private static final Data INSTANCE = new Data();

    /**
     * The state last handed over, or null.
     */
    private ImageListState lastState;

    private Data() {
    }

    /**
     * @return The single instance.
     */
    public static Data getInstance() {
        return INSTANCE;
    }

    /**
     * @return The state last handed over, or null when there is none.
     */
    public ImageListState getLastState() {
        return lastState;
    }

    /**
     * @param lastState The state to hand over.
     */
    public void setLastState(ImageListState lastState) {
        this.lastState = lastState;
    }

    /**
     * Forgets the state handed over.
     */
    public void clearAllData() {
        lastState = null;
    }
}
