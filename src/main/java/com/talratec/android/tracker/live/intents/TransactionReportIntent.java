/*
 * Builds the intent that has LiveService send a transaction report; the transaction bundle is
 * nested whole under one extra, so it is read back with getBundleExtra.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.live.LiveService;

public class TransactionReportIntent extends Intent {

	public TransactionReportIntent(Context packageContext, Bundle transData) {
		super(packageContext, LiveService.class);
		this.setAction("com.talratec.android.live.ACTION_LIVE_SEND_TRANSACTION_REPORT");
		this.putExtra("transActiondata", transData);
	}
	
}
