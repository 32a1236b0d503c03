/*
 * Has the same cancel signature as AsyncTask, so an AsyncTask subclass can implement it without
 * extra code.
 */
package com.mivorio.dev283381.app336264;

/**
 * A running track-info lookup that the screen keeps so it can cancel it (AsyncTask's cancel).
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
