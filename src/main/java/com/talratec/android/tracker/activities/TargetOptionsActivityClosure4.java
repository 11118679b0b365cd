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
        if (this.activity.target != null) {
            if (this.activity.target.getLiveData() == null || this.activity.target.matchesKind(4) || this.activity.target.matchesKind(1024) || this.activity.target.matchesKind(2056) || this.activity.target.matchesKind(2) || (this.activity.target.getLiveData() != null && (this.activity.target.getLiveData().getRegStatus() == 0 || !this.activity.target.isClickable() || this.activity.target.getLiveData().getStatus() == 404)) || !TRSWApplication.getLiveService().isOnline() || this.activity.target.getSortKey() == 36 || this.activity.target.getSortKey() == 16) {
                if (!this.activity.target.matchesKind(1024) && !this.activity.target.matchesKind(2056)) {
                    this.activity.startService(new RemoveTargetIntent(this.activity, this.activity.target));
                } else if (this.activity.target.getSubmittal() != null && this.activity.target.getSubmittal().getId() != -1) {
                    boolean offline = false;
                    final Hashtable<String, String> unpackAttrs = this.activity.target.getSubmittal().getAttributes();
                    if (unpackAttrs != null && unpackAttrs.containsKey("geom")) {
                        offline = true;
                    }
                    if (offline || this.activity.target.getSubmittal().getStatus() == 10000) {
                        this.activity.startService(new RemoveTargetIntent(this.activity, this.activity.target));
                    } else {
                        this.activity.showProgressDialog(this.activity.getString(R.string.progress_removing));
                        this.activity.startService(new DeleteSubmittalIntent(this.activity, this.activity.target.getSubmittal().getId()));
                    }
                } else {
                    this.activity.startService(new RemoveTargetIntent(this.activity, this.activity.target));
                }
            }
            else {
                TargetOptionsActivity.access$2300(this.activity);
            }
        }
    }

    @Override
    public final void onFinish() {
    }

}
