/*
 * Stores a point's original coordinates alongside its current ones, which MapData shifts, scales
 * and resets from the originals. The four floats go to and from a Parcel in the order originalX,
 * originalY, x, y.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

public class MapPoint implements Parcelable {

    public float originalX = 0.0f;
    public float originalY = 0.0f;
    public float x = 0.0f;
    public float y = 0.0f;

    @Override
    public String toString() {
        return "MapPointRecord";
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(originalX);
        out.writeFloat(originalY);
        out.writeFloat(x);
        out.writeFloat(y);
    }

    /**
     * Reads must follow writeToParcel's order exactly, or the original and current values swap.
     */
    private MapPoint(Parcel in) {
        originalX = in.readFloat();
        originalY = in.readFloat();
        x = in.readFloat();
        y = in.readFloat();
    }

    public static final Parcelable.Creator<MapPoint> CREATOR = new Parcelable.Creator<MapPoint>() {

        public MapPoint createFromParcel(Parcel source) {
            return new MapPoint(source);
        }

        public MapPoint[] newArray(int size) {
            return new MapPoint[size];
        }
    };

    /**
     * Starts the current position equal to the original, so restoreOriginal has nothing to undo on
     * a fresh point.
     */
    public MapPoint(float originalLongitude, float originalLatitude) {
        originalX = originalLongitude;
        originalY = originalLatitude;
        x = originalLongitude;
        y = originalLatitude;
    }

    /**
     * Builds a point whose current position may already differ from its original, for example x 15
     * with originalX 10 after a shift of 5.
     */
    public MapPoint(float originalLongitude, float originalLatitude, float longitude, float latitude) {
        originalX = originalLongitude;
        originalY = originalLatitude;
        x = longitude;
        y = latitude;
    }
}
