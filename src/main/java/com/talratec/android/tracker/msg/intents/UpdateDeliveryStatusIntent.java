/*
 * Builds an explicit Intent aimed at MessagesService that carries the delivery-status-update
 * action, with the message id and new status as the int extras "msgId" and "deliveryStatus".
 */
package com.talratec.android.tracker.msg.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.msg.MessagesService;

public class UpdateDeliveryStatusIntent extends Intent {

    public UpdateDeliveryStatusIntent(Context context, int pMessageId, int pDeliveryStatus) {
        super(context, MessagesService.class);

        this.setAction("com.talratec.ACTION_MSG_UPDATE_DELIVERY_STATUS");
        this.putExtra("msgId", pMessageId);
        this.putExtra("deliveryStatus", pDeliveryStatus);
    }
}
