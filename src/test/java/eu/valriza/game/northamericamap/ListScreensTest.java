/*
 * Drives the country and province list screens and their detail forms inside the activity from
 * ScreenHost; the tests read what its handler received from messages. Screens are swapped in with
 * show, then worked through their text fields and list rows. The checks are the message code a
 * screen posts (20 for a tapped country, 40 for a tapped province, 44 for a saved province, 24 for
 * a saved country) and the rows read back through DbUtils.
 */
package eu.valriza.game.northamericamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import eu.valriza.game.northamericamap.adapter.ProvinceListAdapter;
import eu.valriza.game.northamericamap.adapter.FlagListAdapter;
import eu.valriza.game.northamericamap.database.Country;
import eu.valriza.game.northamericamap.database.Province;
import eu.valriza.game.northamericamap.tools.DbUtils;

/** The country and province screens on the filled database, talking to a handler as MainActivity's. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest extends ScreenHost {

    /**
     * commitNow attaches the fragment and builds its views at once, and idling the main looper
     * runs what the screen posted while starting, so findViewById works right after.
     */
    private void show(Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Setting the text fires the field's text watchers; no looper idle follows, so the filter
     * asserts rely on the change taking effect at once.
     */
    private void type(int editId, String text) {
        ((EditText) activity.findViewById(editId)).setText(text);
    }

    /** Taps row `position` of the list and returns the message the screen posts. */
    private Message tap(int listId, int position) {
        ListView list = activity.findViewById(listId);
        // performItemClick needs a row view, so one is built fresh from the adapter; the screen's
        // click listener then posts its message.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        ShadowLooper.idleMainLooper();
        // Takes the newest message; if none was posted, remove(-1) throws
        // IndexOutOfBoundsException and the test fails.
        return messages.remove(messages.size() - 1);
    }

    @Test
    public void countryListFiltersByNameAndShowsTheTappedCountry() {
        show(new CountryListFragment(activity, handler));
        ListView list = activity.findViewById(R.id.amfl_lv_country_list);
        // Three countries on the filled database before any filter.
        assertEquals(3, list.getAdapter().getCount());

        type(R.id.amfl_et_names_servcice, "can");
        // The name filter "can" leaves one country, shown in the count text.
        assertEquals("1", ((TextView) activity.findViewById(R.id.amfl_tv_info_data)).getText().toString());
        Message msg = tap(R.id.amfl_lv_country_list, 0);
        assertEquals(20, msg.what);
        assertEquals("L_CA", ((Country) msg.obj).getCode());
    }

    @Test
    public void provinceListFiltersByNameAndShowsTheTappedProvince() {
        show(new ProvinceListFragment(activity, handler));
        // Nine provinces without a filter; "mexico" narrows them to two whose codes start with
        // L_MX.
        assertEquals(9, ((ListView) activity.findViewById(R.id.ampl_lv_province_list)).getAdapter().getCount());

        type(R.id.ampl_et_names_servcice, "mexico");
        assertEquals(2, ((ListView) activity.findViewById(R.id.ampl_lv_province_list)).getAdapter().getCount());
        Message msg = tap(R.id.ampl_lv_province_list, 0);
        assertEquals(40, msg.what);
        assertTrue(((Province) msg.obj).getCode().startsWith("L_MX"));
    }

    @Test
    public void provinceListPausesFlagLoadingWhileScrolling() {
        show(new ProvinceListFragment(activity, handler));
        ListView list = activity.findViewById(R.id.ampl_lv_province_list);
        // The shadow hands back the listener the screen registered, so scroll states can be fed to
        // it directly.
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // A fling sets the adapter's skipLoading flag, and going back to idle clears it.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        assertTrue(((ProvinceListAdapter) list.getAdapter()).skipLoading);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertFalse(((ProvinceListAdapter) list.getAdapter()).skipLoading);
    }

    /** A row recycled for a country whose flag is not loaded yet no longer shows the previous country's flag. */
    @Test
    public void recycledCountryRowDropsThePreviousFlag() {
        // A copy of the countries listed in mode 3, each with its own code as flag name and an
        // empty alias; only the first gets a loaded drawable.
        ArrayList<Country> countries = new ArrayList<>(DbUtils.listCountriesByMode(app, 3));
        for (Country c : countries) {
            c.setFlagName(c.getCode());
            c.setAlias("");
        }
        Drawable red = new ColorDrawable(Color.RED);
        countries.get(0).setFlagDrawable(red);
        countries.get(0).setDrawFlagDrawable(red);
        FlagListAdapter adapter = new FlagListAdapter(activity, activity, R.layout.item_country_list, countries);
        ListView parent = new ListView(activity);
        View row = adapter.getView(0, null, parent);
        ImageView flag = row.findViewById(R.id.icl_iv_Flag);
        assertSame(red, flag.getDrawable());

        // Passing the first row back as convertView makes the adapter reuse it for the second
        // country, which has no drawable, so the red flag has to be replaced.
        assertSame(row, adapter.getView(1, row, parent));
        assertNotSame(red, flag.getDrawable());
    }

    /** The province list's flag worker ends when a search replaces the list's adapter, and when the screen goes. */
    @Test
    public void provinceListEndsItsFlagWorkers() throws Exception {
        ProvinceListFragment fragment = new ProvinceListFragment(activity, handler);
        show(fragment);
        ListView list = activity.findViewById(R.id.ampl_lv_province_list);
        // Typing a filter puts a new adapter in place; the old one's executor is expected to be
        // shut down and the new one's to stay live.
        Object first = list.getAdapter();
        type(R.id.ampl_et_names_servcice, "mexico");
        Object second = list.getAdapter();
        assertTrue(workerOf(first).isShutdown());
        assertFalse(workerOf(second).isShutdown());

        // Removing the fragment means the screen goes away, which must also shut down the current
        // adapter's executor.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertTrue(workerOf(second).isShutdown());
    }

    /**
     * Reads the private field named executor; getDeclaredField looks only in the adapter's own
     * class and throws NoSuchFieldException if the field is declared higher up.
     */
    private static ExecutorService workerOf(Object adapter) throws Exception {
        Field field = adapter.getClass().getDeclaredField("executor");
        field.setAccessible(true);
        return (ExecutorService) field.get(adapter);
    }

    @Test
    public void provinceRenameIsSavedAndReported() {
        // The province is looked up by the name L_US02, and its id is handed to the details
        // screen.
        long id = DbUtils.findProvinceByName(app, "L_US02").getId();
        show(new ProvinceDetailsFragment(handler, true, id));
        type(R.id.fpd_et_custom_name, "Rockies");
        activity.findViewById(R.id.fpd_btn_save).performClick();
        ShadowLooper.idleMainLooper();

        // The first posted message is 44, and the custom name is read back from the database.
        assertEquals(44, messages.get(0).what);
        assertEquals("Rockies", DbUtils.findProvinceById(app, id).getCustomName());
    }

    /** Opens a new-country form, fills it, picks the central province through the province dialog, saves. */
    private void saveNewCountry(String name, String code, String provinceFilter) {
        show(new CountryDetailFragment(handler, true, 0, null));
        type(R.id.fcd_et_custom_name, name);
        type(R.id.fcd_et_custom_code, code);
        // With a null filter no province is picked, which the refusal test uses to leave the
        // central province empty.
        if (provinceFilter != null) pickProvince(provinceFilter);
        activity.findViewById(R.id.fcd_btn_save).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks the first province that the province dialog lists for the filter. */
    private void pickProvince(String provinceFilter) {
        activity.findViewById(R.id.fcd_btn_select_province_cenntral).performClick();
        // getLatestDialog is the province dialog the button just opened; the search text narrows
        // its list before row 0 is tapped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dpl_et_search)).setText(provinceFilter);
        ListView list = dialog.findViewById(R.id.dpl_lv_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newCountryIsSavedWithItsCentralProvince() {
        saveNewCountry("Texas", "tx", "plains");

        // The save posts 24 last; the code is stored upper-cased, the "plains" pick resolves to
        // L_US04, the new country has type 1, and the mode 3 list grows from three to four.
        assertEquals(24, messages.get(messages.size() - 1).what);
        Country saved = DbUtils.findCountryByCustomName(app, "Texas");
        assertEquals("TX", saved.getCustomCode());
        assertEquals("L_US04", saved.getProvinceCentral());
        assertEquals(1, saved.getType());
        assertEquals(4, DbUtils.listCountriesByMode(app, 3).size());
    }

    @Test
    public void saveRefusesShortCodeMissingProvinceAndTakenCode() {
        // Each call breaks one rule: a one-letter code, no central province, and "mx", a code
        // already in use.
        saveNewCountry("Texas", "t", "plains");
        saveNewCountry("Texas", "tx", null);
        saveNewCountry("Texas", "mx", "plains");

        // None of the refused saves posts a message or stores a country, and the last dialog shown
        // is still open.
        assertTrue(messages.isEmpty());
        assertNull(DbUtils.findCountryByCustomName(app, "Texas"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Codes are kept upper-cased, so "AT" is refused while "at" exists. */
    @Test
    public void codeTakenInOtherCaseIsRefused() {
        saveNewCountry("Austria", "at", "plains");
        saveNewCountry("Texas", "AT", "plains");
        // Only the first save stores a country; the second, whose code differs only in case,
        // stores none.
        assertNull(DbUtils.findCountryByCustomName(app, "Texas"));
    }

    /** A new country's draft, restored, shows its central province by name. */
    @Test
    public void restoredDraftShowsCentralProvince() {
        saveNewCountry("Texas", "t", "plains"); // refused (short code), so the form stays a draft
        TextView province = activity.findViewById(R.id.fcd_tv_select_province_cenntral);
        String name = province.getText().toString();
        // The second screen, created with false and id 0, must show the same province name as the
        // refused form.
        show(new CountryDetailFragment(handler, false, 0, null));
        assertFalse(name.isEmpty());
        assertEquals(name, ((TextView) activity.findViewById(R.id.fcd_tv_select_province_cenntral)).getText().toString());
    }

    /** An edited country's draft, restored, keeps the central province picked in it, not the stored one. */
    @Test
    public void restoredEditDraftKeepsPickedProvince() {
        saveNewCountry("Texas", "tx", "plains");
        // The saved Texas is opened by its id, and a province from the "mexico" filter is picked
        // in place of the stored L_US04.
        show(new CountryDetailFragment(handler, true, DbUtils.findCountryByCustomName(app, "Texas").getId(), null));
        pickProvince("mexico");
        TextView province = activity.findViewById(R.id.fcd_tv_select_province_cenntral);
        String picked = province.getText().toString();
        show(new CountryDetailFragment(handler, false, 0, null));
        assertEquals(picked, ((TextView) activity.findViewById(R.id.fcd_tv_select_province_cenntral)).getText().toString());
    }

    @Test
    public void editedCountryColourFromThePickerIsSaved() {
        long id = DbUtils.findCountryByCode(app, "L_MX").getId();
        show(new CountryDetailFragment(handler, true, id, null));
        // Tapping the colour image opens the palette dialog; idling lets it show before its
        // swatches are gathered from its window.
        activity.findViewById(R.id.fcd_iv_color).performClick();
        ShadowLooper.idleMainLooper();
        List<View> swatches = new ArrayList<>();
        collectSwatches(ShadowDialog.getLatestDialog().getWindow().getDecorView(), swatches);
        swatches.get(1).performClick(); // the first palette colour after the current one: white
        activity.findViewById(R.id.fcd_btn_save).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(24, messages.get(messages.size() - 1).what);
        // The picked swatch is stored as the hex string #FFFFFF.
        assertEquals("#FFFFFF", DbUtils.findCountryById(app, id).getCustomColor());
    }

    private static void collectSwatches(View v, List<View> out) {
        // Only views whose class is exactly View and that have a click listener count as swatches,
        // so buttons and other subclasses are skipped; the walk is depth-first in child order,
        // which fixes the index used above.
        if (v.getClass() == View.class && v.hasOnClickListeners()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectSwatches(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
