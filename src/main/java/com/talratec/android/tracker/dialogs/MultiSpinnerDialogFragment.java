/*
 * Shows a MultiSpinner with OK and cancel buttons and passes the checked flags to a
 * SelectionResultListener when OK is pressed. The title, items and texts travel in the arguments.
 * The listener is stored in a static holder when state is saved and read back in onCreateView
 * after recreation. On every selection change, OK is disabled when nothing is checked and enabled
 * otherwise.
 */
package com.talratec.android.tracker.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.spinners.MultiSpinner;

import java.util.ArrayList;

public final class MultiSpinnerDialogFragment extends android.support.v4.app.DialogFragment {

    private SelectionResultListener listener;
    private MultiSpinner multiSpinner;
    private Button okButton;
    private Button cancelButton;

    // Keeps the listener while the fragment is recreated.
    private static final class ListenerHolder {
        /**
         * A single static slot shared by every instance, so the last listener saved is the one
         * restored.
         */
        private static MultiSpinnerDialogFragment.ListenerHolder instance;
        private SelectionResultListener listener;

        static ListenerHolder getInstance() {
            if (instance == null) instance = new MultiSpinnerDialogFragment.ListenerHolder();
            return instance;
        }

        final SelectionResultListener getListener() {
            return listener;
        }

        final void setListener(SelectionResultListener listener) {
            this.listener = listener;
        }
    }

    public interface SelectionResultListener {
        /**
         * Receives the flags from MultiSpinner.getChecked, one for each item.
         */
        void onItemsSelected(boolean[] selected);
    }

    public static MultiSpinnerDialogFragment newInstance(String title, ArrayList<String> items, String spinnerText, String posButtonText, String negButtonText) {
        MultiSpinnerDialogFragment frag = new MultiSpinnerDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArrayList("items", items);
        args.putString("spinnerText", spinnerText);
        args.putString("posButton", posButtonText);
        args.putString("negButton", negButtonText);
        frag.setArguments(args);
        return frag;
    }

    public final void setListener(SelectionResultListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        ListenerHolder.getInstance().setListener(listener);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored only when the fragment is recreated; otherwise the field set through
            // setListener is used.
            listener = ListenerHolder.getInstance().getListener();
        }
        String title = getArguments().getString("title");
        ArrayList<String> items = getArguments().getStringArrayList("items");
        String spinnerText = getArguments().getString("spinnerText");
        String posButton = getArguments().getString("posButton");
        String negButton = getArguments().getString("negButton");
        View v = inflater.inflate(R.layout.dialog_multispinner, null);
        multiSpinner = (MultiSpinner) v.findViewById(R.id.multi_spinner);
        okButton = (Button) v.findViewById(R.id.button_ok);
        cancelButton = (Button) v.findViewById(R.id.button_cancel);
        okButton.setText(posButton);
        cancelButton.setText(negButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Needs a listener, set through setListener or restored from the holder. It sends
                // the flags first and then closes the dialog.
                listener.onItemsSelected(multiSpinner.getChecked());
                getDialog().dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes the dialog without calling the listener.
                getDialog().dismiss();
            }
        });
        // This callback keeps the OK button in step with the current selection.
        multiSpinner.setItems(items, spinnerText, new MultiSpinner.SelectionCallback() {
            public void onSelectionChanged() {
                if (multiSpinner.hasNoSelection()) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }
        });
        // The title is set on the dialog here because this fragment builds its content in
        // onCreateView and not in onCreateDialog.
        getDialog().setTitle(title);
        return v;
    }
}
