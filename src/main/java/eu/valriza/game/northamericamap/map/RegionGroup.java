/*
 * Holds a head place and its member places, which is the unit DiplomaticGroups files under each
 * status. Parcelling writes the head as a nested parcelable, then the members as a typed list. The
 * private constructor reads both back in that order and rebuilds the members with Place.CREATOR.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RegionGroup implements Parcelable {
	private Place head;
	private ArrayList<Place> members = new ArrayList<Place>();

	private RegionGroup(Parcel in) {
		try {
			head = in.readParcelable(CountryStats.class.getClassLoader());
			members = new ArrayList<Place>();
			in.readTypedList(members, Place.CREATOR);
		} catch (Exception e) {

		}
	}

	public RegionGroup(Place head) {
		this.head = head;
	}

	public void addMember(Place member) {
		// Appends without checking for duplicates or null.
		members.add(member);
	}

	public ArrayList<Place> getMembers() {
		return members;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Place getHead() {
		return head;
	}

	@Override
	public String toString() {
		// A null head throws a NullPointerException here.
		return head.getDetail().getCode();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(head, flags);
		dest.writeTypedList(members);
	}

	public static final Parcelable.Creator<RegionGroup> CREATOR = new Parcelable.Creator<RegionGroup>() {
		public RegionGroup createFromParcel(Parcel in) {
			return new RegionGroup(in);
		}

		public RegionGroup[] newArray(int size) {
			return new RegionGroup[size];
		}
	};
}
