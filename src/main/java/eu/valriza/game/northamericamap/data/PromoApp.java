/*
 * Describes one promoted app by a number, three resource ids and an optional drawable icon, and
 * can be passed in a Parcel. Only the four ints travel through the Parcel, so an object rebuilt
 * through CREATOR has icon null and must get it again from iconResId.
 */
package eu.valriza.game.northamericamap.data;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import eu.valriza.game.northamericamap.tools.AppUtils;

public class PromoApp implements Parcelable {
	public int number;
	public int titleResId;
	public int iconResId;
	public int packageResId;
	public Drawable icon;

	public PromoApp(int aNumber, int aTitleResId, int aIconResId, int aPackageResId, Drawable aIcon) {
		number = aNumber;
		titleResId = aTitleResId;
		iconResId = aIconResId;
		packageResId = aPackageResId;
		icon = aIcon;
	}

	// the icon is not parcelled
	private PromoApp(Parcel in) {
		// The read order must match writeToParcel (number, title, icon, package); changing one
		// order without the other swaps the values.
		number = in.readInt();
		titleResId = in.readInt();
		iconResId = in.readInt();
		packageResId = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		// Shows only the number, not the title, icon or package.
		return AppUtils.intToString(number);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(number);
		dest.writeInt(titleResId);
		dest.writeInt(iconResId);
		dest.writeInt(packageResId);
	}

	/**
	 * Android finds this static field by name when it rebuilds a PromoApp from a Parcel.
	 */
	public static final Parcelable.Creator<PromoApp> CREATOR = new Parcelable.Creator<PromoApp>() {
		@Override
		public PromoApp createFromParcel(Parcel in) {
			return new PromoApp(in);
		}

		@Override
		public PromoApp[] newArray(int size) {
			return new PromoApp[size];
		}
	};
}
