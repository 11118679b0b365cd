package com.talratec.android.tracker.target.observation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Parcel and Serializable book data; -1 in the int fields means not set.
 */
public class ObservationBook implements Parcelable,Serializable {

    private int bookId=-1;
    private int userId=-1;
    private int number=-1;
    private int status=-1;
    private String name=null;
    private String location=null;
    private String comment=null;
    private String species=null;
    private boolean navTarget=false;
    private String description=null;
    private boolean active=true;
    private int version=-1;
    private int latestJulianDay=-1;
    private String server=null;
    private String identifier=null;
    private String mailType=null;

    private Hashtable<String, String> extras = null;
    private SharedPreferences preferences;

    public ObservationBook(){
        extras = new Hashtable<String, String>();
    }

    /**
     * A null source leaves this book unchanged. Extras are cloned so the two books don't share one
     * table, but if the source has none, this book keeps its own.
     */
    public final void copyFrom(ObservationBook obs) {
        if(obs==null)return;

        bookId   = obs.bookId;
        userId   = obs.userId;
        name = obs.name;
        status = obs.status;
        location = obs.location;
        comment = obs.comment;
        number = obs.number;
        species = obs.species;
        active = obs.active;
        navTarget = obs.navTarget;
        if(obs.extras!=null)extras = (Hashtable<String, String>)obs.extras.clone();
        description = obs.description;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change must be made in
     * both.
     */
    private ObservationBook(Parcel src){
        bookId   = src.readInt();
        userId   = src.readInt();
        name = src.readString();
        status = src.readInt();
        location = src.readString();
        comment = src.readString();
        number = src.readInt();
        species = src.readString();
        active = src.readInt()==1;
        navTarget = src.readInt()==1;
        extras = new Hashtable<String, String>();
        int size;
        // The key and value arrays are pre-sized to this count so readStringArray fills them.
        size = src.readInt();
        String[] k = new String[size];
        src.readStringArray(k);
        String[] v = new String[size];
        src.readStringArray(v);
        for (int i=0;i<size;++i){
            extras.put(k[i], v[i]);
        }
        description = src.readString();
    }

    public void writeToParcel(Parcel dest,int flags){

        dest.writeInt(bookId);
        dest.writeInt(userId);
        dest.writeString(name);
        dest.writeInt(status);
        dest.writeString(location);
        dest.writeString(comment);
        dest.writeInt(number);
        dest.writeString(species);
        dest.writeInt(active?1:0);
        dest.writeInt(navTarget?1:0);

        int size;
        // Keys and values are collected in the same pass so index i pairs them again on reading.
        size = extras.size();
        String[] k = new String[size];
        String[] v = new String[size];
        Enumeration<String> em = extras.keys();
        int i=0;
        while(em.hasMoreElements()){
            k[i] = em.nextElement();
            v[i] = extras.get(k[i]);
            ++i;
        }
        dest.writeInt(size);
        dest.writeStringArray(k);
        dest.writeStringArray(v);
        dest.writeString(description);
    }

    public static final Parcelable.Creator<ObservationBook> CREATOR = new Parcelable.Creator() {
            public ObservationBook createFromParcel(Parcel src) {
                return new ObservationBook(src);
            }
            public ObservationBook[] newArray(int size) {
                return new ObservationBook[size];
            }
        };

    public int describeContents(){
        return 0;
    }

    public final void putExtra(String key,String value){
        if(extras==null)extras = new Hashtable<String, String>();
        extras.put(key, value);
    }

    public final Hashtable<String, String> getExtras(){
        return extras;
    }

    public final int        getBookId(){return bookId;}
    public final int        getUserId(){return userId;}
    public final String     getName(){return name;}
    public final int        getStatus(){return status;}
    public final String     getLocation(){return location;}
    public final String     getComment(){return comment;}
    public final String     getSpecies(){return species;}

    public final void       setBookId(int value ){ bookId = value;}
    public final void       setUserId(int value ){ userId = value;}
    public final void       setName(String value ){ name = value;}
    public final void       setStatus(int value ){ status = value;}
    public final void       setLocation(String value ){ location = value;}
    public final void       setComment(String value ){ comment = value;}
    public final void       setNumber(int value ){ number = value;}
    public final void       setSpecies(String value ){ species = value;}
    /** The CSV task id is the book id. */
    public final void       setTaskId(int value ){ bookId = value;}
    public final void       setRecorderTaskId(int value ){ status = value;}
    public final void       setVersion(int value ){ version = value;}
    public final void       setServer(String value ){ server = value;}
    public final void       setIdentifier(String value ){ identifier = value;}
    public final void       setLatestJulianDay(int value ){ latestJulianDay = value;}
    public final void       setMailType(String value ){ mailType = value;}
    public final void       putValue(String key,String value){ putExtra(key, value);}

    /**
     * Stored per book id in shared preferences, so books with equal ids share one setting.
     */
    public final void saveShowOnMap(boolean onOff,Context context) {
        if(preferences==null)preferences=context.getSharedPreferences("GeneralPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("showBookOnMap_"+bookId, onOff);
        editor.apply();
    }

    public final boolean isShowOnMap(Context context) {
        if(preferences==null)preferences=context.getSharedPreferences("GeneralPreferences",Context.MODE_PRIVATE);
        // Defaults to shown when nothing has been saved for this id.
        return preferences.getBoolean("showBookOnMap_"+bookId,true);
    }

    public final void setNavTarget(boolean value){
        navTarget = value;
    }

    public final boolean isNavTarget(){
        return navTarget;
    }

    public final void setDescription(String value){
        description = value;
    }

    public final String getDescription(){
        return description;
    }

}
