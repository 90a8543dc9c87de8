/*
 * Starts the whole MainActivity under Robolectric and steers it as a user would: through the
 * install screen, the drawer menu, dialog buttons and messages sent straight to its handler. await
 * waits for work done on real threads by idling the main looper until a condition holds, and
 * awaitDialog waits until the dialog fragment tagged "dialog" carries the wanted id. Every test
 * but the banner one first gives consent with accept. Each then checks the screen shown under the
 * tag "fragment_const", the database, the files written or the intents started.
 */
package eu.valriza.game.northamericamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import eu.valriza.game.northamericamap.database.MapCountry;
import eu.valriza.game.northamericamap.map.MapSurfaceView;
import eu.valriza.game.northamericamap.tools.DbUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Drawer items that must be visible once consent is given; the install item must then be
     * hidden.
     */
    private static final int[] DATA_ITEMS = {R.id.nav_maps_list, R.id.nav_country_list, R.id.nav_province_list,
            R.id.nav_export_to_file, R.id.nav_import_from_file, R.id.nav_restore_db, R.id.nav_our_apps,
            R.id.nav_settings, R.id.nav_withdrawal_of_consent, R.id.nav_info};

    private static Fragment screen(MainActivity activity) {
        // The screen on show is the fragment added under this tag.
        return activity.getSupportFragmentManager().findFragmentByTag("fragment_const");
    }

    /** Runs the main looper until done (the data and map tasks run on real threads). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1200 times with a 100 ms sleep each, about two minutes; when time runs out
        // it returns without failing, and the caller's asserts fail instead.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // One last idle runs what a background thread posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog awaitDialog(MainActivity activity, int id) throws InterruptedException {
        await(() -> {
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
            // The dialog fragment is matched by its int argument id, so an older dialog still
            // under the tag does not end the wait.
            return dialog != null && dialog.getDialog() != null && dialog.getArguments().getInt("id") == id;
        });
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    private static void accept(MainActivity activity) throws InterruptedException {
        // The install button, then the positive button of dialog 51, the consent dialog, gives
        // consent.
        activity.findViewById(R.id.fpd_btn_install).performClick();
        awaitDialog(activity, 51).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installAcceptThenMapListAndSecondStartReopensSavedScreen() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        shadowOf(Looper.getMainLooper()).idle();
        // A first start shows the install screen.
        assertTrue(screen(activity) instanceof InstallFragment);

        accept(activity);
        // After consent the map list is shown and the drawer switches to its data items.
        assertTrue(screen(activity) instanceof MapListFragment);
        Menu menu = ((NavigationView) activity.findViewById(R.id.am_nav_view)).getMenu();
        for (int id : DATA_ITEMS) {
            assertTrue(menu.findItem(id).isVisible());
        }
        assertFalse(menu.findItem(R.id.nav_install).isVisible());

        menu.performIdentifierAction(R.id.nav_info, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The info screen is opened, then the activity is torn down so the second start can show
        // what was saved.
        first.pause().stop().destroy();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A second start reopens the saved info screen directly with no dialog pending, so consent
        // is not asked again.
        assertTrue(screen(second) instanceof InfoFragment);
        assertNull(second.getFragmentManager().findFragmentByTag("dialog"));
    }

    /** Withdrawing consent asks again; Back on the consent dialog counts as rejecting it and closes the app. */
    @Test
    public void withdrawnConsentAsksAgainAndBackClosesApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        accept(activity);
        ((NavigationView) activity.findViewById(R.id.am_nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_withdrawal_of_consent, 0);
        // Dialog 50 confirms the withdrawal, after which consent dialog 51 is shown again.
        awaitDialog(activity, 50).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog consent = awaitDialog(activity, 51);
        assertFalse(activity.isFinishing());
        // cancel() is what Back does to a dialog; the activity finishes only after it.
        consent.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** A map reset drops the cached maps and places; opening the map again reloads them. */
    @Test
    public void mapOpenedAgainAfterResetHasItsPlaces() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        accept(activity);
        MapCountry map = DbUtils.findFirstMap(activity.app);
        // Message 10 opens the map; places load on another thread, so the test waits until some
        // exist.
        activity.handler.obtainMessage(10, map).sendToTarget();
        await(() -> !activity.gameState.getPlaces().isEmpty());
        // Message 17 asks for the reset through dialog 11; after OK the cached places are empty.
        activity.handler.obtainMessage(17, map).sendToTarget();
        awaitDialog(activity, 11).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.gameState.getPlaces().size());

        // Opening the map again must reload the maps and places rather than keep the emptied
        // cache.
        activity.handler.obtainMessage(10, map).sendToTarget();
        await(() -> !activity.gameState.getPlaces().isEmpty());
        assertTrue(screen(activity) instanceof MapFragment);
        assertFalse(activity.gameState.getMaps().isEmpty());
    }

    /** Export copies the live database and shares it through the app's FileProvider. */
    @Test
    public void exportSharesTheLiveDatabase() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        accept(activity);
        ((NavigationView) activity.findViewById(R.id.am_nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_export_to_file, 0);
        // OK on dialog 52 runs the export.
        awaitDialog(activity, 52).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Export OK", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The started activity wraps the share intent in EXTRA_INTENT; the first stream URI must
        // use the app's FileProvider authority.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("eu.valriza.game.northamericamap.fileprovider", uri.getAuthority());
    }

    /** Message 16 exports the map as a picture: at the export scale the whole map fits, and a PNG is written under TM. */
    @Test
    public void mapExportWritesPicture() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        accept(activity);
        // The dialog shown before the export is kept so the wait below cannot end on it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.handler.obtainMessage(16, DbUtils.findFirstMap(activity.app)).sendToTarget();
        // The export's progress dialog comes first; the message follows when the picture is written.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && "Information".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        assertEquals("Information", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The picture is written to TM under external storage; the first file listed must be a
        // non-empty PNG.
        File[] files = new File(Environment.getExternalStorageDirectory(), "TM").listFiles();
        assertTrue(files[0].getName().endsWith(".png") && files[0].length() > 0);
    }

    /** A file picked for import is not handed to the next country edit screen as its flag image. */
    @Test
    public void importPickIsNotTakenAsFlagImage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        accept(activity);
        ((NavigationView) activity.findViewById(R.id.am_nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_import_from_file, 0);
        // The picked file is fed back as the result of the picker that the menu item started.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked/northamericadb")));
        // Declining dialog 53 drops the import; message 23 then opens the country edit screen,
        // which must not take the picked URI as its flag.
        awaitDialog(activity, 53).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        activity.handler.obtainMessage(23).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((CountryDetailFragment) screen(activity)).flagUri);
    }

    /**
     * Import needs no writable external storage root. A picked file that cannot be read to its end
     * gives a warning, and the live database stays as it was.
     */
    @Test
    public void importCutShortKeepsDatabaseWithoutExternalStorage() throws Exception {
        // External storage points at a path the test does not create, so the import has to work
        // without it.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "no-external-storage"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        accept(activity);
        File db = activity.getDatabasePath("northamericadb");
        long size = db.length();
        Uri picked = Uri.parse("content://picked/northamericadb");
        // The picked stream gives 100 zero bytes and then throws IOException, so the copy fails
        // partway.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new SequenceInputStream(
                new ByteArrayInputStream(new byte[100]), new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("cut short");
                    }
                }));
        ((NavigationView) activity.findViewById(R.id.am_nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_import_from_file, 0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picked));
        // OK on dialog 53 starts the import; the warning title and the unchanged database file
        // size show that the partial copy did not replace the live database.
        awaitDialog(activity, 53).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.d_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(size, db.length());
    }

    /** A banner begun with no ad slot, or destroyed, is made and shown in the slot given on resume. */
    @Test
    public void bannerShownInSlotGivenOnResume() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity, not MainActivity, so the test exercises AdManager's banner handling on
        // its own.
        AdManager ads = new AdManager();
        ads.init(activity, null, null, false, 1);
        RelativeLayout slot = new RelativeLayout(activity);
        // Resuming into a slot adds exactly one child view, the banner.
        ads.resumeBanner(activity, slot);
        assertEquals(1, slot.getChildCount());

        // After destroyBanner, a new resume must build a fresh banner in the new slot.
        ads.destroyBanner();
        RelativeLayout next = new RelativeLayout(activity);
        ads.resumeBanner(activity, next);
        assertEquals(1, next.getChildCount());
    }

    /** "Buy full version" in the drawer asks first; OK opens the store page of the full version. */
    @Test
    public void buyFullVersionOpensStorePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        accept(activity);
        ((NavigationView) activity.findViewById(R.id.am_nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_buy_full_version, 0);
        // Dialog 9 asks first; its OK starts a view of the store address followed by this package
        // name, seen through the application's shadow.
        awaitDialog(activity, 9).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.tf_www_market) + activity.getPackageName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }

    private static boolean rotatedShows(ActivityController<MainActivity> controller, Class<?> type) {
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        // Orientation codes 1 and 2 swap under 3 minus the value; this assumes the current code is
        // one of them.
        config.orientation = 3 - config.orientation; // portrait (1) <-> landscape (2)
        controller.configurationChange(config);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is read back through controller.get() after the change; it must be of the
        // given type, with its view sitting directly in the frame container.
        Fragment shown = screen(controller.get());
        return type.isInstance(shown) && shown.getView().getParent() == controller.get().findViewById(R.id.am_fl_frame_container);
    }

    /** After a rotation the same screen is shown again; the country edit screen keeps its draft. */
    @Test
    public void rotationKeepsScreenAndDraft() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        accept(activity);
        // Checked for the map list, the settings screen and, after message 23, the country edit
        // screen.
        assertTrue(rotatedShows(controller, MapListFragment.class));
        ((NavigationView) activity.findViewById(R.id.am_nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rotatedShows(controller, SettingsFragment.class));
        activity.handler.obtainMessage(23).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.fcd_et_custom_name)).setText("Texas");
        assertTrue(rotatedShows(controller, CountryDetailFragment.class));
        // The typed name survives the rotation.
        assertEquals("Texas", ((EditText) activity.findViewById(R.id.fcd_et_custom_name)).getText().toString());
    }

    /** "Show on map" in the province list, after a rename cleared the caches, opens the map with that province selected. */
    @Test
    public void provinceShownOnMapAfterCachesClearedIsSelected() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        accept(activity);
        activity.handler.obtainMessage(10, DbUtils.findFirstMap(activity.app)).sendToTarget();
        await(() -> screen(activity) instanceof MapFragment && screen(activity).getView() != null);
        activity.handler.obtainMessage(44).sendToTarget(); // a province was renamed: caches cleared, province list shown
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.ampl_et_names_servcice)).setText("eastern");
        ListView list = activity.findViewById(R.id.ampl_lv_province_list);
        // The first province matching "eastern" is tapped, which shows it on the map.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        await(() -> screen(activity) instanceof MapFragment && screen(activity).getView() != null);

        ViewGroup map = screen(activity).getView().findViewById(R.id.amfm_ll_map);
        // The map's first child surface must have L_CA02's detail id as its selected polygon.
        assertEquals(activity.gameState.findPlace("L_CA02").getDetail().getId(),
                ((MapSurfaceView) map.getChildAt(0)).getSelectedPolygon());
    }

    /** A screen shown while the app is paused is not saved with its state, so a restored app builds its screen anew. */
    @Test
    public void screenShownWhilePausedIsNotRestoredEmpty() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        accept(controller.get());
        // The activity is paused before message 22 shows the country list, so that screen is
        // swapped in while paused.
        controller.pause();
        controller.get().handler.obtainMessage(22).sendToTarget(); // e.g. a country deleted: the country list is shown
        shadowOf(Looper.getMainLooper()).idle();
        Bundle state = new Bundle();
        // The state saved at stop goes into a fresh start, whose screen must have its view
        // attached to the frame container rather than come back empty.
        controller.stop().saveInstanceState(state).destroy();

        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(restored).getView().getParent() == restored.findViewById(R.id.am_fl_frame_container));
    }
}
