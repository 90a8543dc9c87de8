/*
 * Holds one place's state: an owner id, a Nation detail, a title, capacity, level, sequence,
 * score, limit, count, flags and a list of NeighborLink entries, plus an attempt counter and last
 * and selected indexes. The public constructor sets the configuration and resets the counters.
 * Setters later change score, owner, indexes and entityId. Everything except entityId passes
 * through a Parcel field by field.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Place implements Parcelable {
    private long ownerId;
    private int level;
    private int score;
    private int capacity;
    private String title;
    private int flags;
    private Nation detail;
    private ArrayList<NeighborLink> entries = new ArrayList<>();
    private int limit;
    private int count;
    private int sequence;
    private int attempts;
    private int lastIndex;
    private int selectedIndex;
    private long entityId;

    /**
     * reserved is accepted but never stored. A null entries list keeps the empty default, so
     * getEntries does not return null after this constructor.
     */
    public Place(long ownerId, Nation detail, String title, int capacity, int level, int sequence, int score, int limit, int count, int reserved, ArrayList<NeighborLink> entries, int flags) {
        this.ownerId = ownerId;
        this.detail = detail;
        this.title = title;
        this.capacity = capacity;
        this.level = level;
        this.sequence = sequence;
        this.score = score;
        this.limit = limit;
        this.count = count;
        if (entries != null)
            this.entries = entries;
        this.flags = flags;
        // A new place starts with zero attempts, and with lastIndex and selectedIndex at -1, which
        // is below any valid list index.
        attempts = 0;
        lastIndex = -1;
        selectedIndex = -1;
    }

    public int getCount() { return count; }
    public int getLevel() { return level; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order must match Place(Parcel).
        parcel.writeLong(ownerId);
        parcel.writeParcelable(detail, flags);
        parcel.writeString(title);
        parcel.writeInt(capacity);
        parcel.writeInt(level);
        parcel.writeInt(sequence);
        parcel.writeInt(score);
        parcel.writeInt(limit);
        parcel.writeInt(count);
        parcel.writeTypedList(entries);
        // this.flags is needed here because the parameter flags, which holds the Parcel write
        // flags, hides the field.
        parcel.writeInt(this.flags);
        parcel.writeInt(attempts);
        parcel.writeInt(lastIndex);
        parcel.writeInt(selectedIndex);
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    private Place(Parcel in) {
        // Fields are read in the order writeToParcel wrote them. If a read throws, the catch stops
        // there and the remaining fields keep their defaults.
        try {
            ownerId = in.readLong();
            detail = in.readParcelable(Nation.class.getClassLoader());
            title = in.readString();
            capacity = in.readInt();
            level = in.readInt();
            sequence = in.readInt();
            score = in.readInt();
            limit = in.readInt();
            count = in.readInt();
            entries = new ArrayList<>();
            // NeighborLink.CREATOR rebuilds each entry that writeTypedList wrote.
            in.readTypedList(entries, NeighborLink.CREATOR);
            flags = in.readInt();
            attempts = in.readInt();
            lastIndex = in.readInt();
            selectedIndex = in.readInt();
        } catch (Exception e) {}
    }

    public int getSelectedIndex() { return selectedIndex; }
    public int getCapacity() { return capacity; }
    public int getScore() { return score; }
    public int getLimit() { return limit; }
    public int getFlags() { return flags; }
    public long getOwnerId() { return ownerId; }
    public ArrayList<NeighborLink> getEntries() { return entries; }
    public Nation getDetail() { return detail; }
    public String getTitle() { return title; }

    @Override
    public String toString() {
        return detail.getName();
    }

    public void setLastIndex(int value) { lastIndex = value; }
    public void setSelectedIndex(int value) { selectedIndex = value; }
    public void setScore(int value) { score = value; }
    public void setOwnerId(long value) { ownerId = value; }
    /**
     * entityId changes only through setEntityId and is not part of the parcel, so a copy read from
     * one holds 0 here.
     */
    public long getEntityId() { return entityId; }
    public void setEntityId(long value) { entityId = value; }
}
