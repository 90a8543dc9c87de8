/*
 * Turns path text into map rings. parse splits the data on "M" into sub-paths, splits each
 * sub-path on spaces into "x,y" tokens, and also accepts "V" and "H" tokens. Each point is shifted
 * by an optional "x,y[,dx]" offset and stored in a MapRing, and the ring's extremes and midpoint
 * go into a MapPointRecord. Each record then widens the shared bounds. The constructor only stores
 * the three strings, so parse must run before the public result fields paths, pathBounds, bounds,
 * largestPathIndex and center are read.
 */
package eu.valriza.game.northamericamap.map;

import android.content.Context;

import java.util.ArrayList;

import eu.valriza.game.northamericamap.tools.AppUtils;

public class MapPathParser {
    private String pathData = null;
    private String offsetText = null;
    private String labelText = null;
    /**
     * Index into paths and pathBounds of the sub-path with the most tokens. On a tie the earlier
     * sub-path wins, because the check uses a strict <.
     */
    public int largestPathIndex;
    public ArrayList<MapRing> paths = null;
    public ArrayList<MapPointRecord> pathBounds = null;
    public MapPoint center = new MapPoint(0,0);
    /**
     * Created once with the parser and never reset by parse. A second call to parse therefore
     * merges its rings into the earlier bounds, while paths and pathBounds are replaced on each
     * call.
     */
    public BoundingBox bounds = new BoundingBox(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    public MapPathParser(Context context, String pathData, String offsetText, String labelText) {
        this.pathData = pathData;
        this.offsetText = offsetText;
        this.labelText = labelText;
    }

    public void parse(String text, int color, int _case) {
        int pointIdx;
        MapPoint pt;
        paths = new ArrayList<>();
        pathBounds = new ArrayList<>();

        // Any exception stops parsing at that point, for example a token with no comma failing on
        // points1[1]. Rings added before it stay in paths and pathBounds, and center is left
        // unset.
        try {
            // A leading "M" leaves an empty first element. For example, "M1,2 3,4M5,6" gives ["",
            // "1,2 3,4", "5,6"], which is two sub-paths.
            String[] currentPaths = pathData.split("M");

            float offsetX = 0, offsetY = 0, offsetDeltaX = 0;
            // An offset of "10,-5" shifts every stored point by 10 in x and -5 in y. A third
            // value, as in "10,-5,360", also sets offsetDeltaX for the right-edge shift further
            // down. An empty string means no shift.
            if (!offsetText.equals("")) {
                String[] offsetParts = offsetText.split(",");
                offsetX = AppUtils.parseFloat(offsetParts[0]);
                offsetY = AppUtils.parseFloat(offsetParts[1]);
                if (offsetParts.length == 3)
                    offsetDeltaX = AppUtils.parseFloat(offsetParts[2]);
            }

            int currentPointCount = 0;
            // every "M" starts a new sub-path; the text before the first one is skipped
            for (int i = 1; i < currentPaths.length; i++) {
                pointIdx = 0;
                String[] pathItem = currentPaths [i].split(" ");
                ArrayList<MapPoint> points = new ArrayList<>();
                MapRing path = new MapRing(points);
                MapPointRecord pointRecord = new MapPointRecord(0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, 0, 0);
                float lastX = 0;
                float lastY = 0;
                float pointX = 0, pointY = 0;

                for (int j = pointIdx; j < pathItem.length; j++) {
                    // "V" and "H" give only one coordinate; the other one comes from the previous point
                    if (pathItem[j].contains("V"))
                        pathItem[j] = pathItem[j].replace("V", AppUtils.formatFloat(lastX) + ",");
                    if (pathItem[j].contains("H"))
                        pathItem[j] = pathItem[j].replace("H", "") + "," + AppUtils.formatFloat(lastY);
                    // If the previous point was 5,7, then "V9" becomes "5,9" and "H3" becomes
                    // "3,7". lastX and lastY keep the raw values without the offset.
                    String points1[] = pathItem[j].split(",");
                    // Only when _case is 1 does each point take its own coordinates. Otherwise
                    // every point of the ring repeats the first one. The offset is added to the
                    // stored points, while lastX and lastY stay unshifted.
                    if (_case == 1 || j == 0) {
                        pointX = AppUtils.parseFloat(points1[0]) + offsetX;
                        pointY = AppUtils.parseFloat(points1[1]) + offsetY;
                    }
                    lastX = AppUtils.parseFloat(points1[0]);
                    lastY = AppUtils.parseFloat(points1[1]);

                    pt = new MapPoint(pointX, pointY);
                    path.points.add(pt);
                    // Each Set flag is raised on the first pass through, so the ring's first point
                    // seeds all four extremes and their index j. Later points can only move an
                    // extreme through the comparisons below.
                    if (!pointRecord.minXSet) {
                        pointRecord.minXIndex = j;
                        pointRecord.minX = pointX;
                        pointRecord.minXSet = true;
                    }
                    if (!pointRecord.maxXSet) {
                        pointRecord.maxXIndex = j;
                        pointRecord.maxX = pointX;
                        pointRecord.maxXSet = true;
                    }
                    if (!pointRecord.minYSet) {
                        pointRecord.minYIndex = j;
                        pointRecord.minY = pointY;
                        pointRecord.minYSet = true;
                    }
                    if (!pointRecord.maxYSet) {
                        pointRecord.maxYIndex = j;
                        pointRecord.maxY = pointY;
                        pointRecord.maxYSet = true;
                    }
                    // The strict comparisons keep the earliest index on ties. j matches the
                    // point's position in path.points because each token adds exactly one point.
                    if (pointRecord.minX > pointX) {
                        pointRecord.minX = pointX;
                        pointRecord.minXIndex = j;
                    }
                    if (pointRecord.maxX < pointX) {
                        pointRecord.maxX = pointX;
                        pointRecord.maxXIndex = j;
                    }
                    if (pointRecord.minY > pointY) {
                        pointRecord.minY = pointY;
                        pointRecord.minYIndex = j;
                    }
                    if (pointRecord.maxY < pointY) {
                        pointRecord.maxY = pointY;
                        pointRecord.maxYIndex = j;
                    }
                }

                // points close to the right edge are moved by the third offset value
                if (offsetDeltaX != 0) {
                    for (int k = 0; k < path.points.size(); k++) {
                        MapPoint point = path.points.get(k);
                        // A point moves when its originalX lies within |offsetDeltaX| of maxX.
                        // With maxX 100 and offsetDeltaX 5, a point at 97 moves to 102 and a point
                        // at 90 stays put. maxX then becomes 105, while minX, minY and maxY stay
                        // as they were.
                        if (Math.abs(pointRecord.maxX - point.originalX) < Math.abs(offsetDeltaX)) {
                            point.originalX += offsetDeltaX;
                            point.x += offsetDeltaX;
                        }
                    }
                    pointRecord.maxX += offsetDeltaX;
                }
                // pathItem.length is the ring's token count. i - 1 turns the split index into an
                // index into paths, because the first split element was skipped.
                if (currentPointCount < pathItem.length) {
                    currentPointCount = pathItem.length;
                    largestPathIndex = i - 1;
                }
                // The midpoint is the centre of the ring's box, not an average of its points. For
                // example, minX 10 and maxX 30 give 20.
                pointRecord.originalX = pointRecord.currentX = (pointRecord.minX + pointRecord.maxX) / 2;
                pointRecord.originalY = pointRecord.currentY = (pointRecord.minY + pointRecord.maxY) / 2;
                // The first ring seeds bounds and each later ring only widens it. The original
                // values (value3/5/7/9) track the same values.
                if (!bounds.initialized) {
                    bounds.value4 = pointRecord.minX;
                    bounds.value3 = pointRecord.minX;
                    bounds.value6 = pointRecord.minY;
                    bounds.value5 = pointRecord.minY;
                    bounds.value8 = pointRecord.maxX;
                    bounds.value7 = pointRecord.maxX;
                    bounds.value10 = pointRecord.maxY;
                    bounds.value9 = pointRecord.maxY;
                    bounds.initialized = true;
                } else {
                    if (bounds.value4 > pointRecord.minX) {
                        bounds.value4 = pointRecord.minX;
                        bounds.value3 = pointRecord.minX;
                    }
                    if (bounds.value6 > pointRecord.minY) {
                        bounds.value6 = pointRecord.minY;
                        bounds.value5 = pointRecord.minY;
                    }
                    if (bounds.value8 < pointRecord.maxX) {
                        bounds.value8 = pointRecord.maxX;
                        bounds.value7 = pointRecord.maxX;
                    }
                    if (bounds.value10 < pointRecord.maxY) {
                        bounds.value10 = pointRecord.maxY;
                        bounds.value9 = pointRecord.maxY;
                    }
                }
                // pathBounds and paths grow in step, so index n in one matches index n in the
                // other.
                pathBounds.add(pointRecord);
                paths.add(path);
            }
            // A "x,y" label position is used as given, without the offset. Without one, the label
            // goes to the box centre of the largest ring.
            if (!labelText.equals("")) {
                String[] labelTexts = labelText.split(",");
                center.x = AppUtils.parseFloat(labelTexts[0]);
                center.y = AppUtils.parseFloat(labelTexts[1]);
                center.originalX = AppUtils.parseFloat(labelTexts[0]);
                center.originalY = AppUtils.parseFloat(labelTexts[1]);
            } else {
                // With no "M" in the data, pathBounds is empty. This get then throws, and the
                // catch leaves center as it was.
                MapPointRecord bestLevel = pathBounds.get(largestPathIndex);
                center.x = bestLevel.currentX;
                center.y = bestLevel.currentY;
                center.originalX = bestLevel.currentX;
                center.originalY = bestLevel.currentY;
            }
        }
        catch (Exception e)
        {}
    }
}
