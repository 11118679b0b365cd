package com.talratec.android.tracker.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Simple dialog that offers a single choice. Offers two modes: auto-dismiss and positive-negative.
 * In case of auto-dismiss, selecting an item will trigger the corresponding callback and dismiss the dialog. 
 * In case of positive-negative button, selecting an option, followed by clicking OK, will trigger the callback.
 * Use one of the two static methods (newAutoDismissChoice() and newPositiveNegativeChoice()) to create a dialog.
 */
public final class SingleChoiceDialog extends android.support.v4.app.DialogFragment {
	
	/**
	 * Not saved in the Bundle; it is handed over through ChoiceListenerHolder when the dialog is
	 * recreated.
	 */
	private SingleChoiceListener choiceListener;
	/**
	 * 2 is auto-dismiss and 1 is positive-negative. Only the factory methods set it, so a dialog
	 * built any other way has 0 and no choice ever fires a callback.
	 */
	private int mode;
	
	public interface OnChoiceListener extends SingleChoiceListener {
		/**
		 * Callback called when a choice is selected.
		 * @param choice the selected choice
		 */
		void onChoiceSelected(int choice);
	}
	
	public static SingleChoiceDialog newAutoDismissChoice(String title, String values[], int checkedItem, String negButtonStr) {
		SingleChoiceDialog dialog = new SingleChoiceDialog();
		// Mode 2 reports the choice as soon as an item is tapped and adds no positive button.
		dialog.mode = 2;
		Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putInt("checkedItem", checkedItem);
		arguments.putString("negButton", negButtonStr);		
		arguments.putStringArray("values", values);
		dialog.setArguments(arguments);
		return dialog;
	}
	
	public static SingleChoiceDialog newPositiveNegativeChoice(String title, String values[], String posButtonStr, String negButtonStr) {
		SingleChoiceDialog dialog = new SingleChoiceDialog();
		// Mode 1 reports the choice only when the positive button is pressed.
		dialog.mode = 1;
		Bundle arguments = new Bundle();
		arguments.putString("title", title);
		// The first item starts checked, so pressing OK straight away reports 0.
		arguments.putInt("checkedItem", 0);
		arguments.putString("posButton", posButtonStr);
		arguments.putString("negButton", negButtonStr);		
		arguments.putStringArray("values", values);
		dialog.setArguments(arguments);
		return dialog;
	}
	
	public final void setChoiceListener(SingleChoiceListener choiceListener) {
		this.choiceListener = choiceListener;
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Only one listener is held process-wide, so the last dialog to save its state decides
		// which listener any recreated dialog gets back.
		ChoiceListenerHolder.getInstance().setListener(choiceListener);
		outState.putInt("mode", mode);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		// Recreation with a non-null state is the only way mode is restored here, because the
		// factories never store mode in the arguments.
		if (savedInstanceState != null) {
			// the dialog is being recreated: restore listener and mode
			choiceListener = ChoiceListenerHolder.getInstance().getListener();
			mode = savedInstanceState.getInt("mode"); 
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String values[] = getArguments().getStringArray("values");
		int checkedItem = getArguments().getInt("checkedItem");
		
		builder.setTitle(getArguments().getString("title"));
		builder.setSingleChoiceItems(values, checkedItem, new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// Taps in mode 1 only move the check mark; the positive button reads it later.
				if (mode == 2) {
					AlertDialog alertDialog = (AlertDialog)dialog;
					// This reads the list's checked position rather than which; here both give the
					// tapped item.
					int index = alertDialog.getListView().getCheckedItemPosition();
					if (choiceListener != null) {
						choiceListener.onChoiceSelected(index);
					}
					dialog.dismiss();
				}
			}		
		});
		builder.setNegativeButton(getArguments().getString("negButton"), new DialogInterface.OnClickListener() {			
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		if (mode == 1) {
			builder.setPositiveButton(getArguments().getString("posButton"), new DialogInterface.OnClickListener() {				
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					AlertDialog alertDialog = (AlertDialog)dialog;
					int selected = alertDialog.getListView().getCheckedItemPosition();
					if (choiceListener != null) {
						choiceListener.onChoiceSelected(selected);
					}
					dialog.dismiss();
				}
			});
		}
		
		return builder.create();
	}
	
	/**
	 * Holder for the OnChoiceListener listener (used to survive recreation of the dialog)
	 */
	private static final class ChoiceListenerHolder {
		
		private static ChoiceListenerHolder instance;
		private SingleChoiceListener listener;
		
		static ChoiceListenerHolder getInstance() {
			if (instance == null) {
				instance = new ChoiceListenerHolder();
			}
			return instance;
		}
		
		final SingleChoiceListener getListener() {
			return listener;
		}
		
		final void setListener(SingleChoiceListener listener) {
			this.listener = listener;
		}
	}
}
