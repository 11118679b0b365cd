package com.talratec.android.tracker.target.observation;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Parcelable submittal record; -1 in the int fields means not set.
 */
public class SubmittalData implements Parcelable,Serializable{

    private int submittalId=-1;
    private int userId=-1;
    private int bookId=-1;
    private int quantity=-1;
    private int weight=-1;
    private int finished=-1;

    private Hashtable<String, String> extras = null;

    public SubmittalData(){
        extras = new Hashtable<String, String>();
    }


    /**
     * Argument order is id, user, book, finished, quantity, not the field order.
     */
    public SubmittalData(int id,int u,int b,int f,int q){//submittalId,userId,bookId,finished,quantity
        submittalId = id;
        userId = u;
        bookId = b;
        quantity = q;
        finished = f;
        extras = new Hashtable<String, String>();
    }

    /**
     * Must mirror writeToParcel: four ints, then the count, keys and values.
     */
    public SubmittalData(Parcel src){
        submittalId = src.readInt();
        userId = src.readInt();
        bookId = src.readInt();
        quantity = src.readInt();
        extras = new Hashtable<String, String>();
        int size;
        size = src.readInt();
        String[] k = new String[size];
        src.readStringArray(k);
        String[] v = new String[size];
        src.readStringArray(v);
        for (int i=0;i<size;++i){
            extras.put(k[i], v[i]);
        }
    }

    /**
     * A null source is ignored; extras are cloned so the copies stay independent.
     */
    public final void copyFrom(SubmittalData obs) {
        if (obs == null) return;

        submittalId = obs.submittalId;
        userId = obs.userId;
        bookId = obs.bookId;
        quantity = obs.quantity;
        if (obs.extras != null) extras = (Hashtable<String, String>) obs.extras.clone();
    }

    /**
     * "id", "userid" and "bookid" are parsed as ints and throw on non-numeric text; other keys go
     * into extras.
     */
    public final void setValue(String key,String value){
        if(key.equals("id"))                submittalId = Integer.parseInt(value);
        else if(key.equals("userid"))       userId = Integer.parseInt(value);
        else if(key.equals("bookid"))       bookId = Integer.parseInt(value);
        else                                extras.put(key, value);
    }
    /**
     * Reads only extras, so "id", "userid" and "bookid" are not returned here.
     */
    public final String getValue(String key){
        return extras.get(key);
    }

    public final void setWeight(int value ){  weight = value; }
    public final void markFinished(){ finished = 1; }
    public final int getFinished(){ return finished;}
    public final int getWeight(){ return weight;}
    public final void setSubmittalId(int value ){  submittalId = value; }
    public final void setUserId(int value ){ userId = value; }
    public final void setBookId(int value ){  bookId = value; }
    public final Hashtable<String, String> getExtras(){ return extras; }
    public final Hashtable<String, String> getValues(){ return extras; }
    public final Hashtable<String, String> getAttributes(){ return extras; }
    public final void putValue(String key,String value){ extras.put(key, value); }
    public final String getTerms(){ return extras.get("terms"); }
    /** The server's id for the sent submittal; once set, it is not sent again. */
    public final void markSubmitted(int id){ submittalId = id; }
    public final int        getObservationId(){ return submittalId;}
    public final int        getId(){ return submittalId;}
    /** The form id is kept in quantity (column submittal_form_id). */
    public final int        getFormId(){ return quantity;}
    public final int        getStatus(){ return quantity;}

    public final int        getSubmittalId(){ return submittalId;}
    public final int        getUserId(){ return userId;}
    public final int        getBookId(){ return bookId;}
    public final void       setQuantity(int value ){  quantity = value; }
    public final int        getQuantity(){return quantity;}


    /**
     * Field order here is the contract for the Parcel constructor.
     */
    public void writeToParcel(Parcel dest,int flags){
        dest.writeInt(submittalId);
        dest.writeInt(userId);
        dest.writeInt(bookId);
        dest.writeInt(quantity);
        int size;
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
    }

    public int describeContents(){
        return 0;
    }
    public static final Parcelable.Creator<SubmittalData> CREATOR = new Parcelable.Creator() {
            public SubmittalData createFromParcel(Parcel src) {
                return new SubmittalData(src);
            }
            public SubmittalData[] newArray(int size) {
                return new SubmittalData[size];
            }
        };
}
