package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A box kept as original and current values. A region box uses value3..value10 (original/current
 * pairs: min X 3/4, min Y 5/6, max X 7/8, max Y 9/10); the whole-map box (MapData) uses
 * value0..value3 original and value4..value7 current min X, min Y, max X, max Y.
 */
public class BoundingBox implements Parcelable {
    public float value0, value1, value2, value3, value4, value5, value6, value7, value8, value9, value10, value11;
    public boolean initialized;

    public BoundingBox(float v0, float v1, float v2, float v3, float v4, float v5, float v6, float v7, float v8,
            float v9, float v10, float v11) {
        value0 = v0; value1 = v1; value2 = v2; value3 = v3; value4 = v4; value5 = v5;
        value6 = v6; value7 = v7; value8 = v8; value9 = v9; value10 = v10; value11 = v11;
    }

    public float getMinX() { return value4; }
    public float getMaxX() { return value8; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(new float[] {value0, value1, value2, value3, value4, value5, value6, value7, value8,
                value9, value10, value11});
        dest.writeInt(initialized ? 1 : 0);
    }

    public static final Parcelable.Creator<BoundingBox> CREATOR = new Parcelable.Creator<BoundingBox>() {
        public BoundingBox createFromParcel(Parcel in) {
            float[] v = in.createFloatArray();
            BoundingBox box = new BoundingBox(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11]);
            box.initialized = in.readInt() == 1;
            return box;
        }

        public BoundingBox[] newArray(int size) {
            return new BoundingBox[size];
        }
    };
}
