/*
 * Holds a numeric code with its display text and carries both through an Android Parcel.
 * writeToParcel stores code then text, and the private Parcel constructor reads them back in that
 * same order. toString returns only the text.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

public class Caption implements Parcelable {
    private long code;
    private String text;

    public Caption(long code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getText() { return text; }
    public long getCode() { return code; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(code);
        parcel.writeString(text);
    }

    public static final Creator<Caption> CREATOR = new Creator<Caption>() {
        @Override
        public Caption createFromParcel(Parcel in) {
            return new Caption(in);
        }

        @Override
        public Caption[] newArray(int size) {
            return new Caption[size];
        }
    };

    private Caption(Parcel in) {
        // If a read throws, the empty catch ends reading there and any field not yet read keeps
        // its default of 0 or null.
        try {
            code = in.readLong();
            text = in.readString();
        } catch (Exception e) {}
    }

    @Override
    public String toString() {
        return text;
    }
}
