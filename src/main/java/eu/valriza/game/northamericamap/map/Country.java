/*
 * Carries the facts about one country: name, code, population, capital, currency, continent,
 * founding year, area, a MapPoint centroid and a list of NationScore sub-regions. All of it moves
 * through an Android Parcel. writeToParcel and the private Parcel constructor must visit the
 * fields in the same order, because a Parcel holds values by position and has no keys.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Country implements Parcelable {
    private String name;
    private String code;
    private long population;
    private String capital;
    private String currency;
    private String continent;
    private int founded;
    private int area;
    private MapPoint centroid;
    /**
     * Starts empty, and neither constructor takes sub-regions. Outside a parcel round trip the
     * list stays as created, since nothing in this class adds to it.
     */
    private ArrayList<NationScore> subRegions = new ArrayList<>();

    public Country(String name, String code, long population, String capital, String currency, String continent, int founded, int area, MapPoint centroid) {
        this.name = name;
        this.code = code;
        this.population = population;
        this.capital = capital;
        this.currency = currency;
        this.continent = continent;
        this.founded = founded;
        this.area = area;
        this.centroid = centroid;
        subRegions = new ArrayList<>();
    }

    public String getName() { return name; }

    public String getContinent() { return continent; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(code);
        parcel.writeLong(population);
        parcel.writeString(capital);
        parcel.writeString(currency);
        parcel.writeString(continent);
        parcel.writeInt(founded);
        parcel.writeInt(area);
        // writeParcelable also stores the centroid's class name, which readParcelable needs to
        // rebuild it. A null centroid is written as null.
        parcel.writeParcelable(centroid, flags);
        parcel.writeTypedList(subRegions);
    }

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    private Country(Parcel in) {
        // If any read throws, the empty catch stops reading there. Later fields keep their
        // defaults, and subRegions keeps the empty list from its initializer.
        try {
            name = in.readString();
            code = in.readString();
            population = in.readLong();
            capital = in.readString();
            currency = in.readString();
            continent = in.readString();
            founded = in.readInt();
            area = in.readInt();
            // The MapPoint class loader lets readParcelable resolve the class name that
            // writeParcelable stored.
            centroid = in.readParcelable(MapPoint.class.getClassLoader());
            subRegions = new ArrayList<>();
            // Fills the fresh list through NationScore.CREATOR, in the order writeTypedList wrote
            // the items.
            in.readTypedList(subRegions, NationScore.CREATOR);
        } catch (Exception e) {}
    }

    public long getPopulation() { return population; }
    public int getArea() { return area; }
    public String getCapital() { return capital; }
    public String getCurrency() { return currency; }
    public MapPoint getCentroid() { return centroid; }
    public int getFounded() { return founded; }

    @Override
    public String toString() {
        return name;
    }
}
