/*
 * Listener that stores the dialog position itself as the target type and sends the target data to
 * a service.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.dialogs.SingleChoiceDialog;
import com.talratec.android.tracker.target.intents.UpdateTargetData;

final class TargetEditorActivity$8 implements SingleChoiceDialog.OnChoiceListener {
	final TargetEditorActivity activity;

	TargetEditorActivity$8(TargetEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onChoiceSelected(int choice) {
		// There is no mapping here: position 3, for example, becomes type 3.
		activity.target.setType(choice);
		activity.startService(new UpdateTargetData(activity, activity.target.getTargetData(), true));
	}
}
