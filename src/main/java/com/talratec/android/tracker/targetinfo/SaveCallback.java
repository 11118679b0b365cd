/*
 * Handles confirmation of the save dialog opened by the stop button in TargetInfoFragment2. It
 * clears the target's training data and returns the fragment's duration row and button row to
 * their not-started state. It adds the entered description to the bundle the fragment already
 * filled, then starts the service that stores the training.
 */
package com.talratec.android.tracker.targetinfo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.target.intents.AddTrainingIntent;

final class SaveCallback extends EditResultListener {

    final TargetInfoFragment2 fragment;
    final Bundle bundle;

    SaveCallback(TargetInfoFragment2 f, Bundle bundle) {
        fragment = f;
        this.bundle = bundle;
    }

    @Override
    public void onTextConfirmed(String text, String text2) {

        // The reset comes before updateValues so that the refreshed rows show the cleared figures.
        fragment.target.resetTrainingData();
        fragment.updateValues();

        final android.view.View localView = fragment.views.get(6);

        final Button right = (Button) localView.findViewById(com.talratec.android.tracker.R.id.right);
        final Button left = (Button) localView.findViewById(com.talratec.android.tracker.R.id.left);

        right.setVisibility(View.GONE);
        left.setText(fragment.getString(com.talratec.android.tracker.R.string.general_training_start));

        TextView textView = (TextView) fragment.views.get(1).findViewById(com.talratec.android.tracker.R.id.targetInfo_label);
        textView.setText(fragment.getString(com.talratec.android.tracker.R.string.general_training_duration, ""));

        Toast.makeText(fragment.getActivity(), fragment.getString(com.talratec.android.tracker.R.string.general_training_save),
                Toast.LENGTH_LONG).show();

        // This is the same bundle object the fragment built in its stop handler, so it still holds
        // the training figures and name put there before the dialog opened.
        bundle.putString("areaDescription", text);

        bundle.putInt("deviceid", fragment.target.getLiveData().getDeviceId());
        bundle.putString("displayName", fragment.target.getLabel());
        bundle.putBoolean("isLocator", fragment.target.isHidden());

        fragment.getActivity().startService(new AddTrainingIntent(fragment.getActivity(), bundle));

    }

}
