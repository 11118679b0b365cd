/*
 * Shows the stored message in an Android toast, using the service's application context, each time
 * it is run.
 */
package com.talratec.android.tracker.msg;

import android.widget.Toast;

final class MessagesServiceToastRunnable implements Runnable {
    final MessagesService service;
    final String message;

    MessagesServiceToastRunnable(MessagesService service, String str) {
        this.service = service;
        message = str;
    }

    @Override
    public final void run() {
        try {
            // Duration 1 equals Toast.LENGTH_LONG, so the toast stays on screen for the long
            // interval.
            Toast.makeText(service.getApplicationContext(), message, 1).show();
        } catch (Exception e) {
            // a failed toast is ignored
        }
    }
}
