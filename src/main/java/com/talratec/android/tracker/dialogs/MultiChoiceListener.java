package com.talratec.android.tracker.dialogs;

import android.content.DialogInterface;

import com.talratec.android.tracker.TrackingCallback;

/**
 * MultiChoiceDialogFragment listener that receives the pressed button as one id:
 * DialogInterface.BUTTON_POSITIVE for the positive button, BUTTON_NEGATIVE for the negative one.
 */
public abstract class MultiChoiceListener extends TrackingCallback {

  public abstract void onClick(int id);

  @Override
  public final void onStart() {
    onClick(DialogInterface.BUTTON_POSITIVE);
  }

  @Override
  public final void onFinish() {
    onClick(DialogInterface.BUTTON_NEGATIVE);
  }
}
