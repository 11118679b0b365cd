/*
 * Listener that turns the dialog choice into the target's omr value and sends the updated target
 * data to a service.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.dialogs.SingleChoiceDialog;
import com.talratec.android.tracker.target.intents.UpdateTargetData;

final class TargetEditorActivity$5 implements SingleChoiceDialog.OnChoiceListener {
	final TargetEditorActivity activity;

	TargetEditorActivity$5(TargetEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onChoiceSelected(int choice) {
		// Choice 1 gives 0; every other choice, including 0, gives 1.
		int omr = choice == 1 ? 0 : 1;
		activity.target.setOmr(omr);
		activity.startService(new UpdateTargetData(activity, activity.target.getTargetData(), true));
	}
}
