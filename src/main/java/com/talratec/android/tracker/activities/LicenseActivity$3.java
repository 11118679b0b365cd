/*
 * Dialog callback for the unregister confirmation. Its onStart starts the unregistration service
 * with three values: the registration code and conf key from the application's license manager,
 * and the app device id. It then shows an unregistering progress dialog on the owning
 * LicenseActivity, which stays up until one of that activity's broadcast handlers calls
 * dismissProgress.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.licenses.intents.SendUnregistrationIntent;

final class LicenseActivity$3
extends TrackingCallback {
    final LicenseActivity licenseActivity;

    LicenseActivity$3(LicenseActivity activity) {
        this.licenseActivity = activity;
    }

    @Override
    public final void onStart() {
        this.licenseActivity.startService(new SendUnregistrationIntent(this.licenseActivity, TRSWApplication.getLicenseManager().getRegCode(), TRSWApplication.getLicenseManager().getConfKey(), TRSWApplication.getAppDeviceId()));
        this.licenseActivity.showProgressDialog(this.licenseActivity.getString(R.string.general_unregistering));
    }

    @Override
    public final void onFinish() {
    }
}
