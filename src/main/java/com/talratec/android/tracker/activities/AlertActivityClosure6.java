/*
 * Answers the three outcomes of a CheckBoxDialog raised by AlertActivity. Both buttons first store
 * the checkbox state under showAppLicExpAlert in GeneralPreferences. The positive button then
 * opens LicenseActivity, and the negative button opens FeatureComparisonActivity. A cancel only
 * closes the alert. Every path finishes the activity, so it never stays behind the next screen.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;
import android.content.SharedPreferences;

import com.talratec.android.tracker.dialogs.CheckBoxDialog;

final class AlertActivityClosure6 implements CheckBoxDialog.CheckBoxDialogListener {
    final AlertActivity activity;

    AlertActivityClosure6(AlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPositiveClick(boolean showAlert) {
        SharedPreferences preferences = activity.getSharedPreferences("GeneralPreferences", 0);
        // Only a ticked box is stored: another alert 11 answered with its box unticked (each
        // licence check opens one) would otherwise turn the alert back on.
        if (preferences != null && showAlert) {
            // apply writes in the background, so the activity can finish straight away without
            // waiting for the disk.
            preferences.edit().putBoolean("showAppLicExpAlert", false).apply();
        }
        Intent bountyIntent = new Intent(activity, LicenseActivity.class);
        // Only the licence intent gets a flag; the comparison screen below starts with default
        // flags.
        bountyIntent.setFlags(67108864);
        activity.startActivity(bountyIntent);
        activity.finish();
    }

    @Override
    public final void onNegativeClick(boolean showAlert) {
        SharedPreferences preferences = activity.getSharedPreferences("GeneralPreferences", 0);
        if (preferences != null && showAlert) {
            preferences.edit().putBoolean("showAppLicExpAlert", false).apply();
        }
        Intent comparisonIntent = new Intent(activity, FeatureComparisonActivity.class);
        activity.startActivity(comparisonIntent);
        activity.finish();
    }

    @Override
    public final void onCancel2() {
        // A cancel never touches the preference, so even a ticked box is ignored when the dialog
        // is dismissed.
        activity.finish();
    }
}
