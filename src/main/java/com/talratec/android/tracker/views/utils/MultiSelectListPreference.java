/*
 * Turns a single-choice list preference into a checkbox dialog that stores every chosen entry
 * value in one string joined by a fixed separator. Each time the dialog opens, the flags array is
 * rebuilt from the stored value, and clicks in the dialog update those flags. On a positive close,
 * the checked values other than the "#ALL#" marker go to the change listener and, if it accepts
 * them, are joined and saved. The flags array has to stay as long as the entries, so it is
 * reallocated whenever entries are set.
 */
package com.talratec.android.tracker.views.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MultiSelectListPreference extends ListPreference {

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        CharSequence[] entries = getEntries();
        selectedItems = new boolean[entries != null ? entries.length : 0];
    }

    @Override
    public void setEntries(CharSequence[] newEntries) {
        super.setEntries(newEntries);
        CharSequence[] entries = getEntries();
        selectedItems = new boolean[entries != null ? entries.length : 0];
    }

    public MultiSelectListPreference(Context context) {
        this(context, null);
    }

    /**
     * One flag per entry, indexed like the entries and entry values and shared by the dialog's
     * checkboxes and onDialogClosed.
     */
    private boolean[] selectedItems;

    @Override
    protected void onPrepareDialogBuilder(android.app.AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        // Checked before restoreSelection, which reads entry values by position to set the
        // matching flags.
        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }
        // Flags are cleared and set again from the stored string each time the dialog opens.
        restoreSelection();

        builder.setMultiChoiceItems(entries, selectedItems,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean val) {
                        CharSequence[] entryValues = getEntryValues();
                        // The "#ALL#" entry checks or unchecks every item
                        if (entryValues[which].equals("#ALL#")) {
                            ListView dialogList = ((AlertDialog) dialog).getListView();
                            final int length = dialogList.getCount();
                            for (int i = 0; i < length; i++) {
                                dialogList.setItemChecked(i, val);
                                selectedItems[i] = val;
                            }
                        }
                        // Also records the clicked item itself, which for "#ALL#" repeats the
                        // value the loop already set.
                        selectedItems[which] = val;
                    }
                });
    }

    public static String[] splitValues(CharSequence value) {
        // Null or empty input yields null rather than an empty array, so an empty stored value
        // leaves every box unchecked.
        return value == null || "".equals(value) ? null : ((String) value).split("%#12Separator21#%");
    }

    private void restoreSelection() {
        CharSequence[] entryValues = getEntryValues();
        Arrays.fill(selectedItems, false);
        String[] myValues = splitValues(getValue());
        if (myValues != null) {
            List<String> valueList = Arrays.asList(myValues);
            int entryCount = entryValues.length;

            for (int i = 0; i < entryCount; i++) {
                CharSequence entry = entryValues[i];
                // Matching is by string equality, so a stored value that is not among the entry
                // values is skipped.
                if (valueList.contains(entry)) {
                    selectedItems[i] = true;
                }
            }
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        ArrayList<String> selectedValues = new ArrayList<>();
        CharSequence[] entryValues = getEntryValues();
        // A cancelled dialog saves nothing; any flags it changed are reset from the stored value
        // the next time it opens.
        if (positiveResult && entryValues != null) {
            for (int i = 0; i < entryValues.length; i++) {
                if (selectedItems[i]) {
                    String currentValue = (String) entryValues[i];
                    if (!currentValue.equals("#ALL#")) {
                        selectedValues.add(currentValue);
                    }
                }
            }

            // The listener receives the list of values, not the joined string; returning false
            // leaves the stored value unchanged.
            if (callChangeListener(selectedValues)) {
                String val = joinValues(selectedValues, "%#12Separator21#%");
                setValue(val);
            }
        }
    }

    private static String joinValues(Iterable<? extends Object> pColl, String separator) {
        // Example: ["a", "b"] gives "a", the separator, then "b"; an empty collection gives "",
        // which splitValues reads back as no selection.
        Iterator<? extends Object> oIter = pColl.iterator();
        if (!oIter.hasNext())
            return "";
        StringBuilder oBuilder = new StringBuilder(String.valueOf(oIter.next()));
        while (oIter.hasNext())
            oBuilder.append(separator).append(oIter.next());
        return oBuilder.toString();
    }
}
