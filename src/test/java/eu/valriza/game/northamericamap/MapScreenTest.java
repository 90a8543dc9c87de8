package eu.valriza.game.northamericamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import eu.valriza.game.northamericamap.data.MapMarker;
import eu.valriza.game.northamericamap.database.MapCountry;
import eu.valriza.game.northamericamap.database.MapCountryLink;
import eu.valriza.game.northamericamap.database.ProvinceInfo;
import eu.valriza.game.northamericamap.map.CountryStats;
import eu.valriza.game.northamericamap.map.MapRegion;
import eu.valriza.game.northamericamap.map.MapSurfaceView;
import eu.valriza.game.northamericamap.map.Place;
import eu.valriza.game.northamericamap.map.ScoreEntry;
import eu.valriza.game.northamericamap.map.ShippedMap;
import eu.valriza.game.northamericamap.prefs.PreferenceStore;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

/** The screens as MainActivity shows them on an installed, accepted start. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    private TMApplication app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        app = ShippedMap.open();
        plain.getSharedPreferences("localPreferences", 0).edit().putLong("dtAcceptance", 1L).commit();
        new PreferenceStore(plain).initDefaults(false);
    }

    private <T extends Fragment> T start(int screen, Class<T> type) throws Exception {
        new PreferenceStore(app).setInt(PreferenceStore.KEY_FRAGMENT_ACTUAL, screen);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return waitFor(type);
    }

    private <T extends Fragment> T waitFor(Class<T> type) throws Exception {
        for (int i = 0; i < 800; i++) {
            ShadowLooper.idleMainLooper();
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.am_fl_frame_container);
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private long shownMapId() {
        MapCountry m = DbUtils.findMapByParent(app, 1L);
        return (m != null ? m : DbUtils.findFirstMap(app)).getId();
    }

    /** The map screen shows the map view of the map being played. */
    @Test
    public void opensMapView() throws Exception {
        MapFragment map = start(30, MapFragment.class);
        ViewGroup container = map.getView().findViewById(R.id.amfm_ll_map);
        assertTrue(container.getChildAt(0) instanceof MapSurfaceView);
    }

    /** At the first open's scale (L_US02..L_US04 over half the width) the whole map is taller than the view, so land is filled in its owners' colours. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void firstOpenFillsLand() throws Exception {
        MapFragment map = start(30, MapFragment.class);
        MapSurfaceView view = viewOf(map);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(view.getMapHeight(true, false) > view.getMapHeight(false, true));
    }

    /** A tap with a target country set moves the province to that country as a history round; back and forward undo and redo it. */
    @Test
    public void changesProvinceOwnerWithHistory() throws Exception {
        MapFragment map = start(30, MapFragment.class);
        long mapId = shownMapId();
        long provinceId = DbUtils.findProvinceByName(app, "L_US02").getId();
        long owner = DbUtils.findCellByIds(app, provinceId, mapId).getMcId();
        MapCountryLink target = DbUtils.findLinkByPair(app, mapId, DbUtils.findCountryByCode(app, "L_MX").getId());
        assertNotEquals(target.getId(), owner);

        map.onMapAction(null, 0, false, true, 1f, 1, provinceId, 1, "L_US02", "L_MX", 0, MapMarker.SET_PROVINCE);
        assertEquals(target.getId(), DbUtils.findCellByIds(app, provinceId, mapId).getMcId());
        assertEquals(1, DbUtils.findMapById(app, mapId).getRound());

        map.onMapAction(null, MapMarker.ID_PREVIOUS, false, true, 1f, 1, 0, 0, "", "", 0, 0);
        assertEquals(owner, DbUtils.findCellByIds(app, provinceId, mapId).getMcId());
        map.onMapAction(null, MapMarker.ID_NEXT, false, true, 1f, 1, 0, 0, "", "", 0, 0);
        assertEquals(target.getId(), DbUtils.findCellByIds(app, provinceId, mapId).getMcId());
    }

    /** Runs a map row's context-menu item and confirms the dialog it raises. */
    private void confirmItem(MapListFragment list, String name, int item) {
        int row = name.equals(list.getMapAt(1).getName()) ? 1 : 2;
        list.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, row, 0);
            }
        });
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private MapListFragment listWithSecondMap(int round) throws Exception {
        MapCountry first = DbUtils.findFirstMap(app);
        app.getDatabase().saveMapCountry(new MapCountry(0, "Second map", 1, 0L, first.getOrder() + 1, 0, round, 0));
        return start(10, MapListFragment.class);
    }

    /** Delete in a map's context menu asks for confirmation; OK removes the map and shows the list again. */
    @Test
    public void deletesMapFromList() throws Exception {
        confirmItem(listWithSecondMap(0), "Second map", 2);

        assertNull(DbUtils.findMapByName(app, "Second map"));
        MapListFragment list = waitFor(MapListFragment.class);
        assertEquals("1", ((TextView) list.getView().findViewById(R.id.amfm_tv_info_data)).getText().toString());
    }

    /** Copy makes a numbered copy of the map; reset takes the map back to round 0. */
    @Test
    public void copiesAndResetsMap() throws Exception {
        MapListFragment list = listWithSecondMap(3);
        assertEquals(3, DbUtils.findMapByName(app, "Second map").getRound());
        confirmItem(list, "Second map", 6);
        assertEquals(1, DbUtils.findMapByName(app, "Second map (1)").getType());

        confirmItem(waitFor(MapListFragment.class), "Second map", 5);
        assertEquals(0, DbUtils.findMapByName(app, "Second map").getRound());
    }

    /** Makes a game map (mode 1) on the details screen with the countries at the given rows of its country dialog, and opens it. */
    private MapFragment openNewGameMap(String name, int... rows) throws Exception {
        start(10, MapListFragment.class).getView().findViewById(R.id.amfm_fab_button).performClick();
        View details = waitFor(MapDetailsFragment.class).getView();
        ((EditText) details.findViewById(R.id.fmd_et_name)).setText(name);
        ((Spinner) details.findViewById(R.id.fmd_sp_type)).setSelection(3);
        ShadowLooper.idleMainLooper();
        ((Spinner) details.findViewById(R.id.fmd_sp_mode)).setSelection(1);
        ShadowLooper.idleMainLooper();
        details.findViewById(R.id.fmd_btn_add_countries).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int row : rows) {
            choice.getListView().performItemClick(null, row, 0);
        }
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        details.findViewById(R.id.fmd_btn_save).performClick();
        MapListFragment list = waitFor(MapListFragment.class);
        long game = DbUtils.findMapByName(app, name).getId();
        int row = list.getMapAt(1).getId() == game ? 1 : 2;
        ((ListView) list.getView().findViewById(R.id.amfm_lv_maps_list)).performItemClick(null, row, 0);
        return waitFor(MapFragment.class);
    }

    /** A game map made on the details screen opens on the map; "next" plays a turn that gives the player one more province. */
    @Test
    public void playsTurnOfNewGameMap() throws Exception {
        MapFragment map = openNewGameMap("Game", 0);
        long game = DbUtils.findMapByName(app, "Game").getId();
        int before = provinces(game);

        map.onMapAction(null, MapMarker.ID_LOCK, false, true, 1f, 1, 0, 0, "", "", 1, 0);
        for (int i = 0; i < 400 && provinces(game) == before; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(before + 1, provinces(game));
    }

    /**
     * Five turns on a game map of Canada and Mexico, each turn run to its end by "next": only they and the neutral
     * country own land, every entry of the turn's log is kept and counts regions, the turn ends at 100 %, and the
     * reopened map shows the owners played.
     */
    @Test
    public void playsTurnsOfChosenCountriesOnly() throws Exception {
        MapFragment map = openNewGameMap("Duel", 0, 1);
        GameState game = activity.gameState;
        MapSurfaceView view = viewOf(map);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (int turn = 0; turn < 5; turn++) {
            assertFalse(owners(game).containsValue("L_US"));
            map.onMapAction(null, MapMarker.ID_LOCK, false, true, 1f, 1, 0, 0, "", "", 1, 0);
            assertEquals(2, game.getScoreLog().size());
            for (ScoreEntry entry : game.getScoreLog()) {
                CountryStats state = game.getCountryStateByCode(entry.getCountryCode());
                assertEquals(state.getGain() - state.getLoss(), entry.getPoints());
            }
            assertEquals(100, (int) ReflectionHelpers.getField(view, "progress1"));
            ShadowLooper.idleMainLooper();
        }
        Map<String, String> owners = owners(game);
        assertFalse(owners.containsValue("L_US"));
        new PreferenceStore(app).setLong(PreferenceStore.KEY_FRAGMENT_ID_PARENT, game.getMapId());
        start(30, MapFragment.class);
        assertEquals(owners, owners(activity.gameState));
    }

    private static Map<String, String> owners(GameState game) {
        Map<String, String> owners = new HashMap<>();
        for (Place place : game.getPlaces()) {
            owners.put(place.getDetail().getCode(), game.getCountry(place.getOwnerId()).getProvince().getCode());
        }
        return owners;
    }

    /** Choosing German in the settings makes the host re-show the screen in German. */
    @Test
    public void languageChangeShowsGerman() throws Exception {
        SettingsFragment settings = start(22, SettingsFragment.class);
        ((ListPreference) settings.findPreference(PreferenceStore.KEY_LANGUAGE_LIST)).setValue("de");
        ShadowLooper.idleMainLooper();

        settings = waitFor(SettingsFragment.class);
        assertEquals("Sprache", settings.findPreference(PreferenceStore.KEY_LANGUAGE_LIST).getTitle().toString());
    }

    /** With the set type "country", a tap moves every province of the tapped province's country to the target. */
    @Test
    public void movesWholeCountry() throws Exception {
        MapFragment map = start(30, MapFragment.class);
        long mapId = shownMapId();
        long us = DbUtils.findCellByIds(app, DbUtils.findProvinceByName(app, "L_US02").getId(), mapId).getMcId();
        long mx = DbUtils.findLinkByPair(app, mapId, DbUtils.findCountryByCode(app, "L_MX").getId()).getId();
        String[] codes = {"L_US02", "L_US04", "L_US05"};
        for (String code : codes) {
            assertEquals(us, DbUtils.findCellByIds(app, DbUtils.findProvinceByName(app, code).getId(), mapId).getMcId());
        }

        map.onMapAction(null, 0, false, true, 1f, 1, 1L, 1, "L_US02", "L_MX", 0, MapMarker.SET_COUNTRY);

        for (String code : codes) {
            assertEquals(mx, DbUtils.findCellByIds(app, DbUtils.findProvinceByName(app, code).getId(), mapId).getMcId());
        }
    }

    /** Tapping no country opens the country dialog; the country chosen there becomes the map's set country. */
    @Test
    public void choosesCountryInDialog() throws Exception {
        MapFragment map = start(30, MapFragment.class);
        MapSurfaceView view = viewOf(map);

        map.onMapAction(null, MapMarker.ID_SET, false, true, 1f, 1, 0, 0, "", "", 0, 0);
        assertEquals("", view.getPolygonCountryCodeSetMap());
        ListView countries = ShadowDialog.getLatestDialog().findViewById(R.id.dl_lv_list);
        countries.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        assertTrue(view.getPolygonCountryCodeSetMap().matches("L_[A-Z]+"));
    }

    /** The "save view" event stores where the map is looked at; the next map screen opens at the same view. */
    @Test
    public void mapViewIsRestored() throws Exception {
        MapFragment map = start(30, MapFragment.class);
        MapSurfaceView view = viewOf(map);
        view.centerOn(-50f, -60f, 3f, 70f, 80f, 0L, false);
        map.onMapAction(null, 1000000, false, false, 1f, 0, 0, 0, "", "", 0, 0);

        map = start(30, MapFragment.class);
        view = viewOf(map);
        assertEquals(3f, view.getScale(), 0f);
        assertEquals(-50f, view.offsetX, 0f);
        assertEquals(70f, view.focusX, 0f);
    }

    private MapSurfaceView viewOf(MapFragment map) {
        return (MapSurfaceView) ((ViewGroup) map.getView().findViewById(R.id.amfm_ll_map)).getChildAt(0);
    }

    /** Opened from the map list (not the first start), the first tap on a province selects it. */
    @Test
    public void firstTapSelectsProvince() throws Exception {
        new PreferenceStore(app).setInt(PreferenceStore.KEY_MAP_START_MODE, 1);
        ((ListView) start(10, MapListFragment.class).getView().findViewById(R.id.amfm_lv_maps_list)).performItemClick(null, 1, 0);
        MapSurfaceView view = viewOf(waitFor(MapFragment.class));
        MapRegion region = activity.gameState.findRegion("L_MX01");
        float x = (region.getBounds().value4 + region.getBounds().value8) / 2, y = (region.getBounds().value6 + region.getBounds().value10) / 2;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(region.getInfo().getId(), view.getSelectedPolygon());
    }

    /** On a fresh install one tap on the lock button unlocks editing. */
    @Test
    public void firstLockTapUnlocks() throws Exception {
        MapFragment map = start(30, MapFragment.class);
        map.onMapAction(null, MapMarker.ID_LOCK, false, true, 1f, viewOf(map).getStatusMap(), 0, 0, "", "", 0, 0);
        assertEquals(1, viewOf(map).getStatusMap());
    }

    /** Unlocked with a set country, a tap after Selective then Political still changes the province's owner. */
    @Test
    public void displayModeSwitchKeepsEditing() throws Exception {
        MapFragment map = start(30, MapFragment.class);
        long mapId = shownMapId(), provinceId = DbUtils.findProvinceByName(app, "L_US02").getId();
        map.onMapAction(null, MapMarker.ID_LOCK, false, true, 1f, 0, 0, 0, "", "", 0, 0);
        map.highlightCountry("L_MX");
        map.onMapAction(null, MapMarker.ID_SELECTIVE, false, true, 1f, 1, 0, 0, "", "", 0, 0);
        map.onMapAction(null, MapMarker.ID_POLITICAL, false, true, 1f, 1, 0, 0, "", "", 0, 0);
        map.onMapAction(null, 0, false, true, 1f, 1, provinceId, viewOf(map).getPolygonSelectedStatusMap(), "L_US02", "L_MX", 0, MapMarker.SET_PROVINCE);
        assertEquals(DbUtils.findLinkByPair(app, mapId, DbUtils.findCountryByCode(app, "L_MX").getId()).getId(),
                DbUtils.findCellByIds(app, provinceId, mapId).getMcId());
    }

    /** Paused and resumed without a new view, the map screen still acts on its menu. */
    @Test
    public void resumedMapStillActs() throws Exception {
        MapFragment map = start(30, MapFragment.class);
        FragmentManager fragments = activity.getSupportFragmentManager();
        fragments.beginTransaction().setMaxLifecycle(map, Lifecycle.State.STARTED).commitNow();
        fragments.beginTransaction().setMaxLifecycle(map, Lifecycle.State.RESUMED).commitNow();
        int shown = viewOf(map).getModeMapShow();

        map.onMapAction(null, MapMarker.ID_SETTINGS_A, false, true, 1f, 1, 0, 0, "", "", 0, 0);
        assertNotEquals(shown, viewOf(map).getModeMapShow());
    }

    /** A turn that fails is reported as an error, and the map does not show it as finished. */
    @Test
    public void failedTurnIsReported() throws Exception {
        MapFragment map = start(30, MapFragment.class);
        ReflectionHelpers.setField(map, "gameState", new GameState() {
            @Override
            public void beginTurn() {
                throw new IllegalStateException("turn failed");
            }
        });
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        map.onMapAction(null, MapMarker.ID_LOCK, false, true, 1f, 1, 0, 0, "", "", 1, 0);
        ShadowLooper.idleMainLooper();

        assertNotEquals(MapMarker.SUB_MODE_FINISHED, (int) ReflectionHelpers.getField(viewOf(map), "subMode"));
        assertTrue(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("turn failed"));
    }

    /** Provinces held by the map's playable country (the one chosen, not the neutral one). */
    private int provinces(long mapId) {
        int n = 0;
        for (ProvinceInfo info : DbUtils.countCellsByCountry(app, mapId)) {
            if (!"L_LX".equals(info.getName())) {
                n += info.getRank();
            }
        }
        return n;
    }
}
