/*
 * Holds one province's identity, its country, where its flag image comes from and a continent
 * value, all fixed at construction, plus two drawables that start null and are filled in later
 * through the setters. The Parcel constructor and CREATOR rebuild only the fixed fields from a
 * Parcel; the drawables are never read from it.
 */
package eu.valriza.game.northamericamap.dialogs;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class Province
{
    private long      id;
    private String    abbreviation;
    private String    name;
    private String    countryName;
    private long      countryId;
    /**
     * Selects the flag source: 0 means resourceId names a drawable resource, and any other value
     * means the flag comes from a stored bitmap or is rendered from imageUrl.
     */
    private int       imageSource;
    private int       resourceId;
    private String    imageUrl;
    private int       continentMask;
    /**
     * Cached flag images at two sizes; they stay null until set, and while either is null the
     * adapter queues a new load.
     */
    private Drawable  thumbDrawable;
    private Drawable  fullDrawable;

    public Province(long id, String abbreviation, String name, String countryName, long countryId, int imageSource, int resourceId, String imageUrl, int continentMask)
    {
        this.id = id;
        this.abbreviation = abbreviation;
        this.name = name;
        this.countryName = countryName;
        this.countryId = countryId;
        this.imageSource = imageSource;
        this.resourceId = resourceId;
        this.imageUrl = imageUrl;
        this.continentMask = continentMask;
        this.thumbDrawable = null;
        this.fullDrawable = null;
    }

    /**
     * Fields are read in the order they are declared, so whatever writes the Parcel must use the
     * same order. If a read throws, the exception is swallowed and the later fields keep their
     * defaults (0 or null).
     */
    private Province(Parcel in)
    {
        try
        {
            id = in.readLong();
            abbreviation = in.readString();
            name = in.readString();
            countryName = in.readString();
            countryId = in.readLong();
            imageSource = in.readInt();
            resourceId = in.readInt();
            imageUrl = in.readString();
            continentMask = in.readInt();
        }

        catch (Exception e)
        {
        }
    }

    @Override
    public String toString()
    {
        return getName();
    }

    public String getAbbreviation()
    {
        return abbreviation;
    }

    public int getContinentMask()
    {
        return continentMask;
    }

    public String getCountryName()
    {
        return countryName;
    }

    public long getCountryId()
    {
        return countryId;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public int getResourceId()
    {
        return resourceId;
    }

    public Drawable getThumbDrawable()
    {
        return this.thumbDrawable;
    }

    public Drawable getFullDrawable()
    {
        return this.fullDrawable;
    }

    public String getName()
    {
        return this.name;
    }

    public long getId()
    {
        return this.id;
    }

    public int getImageSource()
    {
        return this.imageSource;
    }

    public void setThumbDrawable(Drawable thumbDrawable)
    {
        this.thumbDrawable = thumbDrawable;
    }

    public void setFullDrawable(Drawable fullDrawable)
    {
        this.fullDrawable = fullDrawable;
    }

    /**
     * Rebuilds a Province through the private Parcel constructor; newArray returns an array filled
     * with nulls.
     */
    public static final Parcelable.Creator<Province> CREATOR = new Parcelable.Creator<Province>()
    {
        @Override
        public Province createFromParcel(Parcel parcel)
        {
            return new Province(parcel);
        }

        @Override
        public Province[] newArray(int size)
        {
            return new Province[size];
        }
    };
}
