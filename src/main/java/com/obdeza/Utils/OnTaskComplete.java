package com.obdeza.Utils;

/**
 * Receives the body that a GetJsonTask fetched, on the main thread.
 */
public interface OnTaskComplete {
    /**
     * result holds the whole fetched body as one string.
     */
    void onTaskComplete(String result);
}
