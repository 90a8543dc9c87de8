package eu.valriza.game.northamericamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import eu.valriza.game.northamericamap.database.MapCountry;
import eu.valriza.game.northamericamap.tools.DbUtils;

@RunWith(RobolectricTestRunner.class)
public class MapListFragmentTest extends ScreenHost {

    @Before
    public void setUp() throws Exception {
        MapCountry first = DbUtils.findFirstMarker(app);
        app.getDatabase().saveMapCountry(new MapCountry(0, "Second map", first.getType(), 0L, first.getOrder() + 1, 0, 0, 0));
    }

    private MapListFragment show() {
        MapListFragment fragment = new MapListFragment(activity, handler);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The stored maps are listed and counted; a tap on a row asks the host to open that map (message 10). */
    @Test
    public void listsMapsAndOpensTappedMap() {
        MapListFragment fragment = show();
        ListView list = fragment.getView().findViewById(R.id.amfm_lv_maps_list);
        assertEquals("2", ((TextView) fragment.getView().findViewById(R.id.amfm_tv_info_data)).getText().toString());
        assertEquals(3, list.getCount());

        list.performItemClick(null, 2, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(10, messages.get(0).what);
        assertSame(fragment.getMapAt(2), messages.get(0).obj);
    }

    /** Typing in the search box filters by name at once, without pressing the search button. */
    @Test
    public void typingFiltersByName() {
        MapListFragment fragment = show();
        ((EditText) fragment.getView().findViewById(R.id.amfm_et_names_servcice)).setText("second");
        assertEquals("1", ((TextView) fragment.getView().findViewById(R.id.amfm_tv_info_data)).getText().toString());
        assertEquals("Second map", fragment.getMapAt(1).getName());
    }
}
