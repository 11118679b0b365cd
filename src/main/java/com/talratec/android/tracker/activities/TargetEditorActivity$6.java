/*
 * Listener that maps the dialog position to a type code and stores it on the target. If the
 * target's omr JSON carries an area id, it sends the code and that id to a service.
 */
package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.dialogs.SingleChoiceDialog;
import com.talratec.android.tracker.target.intents.UpdateOMRData;

import org.json.JSONException;

final class TargetEditorActivity$6 implements SingleChoiceDialog.OnChoiceListener {
	final TargetEditorActivity activity;

	TargetEditorActivity$6(TargetEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onChoiceSelected(int choice) {
		int omr;
		// Positions 0 to 3 become 1, 22, 24 and 25; any other position passes through unchanged.
		switch (choice) {
			case 0: omr = 1; break;
			case 1: omr = 22; break;
			case 2: omr = 24; break;
			case 3: omr = 25; break;
			default: omr = choice;
		}
		activity.target.setType(omr);
		String areaId = null;
		try {
			areaId = activity.target.getOmrJson().getString("areaId");
		} catch (JSONException exception) {
			exception.printStackTrace();
		}
		// If "areaId" is missing, the JSON call throws and areaId stays null, so the type is set
		// locally but nothing is sent.
		if (areaId != null)
			activity.startService(new UpdateOMRData(activity, omr, areaId));
	}
}
