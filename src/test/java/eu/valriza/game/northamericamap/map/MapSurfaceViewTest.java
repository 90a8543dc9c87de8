/*
 * Drives MapSurfaceView in Robolectric with native graphics, so drawing produces real pixels. One
 * test gives every province a Place and every country stats, exports the whole map as a PNG the
 * way the export does, and checks the image size and sampled colours. The other test calls the
 * surface holder's lifecycle callbacks by hand, checking that centerOn returns while the render
 * thread runs and that the thread can start again on a new surface.
 */
package eu.valriza.game.northamericamap.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import eu.valriza.game.northamericamap.GameState;
import eu.valriza.game.northamericamap.data.MapMarker;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapSurfaceViewTest {

    @Test
    public void shippedMapIsExportedAsAnImageInItsOwnersColours() throws Exception {
        GameState game = ShippedMap.load();
        for (MapRegion region : game.getProvinces()) {
            // Each Place gets the province id of the map whose code equals the region's label.
            game.addPlace(new Place(game.findMapByCode(region.getLabel()).getProvince().getId(), region.getInfo(),
                    region.getName(), region.getLineWidth(), 0, 0, 0, 0, 0, 0, null, 0));
        }
        for (MapCountry map : game.getMaps()) {
            game.addCountryStats(new CountryStats(map.getProvince(), 10000, 0, 0));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as MainActivity's export builds and saves it
        MapSurfaceView view = new MapSurfaceView(activity, activity, game, "s", 1.0F, 0.0F, 0.0F, false, 1, 0.0F, 0.0F,
                "Map", 2, MapMarker.MAP_SHOW_DEFAULT, MapMarker.FLAG_SHOW_ALL, 0, 0, 0, 0);
        view.configure(MapSurfaceView.MODE_NORMAL, MapSurfaceView.ACTION_SELECT, 0, 0, false, 0, 0);
        view.setMapDetail(1);
        view.setMapDetail(2);
        view.setPolygonCountryCode("", 0, false, false);
        view.centerOn(0.0F, 0.0F, 1.0F, 0.0F, 0.0F, -1L, false);
        File file = new File(activity.getFilesDir(), "export.png");
        // An empty string is the expected result before the file is decoded.
        assertEquals("", view.saveMapImage(file.getPath()));
        Bitmap png = BitmapFactory.decodeStream(new java.io.FileInputStream(file));
        // the image starts at the ocean's top-left corner (10, 10)
        assertEquals(720, png.getWidth());
        assertEquals(440, png.getHeight());
        // Image pixel (190, 90) is map point (200, 100), inside the L_CA01 box that spans x from
        // 90 to 340.
        assertEquals(game.findMapByCode("L_CA").getColor(), png.getPixel(190, 90));
        // the ring's closing side (L_CA01's left edge at x = 80) has its border like the others
        assertNotEquals(game.findMapByCode("L_CA").getColor(), png.getPixel(80, 90));
        // Image pixels map to map points 10 units further on each axis: (240, 220) is (250, 230),
        // and (390, 340) is (400, 350).
        assertEquals(game.findMapByCode("L_US").getColor(), png.getPixel(240, 220));
        assertEquals(game.findMapByCode("L_MX").getColor(), png.getPixel(390, 340));
    }

    @Test
    public void renderThreadStartsAgainWithANewSurfaceAndCenterOnReturnsWhileItRuns() throws Exception {
        GameState game = ShippedMap.load();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapSurfaceView view = new MapSurfaceView(activity, activity, game, "s", 1.0F, 0.0F, 0.0F, false, 1, 0.0F, 0.0F,
                "Map", 2, MapMarker.MAP_SHOW_DEFAULT, MapMarker.FLAG_SHOW_ALL, 0, 0, 0, 0);
        SurfaceHolder holder = view.getHolder();
        // Takes the first callback registered on Robolectric's fake holder, the one the view added
        // for itself.
        SurfaceHolder.Callback callback = shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
        callback.surfaceCreated(holder);
        // centerOn runs on a separate thread, and join waits at most 2 seconds, so a blocking call
        // makes the test fail instead of hanging.
        Thread caller = new Thread(() -> view.centerOn(0.0F, 0.0F, 2.0F, 0.0F, 0.0F, -1L, true));
        caller.start();
        caller.join(2000L);
        boolean returned = !caller.isAlive();
        // The surface is destroyed before the assertion so the render thread is stopped even when
        // the assertion fails.
        callback.surfaceDestroyed(holder);
        assertTrue(returned);
        // the app goes to the background and comes back
        callback.surfaceCreated(holder);
        callback.surfaceDestroyed(holder);
    }
}
