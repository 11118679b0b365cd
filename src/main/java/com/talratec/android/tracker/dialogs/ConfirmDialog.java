package com.talratec.android.tracker.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Yes/no question. The positive button calls the ConfirmDialogListener; the negative button and
 * cancelling only close the dialog.
 */
public final class ConfirmDialog extends DialogFragment {

  /**
   * The listener cannot go into the saved Bundle; like the other dialogs, one process-wide slot
   * carries it over a recreation, the last dialog saved wins.
   */
  private static ConfirmDialogListener savedListener;

  private ConfirmDialogListener listener;

  public static ConfirmDialog newDialog(final String title, final String message, final String posText, final String negText) {
    final ConfirmDialog dialog = new ConfirmDialog();
    final Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("message", message);
    args.putString("posButton", posText);
    args.putString("negButton", negText);
    dialog.setArguments(args);
    return dialog;
  }

  public void setListener(final ConfirmDialogListener listener) {
    this.listener = listener;
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    savedListener = listener;
    super.onSaveInstanceState(outState);
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      listener = savedListener;
    }
    final Bundle args = getArguments();
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(args.getString("title"));
    builder.setMessage(args.getString("message"));
    builder.setPositiveButton(args.getString("posButton"), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        if (listener != null) {
          listener.onConfirmed();
        }
      }
    });
    builder.setNegativeButton(args.getString("negButton"), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
      }
    });
    return builder.create();
  }
}
