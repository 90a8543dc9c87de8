package eu.valriza.game.northamericamap.dialogs;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

////////////////////////////////////////////////////////////////////////////////
//                                                                            //
// CLASS Country                                                              //
// Description: This class holds information about one country                //
//                                                                            //
////////////////////////////////////////////////////////////////////////////////

/**
 * A row of CountryFilterDialog. It is also the SelectionResult (value = country code) that the dialog
 * posts with message 30.
 */
public class Country extends SelectionResult {

    ///////////////////
    // GLOBALS ///////
    /////////////////
    private long id = 0;            // country id
    private String code = null;     // country code
    private String name = null;     // country name
    /**
     * CountryFilterDialog uses type 9 to mean "all types", so 9 must not be used as a real type.
     */
    private int type = 0;           // country type (0 - system country, 1 - user country)
    private int rank = 0;           // country rank
    private String note = null;     // note text for user defined country flag
    /**
     * CountryFilterDialog compares this by equality with the single-bit values 1, 2, 4, 8, 16, 32.
     * 0 or below is treated as no filter there.
     */
    private int continent = 0;      // continent
    private Drawable flag = null;   // small flag
    private Drawable thumbnail = null;  // big flag

    /**
     * CREATOR rebuilds a Country from the parcel constructor. The drawables are not read from the
     * parcel, so a rebuilt Country starts without flag or thumbnail.
     */
    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {

        @Override
        public Country createFromParcel(Parcel source) {
            return new Country(source);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }

    };

    /**
     * Computed constructor
     *
     * @param id (country id)
     * @param code (country code)
     * @param name (country name)
     * @param type (country type)
     * @param rank (country rank)
     * @param note (country note)
     * @param continent (country continent code)
     */
    public Country(long id, String code, String name, int type, int rank, String note, int continent) {
        super(code);
        this.id = id;
        this.code = code;
        this.name = name;
        this.type = type;
        this.rank = rank;
        this.note = note;
        this.continent = continent;
        // The drawables start empty. FlagListAdapter fills them in the background and may clear
        // the thumbnail again in memory-saving mode.
        this.flag = null;
        this.thumbnail = null;
    }

    /**
     * Parcel constructor
     *
     * @param source (Parcel holding assigned data)
     */
    private Country(Parcel source) {
        super(null);
        try {
            // Fields are read in the order id, code, name, type, rank, note, continent. Whatever
            // writes the parcel must write them in that same order. If a read fails, the remaining
            // fields keep their defaults.
            this.id = source.readLong();
            this.code = source.readString();
            this.name = source.readString();
            this.type = source.readInt();
            this.rank = source.readInt();
            this.note = source.readString();
            this.continent = source.readInt();
        }
        catch (Exception e) {
        }
    }

    /**
     * Get country code
     * @return (String)
     */
    public String getCode() {
        return code;
    }

    /**
     * Get continent
     * @return (Continent)
     */
    public int getContinent() {
        return continent;
    }

    /**
     * Get country note
     * @return (String)
     */
    public String getNote() {
        return note;
    }

    /**
     * Get country rank
     * @return (int)
     */
    public int getRank() {
        return rank;
    }

    /**
     * Get country flag
     * @return (Drawable)
     */
    public Drawable getFlag() {
        return flag;
    }

    /**
     * Get country thumbnail
     * @return (Drawable)
     */
    public Drawable getThumbnail() {
        return thumbnail;
    }

    /**
     * Get country ID
     * @return (long)
     */
    public long getId() {
        return this.id;
    }

    /**
     * Get country name
     * @return (String)
     */
    public String getName() {
        return this.name;
    }

    /**
     * Get country type
     * @return (int)
     */
    public int getType() {
        return this.type;
    }

    /**
     * Set country flag
     * @param flag (Drawable)
     */
    public void setFlag(Drawable flag) {
        this.flag = flag;
    }

    /**
     * Set country thumbnail
     * @param thumbnail (Drawable)
     */
    public void setThumbnail(Drawable thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Return string representation of current Country object
     * @return (String)
     */
    @Override
    public String toString() {
        // toString returns the name as is, so it is null when the name is null.
        return this.getName();
    }

}
