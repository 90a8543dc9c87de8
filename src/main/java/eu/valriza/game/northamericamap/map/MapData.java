/*
 * Holds the map's regions and overlay countries and moves their geometry as one. translate and
 * scale change current coordinates in place, while translateFromOriginal and restoreOriginal
 * recompute them from stored originals. Each of these walks every region and picks the outer or
 * hole rings by mode. It updates each ring's points and the MapPointRecord at the same index, then
 * the region's label point and bounds, and last the map-wide box. That box keeps originals in
 * value0..value3 and current values in value4..value7, which the getters read, so updateBounds
 * should follow setData.
 */
package eu.valriza.game.northamericamap.map;

import android.content.Context;

import java.util.ArrayList;

public class MapData {

    public ArrayList<MapRegion> regions = new ArrayList();
    /**
     * Stored by setData; none of the geometry methods here read or change it.
     */
    public ArrayList<MapCountry> overlays = new ArrayList();
    /**
     * All twelve values start at zero; updateBounds sets the box from the first outer ring, so a
     * map whose regions all start at x 10 reports min X 10.
     */
    private BoundingBox bounds = new BoundingBox(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

    /**
     * Keeps the caller's list objects rather than copies, so later edits to them show here; the
     * map-wide box is not recomputed, so call updateBounds afterwards.
     */
    public void setData(ArrayList<MapRegion> somRegions, ArrayList<MapCountry> somOverlays) {
        try {
            regions = somRegions;
            overlays = somOverlays;
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the box from the first outer ring, then widens it from each other ring's
     * minX/minY/maxX/maxY. Hole bounds are not consulted, and an exception ends the scan with
     * whatever was reached so far.
     */
    public void updateBounds(String str) {
        try {
            boolean first = true;
            for (int i = 0; i < regions.size(); i++) {
                MapRegion region = regions.get(i);
                for (int j = 0; j < region.getPathBounds().size(); j++) {
                    // Reads the record's minX/minY/maxX/maxY, which translate and scale never
                    // change, so running this after a move rebuilds the box from those stored
                    // extents and drops any shift or scale.
                    MapPointRecord mapPointRecord = region.getPathBounds().get(j);
                    // value4..value7 are the current min X, min Y, max X, max Y and value0..value3
                    // their originals; both are set together so restoreOriginal comes back here.
                    // Example: rings with minX 3 then -2 leave value4 and value0 at -2.
                    if (first || bounds.value4 >  mapPointRecord.minX) {
                        bounds.value4 =  mapPointRecord.minX;
                        bounds.value0 =  mapPointRecord.minX;
                    }
                    if (first || bounds.value5 >  mapPointRecord.minY) {
                        bounds.value5 =  mapPointRecord.minY;
                        bounds.value1 =  mapPointRecord.minY;
                    }
                    if (first || bounds.value6 <  mapPointRecord.maxX) {
                        bounds.value6 =  mapPointRecord.maxX;
                        bounds.value2 =  mapPointRecord.maxX;
                    }
                    if (first || bounds.value7 <  mapPointRecord.maxY) {
                        bounds.value7 =  mapPointRecord.maxY;
                        bounds.value3 =  mapPointRecord.maxY;
                    }
                    first = false;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Scales value about pivot, then shifts by offset: value 10, pivot 5, scale 2, offset 3 gives
     * (5 × 2) + 5 + 3 = 18.
     */
    public float transformCoord(float value, float offset, float scale, float pivot) {
        return ((value - pivot) * scale) + pivot + offset;
    }

    /**
     * Undoes transformCoord with the same arguments: 18 with offset 3, pivot 5, scale 2 gives (15
     * − 5) / 2 + 5 = 10. A scale of 0 divides by zero and yields an infinite or NaN float, not an
     * exception.
     */
    public float inverseTransformCoord(float value, float offset, float scale, float pivot) {
        return ((value - offset) - pivot) / scale + pivot;
    }

    /**
     * The getters return the current extents, which follow translate and scale but read 0 until
     * updateBounds has run.
     */
    public float getMinX() {
        return  bounds.value4;
    }

    public float getMaxX() {
        return  bounds.value6;
    }

    public float getMinY() {
        return  bounds.value5;
    }

    public float getMaxY() {
        return  bounds.value7;
    }

    // mode 1 works on the outer paths, mode 2 on the hole paths
    public void translate(int mode, float dx, float dy) {
        try {
            for (int regionIndex = 0; regionIndex < regions.size(); regionIndex++) {
                ArrayList pathBounds = null;
                ArrayList paths = null;
                MapRegion region = regions.get(regionIndex);
                // Any mode other than 1 or 2 leaves paths null, so the first paths.size() throws,
                // the catch swallows it and nothing moves.
                if (mode == 1) {
                    paths = region.getPaths();
                    pathBounds = region.getPathBounds();
                }
                if (mode == 2) {
                    paths = region.getHolePaths();
                    pathBounds = region.getHoleBounds();
                }
                for (int ringIndex = 0; ringIndex < paths.size(); ringIndex++) {
                    MapRing path = (MapRing) paths.get(ringIndex);
                    for (int pointIndex = 0; pointIndex < path.points.size(); pointIndex++) {
                        MapPoint point = path.points.get(pointIndex);
                        point.x += dx;
                        point.y += dy;
                    }
                    // Each ring's record sits at the same index in its bounds list; a shorter list
                    // throws here, and the catch stops the loop with earlier regions already
                    // moved.
                    MapPointRecord mapPointRecord = (MapPointRecord) pathBounds.get(ringIndex);
                    mapPointRecord.currentX += dx;
                    mapPointRecord.currentY += dy;
                }
                // The label point and region bounds shift on every call whatever the mode, so
                // moving outer and hole rings in two calls shifts these twice.
                region.getLabelPoint().x += dx;
                region.getLabelPoint().y += dy;
                // Region bounds keep x values in value4 and value8 and y values in value6 and
                // value10; the slot just below each holds the original that restoreOriginal copies
                // back.
                region.getBounds().value4 += dx;
                region.getBounds().value6 += dy;
                region.getBounds().value8 += dx;
                region.getBounds().value10 += dy;
            }
            // Only the current half of the map box moves; value0..value3 keep the originals.
            bounds.value4 += dx;
            bounds.value5 += dy;
            bounds.value6 += dx;
            bounds.value7 += dy;
        } catch (Exception e) {
        }
    }

    // Resets all current coordinates to the original ones
    public void restoreOriginal(int mode) {
        try {
            for (int regionIndex = 0; regionIndex < regions.size(); regionIndex++) {
                MapRegion region = regions.get(regionIndex);
                ArrayList pathBounds = null;
                ArrayList paths = null;
                if (mode == 1) {
                    paths = region.getPaths();
                    pathBounds = region.getPathBounds();
                }
                if (mode == 2) {
                    paths = region.getHolePaths();
                    pathBounds = region.getHoleBounds();
                }
                // Unlike the other methods, an unknown mode does not abort here: rings are left
                // alone, but label points and bounds are still reset.
                if (paths != null) {
                    for (int ringIndex = 0; ringIndex < paths.size(); ringIndex++) {
                        MapRing path = (MapRing) paths.get(ringIndex);
                        for (int pointIndex = 0; pointIndex < path.points.size(); pointIndex++) {
                            MapPoint point = path.points.get(pointIndex);
                            point.x = point.originalX;
                            point.y = point.originalY;
                        }
                        MapPointRecord mapPointRecord = (MapPointRecord) pathBounds.get(ringIndex);
                        mapPointRecord.currentX = mapPointRecord.originalX;
                        mapPointRecord.currentY = mapPointRecord.originalY;
                    }
                }
                region.getLabelPoint().x = region.getLabelPoint().originalX;
                region.getLabelPoint().y = region.getLabelPoint().originalY;
                region.getBounds().value4 = region.getBounds().value3;
                region.getBounds().value6 = region.getBounds().value5;
                region.getBounds().value8 = region.getBounds().value7;
                region.getBounds().value10 = region.getBounds().value9;
            }
            bounds.value4 = bounds.value0;
            bounds.value5 = bounds.value1;
            bounds.value6 = bounds.value2;
            bounds.value7 = bounds.value3;
        } catch (Exception e) {
        }
    }

    /**
     * Sets positions absolutely from the originals, so repeated calls do not add up: originalX 10
     * with dx 5 gives x 15 however often it runs, where translate would reach 20 on a second call.
     * Modes behave as in translate.
     */
    public void translateFromOriginal(int mode, float dx, float dy) {
        try {
            for (int regionIndex = 0; regionIndex < regions.size(); regionIndex++) {
                ArrayList pathBounds = null;
                ArrayList paths = null;
                MapRegion region = regions.get(regionIndex);
                if (mode == 1) {
                    paths = region.getPaths();
                    pathBounds = region.getPathBounds();
                }
                if (mode == 2) {
                    paths = region.getHolePaths();
                    pathBounds = region.getHoleBounds();
                }
                for (int ringIndex = 0; ringIndex < paths.size(); ringIndex++) {
                    MapRing path = (MapRing) paths.get(ringIndex);
                    for (int pointIndex = 0; pointIndex < path.points.size(); pointIndex++) {
                        MapPoint point = path.points.get(pointIndex);
                        point.x = point.originalX + dx;
                        point.y = point.originalY + dy;
                    }
                    MapPointRecord mapPointRecord = (MapPointRecord) pathBounds.get(ringIndex);
                    mapPointRecord.currentX = mapPointRecord.originalX + dx;
                    mapPointRecord.currentY = mapPointRecord.originalY + dy;
                }
                region.getLabelPoint().x = region.getLabelPoint().originalX + dx;
                region.getLabelPoint().y = region.getLabelPoint().originalY + dy;
                region.getBounds().value4 = region.getBounds().value3 + dx;
                region.getBounds().value6 = region.getBounds().value5 + dy;
                region.getBounds().value8 = region.getBounds().value7 + dx;
                region.getBounds().value10 = region.getBounds().value9 + dy;
            }
            bounds.value4 = bounds.value0 + dx;
            bounds.value5 = bounds.value1 + dy;
            bounds.value6 = bounds.value2 + dx;
            bounds.value7 = bounds.value3 + dy;
        } catch (Exception e) {
        }
    }

    /**
     * Multiplies current values about the origin (0, 0), not a pivot, and leaves originals alone,
     * so restoreOriginal undoes it: x 10 with factor 1.5 becomes 15. Record extents are not
     * scaled, so a later updateBounds drops the factor from the map box.
     */
    public void scale(int mode, float factor) {
        try {
            for (int regionIndex = 0; regionIndex < regions.size(); regionIndex++) {
                ArrayList pathBounds = null;
                ArrayList paths = null;
                MapRegion region = regions.get(regionIndex);
                if (mode == 1) {
                    paths = region.getPaths();
                    pathBounds = region.getPathBounds();
                }
                if (mode == 2) {
                    paths = region.getHolePaths();
                    pathBounds = region.getHoleBounds();
                }
                for (int ringIndex = 0; ringIndex < paths.size(); ringIndex++) {
                    MapRing path = (MapRing) paths.get(ringIndex);
                    for (int pointIndex = 0; pointIndex < path.points.size(); pointIndex++) {
                        MapPoint point = path.points.get(pointIndex);
                        point.x *= factor;
                        point.y *= factor;
                    }
                    MapPointRecord mapPointRecord = (MapPointRecord) pathBounds.get(ringIndex);
                    mapPointRecord.currentX *= factor;
                    mapPointRecord.currentY *= factor;
                }
                region.getLabelPoint().x *= factor;
                region.getLabelPoint().y *= factor;
                region.getBounds().value4 *= factor;
                region.getBounds().value6 *= factor;
                region.getBounds().value8 *= factor;
                region.getBounds().value10 *= factor;
            }
            bounds.value4 *= factor;
            bounds.value5 *= factor;
            bounds.value6 *= factor;
            bounds.value7 *= factor;
        } catch (Exception e) {
        }
    }

    /**
     * Current value8 of region2 minus current value4 of region: 120 and 80 give 40. A null region
     * throws inside the try and yields 0, the same as a real zero gap.
     */
    public float gapBetween(MapRegion region, MapRegion region2) {
        try {
            return region2.getBounds().value8 - region.getBounds().value4;
        } catch (Exception e) {
            return 0.0f;
        }
    }

    /**
     * Starts with empty lists and a zero box; fill it with setData, then call updateBounds.
     */
    public MapData(Context context, int width, int height) {
    }
}
