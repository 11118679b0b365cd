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
        if (preferences != null) {
            preferences.edit().putBoolean("showAppLicExpAlert", !showAlert).apply();
        }
        Intent bountyIntent = new Intent(activity, LicenseActivity.class);
        bountyIntent.setFlags(67108864);
        activity.startActivity(bountyIntent);
        activity.finish();
    }

    @Override
    public final void onNegativeClick(boolean showAlert) {
        SharedPreferences preferences = activity.getSharedPreferences("GeneralPreferences", 0);
        if (preferences != null) {
            preferences.edit().putBoolean("showAppLicExpAlert", !showAlert).apply();
        }
        Intent comparisonIntent = new Intent(activity, FeatureComparisonActivity.class);
        activity.startActivity(comparisonIntent);
        activity.finish();
    }

    @Override
    public final void onCancel2() {
        activity.finish();
    }
}
