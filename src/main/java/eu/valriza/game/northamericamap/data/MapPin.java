package eu.valriza.game.northamericamap.data;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import eu.valriza.game.northamericamap.tools.AppUtils;

public class MapPin implements Parcelable {
	public int column;
	public int row;
	public int width;
	public int height;
	public Drawable icon;

	public MapPin(int aColumn, int aRow, int aWidth, int aHeight, Drawable aIcon) {
		column = aColumn;
		row = aRow;
		width = aWidth;
		height = aHeight;
		icon = aIcon;
	}

	// the icon is not parcelled
	private MapPin(Parcel in) {
		column = in.readInt();
		row = in.readInt();
		width = in.readInt();
		height = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		// Shows only the column, not the row or size.
		return AppUtils.intToString(column);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(column);
		dest.writeInt(row);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	public static final Parcelable.Creator<MapPin> CREATOR = new Parcelable.Creator<MapPin>() {
		@Override
		public MapPin createFromParcel(Parcel in) {
			return new MapPin(in);
		}

		@Override
		public MapPin[] newArray(int size) {
			return new MapPin[size];
		}
	};
}
