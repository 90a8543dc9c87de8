/*
 * Drives the map list screen through its fragment and checks what it shows and what it sends to
 * the host. Every test starts with the shipped first map plus "Second map" stored one place after
 * it in order, so the list holds two maps. A fresh fragment replaces the activity's content on
 * each show() call, and taps, typing and context-menu choices are checked through the visible
 * count, the map order read back with getMapAt, and the messages the host handler receives.
 */
package eu.valriza.game.northamericamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import eu.valriza.game.northamericamap.database.MapCountry;
import eu.valriza.game.northamericamap.tools.DbUtils;

@RunWith(RobolectricTestRunner.class)
public class MapListFragmentTest extends ScreenHost {

    @Before
    public void setUp() throws Exception {
        MapCountry first = DbUtils.findFirstMap(app);
        // Its order is one past the first map's, so in the default order "Second map" comes right
        // after it.
        app.getDatabase().saveMapCountry(new MapCountry(0, "Second map", first.getType(), 0L, first.getOrder() + 1, 0, 0, 0));
    }

    private MapListFragment show() {
        // A new fragment each time, so a second call shows whether state such as the sort order
        // outlives the old one.
        MapListFragment fragment = new MapListFragment(activity, handler);
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The stored maps are listed and counted; a tap on a row asks the host to open that map (message 10). */
    @Test
    public void listsMapsAndOpensTappedMap() {
        MapListFragment fragment = show();
        ListView list = fragment.getView().findViewById(R.id.amfm_lv_maps_list);
        assertEquals("2", ((TextView) fragment.getView().findViewById(R.id.amfm_tv_info_data)).getText().toString());
        // The list has one row more than there are maps; maps are read from row 1, so row 0
        // carries no map.
        assertEquals(3, list.getCount());

        list.performItemClick(null, 2, 0);
        ShadowLooper.idleMainLooper();
        // The tapped map object itself travels as the message's obj, not a copy or an id.
        assertEquals(10, messages.get(0).what);
        assertSame(fragment.getMapAt(2), messages.get(0).obj);
    }

    /** Typing in the search box filters by name at once, without pressing the search button. */
    @Test
    public void typingFiltersByName() {
        MapListFragment fragment = show();
        ((EditText) fragment.getView().findViewById(R.id.amfm_et_names_servcice)).setText("second");
        // No looper idle sits between typing and this check, so the count must change as the text
        // changes; "second" matching "Second map" shows the filter ignores case.
        assertEquals("1", ((TextView) fragment.getView().findViewById(R.id.amfm_tv_info_data)).getText().toString());
        assertEquals("Second map", fragment.getMapAt(1).getName());
    }

    private String names(MapListFragment fragment) {
        String names = "";
        // Walks from row 1 until getMapAt returns null, joining every map name with a trailing
        // comma.
        for (int i = 1; fragment.getMapAt(i) != null; i++) names += fragment.getMapAt(i).getName() + ",";
        return names;
    }

    /** Name sorts Z-A then A-Z by collation, Date newest then oldest first; the order is kept when the screen comes back. */
    @Test
    public void sortButtonsToggleNameAndDateOrder() {
        MapCountry first = DbUtils.findFirstMap(app);
        app.getDatabase().saveMapCountry(new MapCountry(0, "alpha", first.getType(), 5L, first.getOrder() + 2, 0, 0, 0));
        MapListFragment fragment = show();
        View name = fragment.getView().findViewById(R.id.imlh_btn_Name), date = fragment.getView().findViewById(R.id.imlh_btn_Date);
        // Default order follows the stored order values: first, +1, +2.
        assertEquals("Map,Second map,alpha,", names(fragment));
        name.performClick();
        assertEquals("Second map,Map,alpha,", names(fragment));
        name.performClick();
        // Lowercase "alpha" sorts before "Map" in A-Z, so the comparison is by collation and not
        // by raw character codes.
        assertEquals("alpha,Map,Second map,", names(fragment));
        date.performClick();
        assertEquals("Map,alpha,Second map,", names(fragment));
        date.performClick();
        assertEquals("Second map,alpha,Map,", names(fragment));
        // A second show() builds a new fragment that still lists the last date order.
        assertEquals("Second map,alpha,Map,", names(show()));
    }

    /** A long press on a map offers Export; choosing it asks the host to export that map (message 16). */
    @Test
    public void longPressOffersExportOfTheMap() {
        MapListFragment fragment = show();
        ShadowLooper.idleMainLooper();
        ListView list = fragment.getView().findViewById(R.id.amfm_lv_maps_list);
        list.showContextMenuForChild(list.getChildAt(2));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 3 of the long-press menu is Export.
        assertEquals("Export", items.getAdapter().getItem(3).toString());

        items.performItemClick(null, 3, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(16, messages.get(0).what);
        assertSame(fragment.getMapAt(2), messages.get(0).obj);
    }
}
