/*
 * Turns the spinner's tap into a multi-choice dialog, and shows a single summary row of the
 * checked items in place of a dropdown. One of setItems, setItemsWithSelection or restoreSelection
 * must run before the first tap, because performClick and onCancel read items, checked and
 * callback. The dialog gets the checked array itself, and onClick writes each toggle into it. The
 * OK button cancels the dialog, so onCancel rebuilds the summary and notifies the callback; back
 * or an outside tap cancels too, so toggles are kept, not reverted.
 */
package com.talratec.android.tracker.spinners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.List;

public class MultiSpinner extends AppCompatSpinner implements
		DialogInterface.OnMultiChoiceClickListener,
		DialogInterface.OnCancelListener {

	private SelectionCallback callback;
	private List<String> items;
	/**
	 * Parallel to items by index; the dialog, onClick and getChecked all share this one array
	 * instance.
	 */
	private boolean[] checked;
	private String defaultText;

	public interface SelectionCallback {
		void onSelectionChanged();
	}

	public MultiSpinner(Context context) {
		super(context);
	}

	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which is the row index in items, so the toggle lands directly in the shared array.
		checked[which] = isChecked;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Joins the checked labels with ", " and counts the rest; e.g. items A, B, C checked true,
		// false, true give "A, C" after the trailing separator is cut, and all three unchecked
		// give defaultText.
		StringBuffer spinnerBuffer = new StringBuffer();
        int unselectedCounter = 0;
        for (int i = 0; i < items.size(); i++) {
            if (checked[i]) {
                spinnerBuffer.append(items.get(i));
                spinnerBuffer.append(", ");
            }
            else {
            	unselectedCounter++;
            }
        }
        String spinnerText = spinnerBuffer.toString();
        
        // Only when nothing is selected the default text is shown.
        if (checked.length != unselectedCounter) {
        	if (spinnerText.length() > 2) {
        		spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
        	}
        }
        else {
        	spinnerText = this.defaultText;
        }
        // A one-row adapter makes the closed spinner show only the summary string.
        ArrayAdapter<?> adapter = new ArrayAdapter<Object>(
                getContext(), android.R.layout.simple_spinner_item,
                new String[] { spinnerText });
        setAdapter(adapter);
	    // Runs on every close, even if nothing changed; a null callback here throws
	    // NullPointerException.
	    callback.onSelectionChanged();
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMultiChoiceItems(
				items.toArray(new CharSequence[items.size()]), checked, this);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.setOnCancelListener(this);
		builder.show();
		
		
		// super.performClick is not called, so the default dropdown never opens.
		return true;
	}

	public final void setItems(List<String> items, String allText, SelectionCallback callback) {
		this.items = items;
		this.defaultText = allText;
		this.callback = callback;

		// A fresh array drops any earlier selection, the label resets to allText and the callback
		// is not invoked.
		checked = new boolean[items.size()];
		for (int i = 0; i < checked.length; i++) {
			checked[i] = false;
		}

		ArrayAdapter<?> adapter = new ArrayAdapter<Object>(getContext(),
				android.R.layout.simple_spinner_item,
				new String[] { allText });
		setAdapter(adapter);
	}
	
    public final void setItemsWithSelection(List<String> items, int selected, String allText, SelectionCallback callback) {
        this.items = items;
        this.defaultText = allText;
        this.callback = callback;

        checked = new boolean[items.size()];

        String spinnerText = allText;
        // Checks at most the index equal to selected; e.g. selected 1 checks only row 1 and shows
        // items.get(1), while a negative or too large value leaves allText shown. No callback is
        // made.
        for (int i = 0; i < checked.length; i++) { 
            if (i == selected) {                
                checked[i] = true; 
                spinnerText = items.get(i);
            }
            else {                
                checked[i] = false; 
            }      
        }        

        ArrayAdapter<?> adapter = new ArrayAdapter<Object>(getContext(), android.R.layout.simple_spinner_item, new String[] { spinnerText });
        setAdapter(adapter);
    }

	public final void restoreSelection(List<String> items, boolean[] checked, String allText, SelectionCallback callback) {
		this.items = items;
		this.defaultText = allText;
		this.callback = callback;
        // The caller's array is kept as is and must be at least items.size() long, since the loop
        // below indexes it by items.
        this.checked = checked;

        StringBuffer spinnerBuffer = new StringBuffer();
        int unselectedCounter = 0;
        for (int i = 0; i < items.size(); i++) {
            if (checked[i]) {
                spinnerBuffer.append(items.get(i));
                spinnerBuffer.append(", ");
            }
            else {
            	unselectedCounter++;
            }
        }
        String spinnerText = spinnerBuffer.toString();
        if (checked.length != unselectedCounter) {
        	if (spinnerText.length() > 2) {
        		spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
        	}
        }
        else {
        	spinnerText = allText;
        }
        
		ArrayAdapter<?> adapter = new ArrayAdapter<Object>(
                getContext(), android.R.layout.simple_spinner_item,
                new String[] { spinnerText });
        setAdapter(adapter);
	}
	
	public final boolean[] getChecked() {
		// Returns the live array, so writes by the caller change what the dialog shows next.
		return this.checked;
	}
	
	public final boolean hasNoSelection() {
		// Before any setter has run, items and checked are null and this returns true.
		if (items != null && checked != null) {
			for (int i = 0; i < items.size(); i++) {			
				if (checked[i])
					return false;			
			}
		}
		
		return true;
	}

}
