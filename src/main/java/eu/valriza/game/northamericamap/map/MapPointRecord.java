package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Per-ring record: an extent (minX..maxY) and a reference point kept both as original and current.
 * MapData's transforms change only currentX/currentY, never the extent.
 */
public class MapPointRecord  implements Parcelable {

    int startIndex;
    int endIndex;
    int ringIndex;
    int pointIndex;
    float maxX;
    float maxY;
    boolean closed;
    boolean filled;
    boolean hidden;
    boolean labelled;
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
     * Fields are written in a fixed order that the Parcel constructor reads back one for one. Add,
     * remove or reorder them in both places together.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(startIndex);
        out.writeInt(endIndex);
        out.writeInt(ringIndex);
        out.writeInt(pointIndex);
        out.writeFloat(minX);
        out.writeFloat(minY);
        out.writeFloat(maxX);
        out.writeFloat(maxY);
        // Booleans go out as 1 or 0. When read back, any value other than 1 becomes false.
        out.writeInt(closed ? 1 : 0);
        out.writeInt(filled ? 1 : 0);
        out.writeInt(hidden ? 1 : 0);
        out.writeInt(labelled ? 1 : 0);
        out.writeFloat(originalX);
        out.writeFloat(originalY);
        out.writeFloat(currentX);
        out.writeFloat(currentY);
    }

    private MapPointRecord(Parcel in) {
        startIndex = in.readInt();
        endIndex = in.readInt();
        ringIndex = in.readInt();
        pointIndex = in.readInt();
        minX = in.readFloat();
        minY = in.readFloat();
        maxX = in.readFloat();
        maxY = in.readFloat();
        closed = in.readInt() == 1;
        filled = in.readInt() == 1;
        hidden = in.readInt() == 1;
        labelled = in.readInt() == 1;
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

    public MapPointRecord(int startIndex, int endIndex, int ringIndex, int pointIndex, float minX, float minY, float maxX, float maxY, boolean closed, boolean filled, boolean hidden, boolean labelled, float originalX, float originalY, float currentX, float currentY) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.ringIndex = ringIndex;
        this.pointIndex = pointIndex;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.closed = closed;
        this.filled = filled;
        this.hidden = hidden;
        this.labelled = labelled;
        this.originalX = originalX;
        this.originalY = originalY;
        this.currentX = currentX;
        this.currentY = currentY;
    }
}
