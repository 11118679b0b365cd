package com.talratec.android.tracker;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BaseService is near equivalent to IntentService, but
 * allows processing of requests as they come in by
 * processMessage()
 */
public abstract class BaseService extends Service
{
    /**
     * Logger
     */
    private final Logger logger = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("BaseService") : null;

    /**
     * These variables are for the ServiceHandler
     */
    private String threadName = "BaseService";
    private HandlerThread handlerThread;
    private ServiceHandler handler;
    private Looper looper;

    /**
     * Local broadcast manager
     */
    protected LocalBroadcastManager localBroadcastManager;

    /**
     * destroyed
     */
    protected boolean destroyed = false;

    /**
     * Constructor
     * @param threadName
     */
    public BaseService(String threadName)
    {
        this.threadName = threadName;
    }

    /**
     * @see Service#onCreate
     **/
    @Override
    public void onCreate()
    {
        // enable the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Background priority keeps message processing off the main thread and below foreground
        // work.
        handlerThread = new HandlerThread(threadName,
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        looper = handlerThread.getLooper();
        handler = new ServiceHandler(looper);
    }

    /**
     * @see Service#onStartCommand
     **/
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId)
    {
        // Intents arriving after destroy, before onCreate, or with no action-code table are
        // dropped, but the sticky return still applies.
        if (intent != null && handler != null && !destroyed && TrackerConstants.actionCodes != null) {

            Message msg = handler.obtainMessage();
            // The extra "setFrontOfMessageQueue" lets a caller jump ahead of queued requests.
            boolean sendAtFront = intent.getBooleanExtra("setFrontOfMessageQueue", false);
            if (msg != null) {
                // startId travels in arg1 so the handler can later call stopSelf(startId); a
                // request sent ahead of the queue carries none, so it cannot stop the service
                // before the requests queued earlier.
                msg.arg1 = sendAtFront ? 0 : startId;
                // Actions missing from actionCodes are ignored and never reach processMessage.
                Integer actionCode = TrackerConstants.actionCodes.get(intent.getAction());
                if (actionCode != null) {
                    msg.arg2 = actionCode;
                    msg.obj = intent;
                    msg.setData(intent.getExtras());
                    if (!sendAtFront) {
                        handler.sendMessage(msg);
                    } else {
                        handler.sendMessageAtFrontOfQueue(msg);
                    }
                }
                if (actionCode == null || sendAtFront) {
                    // This start's id is released behind the requests queued before it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf(startId);
                        }
                    });
                }
            }

        }

        // START_STICKY asks the system to restart the service after it is killed, possibly with a
        // null intent, which the check above skips.
        return Service.START_STICKY;
    }

    /**
     * @see Service#onBind
     **/
    @Override
    public IBinder onBind(Intent intent)
    {
        if (TrackerConstants.loggingEnabled) { logger.debug("onBind() " + this.getClass().toString()); }

        return null;
    }

    /**
     * @see android.app.Service#onDestroy
     **/
    @Override
    public void onDestroy()
    {
        // Set before quitting the thread so pending handler messages and new starts skip
        // processing.
        destroyed = true;
        handlerThread.quit();

        if (TrackerConstants.loggingEnabled) { logger.debug("onDestroy() " + this.getClass().toString()); }

        super.onDestroy();
    }

    /**
     * Handles msg in ServiceHandler
     * @param msg
     */
    protected abstract void processMessage(Message msg);

    /**
     * Handles intent in Worker-Thread
     */
    private final class ServiceHandler extends Handler
    {
        /**
         * Constructor
         * @param looper
         */
        ServiceHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * @see Handler#handleMessage
         */
        @Override
        public final void handleMessage(Message msg)
        {
            // Messages already queued when the service is destroyed are not processed but still
            // release their startId.
            if (!destroyed) {
                processMessage(msg);
            }
            // Stops the service only if no newer start has arrived, so queued requests keep it
            // alive.
            stopSelf(msg.arg1);
        }
    }
}
