/*
 * Pairs a Nation with a numeric score for transport in Android parcels. The nation is written
 * first as a nested parcelable, then the score as a double. The private constructor reads them
 * back in that order using Nation's class loader.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

public class NationScore implements Parcelable {
	private double score;
	private Nation nation;

	private NationScore(Parcel in) {
		try {
			nation = in.readParcelable(Nation.class.getClassLoader());
			score = in.readDouble();
		} catch (Exception e) {

		}
	}
	
	public NationScore(Nation nation, double score) {
		this.nation = nation;
		this.score = score;
	}

	public Nation getNation() {
		return nation;
	}
	
	public double getScore() {
		return score;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		// Shows only the nation's name, so nation must be set.
		return nation.getName();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(nation, flags);
		dest.writeDouble(score);
	}

	public static final Parcelable.Creator<NationScore> CREATOR = new Parcelable.Creator<NationScore>() {
		public NationScore createFromParcel(Parcel in) {
			return new NationScore(in);
		}

		public NationScore[] newArray(int size) {
			return new NationScore[size];
		}
	};


}
