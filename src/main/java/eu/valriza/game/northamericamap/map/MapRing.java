package eu.valriza.game.northamericamap.map;

import java.util.ArrayList;

/**
 * One ring (closed outline) of a region.
 */
public class MapRing {
    public ArrayList<MapPoint> points;

    public MapRing(ArrayList<MapPoint> points) {
        this.points = points;
    }
}
