package com.talratec.android.tracker.dialogs;

/**
 * Receives the index of the item chosen in a SingleChoiceDialog.
 */
public interface SingleChoiceListener {
  void onChoiceSelected(int choice);
}
