/*
 * Holds a nation's id, name and code. A Nation can be copied from another one or sent through
 * Android parcels in the order id, name, code.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

public class Nation implements Parcelable {

	private long id;
	private String name;
	private String code;

	private Nation(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
		this.code = in.readString();
	}

	/**
	 * Arguments come as id, code, name, unlike the field and parcel order, so callers must pass
	 * the code before the name.
	 */
	public Nation(long id, String code, String name) {
		this.id = id;
		this.name = name;
		this.code = code;
	}

	/**
	 * Builds a separate Nation with the three values read through rn's getters.
	 */
	public Nation(Nation rn) {
		this.id = rn.getId();
		this.name = rn.getName();
		this.code = rn.getCode();
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(code);
	}

	public static final Parcelable.Creator<Nation> CREATOR = new Parcelable.Creator<Nation>() {
		public Nation createFromParcel(Parcel in) {
			return new Nation(in);
		}

		public Nation[] newArray(int size) {
			return new Nation[size];
		}
	};
}
