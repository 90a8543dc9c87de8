/*
 * Pairs a level with an id and passes them through Android parcels. The level is written as an
 * int, then the id as a long, and the private Parcel constructor reads them back in that order.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

import eu.valriza.game.northamericamap.tools.AppUtils;

public class Milestone implements Parcelable {
	private int level;
	private long id;

	public Milestone(int level, long id) {
		super();
		this.level = level;
		this.id = id;
	}

	private Milestone(Parcel in) {
		try {
			this.level = in.readInt();
			this.id = in.readLong();
		} catch (Exception e) {

		}
	}

	public int getLevel() {
		return level;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		// Only the level appears, so two milestones with equal levels but different ids print
		// alike.
		return AppUtils.intToString(level);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(level);
		dest.writeLong(id);
	}

	public static final Parcelable.Creator<Milestone> CREATOR = new Parcelable.Creator<Milestone>() {
		public Milestone createFromParcel(Parcel in) {
			return new Milestone(in);
		}

		public Milestone[] newArray(int size) {
			return new Milestone[size];
		}
	};
}
