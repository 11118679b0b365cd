/*
 * Wraps a ProgressDialog in a fragment, either as an indeterminate spinner or, when made with
 * newPercentInstance, as a horizontal bar whose progress the caller updates. The message and mode
 * are kept in the arguments, the dialog is rebuilt in onCreateDialog, and getProgressDialog
 * exposes it.
 */
package com.talratec.android.tracker.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

public final class ProgressDialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * Null until onCreateDialog runs, and replaced on every call to it.
     */
    private ProgressDialog progressDialog;

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    public final ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public static ProgressDialogFragment newPercentInstance(String message) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putBoolean("percent", true);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        progressDialog = new ProgressDialog(getActivity());
        String message = getArguments().getString("message");
        progressDialog.setMessage(message);
        // A missing "percent" key reads as false, so newInstance gives the indeterminate spinner.
        if (getArguments().getBoolean("percent")) {
            // Style 1 is ProgressDialog.STYLE_HORIZONTAL, which shows a bar with a value; style 0
            // below is STYLE_SPINNER.
            progressDialog.setProgressStyle(1);
            progressDialog.setIndeterminate(false);
        } else {
            progressDialog.setProgressStyle(0);
            progressDialog.setIndeterminate(true);
        }
        return progressDialog;
    }
}
