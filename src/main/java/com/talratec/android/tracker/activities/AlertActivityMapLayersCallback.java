/*
 * Saves map layer choices reported through onUpdate into GeneralPreferences and then closes the
 * activity; start, finish and cancel only close it. Indices 5, 6, 8 and 9 each set one boolean
 * key, index 7 opens another alert, and any other index is turned into a stored map type.
 */
package com.talratec.android.tracker.activities;

import android.content.SharedPreferences;

import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.alerts.intents.AlertIntent;

final class AlertActivityMapLayersCallback extends TrackingCallback {
    final AlertActivity activity;

    AlertActivityMapLayersCallback(AlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        activity.finish();
    }

    @Override
    public final void onFinish() {
        activity.finish();
    }

    @Override
    public final void onUpdate(int mapType, boolean checkedState) {
        SharedPreferences preferences = activity.getSharedPreferences("GeneralPreferences", 0);
        SharedPreferences.Editor editor;
        // With no preferences nothing is saved, but the activity still closes below.
        if (preferences != null) {
            editor = preferences.edit();
            switch (mapType) {
                case 5:
                    editor.putBoolean("mapInfoBubbles", checkedState);
                    break;
                case 6:
                    editor.putBoolean("mapLoadPropertyBoundaries", checkedState);
                    break;
                case 7:
                    // Index 7 opens AlertIntent 9 and returns early, so the editor is never
                    // applied.
                    activity.startActivity(new AlertIntent(activity, 9));
                    activity.finish();
                    return;
                case 8:
                    editor.putBoolean("mapLoadHuntingBoundaries", checkedState);
                    break;
                case 9:
                    // With no break, index 9 also stores mapType: checkedState true gives
                    // mapLoadNaturaBoundaries true plus mapType set to mapTypeForIndex(9).
                    editor.putBoolean("mapLoadNaturaBoundaries", checkedState);
                    // falls through
                default:
                    editor.putInt("mapType", AlertActivity.mapTypeForIndex(mapType));
                    break;
            }
            editor.apply();
        }
        activity.finish();
    }

    @Override
    public final void onCancel() {
        activity.finish();
    }
}
