package com.talratec.android.tracker;

/**
 * Callers must implement onStart and onFinish; onUpdate and onCancel default to doing nothing.
 */
public abstract class TrackingCallback
{
    /**
     * Tracking has started
     */
    public abstract void onStart();

    /**
     * Every time the tracking updates,
     * this function is called
     * perc: the current completed percentage
     * slowDown: if the tracking is slowed down
     */
    public void onUpdate(int perc, boolean slowDown) {}

    /**
     * Tracking finished
     */
    public abstract void onFinish();

    /**
     * Tracking cancelled
     */
    public void onCancel() {};
}
