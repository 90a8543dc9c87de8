package eu.valriza.game.northamericamap.map;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import eu.valriza.game.northamericamap.R;
import eu.valriza.game.northamericamap.database.Country;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

/** Test support: the database and the map objects built from the shipped data as MainActivity builds them. */
public class ShippedMap {

    /** Opens the data layer and waits for the fill task's message 201. */
    public static TMApplication open() throws InterruptedException {
        TMApplication app = (TMApplication) RuntimeEnvironment.getApplication();
        final int[] done = {0};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app.initialize(activity, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                done[0] = msg.what;
            }
        });
        for (int i = 0; i < 400 && done[0] != 201; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return app;
    }

    /** MainActivity.loadMaps: parse, region, area, then the neighbour scores. */
    public static ArrayList<MapRegion> regions(TMApplication app) {
        Resources res = app.getResources();
        TypedArray ta = res.obtainTypedArray(R.array.array_all_province);
        ArrayList<MapRegion> result = new ArrayList<>();
        for (int i = 0; i < ta.length(); i++) {
            TypedArray pa = res.obtainTypedArray(ta.getResourceId(i, 0));
            MapPathParser parser = new MapPathParser(app, pa.getString(8), pa.getString(17), pa.getString(6));
            parser.parse(pa.getString(0), 0, 1);
            eu.valriza.game.northamericamap.database.Province row = DbUtils.findProvinceByName(app, pa.getString(0));
            MapRegion region = new MapRegion(new Nation(row.getId(), row.getCode(), row.getName()), row.getName(),
                    pa.getInt(3, 1), 400, 800, pa.getString(4), pa.getInt(5, 1), pa.getInt(12, 1), pa.getInt(11, 1),
                    pa.getInt(16, 1), parser.paths, parser.pathBounds, parser.paths, parser.pathBounds, parser.center,
                    parser.bounds, 0, pa.getString(10), 0);
            if (region.getWeight() == 0) {
                region.setWeight((int) MapGeometry.computeArea(region));
            }
            result.add(region);
        }
        for (MapRegion region : result) {
            for (String code : region.getNote().split(";")) {
                for (MapRegion sibling : result) {
                    if (sibling.getInfo().getCode().equals(code)) {
                        region.getSubRegions().add(new NationScore(sibling.getInfo(), Math.hypot(
                                sibling.getLabelPoint().x - region.getLabelPoint().x,
                                sibling.getLabelPoint().y - region.getLabelPoint().y)));
                    }
                }
            }
        }
        return result;
    }

    /** MainActivity.loadMapList: one MapCountry per country. */
    public static ArrayList<MapCountry> countries(TMApplication app) {
        ArrayList<MapCountry> result = new ArrayList<>();
        for (Country group : DbUtils.listGroups(app)) {
            result.add(new MapCountry(new Province(group.getId(), group.getCode(), group.getCustomFlag(), 0,
                    group.getCode()), group.getMode(), group.getCustomColor(), 0, group.getNeighbors(),
                    group.getProvinceCentral()));
        }
        return result;
    }
}
