/*
 * Holds one consent message with its title, body, type id and its shown, accepted and mandatory
 * flags, and carries them across Android Parcels. writeToParcel and the private Parcel constructor
 * must keep the same field order. Several accessor names read or write the same accepted flag.
 */
package com.talratec.android.tracker.msg;

import android.os.Parcel;
import android.os.Parcelable;

public class GDPRMessage implements Parcelable {
    /**
     * Android uses CREATOR to rebuild instances; it goes through the package constructor, which
     * passes the parcel on to the private one.
     */
    public static final Creator<GDPRMessage> CREATOR = new Creator() {
        @Override
        public final Object[] newArray(int size) {
            return new GDPRMessage[size];
        }

        @Override
        public final Object createFromParcel(Parcel in) {
            return new GDPRMessage(in, (byte) 0);
        }
    };
    private String body = null;
    private String title = null;
    private boolean shown = false;
    private boolean accepted = false;
    private boolean mandatory = false;
    private int messageType = -1;

    /**
     * The byte argument is ignored; it only gives this constructor a signature distinct from the
     * private one.
     */
    GDPRMessage(Parcel dest, byte flags) {
        this(dest);
    }

    /**
     * Must read in the exact order writeToParcel writes: body, title, shown, accepted, type,
     * mandatory.
     */
    private GDPRMessage(Parcel src) {
        body = src.readString();
        title = src.readString();
        shown = src.readByte() != 0;
        accepted = src.readByte() != 0;
        messageType = src.readInt();
        mandatory = src.readByte() != 0;
    }

    public GDPRMessage(String title, String body, int type, boolean mandatory) {
        this.body = body;
        this.title = title;
        messageType = type;
        this.mandatory = mandatory;
    }

    /**
     * Takes a boxed Boolean, so passing null throws NullPointerException when it is unboxed into
     * the primitive field.
     */
    public final void setAccepted(Boolean status) {
        accepted = status;
    }

    public final void setPermission(Boolean status) { accepted = status; }

    public final void setConfirmed(Boolean status) { accepted = status; }

    public final boolean getPermission() { return accepted; }

    public final boolean isAgreed() { return accepted; }

    public final String getName() { return title; }

    public final boolean isMandatory() {
        return mandatory;
    }

    public final boolean isAccepted() {
        return accepted;
    }

    public final String getDescription() {
        return body;
    }

    public final String getTitle() {
        return title;
    }

    public final void setShown(boolean x) {
        shown = x;
    }

    public final boolean isShown() {
        return shown;
    }

    public final int getId() {
        return messageType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as single bytes, 1 or 0, and read back as true for any nonzero
        // byte.
        dest.writeString(body);
        dest.writeString(title);
        dest.writeByte((byte) (shown ? 1 : 0));
        dest.writeByte((byte) (accepted ? 1 : 0));
        dest.writeInt(messageType);
        dest.writeByte((byte) (mandatory ? 1 : 0));
    }
}
