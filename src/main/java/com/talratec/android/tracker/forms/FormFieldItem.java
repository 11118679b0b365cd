/*
 * Represents one choice of a form field, with its stored value, shown label, selected marker and
 * position. It copies these four values through a Parcel in the same order in which the Parcel
 * constructor reads them back.
 */
package com.talratec.android.tracker.forms;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class FormFieldItem implements Parcelable, Serializable {
	
	private String value = null;
	private String label = null;
	/**
	 * Starts at -1. select sets it to 1, and nothing here sets it back.
	 */
	private int selected = -1;
	private int position = -1;
	
	public FormFieldItem() { }
	
	public FormFieldItem(Parcel in) {
		value = in.readString();
		label = in.readString();
		selected = in.readInt();
		position = in.readInt();
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void select() {
		selected = 1;
	}
	
	/**
	 * Stored as given; nothing in this class checks it against the item's index in its list.
	 */
	public void setPosition(int pos) {
		position = pos;
	}
	
	public static final Parcelable.Creator<FormFieldItem> CREATOR
	= new Parcelable.Creator<FormFieldItem>() {
		public FormFieldItem createFromParcel(Parcel in) {
			return new FormFieldItem(in);
		}
		
		public FormFieldItem[] newArray(int size) {
			return new FormFieldItem[size];
		}
	};
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(value);
		out.writeString(label);
		out.writeInt(selected);
		out.writeInt(position);
				
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

}
