/*
 * Keeps per-ring data for MapData: the ring's extents (minX, minY, maxX, maxY) with four index
 * ints and four flags, plus an original and a current position. MapData reads the extents in
 * updateBounds and, in translate, scale and the two reset methods, writes only currentX/currentY,
 * so the extents stay as built. Fields are package-private, so MapData writes them directly.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

public class MapPointRecord  implements Parcelable {

    int minXIndex;
    int minYIndex;
    int maxXIndex;
    int maxYIndex;
    float maxX;
    float maxY;
    boolean minXSet;
    boolean minYSet;
    boolean maxXSet;
    boolean maxYSet;
    float originalX;
    float originalY;
    float currentX;
    float currentY;
    float minX;
    float minY;

    @Override
    public String toString() {
        return "MapPointRecord";
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The parcel order is indices, extents, flags, then original and current position; it differs
     * from field declaration order, and the reading constructor must follow it exactly.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(minXIndex);
        out.writeInt(minYIndex);
        out.writeInt(maxXIndex);
        out.writeInt(maxYIndex);
        out.writeFloat(minX);
        out.writeFloat(minY);
        out.writeFloat(maxX);
        out.writeFloat(maxY);
        // Flags travel as 1 or 0; the reader treats any value other than 1 as false.
        out.writeInt(minXSet ? 1 : 0);
        out.writeInt(minYSet ? 1 : 0);
        out.writeInt(maxXSet ? 1 : 0);
        out.writeInt(maxYSet ? 1 : 0);
        out.writeFloat(originalX);
        out.writeFloat(originalY);
        out.writeFloat(currentX);
        out.writeFloat(currentY);
    }

    private MapPointRecord(Parcel in) {
        minXIndex = in.readInt();
        minYIndex = in.readInt();
        maxXIndex = in.readInt();
        maxYIndex = in.readInt();
        minX = in.readFloat();
        minY = in.readFloat();
        maxX = in.readFloat();
        maxY = in.readFloat();
        minXSet = in.readInt() == 1;
        minYSet = in.readInt() == 1;
        maxXSet = in.readInt() == 1;
        maxYSet = in.readInt() == 1;
        originalX = in.readFloat();
        originalY = in.readFloat();
        currentX = in.readFloat();
        currentY = in.readFloat();
    }

    public static final Parcelable.Creator<MapPointRecord> CREATOR = new Parcelable.Creator<MapPointRecord>() {

        public MapPointRecord createFromParcel(Parcel source) {
            return new MapPointRecord(source);
        }

        public MapPointRecord[] newArray(int size) {
            return new MapPointRecord[size];
        }
    };

    /**
     * Argument order matches the parcel layout, not field order, so passing values in field order
     * would put extents into the wrong float fields without a compile error.
     */
    public MapPointRecord(int minXIndex, int minYIndex, int maxXIndex, int maxYIndex, float minX, float minY, float maxX, float maxY, boolean minXSet, boolean minYSet, boolean maxXSet, boolean maxYSet, float originalX, float originalY, float currentX, float currentY) {
        this.minXIndex = minXIndex;
        this.minYIndex = minYIndex;
        this.maxXIndex = maxXIndex;
        this.maxYIndex = maxYIndex;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.minXSet = minXSet;
        this.minYSet = minYSet;
        this.maxXSet = maxXSet;
        this.maxYSet = maxYSet;
        this.originalX = originalX;
        this.originalY = originalY;
        this.currentX = currentX;
        this.currentY = currentY;
    }
}
