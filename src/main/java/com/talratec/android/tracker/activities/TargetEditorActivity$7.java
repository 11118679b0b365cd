/*
 * Listener that converts the dialog position to a target type, stores it and sends the full target
 * data to a service.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.dialogs.SingleChoiceDialog;
import com.talratec.android.tracker.target.intents.UpdateTargetData;

final class TargetEditorActivity$7 implements SingleChoiceDialog.OnChoiceListener {
	final TargetEditorActivity activity;

	TargetEditorActivity$7(TargetEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onChoiceSelected(int choice) {
		int type;
		// Positions 4 to 15 are shifted up by six, so 4 becomes 10 and 15 becomes 21. Positions
		// outside that range are used as the type directly.
		switch (choice) {
			case 4: type = 10; break;
			case 5: type = 11; break;
			case 6: type = 12; break;
			case 7: type = 13; break;
			case 8: type = 14; break;
			case 9: type = 15; break;
			case 10: type = 16; break;
			case 11: type = 17; break;
			case 12: type = 18; break;
			case 13: type = 19; break;
			case 14: type = 20; break;
			case 15: type = 21; break;
			default: type = choice;
		}
		activity.target.setType(type);
		activity.startService(new UpdateTargetData(activity, activity.target.getTargetData(), true));
	}
}
