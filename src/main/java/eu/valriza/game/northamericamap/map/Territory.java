/*
 * Holds a territory's rank, id and level, along with a GraphRouter that is created with the object
 * and exposed by getStatistics. It implements Parcelable, and CREATOR builds each instance through
 * the private Parcel constructor.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

import eu.valriza.game.northamericamap.routing.GraphRouter;
import eu.valriza.game.northamericamap.tools.AppUtils;

import java.util.ArrayList;
import java.util.TreeMap;

public class Territory implements Parcelable {
	private long id;
	private int rank;
	/**
	 * Created per instance, so every Territory, including one made from a parcel, starts with its
	 * own router.
	 */
	private GraphRouter stats = new GraphRouter();
	private int level;
	private ArrayList<?> items = new ArrayList<Object>();
	private ArrayList<?> links = new ArrayList<Object>();

	private TreeMap<?, ?> index = new TreeMap<Object, Object>();

	public Territory(int rank, long id, int level) {
		super();
		this.rank = rank;
		this.id = id;
		this.level = level;
	}

	// Parcel contents are not restored; an unmarshalled instance is empty.
	private Territory(Parcel in) {
		
	}

	public GraphRouter getStatistics() {
		return stats;
	}

	public int getRank() {
		return rank;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getId() {
		return id;
	}

	@Override
	public String toString() {
		// The text is the count of the router's edges, not the id or rank.
		return AppUtils.intToString(stats.getEdges().size());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

	public static final Parcelable.Creator<Territory> CREATOR = new Parcelable.Creator<Territory>() {
		public Territory createFromParcel(Parcel in) {
			return new Territory(in);
		}

		public Territory[] newArray(int size) {
			return new Territory[size];
		}
	};
}
