/*
 * Builds a dialog fragment with one to three labelled spinners on a shared layout, plus positive,
 * negative and optional neutral buttons that report to a SpinnerDialogListener. A static factory
 * fixes the mode and packs the title, labels, entry arrays and button texts into the fragment
 * arguments. onCreateDialog reads them back, inflates the layout once, wires adapters and
 * pre-selections, and hides the rows the mode does not use. Values the arguments do not carry are
 * kept in two places on save: the mode and stored selections go into the saved bundle, and the
 * listener, adapters and spinner1's item listener go into a static holder. onCreateDialog restores
 * both when it receives a saved bundle.
 */
package com.talratec.android.tracker.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.talratec.android.tracker.R;

/**
 * Simple dialog with one, two or three spinners, plus OK and Cancel/Cancel+Neutral buttons.
 * Callback onPositiveClick, onNegativeClick, onNeutralClick will be called if positive, 
 * negative, neutral buttons are pressed. Only onPositiveClick will be called with the 
 * spinners' selected indexes.
 * To set pre-selected spinner items use setSelection()
 */
public final class SpinnerDialog extends android.support.v4.app.DialogFragment {

	/**
	 * Receives the button callbacks and lives only in memory, so it is handed to
	 * SpinnerDialogHolder on save and read back on recreation.
	 */
	private SpinnerDialogListener listener;
	/**
	 * Built from the entry arrays in onCreateDialog only when still null, then reused; a restored
	 * adapter is used as it is, and the entries argument is not read again for it.
	 */
	private ArrayAdapter<String> adapter1, adapter2, adapter3;
	/**
	 * Only assigned from SpinnerDialogHolder during recreation; when set, it is put back on
	 * spinner1 before the adapter is attached.
	 */
	private AdapterView.OnItemSelectedListener itemSelectedListener;
	private Spinner spinner1, spinner2, spinner3;
	/**
	 * The inflated content view, kept with the spinners across dialog recreations so the same
	 * widgets are reused; onDestroyView detaches it from its old parent.
	 */
	private View view;
	/**
	 * Set by the factory methods but not stored in the arguments, so onSaveInstanceState writes it
	 * to the saved bundle; with any value other than 1..3 a positive click calls nothing.
	 */
	private int mode; //1 one spinner, 2 two spinners, 3 three spinners
	
	/**
	 * Pre-selections recorded by setSelection before the view exists and applied in
	 * onCreateDialog; -1 means nothing was recorded. Once the view exists, setSelection moves the
	 * spinner directly and leaves these fields unchanged, so only positions stored earlier reach
	 * the saved bundle.
	 */
	private int selected1 = -1, selected2 = -1, selected3 = -1;
	/**
	 * Becomes true after the first inflation and is never reset, which makes onCreateDialog reuse
	 * the view and makes setSelection act on the live spinners.
	 */
	private boolean viewCreated = false;
	
	/**
	 * One spinner with a null label. There is no neutButton key, so getString yields null later
	 * and no neutral button is added.
	 */
	public static SpinnerDialog newSingleList(String title, String[] entries, String posB, String negB) {
		SpinnerDialog dialog = new SpinnerDialog();
		dialog.mode = 1;
		Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putString("label1", null);
		arguments.putStringArray("entries1", entries);
		arguments.putString("posButton", posB);
		arguments.putString("negButton", negB);
		dialog.setArguments(arguments);
		return dialog;
	}
	
	public static SpinnerDialog newSingleListWithNeutral(String title, String label1, String[] entries1, String posB, String negB, String neutB) {
		SpinnerDialog dialog = new SpinnerDialog();
		dialog.mode = 1;
		Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putString("label1", label1);
		arguments.putStringArray("entries1", entries1);
		arguments.putString("posButton", posB);
		arguments.putString("negButton", negB);
		arguments.putString("neutButton", neutB);
		dialog.setArguments(arguments);
		return dialog;
	}
	
	/**
	 * Mode 2: two labelled spinners with only positive and negative buttons.
	 */
	public static SpinnerDialog newTwoLists(String title, String label1, String label2, String entries1[], String entries2[], String posButton, String negButton) {
		SpinnerDialog dialog = new SpinnerDialog();
		dialog.mode = 2;
		Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putString("label1", label1);
		arguments.putString("label2", label2);
		arguments.putStringArray("entries1", entries1);
		arguments.putStringArray("entries2", entries2);		
		arguments.putString("posButton", posButton);
		arguments.putString("negButton", negButton);		
		dialog.setArguments(arguments);
		return dialog;
	}
	
	public static SpinnerDialog newTwoListsWithNeutral(String title, String label1, String label2, String entries1[], String entries2[], String posButton, String negButton, String neutButton) {
		SpinnerDialog dialog = new SpinnerDialog();
		dialog.mode = 2;
		Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putString("label1", label1);
		arguments.putString("label2", label2);
		arguments.putStringArray("entries1", entries1);
		arguments.putStringArray("entries2", entries2);	
		arguments.putString("posButton", posButton);
		arguments.putString("negButton", negButton);
		arguments.putString("neutButton", neutButton);
		dialog.setArguments(arguments);
		return dialog;
	}
	
	/**
	 * Mode 3 stores an explicit null neutral text, so the dialog has no neutral button.
	 */
	public static SpinnerDialog newThreeLists(String title, String label1, String label2, String label3, String entries1[], String entries2[], String entries3[], String posButton, String negButton) {
		SpinnerDialog dialog = new SpinnerDialog();
		dialog.mode = 3;
		Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putString("label1", label1);
		arguments.putString("label2", label2);
		arguments.putString("label3", label3);
		arguments.putStringArray("entries1", entries1);
		arguments.putStringArray("entries2", entries2);
		arguments.putStringArray("entries3", entries3);
		arguments.putString("posButton", posButton);
		arguments.putString("negButton", negButton);
		arguments.putString("neutButton", null);
		dialog.setArguments(arguments);
		return dialog;
	}	
	
	public final void setListener(SpinnerDialogListener listener) {
		this.listener = listener;
	}
	
	/**
	 * @param spinnerIndex 1 is first spinner, 2 is second spinner, 3 is third spinner
	 * @param pos position of the item to be pre-selected
	 */
	public final void setSelection(int spinnerIndex, int pos) {
		// Before the view exists there are no spinners to move, so the position is only stored;
		// e.g. setSelection(2, 4) before show() makes spinner2 start on item 4 in mode 2 or 3. An
		// index outside 1..3 is ignored on both paths.
		if (!viewCreated) {
			if (spinnerIndex == 1) {
				selected1 = pos;
			} else if (spinnerIndex == 2) {
				selected2 = pos;
			} else if (spinnerIndex == 3) {
				selected3 = pos;
			}
		} else {
			if (spinnerIndex == 1) {
				spinner1.setSelection(pos);
			} else if (spinnerIndex == 2) {
				spinner2.setSelection(pos);	
			} else if (spinnerIndex == 3) {
				spinner3.setSelection(pos);	
			}
		}
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		outState.putInt("mode", mode);
		outState.putInt("selected1", selected1);
		outState.putInt("selected2", selected2);
		outState.putInt("selected3", selected3);
		
		// The holder is one static instance shared by every SpinnerDialog, so a later save from
		// another instance replaces these references, and a restore reads whatever was stored
		// last.
		SpinnerDialogHolder.getInstance().setListener(listener);
		SpinnerDialogHolder.getInstance().setAdapter1(adapter1);
		SpinnerDialogHolder.getInstance().setAdapter2(adapter2);
		SpinnerDialogHolder.getInstance().setAdapter3(adapter3);
		// Only spinner1's item listener is kept, and only when one is set; otherwise the holder
		// keeps its earlier value.
		if (spinner1 != null && spinner1.getOnItemSelectedListener() != null) {
			SpinnerDialogHolder.getInstance().setItemSelectedListener(spinner1.getOnItemSelectedListener());
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public final void onDestroyView() {
		// Clearing the dismiss message means the old dialog, when it is dismissed in
		// super.onDestroyView, sends no dismiss notification to this fragment.
		if (getDialog() != null) {
			getDialog().setDismissMessage(null);
			// detach the reused view so it can be added to a new dialog
			if (view != null && view.getParent() != null) {
				((ViewGroup)view.getParent()).removeViewInLayout(view);
			}
		}
		super.onDestroyView();
	}
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		// A non-null bundle means the dialog is being recreated: primitive values come from the
		// bundle and object references from the static holder.
		if (savedInstanceState != null) {
			// the dialog is being recreated: restore state, listeners and adapters
			mode = savedInstanceState.getInt("mode"); 
			selected1 = savedInstanceState.getInt("selected1");
			selected2 = savedInstanceState.getInt("selected2");
			selected3 = savedInstanceState.getInt("selected3");
			listener = SpinnerDialogHolder.getInstance().getListener();
			adapter1 = SpinnerDialogHolder.getInstance().getAdapter1();
			adapter2 = SpinnerDialogHolder.getInstance().getAdapter2();
			adapter3 = SpinnerDialogHolder.getInstance().getAdapter3();
			itemSelectedListener = SpinnerDialogHolder.getInstance().getItemSelectedListener();
		} 
		
		// The layout is inflated only on first creation. Later calls reuse the kept view and
		// spinners, which relies on onDestroyView having detached the view from the previous
		// dialog.
		if (!viewCreated) {
			view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_spinner, null);
			spinner1 = (Spinner)view.findViewById(R.id.spinner1);
			spinner2 = (Spinner)view.findViewById(R.id.spinner2);
			spinner3 = (Spinner)view.findViewById(R.id.spinner3);
			viewCreated = true;
		}
		
		TextView label1 = (TextView)view.findViewById(R.id.textView_label1);
		label1.setText(getArguments().getString("label1"));
		TextView label2 = (TextView)view.findViewById(R.id.textView_label2);
		TextView label3 = (TextView)view.findViewById(R.id.textView_label3);
		
		String values1[] = getArguments().getStringArray("entries1");
		
		// If the entries array is null and nothing was restored, adapter1 stays null.
		if (values1 != null && adapter1 == null) {
			adapter1 = new ArrayAdapter<String>(getActivity(), 
											android.R.layout.simple_spinner_item, 
											values1);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
		}
		
		if (itemSelectedListener != null) {
			spinner1.setOnItemSelectedListener(itemSelectedListener);
		}
		spinner1.setAdapter(adapter1);
		// Applies the stored pre-selection; after recreation, selected1 comes from the saved
		// bundle.
		spinner1.setSelection(selected1);
		
		if (mode == 1) {
			// Only the first label and spinner stay visible in mode 1.
			label2.setVisibility(View.GONE);
			label3.setVisibility(View.GONE);
			spinner2.setVisibility(View.GONE);
			spinner3.setVisibility(View.GONE);
		} else if (mode == 2) {		
			// Mode 2 fills the second row and hides the third.
			label2.setText(getArguments().getString("label2"));
			String values2[] = getArguments().getStringArray("entries2");
			if (values2 != null && adapter2 == null) {
				adapter2 = new ArrayAdapter<String>(getActivity(), 
												android.R.layout.simple_spinner_item, 
												values2);
				adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			}
			spinner2.setAdapter(adapter2);
			spinner2.setSelection(selected2);
			
			label3.setVisibility(View.GONE);
			spinner3.setVisibility(View.GONE);
		} else if (mode == 3) {
			// Mode 3 fills all three rows; the second row is set up the same way as in mode 2.
			label2.setText(getArguments().getString("label2"));
			String values2[] = getArguments().getStringArray("entries2");
			if (values2 != null && adapter2 == null) {
				adapter2 = new ArrayAdapter<String>(getActivity(), 
												android.R.layout.simple_spinner_item, 
												values2);
				adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			}
			spinner2.setAdapter(adapter2);
			spinner2.setSelection(selected2);
			
			label3.setText(getArguments().getString("label3"));
			String values3[] = getArguments().getStringArray("entries3");
			if (values3 != null && adapter3 == null) {
				adapter3 = new ArrayAdapter<String>(getActivity(), 
												android.R.layout.simple_spinner_item, 
												values3);
				adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			}
			spinner3.setAdapter(adapter3);
			spinner3.setSelection(selected3);			
		}
		
		// Absent keys give null, and a null neutral text skips the neutral button below.
		String posB = getArguments().getString("posButton");
		String negB = getArguments().getString("negButton");
		String neutB = getArguments().getString("neutButton");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Reads the live spinner positions rather than selectedN, and passes -1 for each spinner
		// the mode does not use; e.g. in mode 2 with items 3 and 0 chosen, the listener gets (3,
		// 0, -1).
		builder.setPositiveButton(posB, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				if (mode == 2) {
					if (listener != null) {
						listener.onPositiveClick(spinner1.getSelectedItemPosition(), 
								spinner2.getSelectedItemPosition(),
								-1);
					}
				} else if (mode == 1) {
					if (listener != null) {
						listener.onPositiveClick(spinner1.getSelectedItemPosition(), -1, -1);
					}
				} else if (mode == 3) {
					if (listener != null) {
						listener.onPositiveClick(spinner1.getSelectedItemPosition(), 
								spinner2.getSelectedItemPosition(),
								spinner3.getSelectedItemPosition());
					}
				}
			}
		});			
		
		// Negative clicks report no spinner positions.
		builder.setNegativeButton(negB, new DialogInterface.OnClickListener() {			
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onNegativeClick();
				}
			}
		});
		
		if (neutB != null) {
			builder.setNeutralButton(neutB, new DialogInterface.OnClickListener() {			
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onNeutralClick();
					}
				}
			});
		}

		Dialog dialog = null;
		
		builder.setTitle(getArguments().getString("title"));
		// Attaches the reused view, which must have no parent at this point; onDestroyView ensures
		// that for every dialog after the first.
		builder.setView(view);
		dialog = builder.create();
		
		return dialog;
	}
	
	/**
	 * Holder for the SpinnerDialogListener listener and adapters (used to survive recreation of the dialog)
	 */
	private static final class SpinnerDialogHolder {
		
		/**
		 * Created lazily as a static singleton; its references last as long as the process and
		 * outlive any single fragment.
		 */
		private static SpinnerDialogHolder instance;
		private SpinnerDialogListener listener;
		private ArrayAdapter<String> adapter1, adapter2, adapter3;
		private AdapterView.OnItemSelectedListener itemSelectedListener;
		
		static SpinnerDialogHolder getInstance() {
			if (instance == null) {
				instance = new SpinnerDialogHolder();
			}
			return instance;
		}
		
		final SpinnerDialogListener getListener() {
			return listener;
		}
		
		final void setListener(SpinnerDialogListener listener) {
			this.listener = listener;
		}
		
		final ArrayAdapter<String> getAdapter1() {
			return adapter1;
		}
		
		final void setAdapter1(ArrayAdapter<String> adapter1) {
			this.adapter1 = adapter1;
		}
		
		final ArrayAdapter<String> getAdapter2() {
			return adapter2;
		}
		
		final AdapterView.OnItemSelectedListener getItemSelectedListener() {
			return this.itemSelectedListener;
		}
		
		final void setAdapter2(ArrayAdapter<String> adapter2) {
			this.adapter2 = adapter2;
		}
		
		final ArrayAdapter<String> getAdapter3() {
			return adapter3;
		}
		
		final void setAdapter3(ArrayAdapter<String> adapter3) {
			this.adapter3 = adapter3;
		}
		
		final void setItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
			this.itemSelectedListener = listener;
		}
	}
	
	/**
	 * onPositiveClick receives positions in spinner order, with -1 for each spinner the mode does
	 * not use.
	 */
	public interface SpinnerDialogListener {
		void onNeutralClick();
		void onPositiveClick(int selectedItem1, int selectedItem2, int selectedItem3);
		void onNegativeClick();
	}
	
}
