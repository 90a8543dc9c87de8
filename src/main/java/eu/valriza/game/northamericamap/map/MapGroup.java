/*
 * Groups Nation items under a Nation header and carries both through a Parcel. addItem appends
 * items in call order. getItems hands out the live list, so changes the caller makes show up in
 * the group and in what gets parcelled. toString returns the header's name.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MapGroup implements Parcelable {
    private Nation header;

    public MapGroup(Nation title) {
        header = title;
    }

    private ArrayList<Nation> items = new ArrayList<>();
    public void addItem(Nation nation) {
        items.add(nation);
    }
    public ArrayList<Nation> getItems() {
        return items;
    }
    public Nation getHeader() {
        return header;
    }

    @Override
    public String toString() {
        return header.getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(header, flags);
        parcel.writeTypedList(items);
    }

    public static final Creator<MapGroup> CREATOR = new Creator<MapGroup>() {
        @Override
        public MapGroup createFromParcel(Parcel in) {
            return new MapGroup(in);
        }

        @Override
        public MapGroup[] newArray(int size) {
            return new MapGroup[size];
        }
    };

    private MapGroup(Parcel in) {
        try {
            header = in.readParcelable(Nation.class.getClassLoader());
            items = new ArrayList<>();
            // Rebuilds the items with Nation.CREATOR, in the order writeTypedList stored them.
            in.readTypedList(items, Nation.CREATOR);
        } catch (Exception e) {}
    }
}
