/*
 * Shows a dialog with two spinners whose labels, entries and button texts come from the arguments
 * bundle built by newInstance, and reports the chosen positions to a SelectionListener. The dialog
 * view is inflated once by initViews. The caller can call it before showing, so getSpinner and
 * setSelection reach the spinners directly, or onCreateDialog calls it lazily. Positions set
 * before inflation are cached in selected1 and selected2 and applied when the dialog is built. The
 * listener, adapters and item listener cannot go into a Bundle, so onSaveInstanceState parks them
 * in a static holder and onCreateDialog takes them back when it receives saved state.
 */
package com.talratec.android.tracker.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.talratec.android.tracker.R;

public final class TrackingAlarmDialog extends DialogFragment {
	/**
	 * Inflated once by initViews and reused by every onCreateDialog call; onDestroyView detaches
	 * it from its parent so a new dialog can attach it again.
	 */
	private View dialogView;
	private Spinner firstSpinner;
	private Spinner secondSpinner;
	
	/**
	 * Null until onCreateDialog builds them from the entries arrays, unless they were restored
	 * from the holder or, for adapter2, supplied through setSecondAdapter.
	 */
	private ArrayAdapter<String> adapter1;
	private ArrayAdapter<String> adapter2;
	private AdapterView.OnItemSelectedListener itemSelectedListener;

	
	public interface SelectionListener {
		void onSelectionMade(int eventActionId, int eventItemId);
		void onNegativeClick();
		void onNeutralClick();
	}
	private SelectionListener listener;
	/**
	 * Pending spinner positions, -1 until set; setSelection writes them only while the view is not
	 * inflated, and they are carried through saved state.
	 */
	private int selected1;
	private int selected2;
	
	/**
	 * Set by initViews; it decides whether setSelection caches or applies a position, and it
	 * guards getSpinner.
	 */
	private boolean viewCreated;


	public TrackingAlarmDialog() {
		selected1 = -1;
		selected2 = -1;
		
		viewCreated = false;
	}
	
	/**
	 * Everything is kept in the arguments bundle so the framework can recreate the fragment with
	 * the same values. The neutral text is always stored as null, so onCreateDialog adds no
	 * builder neutral button; a non-null button string shows the in-layout middle button instead.
	 */
	public static TrackingAlarmDialog newInstance(String title, String label1, String label2,
			String[] entries1, String[] entries2, String posButton, String negButton, String button) {
		final TrackingAlarmDialog frag = new TrackingAlarmDialog();
		final Bundle args = new Bundle();
		
		args.putString("title", title);
		args.putString("label1", label1);
		args.putString("label2", label2);
		args.putStringArray("entries1", entries1);
		args.putStringArray("entries2", entries2);
		args.putString("posButton", posButton);
		args.putString("negButton", negButton);
		args.putString("neutButton", null);
		args.putString("button", button);
		
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Must run before getSpinner. The view is inflated without a parent because
	 * AlertDialog.Builder.setView attaches it later in onCreateDialog.
	 */
	public void initViews(Context context)
	{
		final LayoutInflater inflater = LayoutInflater.from(context);
		dialogView = inflater.inflate(R.layout.dialog_tracking_and_alarms, null);
		firstSpinner = (Spinner)dialogView.findViewById(R.id.spinner1);
		secondSpinner = (Spinner)dialogView.findViewById(R.id.spinner2);
		viewCreated = true;
	}
	
	public void setListener(SelectionListener listener){
		this.listener = listener;
	}
	
	public void setSelection(int spinnerIndex, int selection){
		// Before inflation the value is only remembered and later handed to Spinner.setSelection
		// in onCreateDialog; afterwards it reaches the spinner at once. Any index other than 1 or
		// 2 is ignored.
		if(viewCreated==false)
		{
			if(spinnerIndex == 1)
				selected1 = selection;
			else if(spinnerIndex == 2)
				selected2 = selection;
		}
		else
		{
			if(spinnerIndex == 1){
				firstSpinner.setSelection(selection);
			}else if(spinnerIndex == 2){
				secondSpinner.setSelection(selection);
			}
		}
	}
	
	public Spinner getSpinner(int spinnerIndex)
	{
		if(viewCreated==false)
		{
			throw new RuntimeException("View not initialized yet. You must call initView() first");
		}
		
		if(spinnerIndex == 1){
			return firstSpinner;
		}else if(spinnerIndex == 2){
			return secondSpinner;
		}
		// Reached for any index other than 1 or 2.
		return null;
	}
	
	// Keeps the listener and adapters while the dialog is recreated
	private static final class DialogStateHolder {
		/**
		 * A single instance held in a static field, so values stored here outlive the fragment
		 * instance that saved them and are read back by the next restored dialog.
		 */
		private static DialogStateHolder instance = null;
		
		public static DialogStateHolder getInstance() {
			if(instance == null) {
				instance = new DialogStateHolder();
			}
			return instance;
		}
		
		private SelectionListener listener;
		public SelectionListener getListener() {
			return listener;
		}
		public void setListener(SelectionListener listener) {
			this.listener = listener;
		}
		
		private ArrayAdapter<String> adapter1;
		private ArrayAdapter<String> adapter2;
		private AdapterView.OnItemSelectedListener itemSelectedListener;

		public ArrayAdapter<String> getAdapter1() {
			return adapter1;
		}
		public void setAdapter1(ArrayAdapter<String> adapter) {
			this.adapter1 = adapter;
		}
		public ArrayAdapter<String> getAdapter2() {
			return adapter2;
		}
		public AdapterView.OnItemSelectedListener getItemSelectedListener(){
			return itemSelectedListener;
		}
		public void setAdapter2(ArrayAdapter<String> adapter) {
			this.adapter2 = adapter;
		}
		public void setItemSelectedListener(AdapterView.OnItemSelectedListener l){
			itemSelectedListener = l;
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the two positions fit in the Bundle; the object references go to the static holder
		// and are read back in onCreateDialog.
		outState.putInt("selected1", selected1);
		outState.putInt("selected2", selected2);
		DialogStateHolder.getInstance().setListener(listener);
		DialogStateHolder.getInstance().setAdapter1(adapter1);
		DialogStateHolder.getInstance().setAdapter2(adapter2);
		
		// The item listener is stored only when the spinner has one; otherwise any listener saved
		// earlier stays in the holder.
		if(firstSpinner != null && firstSpinner.getOnItemSelectedListener() != null)
			DialogStateHolder.getInstance().setItemSelectedListener(firstSpinner.getOnItemSelectedListener());
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroyView() {
		if(getDialog() != null) {
	        // Clears the dismiss message, so no message is sent when the dialog is dismissed
	        // during teardown.
	        getDialog().setDismissMessage(null);
			
			// detach the reused dialog view from its previous parent
			if(dialogView!=null && dialogView.getParent()!=null)
				((ViewGroup) dialogView.getParent()).removeViewInLayout(dialogView);
		}
		
		super.onDestroyView();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = null;
		String label1 = null;
		String label2 = null;
		String[] entries1 = null;
		String[] entries2 = null;
		String posButton = null;
		String negButton = null;
		String neutButton = null;
		String button = null;
		
		// Saved state means a recreated fragment whose fields were reset by the constructor, so
		// positions come from the bundle and references come from the holder.
		if(savedInstanceState != null) {
			selected1 = savedInstanceState.getInt("selected1");
			selected2 = savedInstanceState.getInt("selected2");

			listener = DialogStateHolder.getInstance().getListener();
			adapter1 = DialogStateHolder.getInstance().getAdapter1();
			adapter2 = DialogStateHolder.getInstance().getAdapter2();
			itemSelectedListener = DialogStateHolder.getInstance().getItemSelectedListener();
		}
		
		if(viewCreated==false)
		{
			initViews(getActivity());
		}
		
		label1 = getArguments().getString("label1");
		label2 = getArguments().getString("label2");
		
		((TextView)dialogView.findViewById(R.id.textView_label1)).setText(label1);
		((TextView)dialogView.findViewById(R.id.textView_label2)).setText(label2);
		
		entries1 =  getArguments().getStringArray("entries1");
		// An adapter restored from the holder is kept; a new one is built only when the field is
		// still null and entries exist.
		if(entries1 != null && adapter1 == null) {
			adapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, entries1);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		
		// Only a listener restored from the holder is attached here; the second spinner gets no
		// item listener in this method.
		if(itemSelectedListener!=null) {
			firstSpinner.setOnItemSelectedListener(itemSelectedListener);
		}
		
		firstSpinner.setAdapter(adapter1);
		// Applies the cached or restored position, -1 when none was ever set.
		firstSpinner.setSelection(selected1);
		
		entries2 =  getArguments().getStringArray("entries2");
		// A non-null adapter2, whether restored or set through setSecondAdapter, takes precedence
		// over entries2.
		if(entries2 != null && adapter2 == null) {
			adapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, entries2);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		secondSpinner.setAdapter(adapter2);
		secondSpinner.setSelection(selected2);
		
		posButton = getArguments().getString("posButton");
		negButton = getArguments().getString("negButton");
		neutButton = getArguments().getString("neutButton");
		
		button = getArguments().getString("button");
		
		// The middle button belongs to the inflated layout, not to the AlertDialog button bar. It
		// appears only when a label was given and calls onNeutralClick through a plain view click
		// listener.
		if(button != null) {
			Button middleButton = (Button) dialogView.findViewById(R.id.button);
			middleButton.setVisibility(View.VISIBLE);
			middleButton.setText(button);
			middleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(listener != null) {
						listener.onNeutralClick();
					}
					
				}
			});
		}
		
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Reports item positions within each adapter, not item ids; AlertDialog dismisses itself
		// after a builder button is clicked.
		builder.setPositiveButton(posButton, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				if(listener != null) {
					listener.onSelectionMade(
							firstSpinner.getSelectedItemPosition(),
							secondSpinner.getSelectedItemPosition());
				}
			}
		});
		
		builder.setNegativeButton(negButton, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				if(listener != null) {
				}
			}
		});

		if(neutButton != null) {
			builder.setNeutralButton(neutButton, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					if(listener != null) {
						listener.onNegativeClick();
					}
				}
			});
		}
		
		builder.setTitle(getArguments().getString("title"));
		// Attaches the single reused view, which is why onDestroyView has to remove it from its
		// previous parent.
		builder.setView(dialogView);
		return builder.create();
	}

	/**
	 * Only replaces the field; the spinner picks it up the next time onCreateDialog runs.
	 */
	public void setSecondAdapter(ArrayAdapter<String> adapter) {
		this.adapter2 = adapter;
	}
}
