/*
 * Holds an owner id and a count that can travel in a Parcel. Its only constructor is private and
 * reads the long then the int, in the order writeToParcel writes them, so instances come from
 * CREATOR.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Units of one country stationed in a place: the owner country id and their count.
 */
public class NeighborLink implements Parcelable {
    private long ownerId;
    private int count;

    private NeighborLink(Parcel in) {
        ownerId = in.readLong();
        count = in.readInt();
    }

    public long getOwnerId() { return ownerId; }
    public int getCount() { return count; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(ownerId);
        dest.writeInt(count);
    }

    /**
     * Android finds this field by name; newArray returns an array of the given size holding only
     * nulls.
     */
    public static final Parcelable.Creator<NeighborLink> CREATOR = new Parcelable.Creator<NeighborLink>() {
        public NeighborLink createFromParcel(Parcel in) {
            return new NeighborLink(in);
        }

        public NeighborLink[] newArray(int size) {
            return new NeighborLink[size];
        }
    };
}
