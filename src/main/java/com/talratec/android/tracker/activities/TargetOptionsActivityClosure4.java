/*
 * Chooses how to remove the TargetOptionsActivity's current target. The target is removed without
 * deregistering when any of these hold: it has no live data; it matches kind 4, 1024, 2056 or 2;
 * it is unregistered, not clickable or has status 404; the live service is offline; or its sort
 * key is 36 or 16. Every other target opens the deregister choice dialog. Nothing happens when
 * mTarget is null.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.live.observation.intents.DeleteSubmittalIntent;
import com.talratec.android.tracker.target.intents.RemoveTargetIntent;

import java.util.Hashtable;

final class TargetOptionsActivityClosure4 extends TrackingCallback {
    final TargetOptionsActivity activity;

    TargetOptionsActivityClosure4(final TargetOptionsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        if (this.activity.mTarget != null) {
            if (this.activity.mTarget.getLiveData() == null || this.activity.mTarget.matchesKind(4) || this.activity.mTarget.matchesKind(1024) || this.activity.mTarget.matchesKind(2056) || this.activity.mTarget.matchesKind(2) || (this.activity.mTarget.getLiveData() != null && (this.activity.mTarget.getLiveData().getRegStatus() == 0 || !this.activity.mTarget.isClickable() || this.activity.mTarget.getLiveData().getStatus() == 404)) || !TRSWApplication.getLiveService().isOnline() || this.activity.mTarget.getSortKey() == 36 || this.activity.mTarget.getSortKey() == 16) {
                // Kinds 1024 and 2056 need their submittal checked when one exists with an id
                // other than -1. Any other case is removed directly with RemoveTargetIntent.
                if (!this.activity.mTarget.matchesKind(1024) && !this.activity.mTarget.matchesKind(2056)) {
                    this.activity.startService(new RemoveTargetIntent(this.activity, this.activity.mTarget));
                } else if (this.activity.mTarget.getSubmittal() != null && this.activity.mTarget.getSubmittal().getId() != -1) {
                    boolean offline = false;
                    final Hashtable<String, String> unpackAttrs = this.activity.mTarget.getSubmittal().getAttributes();
                    if (unpackAttrs != null && unpackAttrs.containsKey("geom")) {
                        offline = true;
                    }
                    // A "geom" attribute or status 10000 removes locally. Otherwise the server
                    // submittal is deleted first under a progress dialog, e.g. kind 1024, id 5, no
                    // geom, status 0 starts DeleteSubmittalIntent(5).
                    if (offline || this.activity.mTarget.getSubmittal().getStatus() == 10000) {
                        this.activity.startService(new RemoveTargetIntent(this.activity, this.activity.mTarget));
                    } else {
                        this.activity.showProgressDialog(this.activity.getString(R.string.progress_removing));
                        this.activity.startService(new DeleteSubmittalIntent(this.activity, this.activity.mTarget.getSubmittal().getId()));
                    }
                } else {
                    this.activity.startService(new RemoveTargetIntent(this.activity, this.activity.mTarget));
                }
            }
            else {
                TargetOptionsActivity.showDeregisterChoiceDialog(this.activity);
            }
        }
    }

    @Override
    public final void onFinish() {
    }

}
