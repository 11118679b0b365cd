/*
 * Shows an alert dialog with a title, a message, a checkbox with caller text, and positive and
 * negative buttons. Each button press reports the checkbox state to a CheckBoxDialogListener, and
 * a cancel is reported separately through onCancel2. The strings travel in the arguments. The
 * caller sets the listener with setListener, and a singleton holder carries it across recreation:
 * onSaveInstanceState writes it and onCreateDialog reads it back.
 */
package com.talratec.android.tracker.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.talratec.android.tracker.R;

public final class CheckBoxDialog extends DialogFragment {
    /**
     * The button handlers call this without a null check, so it must be set or restored before a
     * button is pressed. onCancel skips a null listener.
     */
    private CheckBoxDialogListener listener;
    private CheckBox checkBox;

    public static CheckBoxDialog newInstance(final String title, final String message, final String checkBoxText, final String posButton, final String negButton) {
        final CheckBoxDialog dialog = new CheckBoxDialog();
        final Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("checkBoxText", checkBoxText);
        bundle.putString("posButton", posButton);
        bundle.putString("negButton", negButton);
        dialog.setArguments(bundle);
        return dialog;
    }

    public final void setListener(final CheckBoxDialogListener listener) {
        this.listener = listener;
    }


    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // The listener cannot go into the Bundle, so it is parked in the static holder before the
        // fragment state is saved.
        CheckBoxListenerHolder.getInstance().setListener(listener);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        // On recreation the field starts empty, and the listener saved into the holder is taken
        // back.
        if (savedInstanceState != null) {
            listener = CheckBoxListenerHolder.getInstance().getListener();
        }

        final String title = this.getArguments().getString("title");
        final String message = this.getArguments().getString("message");
        final String checkBoxText = this.getArguments().getString("checkBoxText");
        final String posButton = this.getArguments().getString("posButton");
        final String negButton = this.getArguments().getString("negButton");

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        final LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        // The view is inflated with no parent because AlertDialog.Builder attaches it through
        // setView.
        final View checkboxLayout = inflater.inflate(R.layout.dialog_do_not_ask_me_again, null);
        checkBox = (CheckBox) checkboxLayout.findViewById(R.id.do_not_ask_me_again_checkbox);
        checkBox.setText(checkBoxText);

        builder.setView(checkboxLayout);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(posButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The checkbox is read at click time, so the listener gets the state the user left
                // it in.
                listener.onPositiveClick(checkBox.isChecked());
            }
        });
        builder.setNegativeButton(negButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                listener.onNegativeClick(checkBox.isChecked());
            }
        });

        return builder.create();
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // Button presses dismiss the alert dialog rather than cancel it, so this runs only for
        // back presses or outside touches.
        if (listener != null)
            listener.onCancel2();
    }

    /**
     * onCancel2 reports a cancel, while the two click methods get the checkbox state at the moment
     * of the press.
     */
    public interface CheckBoxDialogListener {
        void onCancel2();

        void onPositiveClick(boolean checked);

        void onNegativeClick(boolean checked);
    }

    /**
     * A process-wide single slot for the listener, created on first use; every save replaces the
     * previous value.
     */
    private static final class CheckBoxListenerHolder {
        private static CheckBoxListenerHolder instance;
        private CheckBoxDialogListener listener;

        private CheckBoxListenerHolder() {
        }

        static CheckBoxListenerHolder getInstance() {
            if (instance == null) {
                instance = new CheckBoxListenerHolder();
            }
            return instance;
        }

        final CheckBoxDialogListener getListener() {
            return this.listener;
        }

        final void setListener(final CheckBoxDialogListener listener) {
            this.listener = listener;
        }
    }

}
