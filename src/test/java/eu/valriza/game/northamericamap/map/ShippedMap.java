package eu.valriza.game.northamericamap.map;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import eu.valriza.game.northamericamap.GameState;
import eu.valriza.game.northamericamap.MainActivity;
import eu.valriza.game.northamericamap.tools.TMApplication;

/** Test support: the filled database, and a model holding what MainActivity builds from the shipped data. */
public class ShippedMap {

    /** Opens the data layer and waits for the fill task's message 201. */
    public static TMApplication open() throws InterruptedException {
        TMApplication app = (TMApplication) RuntimeEnvironment.getApplication();
        final int[] done = {0};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app.initialize(activity, new Handler(Looper.getMainLooper(), m -> (done[0] = m.what) == 201));
        for (int i = 0; i < 400 && done[0] != 201; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(201, done[0]);
        return app;
    }

    /** The countries (MainActivity.loadMapList) and regions (MainActivity.loadMaps) of the shipped data. */
    public static GameState load() throws InterruptedException {
        open();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        GameState game = new GameState();
        game.setMaps(activity.loadMapList(activity));
        game.setProvinces(activity.loadMaps(activity, null, game.getMaps()));
        return game;
    }
}
