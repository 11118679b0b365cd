package com.talratec.android.tracker.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.views.utils.BulletTextView;

/**
 * A dialog that displays text similar to {@link com.talratec.android.tracker.views.utils.BulletTextView},
 * except only displaying positive and negative button callbacks. Use
 * {@link #newInstance(String, String, String, String)} to make a new dialog.
 */
public final class BulletDialogFragment extends DialogFragment {
    /**
     * Keeps the callback across recreation, since it cannot go into a Bundle; every
     * BulletDialogFragment shares this single slot.
     */
    private static final class BulletListenerHolder {
        private static BulletListenerHolder instance;
        private BulletDialogCallback        listener;
        static BulletListenerHolder getInstance() {
            if (instance == null) {
                instance = new BulletListenerHolder();
            }
            return instance;
        }
        final BulletDialogCallback getListener() {
            return listener;
        }
        final void setListener(final BulletDialogCallback listener) {
            this.listener = listener;
        }
    }

    /**
     * Positive and negative buttons report their own clicks, and cancelling the dialog reports
     * onDismissed.
     */
    public interface BulletDialogCallback {
        public void onPositiveClick();
        public void onNegativeClick();
        public void onDismissed();
    }

    private BulletDialogCallback listener;

    /**
     * Creates a new BulletDialogFragment with the options already set.
     * Note that the BulletDialogFragment will not have a negative button.
     * 
     * @param title
     *            The title of the dialog.
     * @param message
     *            The message of the dialog when explaining what is inside the
     *            <b>list</b>.
     * @param list
     *            The <b>line</b> seperated text that will be shown in this
     *            dialog. Note that it is formatted with
     *            {@link com.talratec.android.tracker.views.utils.BulletTextView#formatBullets()}.
     * @param posButton
     *            The text for the positive button.
     * @return The new instance as specified.
     */
    public static BulletDialogFragment newInstance(final String title, final String message, final String list, final String posButton) {
        final BulletDialogFragment alertDialog = new BulletDialogFragment();
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("list", list);
        args.putString("posButton", posButton);
        // A null negative button means this factory never adds one; onCreateDialog still reads the
        // key, so a negative button is only made if a later path stores text under it.
        args.putString("negButton", null);
        alertDialog.setArguments(args);
        return alertDialog;
    }

    /**
     * Sets the callback that receives the dialog's button and cancel events.
     */
    public final void setListener(final BulletDialogCallback listener) {
        this.listener = listener;
    }
    
    @Override
    public final void onSaveInstanceState(final Bundle savedInstanceState) {
        // Saves the listener to the static holder before the state is written, so it survives the
        // fragment being recreated.
        BulletListenerHolder.getInstance().setListener(listener);
        super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        // A fresh fragment keeps the listener from setListener; only a recreated one reads the
        // holder.
        if (savedInstanceState != null) {
            listener = BulletListenerHolder.getInstance().getListener();
        }
        final String title = getArguments().getString("title"), message = getArguments().getString("message"), list = getArguments().getString("list"), posButton = getArguments().getString("posButton"), negButton = getArguments().getString("negButton");
    
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.bullet_text_view_dialog, null);
        ((TextView) view.findViewById(R.id.bulletTextViewDialogMessage)).setText(message);
        final BulletTextView bulletTextView = (BulletTextView) view.findViewById(R.id.bulletTextView);
        // The text is set before formatBullets, which works on the text already in the view.
        bulletTextView.setText(list);
        bulletTextView.formatBullets();
        dialog.setView(view);
        dialog.setTitle(title);
        // A null posButton leaves the dialog with no positive button.
        if (posButton != null) {
            dialog.setPositiveButton(posButton, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int whichButton) {
                    if (listener != null) {
                        listener.onPositiveClick();
                    }
                }
            });
        }
        if (negButton != null) {
            dialog.setNegativeButton(negButton, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int whichButton) {
                    if (listener != null) {
                        listener.onNegativeClick();
                    }
                }
            });
        }
        return dialog.create();
    }
    @Override
    public final void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }
}
