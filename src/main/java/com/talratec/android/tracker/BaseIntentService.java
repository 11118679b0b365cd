/*
 * Abstract IntentService base that gets the app's LocalBroadcastManager when created and logs
 * unbind and destroy when TrackerConstants.loggingEnabled is set. Its onHandleIntent does nothing,
 * so subclasses supply the work.
 */
package com.talratec.android.tracker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseIntentService extends IntentService
{
    /**
     * Logger
     */
    private final Logger logger = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("BaseIntentService") : null;

    /**
     * Set in onCreate, so it is null until the service has been created.
     */
    protected LocalBroadcastManager localBroadcastManager;

    /**
     * Constructor
     * @param name
     */
    public BaseIntentService(String name)
    {
        super(name);
    }

    /**
     * @see Service#onCreate
     */
    @Override
    public void onCreate() {
        // IntentService creates its worker thread here, so the super call stays first.
        super.onCreate();

        // enable the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see Service#onUnbind
     **/
    @Override
    public boolean onUnbind(Intent intent)
    {
        // The logger is null when logging is disabled, so each logger call is guarded by the same
        // flag.
        if (TrackerConstants.loggingEnabled) { logger.debug("onUnbind() " + this.getClass().toString()); }

        return super.onUnbind(intent);
    }

    /**
     * @see android.app.Service#onDestroy
     **/
    @Override
    public void onDestroy()
    {
        if (TrackerConstants.loggingEnabled) { logger.debug("onDestroy() " + this.getClass().toString()); }

        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent
     **/
    @Override
    protected void onHandleIntent(Intent intent) {
    }

    /**
     * @see Service#onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
