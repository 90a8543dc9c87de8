package eu.valriza.game.northamericamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import eu.valriza.game.northamericamap.database.Country;
import eu.valriza.game.northamericamap.database.MapCountry;
import eu.valriza.game.northamericamap.tools.DbUtils;

@RunWith(RobolectricTestRunner.class)
public class MapDetailsFragmentTest extends ScreenHost {

    private View root;

    @Before
    public void setUp() throws Exception {
        show(0L);
    }

    /** Map id 0 is a new map, any other id edits that map. */
    private void show(long mapId) {
        MapDetailsFragment fragment = new MapDetailsFragment(handler, true, mapId);
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        root = fragment.getView();
        ShadowLooper.idleMainLooper();
    }

    /** Spinner row 0 is the "select" placeholder, so map type/mode code n sits at row n. */
    private void fill(String name, int type) {
        ((EditText) root.findViewById(R.id.fmd_et_name)).setText(name);
        ((Spinner) root.findViewById(R.id.fmd_sp_type)).setSelection(type);
        ShadowLooper.idleMainLooper();
    }

    private void save() {
        root.findViewById(R.id.fmd_btn_save).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A new political map is stored with its name and type, and the host is told to show the list (message 14). */
    @Test
    public void savesNewMap() {
        fill("My map", 1);
        save();

        MapCountry map = DbUtils.findMapByName(app, "My map");
        assertEquals(1, map.getType());
        assertEquals(14, messages.get(0).what);
    }

    /** A game map needs a country: without one nothing is stored; with one chosen it is stored with its mode and links. */
    @Test
    public void gameMapNeedsCountriesThenStoresLinks() {
        fill("My game", 3);
        ((Spinner) root.findViewById(R.id.fmd_sp_mode)).setSelection(1);
        ShadowLooper.idleMainLooper();
        save();
        assertEquals(null, DbUtils.findMapByName(app, "My game"));
        assertTrue(messages.isEmpty());

        root.findViewById(R.id.fmd_btn_add_countries).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        save();

        MapCountry map = DbUtils.findMapByName(app, "My game");
        assertEquals(3, map.getType());
        assertEquals(1, map.getMode());
        assertTrue(DbUtils.listLinksByMap(app, map.getId()).size() >= 2);
        assertEquals(14, messages.get(messages.size() - 1).what);
    }

    /** A game country with no central province starts with its code + "01" province, the one the country dialog checked. */
    @Test
    public void gameMapGivesCountryWithoutCentralProvinceItsFirstProvince() {
        Country canada = DbUtils.findCountryByCode(app, "L_CA");
        canada.setProvinceCentral("");
        app.getDbHelper().saveCountry(canada);
        show(0L);
        fill("Canada game", 3);
        ((Spinner) root.findViewById(R.id.fmd_sp_mode)).setSelection(1);
        ShadowLooper.idleMainLooper();
        root.findViewById(R.id.fmd_btn_add_countries).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Canada", dialog.getListView().getItemAtPosition(0).toString());
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        save();

        long mapId = DbUtils.findMapByName(app, "Canada game").getId();
        assertEquals(DbUtils.findLinkByPair(app, mapId, canada.getId()).getId(),
                DbUtils.findCellByIds(app, DbUtils.findProvinceByName(app, "L_CA01").getId(), mapId).getMcId());
    }
    /** An existing map opens with its name and a locked type; saving a new name renames it. */
    @Test
    public void renamesExistingMap() {
        MapCountry first = DbUtils.findFirstMap(app);
        show(first.getId());
        EditText name = root.findViewById(R.id.fmd_et_name);
        assertEquals(first.getName(), name.getText().toString());
        assertFalse(root.findViewById(R.id.fmd_sp_type).isEnabled());

        name.setText("Renamed");
        save();
        assertEquals(first.getId(), DbUtils.findMapByName(app, "Renamed").getId());
        assertEquals(14, messages.get(0).what);
    }
}
