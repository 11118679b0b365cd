/*
 * Dialog callback for the clear-data confirmation. Its onStart starts a LogoutIntent built with
 * the owning LicenseActivity and true; its onFinish does nothing.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.live.intents.LogoutIntent;

final class LicenseActivity$2
extends TrackingCallback {
    final LicenseActivity licenseActivity;

    LicenseActivity$2(LicenseActivity activity) {
        this.licenseActivity = activity;
    }

    @Override
    public final void onStart() {
        this.licenseActivity.startService(new LogoutIntent(this.licenseActivity, true));
    }

    @Override
    public final void onFinish() {
    }
}
