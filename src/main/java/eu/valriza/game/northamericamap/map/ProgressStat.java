/*
 * Tracks the progress of one named statistic, identified by key, as a current value against a
 * total. The constructor sets current but starts total at 0, so the total must be supplied later
 * through setTotal. Both values can still change after creation. Parcels carry key, name,
 * description, current and total, in that order both ways.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

import eu.valriza.game.northamericamap.tools.AppUtils;

public class ProgressStat implements Parcelable {
	private int total;
	private int current;
	private String description;
	private String name;
	private String key;
	
	/**
	 * If a read throws, the fields read so far are kept and the rest stay null or 0.
	 */
	private ProgressStat(Parcel in) {
		try {
			key = in.readString();
			name = in.readString();
			description = in.readString();
			current = in.readInt();
			total = in.readInt();
		} catch (Exception e) {

		}
	}

	public ProgressStat(String key, String name, String description,
			int current) {
		super();
		this.key = key;
		this.name = name;
		this.description = description;
		this.current = current;
		this.total = 0;
	}

	public int getTotal() {
		return total;
	}

	public int getCurrent() {
		return current;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getKey() {
		return key;
	}

	public void setTotal(int val) {
		this.total = val;
	}

	public void setCurrent(int val) {
		this.current = val;
	}

	@Override
	public String toString()
	{
		// Reads as name = current/total; until setTotal is called, the total part is 0.
		return name + " = " + AppUtils.intToString(current) + "/" + AppUtils.intToString(total);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeInt(current);
		dest.writeInt(total);
	}

	public static final Parcelable.Creator<ProgressStat> CREATOR = new Parcelable.Creator<ProgressStat>() {
		public ProgressStat createFromParcel(Parcel in) {
			return new ProgressStat(in);
		}

		public ProgressStat[] newArray(int size) {
			return new ProgressStat[size];
		}
	};

}
