/*
 * Describes one drawable map region: a Nation, its outer and hole rings with per-ring bounds as
 * MapPathParser builds them, an overall box, a label point, and display settings such as scale,
 * weight, draw order, line width, highlight and visibility. Hit testing has two steps. isInside
 * does a cheap box check, then hitTest runs the even-odd test over each ring. Only the
 * non-geometry fields pass through a Parcel.
 */
package eu.valriza.game.northamericamap.map;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MapRegion implements Parcelable {
    private Nation info;
    private String name;
    private int kind;
    private float scaleX;
    private float scaleY;
    private int type;
    private int weight;
    private int drawOrder;
    private int lineWidth;
    private String label;
    private ArrayList<MapRing> paths;
    private ArrayList<MapPointRecord> pathBounds;
    private ArrayList<MapRing> holePaths;
    private ArrayList<MapPointRecord> holeBounds;
    private MapPoint labelPoint;
    private BoundingBox bounds;
    private int highlight;
    private String note;
    private int visible;
    private ArrayList<NationScore> neighbors = new ArrayList<>();

    public MapRegion(Nation title, String name, int kind, int scaleXPercent, int scaleYPercent, String label, int ra, int w, int la, int lw, ArrayList<MapRing> pa, ArrayList<MapPointRecord> pb, ArrayList<MapRing> ha, ArrayList<MapPointRecord> hb, MapPoint pt, BoundingBox b, int highlight, String note, int visible) {
        info = title;
        this.name = name;
        this.kind = kind;
        // Scales arrive as percentages, so 150 gives 1.5 and 100 gives 1.0.
        scaleX = scaleXPercent / 100f;
        scaleY = scaleYPercent / 100f;
        type = ra;
        weight = w;
        drawOrder = la;
        lineWidth = lw;
        this.label = label;
        paths = pa;
        pathBounds = pb;
        holePaths = ha;
        holeBounds = hb;
        labelPoint = pt;
        bounds = b;
        this.highlight = highlight;
        this.note = note;
        this.visible = visible;
    }

    // even-odd ray casting test
    private boolean isPointInPath(MapRing path, float x, float y) {
        if (path == null) return false;
        boolean result = false;
        // j trails i by one and starts at the last point, so each edge (j, i) is visited once.
        // That includes the closing edge from the last point back to the first.
        for (int i = 0, j = path.points.size() - 1; i < path.points.size(); j = i++) {
            MapPoint pi = path.points.get(i);
            MapPoint pj = path.points.get(j);
            // An edge counts when one end is above y and the other is not, and x lies left of
            // where the edge crosses height y. The straddle check also keeps pj.y - pi.y from
            // being zero. For the square (0,0),(10,0),(10,10),(0,10) and the point (5,5), only the
            // edge at x 10 counts, so the result is true.
            if ((pi.y > y) != (pj.y > y) && (x < (pj.x - pi.x) * (y - pi.y ) / (pj.y - pi.y) + pi.x)) {
                result = !result;
            }
        }
        return result;
    }


    public int getVisible() { return visible; }
    public MapPoint getLabelPoint() { return labelPoint; }
    public String getNote() { return note; }
    public int getHighlight() { return highlight; }
    public void setWeight(int value) { weight = value; }
    public void setVisible(int value) { visible = value; }
    public void setHighlight(int value) { highlight = value; }

    /**
     * value4, value6, value8 and value10 hold minX, minY, maxX and maxY as MapPathParser fills
     * them. Points on the edge count as inside.
     */
    public boolean isInside(float x, float y) {
        return bounds.value4 <= x && bounds.value6 <= y && bounds.value8 >= x && bounds.value10 >= y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rings and their bounds are not written. A region read back from a parcel therefore has empty
     * ring lists, and hitTest on it returns 0. MapRegion(Parcel) must read the fields in this same
     * order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(info, flags);
        parcel.writeString(name);
        parcel.writeInt(kind);
        parcel.writeFloat(scaleX);
        parcel.writeFloat(scaleY);
        parcel.writeString(label);
        parcel.writeInt(type);
        parcel.writeInt(weight);
        parcel.writeInt(drawOrder);
        parcel.writeInt(lineWidth);
        parcel.writeParcelable(labelPoint, flags);
        parcel.writeParcelable(bounds, flags);
        parcel.writeInt(highlight);
        parcel.writeString(note);
        parcel.writeTypedList(neighbors);
        parcel.writeInt(visible);
    }

    public static final Creator<MapRegion> CREATOR = new Creator<MapRegion>() {
        @Override
        public MapRegion createFromParcel(Parcel in) {
            return new MapRegion(in);
        }

        @Override
        public MapRegion[] newArray(int size) {
            return new MapRegion[size];
        }
    };

    /**
     * pathType 1 tests the outer rings and 2 tests the hole rings. Any other value, or a null
     * list, returns 0. The first ring that contains the point returns the Nation's id, so a hit on
     * a hole returns the same id as a hit on an outer ring.
     */
    public long hitTest(int pathType, float x, float y) {
        ArrayList<MapRing> testPath = null;
        if (pathType == 1 && paths != null) testPath = paths;
        if (pathType == 2 && holePaths != null) testPath = holePaths;
        if (testPath != null) {
            for (int i = 0; i < testPath.size(); i++)
                if (isPointInPath(testPath.get(i), x, y))
                    return info.getId();
        }
        return 0;
    }

    private MapRegion(Parcel in) {
        try {
            // Nation's class loader lets readParcelable find the class that writeParcelable
            // stored.
            info = in.readParcelable(Nation.class.getClassLoader());
            name = in.readString();
            kind = in.readInt();
            scaleX = in.readFloat();
            scaleY = in.readFloat();
            label = in.readString();
            type = in.readInt();
            weight = in.readInt();
            drawOrder = in.readInt();
            lineWidth = in.readInt();
            // The ring lists start empty here because the parcel carries no geometry.
            paths = new ArrayList<>();
            pathBounds = new ArrayList<>();
            holePaths = new ArrayList<>();
            holeBounds = new ArrayList<>();
            labelPoint = in.readParcelable(MapPoint.class.getClassLoader());
            bounds = in.readParcelable(BoundingBox.class.getClassLoader());
            highlight = in.readInt();
            note = in.readString();
            neighbors = new ArrayList<>();
            in.readTypedList(neighbors, NationScore.CREATOR);
            visible = in.readInt();
        } catch (Exception e) {}
    }

    public ArrayList<MapPointRecord> getPathBounds() { return pathBounds; }
    public ArrayList<MapPointRecord> getHoleBounds() { return holeBounds; }
    public ArrayList<MapRing> getPaths() { return paths; }
    public ArrayList<MapRing> getHolePaths() { return holePaths; }
    public int getKind() { return kind; }
    public Nation getInfo() { return info; }
    public String getLabel() { return label; }
    public String getName() { return name; }

    @Override
    public String toString() {
        return info.getName();
    }

    public ArrayList<NationScore> getNeighbors() { return neighbors; }
    public BoundingBox getBounds() { return bounds; }
    public int getWeight() { return weight; }
    public int getLineWidth() { return lineWidth; }
    public int getType() { return type; }
    public int getDrawOrder() { return drawOrder; }
}
