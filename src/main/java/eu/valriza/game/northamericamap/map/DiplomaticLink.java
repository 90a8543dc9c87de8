/*
 * Carries one country's diplomatic relation, with its level, strength and status, across Android
 * parcels. writeToParcel and the private Parcel constructor must keep the same order: country,
 * level, strength, then the status as its integer value. fromValue maps that integer back to a
 * status.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

public class DiplomaticLink implements Parcelable {
	private CountryStats country;
	private int level;
	private int strength;
	private DiplomaticStatus status;

	public DiplomaticLink(CountryStats country, int level, int strength,
			DiplomaticStatus status) {
		super();
		this.country = country;
		this.level = level;
		this.strength = strength;
		this.status = status;
	}

	/**
	 * If a read throws, the fields read so far are kept and the rest stay at their defaults.
	 */
	private DiplomaticLink(Parcel in) {
		try {
			this.country = in.readParcelable(CountryStats.class
					.getClassLoader());
			this.level = in.readInt();
			this.strength = in.readInt();
			this.status = DiplomaticStatus.fromValue(in
					.readInt());
		} catch (Exception e) {

		}
	}

	public CountryStats getCountry() {
		return country;
	}

	public DiplomaticStatus getStatus() {
		return status;
	}

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public String toString() {
		// The status prints through DiplomaticStatus.toString, which gives its number, so an
		// alliance shows as the country name followed by "^7".
		return country.getDetail().getName() + "^" + status;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(country, flags);
		dest.writeInt(level);
		dest.writeInt(strength);
		dest.writeInt(status.getValue());
	}

	public static final Parcelable.Creator<DiplomaticLink> CREATOR = new Parcelable.Creator<DiplomaticLink>() {
		public DiplomaticLink createFromParcel(Parcel in) {
			return new DiplomaticLink(in);
		}

		public DiplomaticLink[] newArray(int size) {
			return new DiplomaticLink[size];
		}
	};
}
