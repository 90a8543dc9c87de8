/*
 * Groups places under one head place. It goes through Android parcels as the head, written as a
 * nested parcelable, followed by the members as a typed list read back with Place.CREATOR. Members
 * are added one at a time, and getMembers returns the live list.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RegionBundle implements Parcelable {
	private Place head;
	private ArrayList<Place> members = new ArrayList<Place>();

	private RegionBundle(Parcel in) {
		try {
			head = in.readParcelable(CountryStats.class.getClassLoader());
			// Replaces the list set by the field initializer, so the read fills a fresh list.
			members = new ArrayList<Place>();
			in.readTypedList(members, Place.CREATOR);
		} catch (Exception e) {

		}
	}

	public RegionBundle(Place head) {
		this.head = head;
	}

	public void addMember(Place member) {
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
		// The text is the head's detail code, so head must not be null.
		return head.getDetail().getCode();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(head, flags);
		dest.writeTypedList(members);
	}

	public static final Parcelable.Creator<RegionBundle> CREATOR = new Parcelable.Creator<RegionBundle>() {
		public RegionBundle createFromParcel(Parcel in) {
			return new RegionBundle(in);
		}

		public RegionBundle[] newArray(int size) {
			return new RegionBundle[size];
		}
	};
}
