/*
 * Describes one input of a form: its name, label, entered and default values, edit mode, numeric
 * limits, required and visible flags, and an optional list of FormFieldItem choices. Setters fill
 * it before use. writeToParcel and the Parcel constructor copy every field except viewId in one
 * fixed order, so a new field must be added at the same position in both. Child items are written
 * with writeTypedList and read back through FormFieldItem.CREATOR.
 */
package com.talratec.android.tracker.forms;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class FormField implements Parcelable, Serializable {
	
	private String name = null;
	private String label = null;
	private String value = null;
	private String hint = null;
	private String defaultValue = "";
	private String placeholder = null;
	private String editMode = null;
	private String displayValue = null;
	private int inputType = -1;
	
	/**
	 * These limits start at -1 and change only through their setters or unparcelling; nothing here
	 * compares a value against them.
	 */
	private int minLength = -1;
	private int maxValue = -1;
	private int precision = -1;
	private int step = -1;
	private int maxLength = -1;
	private int order = 0;
	
	private boolean required = false;
	private boolean visible = true;
	
	private ArrayList<FormFieldItem> items = null;
	
	/**
	 * Id of the view a form screen rendered for this field; set at render time, not parcelled.
	 */
	private int viewId = -1;
	
	public void setInputType(int type) {
		inputType = type;
	}
	
	public int getInputType() {
		return inputType;
	}
	
	/**
	 * Creates the list on first use. With first set, the item goes to index 0 and pushes existing
	 * items back, e.g. adding C first to [A, B] gives [C, A, B].
	 */
	public void addItem(FormFieldItem item, boolean first) {
		if(items == null) {
			items = new ArrayList<FormFieldItem>();
		}
		
		if(first) {
			items.add(0, item);
			
		} else {
			items.add(item);
		}
	}
	
	public ArrayList<FormFieldItem> getItems() {
		return items;
	}
	
	public void setRequired(boolean required) {
		this.required = required;
	}
	
	public boolean isRequired() {
		return required;
	}

	public void setPrecision(int i) {
		precision = i;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setViewId(int viewId) {
		this.viewId = viewId;
	}
	
	public int getViewId() {
		return viewId;
	}
	
	public void setMinLength(int length) {
		minLength = length;
	}
	
	public void setMaxValue(int n) {
		maxValue = n;
	}
	
	public void setStep(int n) {
		step = n;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setHint(String hint) {
		this.hint = hint;
	}
	
	public void setDefaultValue(String value) {
		defaultValue = value;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}
	
	public void setEditMode(String mode) {
		editMode = mode;
	}
	
	public String getEditMode() {
		return editMode;
	}
	
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	
	public int getMaxLength() {
		return maxLength;
	}
	
	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}
	
	/**
	 * Falls back to defaultValue when no display value was set. That default is an empty string
	 * unless setDefaultValue or unparcelling replaced it, possibly with null.
	 */
	public String getDisplayValue() {
		if(displayValue != null) {
			return displayValue;
			
		}
		
		return defaultValue;
	}
	
	public void hide() {
		visible = false;
	}
	
	public boolean isEditable() {
		// Editable unless editMode equals noedit in any letter case: NoEdit is not editable, while
		// a null mode or any other text is.
		return ((editMode == null || editMode.equalsIgnoreCase("noedit") != true));
	}
	
	public static final Parcelable.Creator<FormField> CREATOR
	= new Parcelable.Creator<FormField>() {
		public FormField createFromParcel(Parcel in) {
			return new FormField(in);
		}
		
		public FormField[] newArray(int size) {
			return new FormField[size];
		}
	};
	
	public FormField() {	}
	
	public FormField(Parcel in) {
		name = in.readString();
		label = in.readString();
		value = in.readString();
		hint = in.readString();
		defaultValue = in.readString();
		placeholder = in.readString();
		editMode = in.readString();
		displayValue = in.readString();
		inputType = in.readInt();
		minLength = in.readInt();
		maxValue = in.readInt();
		precision = in.readInt();
		step = in.readInt();
		maxLength = in.readInt();
		order = in.readInt();
		// Booleans travel as ints: 1 reads as true and any other value as false, matching the 1 or
		// 0 written by writeToParcel.
		required = in.readInt() == 1;
		visible = in.readInt() == 1;
		// A fresh list is created before reading, so getItems is non-null after unparcelling even
		// for a field that was built without items.
		items = new ArrayList<FormFieldItem>();
		
		in.readTypedList(items, FormFieldItem.CREATOR);
		
	}
	
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(label);
		out.writeString(value);
		out.writeString(hint);
		out.writeString(defaultValue);
		out.writeString(placeholder);
		out.writeString(editMode);
		out.writeString(displayValue);
		out.writeInt(inputType);
		out.writeInt(minLength);
		out.writeInt(maxValue);
		out.writeInt(precision);
		out.writeInt(step);
		out.writeInt(maxLength);
		out.writeInt(order);
		out.writeInt(required ? 1 : 0);
		out.writeInt(visible ? 1 : 0);
		out.writeTypedList(items);
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
}
