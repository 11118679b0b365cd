package com.talratec.android.tracker.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.talratec.android.tracker.TrackingCallback;

/**
 * A DialogFragment builder similar to <code>AlertDialog.Builder</code>. Remember
 * to add the custom button callbacks to be added to the dialog, but adding
 * custom callbacks requires a TrackingCallback.
 */
public final class MultiChoiceDialogFragment extends DialogFragment {
    /**
     * Keeps one listener in a static field across a configuration change, since a callback cannot
     * be stored in the saved Bundle. All instances of this dialog share the single slot, so the
     * last one saved wins.
     */
    private static final class AlertListenerHolder {
        private static AlertListenerHolder instance;
        private TrackingCallback           listener;

        static AlertListenerHolder getInstance() {
            if (instance == null) {
                instance = new AlertListenerHolder();
            }
            return instance;
        }

        final TrackingCallback getListener() {
            return listener;
        }

        final void setListener(final TrackingCallback listener) {
            this.listener = listener;
        }
    }

    /**
     * Kept as a field so the array that setMultiChoiceItems toggles in place stays the same one
     * across onCreateDialog calls.
     */
    private boolean[]        checkedStates = null;
    private TrackingCallback listener;

    /**
     * The default constructor for MultiChoiceDialogFragment. Use
     * <code>newInstance(String, String, String)</code> or
     * <code>newInstance(String, String, String, String)</code> or
     * <code>newInstance(String, String, String, String, boolean)</code> to do
     * the same as this command would, plus other options.
     */
    public MultiChoiceDialogFragment() {}

    /**
     * Creates a new MultiChoiceDialogFragment with the options already set.
     * 
     * @param title
     *            The title of the dialog.
     * @param message
     *            The message of the dialog.
     * @param posButton
     *            The text for the positive button.
     * @param negButton
     *            The text for the negative button.
     * @param cancelable
     *            Should the dialog be cancelable when it is pressed outside of.
     * @param choices
     *            The primary multi-choice choices that will appear on the
     *            dialog. Use <code>null</code> if a multi-choice dialog is not
     *            required.
     * @param states
     *            Which of the choices are already checked when the user is
     *            shown it. Use <code>null</code> if a multi-choice dialog is
     *            not required.
     * @param iconId
     *            The id of the icon shown in the dialog's title, or -1 for
     *            none.
     * @return The MultiChoiceDialogFragment as implemented.
     */
    public static MultiChoiceDialogFragment newInstance(final String title, final String message, final String posButton, final String negButton, final boolean cancelable, final String[] choices, final boolean[] states, final int iconId) {
        final MultiChoiceDialogFragment alertDialog = new MultiChoiceDialogFragment();
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("posButton", posButton);
        args.putString("negButton", negButton);
        args.putBoolean("isCancelable", cancelable);
        args.putInt("icon", iconId);
        // Choices and states are each optional; the multi-choice layout is only used when both are
        // present.
        if (choices != null) {
            args.putStringArray("multiChoiceItems", choices);
        }
        if (states != null) {
            // The caller's array is stored without copying, so later toggles in the dialog change
            // the array the caller passed in.
            alertDialog.checkedStates = states;
            args.putBooleanArray("multiChoiceStates", alertDialog.checkedStates);
        } else {
            alertDialog.checkedStates = null;
        }
        // Set on the fragment as well as saved in the arguments, because outside taps follow the
        // fragment's cancelable flag.
        alertDialog.setCancelable(cancelable);
        alertDialog.setArguments(args);
        return alertDialog;
    }

    /**
     * Creates a new MultiChoiceDialogFragment with the options already set.
     * 
     * @param title
     *            The title of the dialog.
     * @param message
     *            The message of the dialog.
     * @param posButton
     *            The text for the positive button.
     * @param negButton
     *            The text for the negative button.
     * @param cancelable
     *            Should the dialog be cancelable when it is pressed outside of.
     * @return The MultiChoiceDialogFragment as implemented.
     */
    public static MultiChoiceDialogFragment newInstance(final String title, final String message, final String posButton, final String negButton, final boolean cancelable) {
        // The choice-free overloads pass null choices and states, so the dialog shows a plain
        // message, and -1 means no icon.
        return newInstance(title, message, posButton, negButton, cancelable, null, null, -1);
    }

    /**
     * Creates a new MultiChoiceDialogFragment with the options already set.
     * 
     * @param title
     *            The title of the dialog.
     * @param message
     *            The message of the dialog.
     * @param posButton
     *            The text for the positive button.
     * @param negButton
     *            The text for the negative button.
     * @return The MultiChoiceDialogFragment as implemented.
     */
    public static MultiChoiceDialogFragment newInstance(final String title, final String message, final String posButton, final String negButton) {
        return newInstance(title, message, posButton, negButton, true, null, null, -1);
    }

    /**
     * Creates a new MultiChoiceDialogFragment with the options already set.
     * 
     * @param title
     *            The title of the dialog.
     * @param message
     *            The message of the dialog.
     * @param posButton
     *            The text for the positive button.
     * @param negButton
     *            The text for the negative button.
     * @param iconId
     *            The id of the icon shown in the dialog's title, or -1 for
     *            none.
     * @return The MultiChoiceDialogFragment as implemented.
     */
    public static MultiChoiceDialogFragment newInstance(final String title, final String message, final String posButton, final String negButton, final int iconId) {
        return newInstance(title, message, posButton, negButton, true, null, null, iconId);
    }

    /**
     * Creates a new MultiChoiceDialogFragment with the options already set.
     * 
     * @param title
     *            The title of the dialog.
     * @param message
     *            The message of the dialog.
     * @param posButton
     *            The text for the positive button.
     * @return The MultiChoiceDialogFragment as implemented.
     */
    public static MultiChoiceDialogFragment newInstance(final String title, final String message, final String posButton) {
        // Passes a null negative button, which leaves the dialog with only a positive button.
        return newInstance(title, message, posButton, null, -1);
    }

    /**
     * Sets the callback that receives the dialog's button, choice and cancel
     * events.
     */
    public final void setListener(final TrackingCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void onSaveInstanceState(final Bundle savedInstanceState) {
        // Stores the listener in the shared holder before state is saved, so a recreated fragment
        // can pick it back up in onCreateDialog.
        AlertListenerHolder.getInstance().setListener(listener);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Only a recreated fragment has saved state; a fresh one keeps whatever setListener
        // supplied.
        if (savedInstanceState != null) {
            listener = AlertListenerHolder.getInstance().getListener();
        }

        final String title = getArguments().getString("title"), message = getArguments().getString("message"), posButton = getArguments().getString("posButton");

        final boolean isCancelable = getArguments().getBoolean("isCancelable");

        final int icon = getArguments().getInt("icon");

        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        // -1 is the marker for no icon, so a real resource id of -1 could never be shown.
        if (icon != -1) {
            dialog.setIcon(icon);
        }

        final String[] choices = getArguments().getStringArray("multiChoiceItems");

        // A recreated fragment only has the states kept in its arguments
        if (checkedStates == null) {
            checkedStates = getArguments().getBooleanArray("multiChoiceStates");
        }

        // When both are present, the message is not shown, because the list uses the space where
        // the message would be.
        if (choices != null && checkedStates != null) {
            // In list mode the cancelable flag is only applied to the builder when there is a
            // positive button.
            if (posButton != null) {
                dialog.setCancelable(isCancelable);
                dialog.setPositiveButton(posButton, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        if (listener != null) {
                            listener.onStart();
                        }
                    }
                });
            }
            dialog.setMultiChoiceItems(choices, checkedStates, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
                    if (listener != null) {
                        listener.onUpdate(which, isChecked);
                    }
                }
            });
            dialog.setTitle(title);
            if (getArguments().getString("negButton") != null) {
                dialog.setNegativeButton(getArguments().getString("negButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        if (listener != null) {
                            listener.onFinish();
                        }
                    }
                });
            }
        } else {
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setCancelable(isCancelable);
            // In message mode the positive button is always added, even when its text is null.
            dialog.setPositiveButton(posButton, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    if (listener != null) {
                        listener.onStart();
                    }
                }
            });
            if (getArguments().getString("negButton") != null) {
                dialog.setNegativeButton(getArguments().getString("negButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        if (listener != null) {
                            listener.onFinish();
                        }
                    }
                });
            }
        }
        return dialog.create();
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        // Cancelling by back press or an outside tap reports onCancel; the negative button reports
        // onFinish instead.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }
}
