/*
 * Holds a form's header texts, status, completion stage and an ordered list of FormField entries,
 * and passes them between components as a Parcelable. Fields are appended through addField. The
 * Parcel constructor must read the six values in the same order that writeToParcel writes them.
 */
package com.talratec.android.tracker.forms;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class Form implements Parcelable, Serializable {
	
	/**
	 * Created lazily by addField, so getFields returns null on a newly constructed form with no
	 * fields. After unparcelling it always returns a list, and callers get this live list, not a
	 * copy.
	 */
	private ArrayList<FormField> fields;
	
	private int status = -1;
	private String title = null;
	private String description = null;
	private String note = null;
	/**
	 * Starts at 1. Apart from unparcelling, only markCompleted changes it, setting it to 2.
	 */
	private int stage = 1;
	
	
	public void addField(FormField field) {
		if(field == null) {
			return;
		}
		
		if(fields == null) {
			fields = new ArrayList<FormField>();
		}
		
		fields.add(field);
	}
	
	public ArrayList<FormField> getFields() {
		return fields;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getStatus() {
		return status;
	}
	
	public static final Parcelable.Creator<Form> CREATOR
	= new Parcelable.Creator<Form>() {
		public Form createFromParcel(Parcel in) {
			return new Form(in);
		}
		
		public Form[] newArray(int size) {
			return new Form[size];
		}
	};
	
	public Form(){}
	
	private Form(Parcel in) {
		status = in.readInt();
		title = in.readString();
		description = in.readString();
		note = in.readString();
		
		// The list is created before reading so that readTypedList has a target to fill.
		fields = new ArrayList<FormField>();
		in.readTypedList(fields, FormField.CREATOR);
		
		stage = in.readInt();
	}
	
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(status);
		out.writeString(title);
		out.writeString(description);
		out.writeString(note);
		out.writeTypedList(fields);
		out.writeInt(stage);
	}
	
	public int getStage() {
		return stage;
	}
	
	public void markCompleted(){
		stage = 2;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

}
