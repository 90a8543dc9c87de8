/*
 * Pairs a Province with a double weight and carries both through an Android Parcel, writing the
 * place and then the weight and reading them back in that same order.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

public class MapPlaceEntry implements Parcelable {

    private Province place;
    private double weight;

    private MapPlaceEntry(Parcel in){
        // A failed read is swallowed, leaving place null and weight 0.0; toString would then throw
        // on the null place.
        try {
            place = in.readParcelable(Province.class.getClassLoader());
            weight = in.readDouble();
        } catch (Exception e){}
    }

    public MapPlaceEntry(Province place, double doubleValue) {
        this.place = place;
        this.weight = doubleValue;
    }

    @Override
    public String toString() {
        // Shows only the place's name; the weight is left out.
        return place.getName();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(place, flags);
        dest.writeDouble(weight);
    }

    public static final Parcelable.Creator<MapPlaceEntry> CREATOR = new Parcelable.Creator<MapPlaceEntry>() {

        public MapPlaceEntry createFromParcel(Parcel source) {
            return new MapPlaceEntry(source);
        }

        public MapPlaceEntry[] newArray(int size) {
            return new MapPlaceEntry[size];
        }
    };
}
