package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable province holding its id, name, flag data, flag source and code.
 */
public class Province implements Parcelable{
	private String name;
	private String code;
	private String flagData;
	private int flagSource;
	private long id;
	
	public Province(long id, String name, String flagData, int flagSource, String code) {
		super();
		this.id = id;
		this.name = name;
		this.flagData = flagData;
		this.flagSource = flagSource;
		this.code = code;
	}
	
	/**
	 * Reads id, name, flag data, flag source and code in the order writeToParcel writes them. There is no
	 * try/catch here, unlike the sibling classes, so read errors reach the caller.
	 */
	private Province(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
		this.flagData = in.readString();
		this.flagSource = in.readInt();
		this.code = in.readString();
	}


	public int getFlagSource() {
		return flagSource;
	}


	public long getId() {
		return id;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	public String getName() {
		return name;
	}
	
	public String getCode() {
		return code;
	}
	

	public String getFlagData() {
		return flagData;
	}

	@Override
	public String toString() {
		// Returns only the name, so list views show it.
		return this.name;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(flagData);
		dest.writeInt(flagSource);
		dest.writeString(code);
	}

	public static final Parcelable.Creator<Province> CREATOR = new Parcelable.Creator<Province>() {
		public Province createFromParcel(Parcel in) {
			return new Province(in);
		}

		public Province[] newArray(int size) {
			return new Province[size];
		}
	};
}
