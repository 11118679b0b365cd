/*
 * Shows a label, a second message and four action buttons plus cancel, and forwards each action
 * button to a FourButtonListener without dismissing. The action buttons are disabled when there is
 * no listener at creation, or when message2 equals the current-value string formatted with "-1",
 * in which case a searching text is shown instead. The listener comes from setListener or, after
 * recreation, from a singleton holder that onSaveInstanceState fills and onCreateDialog empties
 * after reading.
 */
package com.talratec.android.tracker.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.talratec.android.tracker.R;

public final class FourButtonDialog extends DialogFragment {

    private FourButtonListener listener;
    private boolean dismissedFlag = false;
    private Button firstButton;
    private Button secondButton;
    private Button thirdButton;
    private Button fourthButton;
    private Button cancelButton;

    public static FourButtonDialog newInstance(final String title, final String label1, final String message2, final String button1, final String button2, final String button3, final String button4) {
        final FourButtonDialog dialog = new FourButtonDialog();
        final Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("label1", label1);
        bundle.putString("message2", message2);
        bundle.putString("button1", button1);
        bundle.putString("button2", button2);
        bundle.putString("button3", button3);
        bundle.putString("button4", button4);
        dialog.setArguments(bundle);
        return dialog;
    }

    public final void setListener(final FourButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {

        // After recreation the listener field is empty unless set again, so it is taken from the
        // holder that onSaveInstanceState filled, and the holder is then emptied.
        if (savedInstanceState != null) {
            if (listener == null) {
                listener = FourButtonListenerHolder.getInstance().getListener();
            }
            FourButtonListenerHolder.getInstance().setListener(null);
        }

        final String title = this.getArguments().getString("title");
        final String label1 = this.getArguments().getString("label1");
        final String message2 = this.getArguments().getString("message2");
        final String button1 = this.getArguments().getString("button1");
        final String button2 = this.getArguments().getString("button2");
        final String button3 = this.getArguments().getString("button3");
        final String button4 = this.getArguments().getString("button4");

        // The action buttons start out usable only when a listener is present at creation time.
        boolean enableButtons = listener != null;

        final Dialog dialog = new Dialog(this.getContext());
        dialog.setContentView(R.layout.dalog4button);

        dialog.setTitle(title);

        final TextView labelTextView = (TextView) dialog.findViewById(R.id.editText_text1);
        labelTextView.setText(label1);
        final TextView section1TextView = (TextView) dialog.findViewById(R.id.editText_text2);
        // message2 is compared with the resource string formatted with "-1"; a null message2
        // throws here. On a match the searching text is shown and the action buttons are disabled.
        if (message2.equals(this.getString(R.string.general_bark_current_value, "-1"))) {
            section1TextView.setText(this.getString(R.string.progress_searching));
            enableButtons = false;
        } else {
            section1TextView.setText(message2);

        }

        // 1
        firstButton = (Button) dialog.findViewById(R.id.btn_2);
        // The handlers call the listener without a check and do not dismiss, so the dialog stays
        // open after each action. The buttons are disabled when the listener was null at creation.
        firstButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                listener.onFirstButton();
            }

        });

        // 2
        secondButton = (Button) dialog.findViewById(R.id.btn_20);
        secondButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                listener.onSecondButton();

            }

        });

        // 3
        thirdButton = (Button) dialog.findViewById(R.id.btn__2);
        thirdButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                listener.onThirdButton();
            }

        });

        // 4
        fourthButton = (Button) dialog.findViewById(R.id.btn__20);
        fourthButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                listener.onFourthButton();
            }

        });

        //Cancel
        cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Closes the dialog with dismiss, not cancel.
                dialog.dismiss();
            }

        });

        // Disables the four action buttons together, leaving cancel enabled.
        if (!enableButtons) {
            firstButton.setEnabled(false);
            secondButton.setEnabled(false);
            thirdButton.setEnabled(false);
            fourthButton.setEnabled(false);

        }
        return dialog;
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // The listener cannot go into the Bundle, so it is held in the static holder until
        // onCreateDialog reads and clears it.
        FourButtonListenerHolder.getInstance().setListener(listener);
        super.onSaveInstanceState(outState);
    }

    public interface FourButtonListener {
        void onFirstButton();

        void onSecondButton();

        void onThirdButton();

        void onFourthButton();

    }

    /**
     * A lazily created singleton with one listener slot. It is written on save and set back to
     * null once the recreated dialog has taken the listener.
     */
    private static final class FourButtonListenerHolder {
        private static FourButtonListenerHolder instance;
        private FourButtonListener listener;

        private FourButtonListenerHolder() {
        }

        static FourButtonListenerHolder getInstance() {
            if (instance == null) {
                instance = new FourButtonListenerHolder();
            }
            return instance;
        }

        final FourButtonListener getListener() {
            return this.listener;
        }

        final void setListener(final FourButtonListener listener) {
            this.listener = listener;
        }
    }

}
