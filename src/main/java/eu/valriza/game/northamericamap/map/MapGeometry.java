/*
 * Turns a map ring into an Android Path for drawing and estimates a region's area from its outer
 * rings with the shoelace formula. Both read each point's current x/y rather than its originals,
 * so results follow any translate or scale done by MapData.
 */
package eu.valriza.game.northamericamap.map;

import android.graphics.Path;

import java.util.ArrayList;

public class MapGeometry {

    public static Path toPath(MapRing edges){
        Path path = new Path();
        try {
            // An empty or null ring throws here, and the catch returns an empty Path.
            path.moveTo(edges.points.get(0).x, edges.points.get(0).y);
            for (int k=1; k < edges.points.size(); k++){
                // Consecutive duplicate points are skipped, so no zero-length segments are added.
                if ((edges.points.get(k).x != edges.points.get(k-1).x) || (edges.points.get(k).y != edges.points.get(k-1).y)){
                    path.lineTo(edges.points.get(k).x, edges.points.get(k).y);
                }
            }
            // Closes the outline with a line back to the start unless the ring already ends there.
            if ((edges.points.get(0).x != edges.points.get(edges.points.size()-1).x) || (edges.points.get(0).y != edges.points.get(edges.points.size()-1).y)){
                path.lineTo(edges.points.get(0).x, edges.points.get(0).y);
            }
        } catch (Exception e){
        }
        return path;
    }

    public static float computeArea(MapRegion region){
        float miles = 1484.759f;
        float fValue = 0;
        ArrayList<MapRing> paths = region.getPaths();
        // Holes are not subtracted; each outer ring adds its own absolute area before the sum is
        // multiplied by the fixed factor.
        for (int i = 0; i < paths.size(); i++) {
            fValue += ringArea(paths.get(i));
        }
        return fValue * miles;
    }

    // Shoelace formula
    private static float ringArea(MapRing points) {
        // j starts at the last point so the first term joins the end to the start; an empty ring
        // skips the loop and gives 0.
        int j = points.points.size() - 1;
        float area = 0;
        for (int i = 0; i < points.points.size(); i++) {
            // Example: the unit square (0,0),(1,0),(1,1),(0,1) sums to −2, giving |−2 / 2| = 1, so
            // winding direction does not matter.
            area = area + (points.points.get(j).x + points.points.get(i).x) * (points.points.get(j).y - points.points.get(i).y);
            j = i;
        }
        return Math.abs((float) (area / 2.0));
    }
}
