/*
 * Loads the shipped provinces and checks that they parse into one MapRegion per entry of the
 * province array. It then checks the bounds MapData computes over all regions and one region's box
 * and weight. Finally it checks which region is found under a point before and after MapData
 * scales and moves the map.
 */
package eu.valriza.game.northamericamap.map;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import eu.valriza.game.northamericamap.GameState;
import eu.valriza.game.northamericamap.R;
import eu.valriza.game.northamericamap.tools.TMApplication;

@RunWith(RobolectricTestRunner.class)
public class MapDataTest {

    /** The land region hit-tested at (x, y) as MapSurfaceView does, or "". */
    private static String hit(ArrayList<MapRegion> regions, float x, float y) {
        // Returns the first matching region in list order: it must be land, its box must contain
        // the point, and its shape hit test must be positive.
        for (MapRegion region : regions) {
            if (region.getType() == GameState.TYPE_LAND && region.isInside(x, y) && region.hitTest(1, x, y) > 0) {
                return region.getInfo().getCode();
            }
        }
        return "";
    }

    @Test
    public void shippedProvincesParseIntoRegionsFoundUnderAPointAlsoAfterTheMapMoves() throws Exception {
        GameState game = ShippedMap.load();
        ArrayList<MapRegion> regions = game.getProvinces();
        TMApplication app = (TMApplication) RuntimeEnvironment.getApplication();
        assertEquals(app.getResources().obtainTypedArray(R.array.array_all_province).length(), regions.size());
        MapData data = new MapData(app, 800, 600);
        data.setData(regions, game.getMaps());
        data.updateBounds("s");
        assertEquals(10f, data.getMinX(), 0f);
        assertEquals(10f, data.getMinY(), 0f);
        assertEquals(730f, data.getMaxX(), 0f);
        assertEquals(450f, data.getMaxY(), 0f);

        MapRegion canada = regions.get(1);
        assertEquals("L_CA01", canada.getInfo().getCode());
        assertEquals(90f, canada.getBounds().getMinX(), 0f);
        assertEquals(340f, canada.getBounds().getMaxX(), 0f);
        // 250 is the box width 340 − 90 checked above; the cast truncates the float product.
        assertEquals((int) (250 * 130 * 1484.759f), canada.getWeight());
        assertEquals("L_CA01", hit(regions, 150, 100));
        assertEquals("L_MX02", hit(regions, 400, 350));

        // zoom x2 and pan by (5, 5): the region follows, its box included
        data.scale(1, 2f);
        // Each coordinate becomes x × 2 + 5: (150, 100) moves to (305, 205), minX 10 moves to 25
        // and maxX 730 moves to 1465.
        data.translate(1, 5, 5);
        assertEquals("L_CA01", hit(regions, 305, 205));
        // The old point now lies outside every transformed region.
        assertEquals("", hit(regions, 150, 100));
        assertEquals(25f, data.getMinX(), 0f);
        assertEquals(1465f, data.getMaxX(), 0f);
    }
}
