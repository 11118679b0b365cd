package com.talratec.android.tracker.dialogs;

/**
 * Called by ConfirmDialog when its positive button is pressed.
 */
public interface ConfirmDialogListener {
  void onConfirmed();
}
