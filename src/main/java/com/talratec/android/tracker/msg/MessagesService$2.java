package com.talratec.android.tracker.msg;

import android.widget.Toast;

final class MessagesService$2 implements Runnable {
    final MessagesService service;
    final String message;

    MessagesService$2(MessagesService service, String str) {
        this.service = service;
        message = str;
    }

    @Override
    public final void run() {
        try {
            Toast.makeText(service.getApplicationContext(), message, 1).show();
        } catch (Exception e) {
            // a failed toast is ignored
        }
    }
}
