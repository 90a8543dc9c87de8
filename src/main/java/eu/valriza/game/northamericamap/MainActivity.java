/*
 * Runs the game's single main screen: a navigation drawer and one fragment container whose content
 * is picked by a numeric screen id in openScreen, with the current screen and selected map id
 * saved to PreferenceStore across pauses and layout rebuilds. Fragments report back through the
 * shared Handler, whose message codes open screens, confirmation dialogs and pickers, and
 * confirmed dialogs return through onDialogAction to delete, reset or copy maps or to export,
 * import or restore the database file. Map data is built into the shared gameState by two
 * AsyncTask chains: MapLoadTask spreads province loading, neighbour linking and place building
 * over eight worker threads, while MapBuildTask does its stages on one thread and also drives map
 * image export. Finished task modes start the next mode from onPostExecute until the current
 * screen is shown again or an image is written.
 */
package eu.valriza.game.northamericamap;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.material.navigation.NavigationView;

import eu.valriza.game.northamericamap.ads.AdScheduler;
import eu.valriza.game.northamericamap.ads.AdState;
import eu.valriza.game.northamericamap.ads.AdType;
import eu.valriza.game.northamericamap.data.MapMarker;
import eu.valriza.game.northamericamap.data.Pair;
import eu.valriza.game.northamericamap.data.TimedEvent;
import eu.valriza.game.northamericamap.database.BaseEntity;
import eu.valriza.game.northamericamap.database.ProvinceCell;
import eu.valriza.game.northamericamap.database.ProvinceRow;
import eu.valriza.game.northamericamap.dialogs.SelectionResult;
import eu.valriza.game.northamericamap.map.Caption;
import eu.valriza.game.northamericamap.map.Country;
import eu.valriza.game.northamericamap.map.CountryStats;
import eu.valriza.game.northamericamap.map.MapCountry;
import eu.valriza.game.northamericamap.map.MapGeometry;
import eu.valriza.game.northamericamap.map.MapPathParser;
import eu.valriza.game.northamericamap.map.MapPlaceEntry;
import eu.valriza.game.northamericamap.map.MapPoint;
import eu.valriza.game.northamericamap.map.MapRegion;
import eu.valriza.game.northamericamap.map.MapSurfaceView;
import eu.valriza.game.northamericamap.map.Nation;
import eu.valriza.game.northamericamap.map.NationScore;
import eu.valriza.game.northamericamap.map.Place;
import eu.valriza.game.northamericamap.map.Province;
import eu.valriza.game.northamericamap.prefs.PreferenceStore;
import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.ConfirmDialog;
import eu.valriza.game.northamericamap.tools.DateUtils;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.ExportResult;
import eu.valriza.game.northamericamap.tools.LocaleManager;
import eu.valriza.game.northamericamap.tools.ResourceUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Besides the drawer listener it implements the ad event listener, whose only effect here is a
 * redraw of a shown map screen through refreshFragment.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, AdManager.AdEventListener
{
    /**
     * Time of the last back press that showed the exit toast, from DateUtils.currentTimeMillis. It
     * starts at 0, so the first press after start can never count as the second of a pair.
     */
    private long lastBackPressed;

    public TMApplication app;

    /**
     * Every screen fragment is added under this one tag; getCurrentFragment, refreshFragment and
     * detachFragment find the shown screen by it, so a screen added under another tag would be
     * invisible to them.
     */
    String fragmentTag = "fragment_const";

    /**
     * The confirmation dialog currently held, or null. showInfoDialog opens a new one only while
     * this is null, and each dialog callback clears it, so a request made while a dialog is held
     * is dropped.
     */
    DialogFragment dialog = null;

    /**
     * Created at the start of onCreate and set to null in onDestroy; savePreferences and
     * loadPreferences read and write screen state through it.
     */
    public PreferenceStore prefs = null;
    private AdManager adManager = null;

    public RelativeLayout adLayout = null;

    /**
     * Cached map data shared with MapFragment and with both loading tasks. Tasks copy their
     * results into this same object from onPostExecute, and the clear calls throughout the class
     * empty it so the next map screen loads again.
     */
    public GameState gameState = new GameState ();
    /**
     * Hold the most recently started tasks; starting another replaces the reference and does not
     * cancel the earlier task.
     */
    private MapBuildTask buildTask = null;
    private MapLoadTask loadTask = null;

    /**
     * True right after onCreate or onResume finished. onResume skips rebuilding the layout once
     * when it is true, and onRestart sets it false to force that rebuild.
     */
    private boolean isApplicationResumed = false;
    /**
     * Screen ids as used by openScreen, for example 10 map list, 30 map and 24 install.
     * handleBackPress returns to previousScreen only when it is 1 or 40.
     */
    private int currentScreen = 0;
    private int previousScreen = 0;
    /**
     * Id of the chosen map record; 0 means none chosen, and openScreen then picks a default.
     * Deleting, resetting or copying a map, or deleting a country, sets it back to 0.
     */
    private long selectedMapId = 0L;

    //Intents
    private Uri pickedUri = null;
    /**
     * Set by onActivityResult for request 1001 and read when dialog 53 is confirmed. pickedUri,
     * set for request 1000, is handed to the next country detail screen and then cleared.
     */
    private Uri importUri = null;

    //Debug parameters
    private String debugLog = "0";
    /**
     * Markers appended through onCreate, setupNavigation, loadAdView and onResume; they are shown
     * together with errorLog in start-up error messages to tell how far the steps got.
     */
    private String errorLog = "0";

    //Handlers and listeners
    Handler handler = new Handler (new IncomingHandlerCallback ());

    /**
     * Replaces the live database with the file behind uriFile, in this order: empty files/Imp,
     * copy the picked content to northamericadb_tmp, copy the live database to
     * northamericadb_backup, copy the temp file over the live database, delete the temp file, then
     * clear cached data and reload through resetGameState. Any exception shows Import Error with
     * the exception text.
     */
    private void importDatabase(Uri uriFile)
    {
        try
        {
            File sd = getFilesDir ();

            // Every file used here lives in internal storage, so that is the folder that must be
            // writable; otherwise nothing is done.
            if (sd.canWrite ())
            {
                File currentDB = getDatabasePath ("northamericadb");

                File pathInternal = new File(getFilesDir(), "");
                File pathInternalImp = new File(pathInternal, "/" + "Imp");
                if(!pathInternalImp.exists())
                {
                    pathInternalImp.mkdirs();
                }
                // Deletes every plain file in Imp, the earlier backup included, so when the copy
                // below fails the folder is left without any backup as well.
                for (File fileTemp : pathInternalImp.listFiles())
                {
                    if (!fileTemp.isDirectory())
                        fileTemp.delete();
                }
                String fileNameCached = "northamericadb_tmp";
                File fileCached = new File(pathInternalImp, fileNameCached);

                String fileNameCachedB = "northamericadb_backup";
                File fileCachedB = new File(pathInternalImp, fileNameCachedB);
                InputStream stream;

                stream = getContentResolver().openInputStream(uriFile);
                // On API levels below KitKat nothing is copied, so the absent temp file leads to
                // the warning below; pickImportFile already refuses to start on those levels.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                {
                    //copy the picked file into the cache
                    if(fileCached.exists())
                    {
                        fileCached.delete();
                    }
                    copyStream(stream, fileCached);
                }
                // copyStream does not close its input, so the stream is closed here after the
                // copy.
                stream.close();

                // copyStream deletes a partial file when it fails, so an absent temp file covers
                // both a failed copy and the pre-KitKat case, and the live database is then left
                // untouched.
                if (!fileCached.exists())
                {
                    AppUtils.showMessage(MainActivity.this, getResources ().getString (R.string.d_warning), getResources ().getString (R.string.d_dir_or_file_not_exist));
                }
                else
                {
                    //back up the current database before overwriting it
                    if(fileCachedB.exists())
                        fileCachedB.delete();

                    // Despite the names, src writes the backup file and dst reads the live
                    // database; transferFrom copies dst.size() bytes from position 0. The backup
                    // is made before the overwrite so restoreDatabaseFromBackup can undo this
                    // import.
                    FileChannel src = new FileOutputStream (fileCachedB).getChannel ();
                    FileChannel dst = new FileInputStream (currentDB).getChannel ();
                    src.transferFrom (dst, 0, dst.size ());
                    dst.close ();
                    src.close ();

                    // Overwrites the live database file with the imported bytes;
                    // app.reloadDatabase is called afterwards through resetGameState.
                    FileChannel src2 = new FileInputStream(fileCached).getChannel ();
                    FileChannel dst2 = new FileOutputStream (currentDB).getChannel ();
                    dst2.transferFrom (src2, 0, src2.size ());
                    dst2.close ();
                    src2.close ();

                    if (fileCached.exists ()) {
                        fileCached.delete();
                    }

                    AppUtils.showMessage (MainActivity.this, "Import OK", "");
                    resetGameState();
                }
            }
        }
        catch (Exception ex)
        {
            AppUtils.showMessage (MainActivity.this, "Import Error", ex.toString ());
        }
    }

    /**
     * Opens the system chooser for any file type. The result comes back to onActivityResult with
     * request code 1001, which asks for confirmation through dialog 53 before importDatabase runs.
     */
    private void pickImportFile()
    {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
        {
            AppUtils.showToast (MainActivity.this, Toast.LENGTH_SHORT, getResources ().getString (R.string.a_this_option_is_not_available_yet));
        } else
        {
            Intent intent = new Intent()
                    .setType("*/*")
                    .setAction(Intent.ACTION_GET_CONTENT);

            startActivityForResult(Intent.createChooser(intent, "Select a file"), 1001);
        }
    }

    /**
     * Returns true only when the VERSION_DATA_DB configuration value parses to 7. A null app, an
     * absent row or any other number gives false, which hides the main drawer items and leads
     * onResume to the install screen.
     */
    private boolean isDatabaseCurrent()
    {
        boolean result = false;
        eu.valriza.game.northamericamap.database.Configuration cfg = null;
        int versionDb = 0;

        if (app != null)
        {
            cfg = DbUtils.findConfigurationByName(app, "VERSION_DATA_DB");
            if (cfg != null)
            {
                versionDb = AppUtils.parseInt(cfg.getValue ());
            }

            if (versionDb == 7)
            {
                if (versionDb > 0)
                    result = true;
            }
        }

        return result;
    }

    /**
     * Reads back the screen id and map id written by savePreferences; initSavedScreen then copies
     * currentScreen into previousScreen.
     */
    private void loadPreferences()
    {
        currentScreen = prefs.getInt (PreferenceStore.KEY_FRAGMENT_ACTUAL);
        selectedMapId = prefs.getLong(PreferenceStore.KEY_FRAGMENT_ID_PARENT);
    }

    /**
     * Sets up the toolbar, the drawer toggle and which drawer items are visible. Returns false
     * when any step throws, with the exception text appended to debugLog; onCreate then shows
     * debugLog in an error message.
     */
    private boolean setupNavigation()
    {
        boolean result;

        result = false;

        try
        {
            debugLog += "6a";
            Toolbar toolbar = (Toolbar) findViewById(R.id.abm_toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);

            debugLog += "6b";

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.am_drawer_layout);
            // The toggle needs both views; syncState aligns its icon with the drawer's current
            // open or closed state.
            if (drawer != null && toolbar != null)
            {
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                        R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);

                drawer.addDrawerListener(toggle);
                toggle.syncState();
            }

            debugLog += "6c";

            NavigationView navigationView = (NavigationView) findViewById(R.id.am_nav_view);

            if (navigationView != null)
            {
                navigationView.setNavigationItemSelectedListener (this);
            }

            debugLog += "6d";

            // The logs item is shown when KEY_LA holds "L"; onOptionsItemSelected writes that
            // value on the rate action when hasPurchased is true.
            if (prefs.getString(PreferenceStore.KEY_LA, "").equals("L"))
            {
                setItemVisible(navigationView, R.id.nav_logs, true);
            }
            // With a database that is not current only the install item is shown, and the other
            // items only when it is current. onDatabaseReady runs this method again, so the two
            // sets swap once the database becomes current.
            boolean forUser = isDatabaseCurrent ();
            setItemVisible(navigationView, R.id.nav_install, !forUser);
            setItemVisible(navigationView, R.id.nav_maps_list, forUser);
            setItemVisible(navigationView, R.id.nav_country_list, forUser);
            setItemVisible(navigationView, R.id.nav_province_list, forUser);
            setItemVisible(navigationView, R.id.nav_export_to_file, forUser);
            setItemVisible(navigationView, R.id.nav_import_from_file, forUser);
            setItemVisible(navigationView, R.id.nav_restore_db, forUser);
            setItemVisible(navigationView, R.id.nav_our_apps, forUser);
            setItemVisible(navigationView, R.id.nav_settings, forUser);
            setItemVisible(navigationView, R.id.nav_withdrawal_of_consent, forUser);
            setItemVisible(navigationView, R.id.nav_buy_full_version, forUser);
            result = true;
        }
        catch (Exception e)
        {
            debugLog += e.getMessage ();
        }

        return result;
    }

    /**
     * Only refreshes the ad container lookup; handler message 112 and openScreen use it after
     * screen changes.
     */
    private void reloadControls()
    {
        loadAdView ();
    }

    /**
     * Called from onAdEvent. Only a MapFragment is redrawn, other screens are left as they are,
     * and any exception is ignored.
     */
    private void refreshFragment()
    {
        try
        {
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment != null)
            {
                if (currentFragment instanceof MapFragment)
                {
                    ((MapFragment) currentFragment).updateMapDisplay(false, true);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Removes the tagged fragment. commitAllowingStateLoss is used because this runs from onPause
     * and onSaveInstanceState, where a plain commit after the state is saved throws
     * IllegalStateException.
     */
    private void detachFragment()
    {
        try
        {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(fragmentTag);
            if (fragment != null)
            {
                fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Copies files/Imp/northamericadb_backup over the live database. The backup is left in place,
     * so a restore can be repeated; only the next import replaces it. Uses the same
     * internal-storage write check as importDatabase.
     */
    private void restoreDatabaseFromBackup()
    {
        // Unlike an import it neither clears Imp nor touches the temp file. After the copy,
        // resetGameState clears cached map data, reloads the database and opens the map list, as
        // after an import.
        try {
            File sd = getFilesDir ();

            if (sd.canWrite ())
            {
                File currentDB = getDatabasePath("northamericadb");

                File pathInternal = new File(getFilesDir(), "");
                File pathInternalImp = new File(pathInternal, "/" + "Imp");

                String fileNameCachedF = "northamericadb_backup";
                File fileCachedF = new File(pathInternalImp, fileNameCachedF);

                if (!fileCachedF.exists ()) {
                    AppUtils.showMessage(MainActivity.this, getResources().getString(R.string.d_warning), getResources().getString(R.string.d_dir_or_file_not_exist));
                } else {
                    // Here the names match the direction: src reads the backup, and dst is the
                    // live database file overwritten from position 0.
                    FileChannel src = new FileInputStream(fileCachedF).getChannel();
                    FileChannel dst = new FileOutputStream(currentDB).getChannel();
                    dst.transferFrom(src, 0, src.size ());
                    src.close ();
                    dst.close ();

                    AppUtils.showMessage (MainActivity.this, "Import OK", "");
                    resetGameState();
                }
            }
        } catch (Exception ex) {
            AppUtils.showMessage (MainActivity.this, "Import Error", ex.toString ());
        }
    }

    /**
     * Writes the two values that loadPreferences reads; called from onPause and before the layout
     * rebuild in onConfigurationChanged.
     */
    private void savePreferences()
    {
        prefs.setInt (PreferenceStore.KEY_FRAGMENT_ACTUAL, currentScreen);
        prefs.setLong (PreferenceStore.KEY_FRAGMENT_ID_PARENT, selectedMapId);
    }

    /**
     * Empties all four cached collections in gameState so the next map screen loads from the
     * database again, reloads the database through app with the handler, and opens the map list
     * (10) with history saved and an ad request.
     */
    private void resetGameState()
    {
        gameState.clearProvinces();
        gameState.clearCountries();
        gameState.clearMaps();
        gameState.clearPlaces();
        app.reloadDatabase(this, handler);
        showScreen(10, null, true, true);
    }

    /**
     * With a current database, a previous screen of 1 or 40 is reopened; otherwise the map list
     * (10) is opened, and on the map list itself only an ad is requested. Without a current
     * database the install screen (24) opens. Returns true only when the map list was opened from
     * another screen; in all other cases onBackPressed goes on to its double-press exit check. For
     * example current 2 with previous 1 opens 1, and openScreen then sets previous to 2.
     */
    private boolean handleBackPress(int type) {
        boolean isApp = true;
        boolean refreshControls = false;

        if (isDatabaseCurrent())
        {
            if ((previousScreen != 1) && (previousScreen != 40))
            {
                if (currentScreen != 10)
                {
                    openScreen(10, null, true, true, true);
                }
                else
                {
                    refreshControls = true;
                    isApp = false;
                }
            }
            else
            {
                openScreen (previousScreen, null, true, true, true);
                isApp = false;
            }
        }
        else
        {
            openScreen (24, null, true, true, true);
            isApp = false;
        }
        if (refreshControls)
        {
            adManager.showScreenAd();
        }
        checkNavItem (currentScreen);
        return isApp;
    }

    /**
     * Shortcut for openScreen that always records history, so previousScreen becomes the screen
     * being left, even when screenId equals it.
     */
    private void showScreen(int screenId, Object param, boolean flushFragments, boolean showAd)
    {
        openScreen(screenId, param, flushFragments, true, showAd);
    }

    /**
     * Does nothing when the menu has no item with that id; a null nav_view throws into the
     * caller's catch.
     */
    private void setItemVisible(NavigationView nav_view, int id, boolean visible)
    {
        MenuItem item;

        item = nav_view.getMenu ().findItem (id);
        if (item != null)
        {
            item.setVisible (visible);
        }
    }

    /**
     * Switches to the screen given by screenId. toSave first copies the current screen into
     * previousScreen, and showAd true requests an ad after the switch. When no fragment is
     * built, the old one stays on display. Exceptions are swallowed.
     */
    private void openScreen(int screenId, Object param, boolean flushFragments, boolean toSave, boolean showAd)
    {
        // Screen ids: 1 country list, 40 province list, 2 country detail, 41 province detail, 30
        // map, 10 map list, 11 map details, 20 info, 21 promo apps, 22 settings, 23 logs, 24
        // install. An id of 0 is turned into 30.
        try
        {
            // previousScreen is updated before currentScreen changes, so it holds the screen being
            // left; callers that redisplay the same screen without a back entry pass false.
            if (toSave)
            {
                previousScreen = currentScreen;
            }
            currentScreen = screenId;
            if(screenId == 0)
            {
                currentScreen = 30;
            }

            Fragment fragment = null;
            if (currentScreen == 1)
            {
                fragment = new CountryListFragment(getApplicationContext(), handler);
            }
            else if (currentScreen == 40)
            {
                fragment = new ProvinceListFragment (getApplicationContext (), handler);
            }
            else if (currentScreen == 2)
            {
                // A null or wrong-typed param gives id 0, which the detail fragment receives as
                // is. pickedUri is passed once and then cleared, so an image picked through
                // message 25 reaches only the next detail screen.
                long countryId = 0;
                if ((param != null) && (param instanceof eu.valriza.game.northamericamap.database.Country))
                {
                    countryId = ((eu.valriza.game.northamericamap.database.Country) param).getId ();
                }
                CountryDetailFragment fragment2 = new CountryDetailFragment (handler, flushFragments, countryId, pickedUri);
                pickedUri = null;
                fragment = fragment2;
            }
            else if (currentScreen == 41)
            {
                long provinceId = 0;
                if ((param != null) && (param instanceof eu.valriza.game.northamericamap.database.Province))
                {
                    provinceId = ((eu.valriza.game.northamericamap.database.Province) param).getId ();
                }
                fragment = new ProvinceDetailsFragment (handler, flushFragments, provinceId);
            }
            else if (currentScreen == 30)
            {
                // provinceId stays -1 unless a Province param is given, and countryId is -1 unless
                // a Country param is given. Both params are looked up again by code, and a lookup
                // that finds nothing throws, so the whole call ends in the catch with no screen
                // change.
                long countryId, provinceId;
                provinceId = -1;
                if(param != null)
                {
                    if (param instanceof eu.valriza.game.northamericamap.database.Country) {
                        eu.valriza.game.northamericamap.database.Country country = (eu.valriza.game.northamericamap.database.Country) param;
                        countryId = DbUtils.findCountryByCode(app, country.getCode()).getId();
                    }
                    else
                    {
                        countryId = -1;
                    }
                    if(param instanceof eu.valriza.game.northamericamap.database.Province)
                    {
                        eu.valriza.game.northamericamap.database.Province province = (eu.valriza.game.northamericamap.database.Province) param;
                        provinceId = DbUtils.findProvinceByName(app, province.getCode()).getId();
                    }
                    // A MapCountry param only switches the selected map; countryId and provinceId
                    // both stay -1.
                    if(param instanceof eu.valriza.game.northamericamap.database.MapCountry)
                    {
                        selectedMapId = ((eu.valriza.game.northamericamap.database.MapCountry) param).getId ();
                    }
                }
                else
                {
                    countryId = -1;
                    provinceId = -1;
                }
                BaseEntity mapConfiguration;
                // selectedMapId 0 means no map has been chosen yet. The map with parent 1 is
                // taken, else the first map; if neither exists, it stays 0.
                if(selectedMapId == 0)
                {
                    mapConfiguration = DbUtils.findMapByParent(app, 1L);
                    if (mapConfiguration == null)
                    {
                        mapConfiguration = DbUtils.findFirstMap(app);
                        if (mapConfiguration != null)
                        {
                            selectedMapId = mapConfiguration.getId ();
                        }
                    }
                    else
                    {
                        selectedMapId = mapConfiguration.getId ();
                    }
                }
                else
                {
                    mapConfiguration = DbUtils.findMapById(app, selectedMapId);
                }
                // When the stored id has no record, mapConfiguration stays null and selectedMapId
                // keeps that id.
                if(mapConfiguration != null)
                {
                    selectedMapId = mapConfiguration.getId ();
                }

                if(gameState != null)
                {
                    // Runs when the cached data belongs to another map or has no places; the map
                    // id is switched and maps and places are cleared before the rebuild is
                    // requested with the cached lists.
                    if (((gameState.getMapId() != selectedMapId) || (gameState.getPlaces().size() == 0))
                            && (gameState.getProvinces().size() != 0) && (gameState.getMaps().size() != 0))
                    {
                        gameState.setMapId(selectedMapId);
                        gameState.clearMaps();
                        gameState.clearPlaces();
                        //rebuild map data for the selected map
                        startMapBuildWithData(this, this, selectedMapId, countryId, provinceId, 2);
                    }

                    // A MapFragment is built only from loaded provinces and maps. Otherwise
                    // startProvinceLoad starts MapLoadTask mode 1, whose onPostExecute starts mode
                    // 2, and mode 2 calls showScreen for the current screen when it ends; until
                    // then the old fragment stays on display.
                    if ((gameState.getProvinces().size() != 0) && (gameState.getMaps().size() != 0))
                    {
                        fragment = new MapFragment(1, handler, gameState, countryId, provinceId);
                    }
                    else
                    {
                        //build map data objects
                        gameState.clearMaps();
                        gameState.clearPlaces();
                        gameState.setMapId(selectedMapId);
                        startProvinceLoad(this, this, selectedMapId, countryId, provinceId, 1);
                    }
                }
            }
            else if(currentScreen == 10)
            {
                fragment = new MapListFragment (getApplicationContext (), handler);
            }
            else if(currentScreen == 11)
            {
                long mapId = 0;
                if ((param != null) && (param instanceof eu.valriza.game.northamericamap.database.MapCountry))
                {
                    mapId = ((eu.valriza.game.northamericamap.database.MapCountry) param).getId ();
                }

                fragment = new MapDetailsFragment(handler, flushFragments, mapId);
            }
            else if(currentScreen == 20)
            {
                fragment = new InfoFragment();
            }
            else if(currentScreen == 21)
            {
                fragment = new PromoAppsFragment();
            }
            else if(currentScreen == 22)
            {
                fragment = new SettingsFragment(handler);
            }
            if(currentScreen == 23)
            {
                fragment = new LogFragment(handler);
            }
            else if(currentScreen == 24)
            {
                fragment = new InstallFragment(handler);
            }

            // commit, not commitAllowingStateLoss, is used here, so a call after the state is
            // saved throws and the catch skips the nav check, control reload and ad request as
            // well.
            if (fragment != null)
            {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.am_fl_frame_container, fragment, fragmentTag)
                        .commit();
            }

            checkNavItem(currentScreen);

            reloadControls ();

            if (showAd)
            {
                adManager.showScreenAd ();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Applies the stored locale, then inflates activity_main_basic; if that inflation throws,
     * activity_main_reserve is used. Both orientations take the same layout, and an orientation
     * that is neither portrait nor landscape sets no content view. All three callers follow with
     * loadAdView and setupNavigation because the views are new.
     */
    private void setContentLayout()
    {
        try
        {
            LocaleManager.syncLocale (getApplicationContext (), "1");
            try
            {
                if (getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    setContentView (R.layout.activity_main_basic);
                }
                if (getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    setContentView (R.layout.activity_main_basic);
                }
            } catch (Exception ex)
            {
                //fall back to the reserve layout when the basic one cannot be inflated
                if (getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    setContentView (R.layout.activity_main_reserve);
                }
                if (getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    setContentView (R.layout.activity_main_reserve);
                }
            }
        }
        catch (Exception ex)
        {
            debugLog += " serviceOnSetContentView=" + ex.getMessage ();
        }
    }

    //maps index of count onto the range [minPercent, maxPercent]
    private String progressPercent(int minPercent, int maxPercent, int index, int count)
    {
        String result;
        float percentFrag;

        // For the range 0 to 70 with index 35 of count 100: 0 + 35 * 100 * (70 / 100) / 100 =
        // 24.5, cut to 24 by the int cast. The division is done in float, so a count of 0 does not
        // throw.
        percentFrag = minPercent + index * 100.0F * ((maxPercent - minPercent) / 100.0F) / count;
        result = AppUtils.intToString((int) percentFrag);
        return result;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    private void checkNavItem(int itemMenuId)
    {
        try
        {
            NavigationView navigationView = (NavigationView) findViewById(R.id.am_nav_view);
            MenuItem item;

            item = navigationView.getMenu().findItem (itemMenuId);
            int position = 0;
            for (int i = 0; i < navigationView.getMenu().size(); i++)
            {
                if (item == navigationView.getMenu().getItem(i))
                {
                    position = i;
                    break;
                }
            }
            navigationView.getMenu().getItem(position).setChecked(true);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Records the event with the current time in the app's billing object; used by the our-apps
     * and rate toolbar actions.
     */
    private void logAdEvent(TimedEvent.EventType eventType)
    {
        app.getBilling().addEvent(DateUtils.currentTimeMillis(), eventType);
    }

    /**
     * Copies input to attachmentFile in 4 KB blocks and closes only the output stream. Failures
     * are only printed, and the partial file is deleted, so a caller sees a complete or missing
     * file.
     */
    public static void copyStream(InputStream input, File attachmentFile)
    {
        try
        {
            OutputStream output = new FileOutputStream(attachmentFile);
            try
            {
                byte[] buffer = new byte[4 * 1024];
                int read;
                // read returns -1 at end of stream; a read of 0 also ends the loop.
                while ((read = input.read(buffer)) > 0)
                {
                    output.write(buffer, 0, read);
                }

                output.flush();
            }
            finally
            {
                output.close();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            attachmentFile.delete();
        }
    }

    /**
     * Entry for the export chain (taskIdParam 7, from startMapExport) and for taskIdParam 1. Under
     * task 7, a different map or no places drops cached maps and places and switches the map id.
     * If provinces and maps are loaded the chain continues at once; otherwise a MapBuildTask with
     * mode taskIdParam loads everything first.
     */
    private void startMapLoad(Context context, Activity sender, long mapIdParam, long countryIdParam, int taskIdParam)
    {
        boolean popParam = false;
        try
        {
            if ((taskIdParam == 7) && ((gameState.getMapId() != mapIdParam) || (gameState.getPlaces().size() == 0) || (gameState.getPlaces().size() == 0)))
            {
                gameState.clearMaps();
                gameState.clearPlaces();
                gameState.setMapId(mapIdParam);
            }

            // A type 1 region without paths or path bounds means the loaded geometry is
            // incomplete, so the second build phase runs again with taskIdParam + 1 (7 becomes 8,
            // 1 becomes 2) instead of continuing.
            if ((gameState.getProvinces().size() != 0) && (gameState.getMaps().size() != 0))
            {
                for(int i=0; i < gameState.getProvinces().size(); i++)
                {
                    MapRegion province = gameState.getProvinces().get(i);
                    if((province.getType() == 1) && ((province.getPaths().size() == 0) || (province.getPathBounds().size() == 0)))
                    {
                        popParam = true;
                        break;
                    }
                }
                if(popParam)
                {
                    //repeat the second phase of the initialization
                    startMapBuild(context, sender, mapIdParam, countryIdParam, taskIdParam + 1);
                    return;
                }
                // Task 1 goes on to the map build, task 7 to the image export; any other task id
                // stops here with nothing started.
                if (taskIdParam == 1)
                {
                    //next step - map draw
                    openOrRebuildMap(context, sender, mapIdParam, countryIdParam);
                }
                if (taskIdParam == 7)
                {
                    //image export
                    exportMapImage(context, sender, mapIdParam);
                }
                return;
            }
            //start load task
            buildTask = new MapBuildTask(context, sender, taskIdParam, mapIdParam, countryIdParam, null, null, "");
            // The task was built with null lists, so it starts from fresh lists and fills them in
            // its mode 1 or 7 branch.
            buildTask.execute();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Starts MapBuildTask with gameState's own province and map lists; used for modes 2 and 8,
     * which expect those lists to be loaded already.
     */
    private void startMapBuild(Context context, Activity sender, long mapIdParam, long countryIdParam, int taskIdParam)
    {
        try
        {
            buildTask = new MapBuildTask(context, sender, taskIdParam, mapIdParam, countryIdParam, gameState.getProvinces(), gameState.getMaps(), "");
            buildTask.execute();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * With places or regions absent, starts MapBuildTask mode 4 for a map record of type 3 and
     * mode 3 otherwise; both copy their result into gameState and show the current screen again.
     * With both present it redisplays the current screen at once, passing the country for a
     * positive countryIdParam, without a back entry or ad. A map id with no record throws and the
     * call is dropped.
     */
    private void openOrRebuildMap(Context context, Activity sender, long mapIdParam, long countryIdParam)
    {
        try
        {
            if ((gameState.getPlaces().size() == 0) || (gameState.getRegions().size() == 0))
            {
                int taskId;
                eu.valriza.game.northamericamap.database.MapCountry mapRecord = DbUtils.findMapById (app, mapIdParam);
                if(mapRecord.getType() == 3)
                {
                    taskId = 4;
                }
                else
                {
                    taskId = 3;
                }
                buildTask = new MapBuildTask(context, sender, taskId, mapIdParam, countryIdParam, gameState.getProvinces(), gameState.getMaps(), "");
                buildTask.execute();
            }
            else
            {
                eu.valriza.game.northamericamap.database.Country countrySelect = null;
                if(countryIdParam > 0)
                {
                    countrySelect = DbUtils.findCountryById(app, countryIdParam);
                }
                openScreen(currentScreen, countrySelect, false, false, false);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Writes into a TM folder on external storage, created when absent, under a name built from
     * the current time, so two exports within the same second get the same file name. MapBuildTask
     * mode 6 builds the places and then renders and saves the image in its onPostExecute.
     */
    private void exportMapImage(Context context, Activity sender, long mapIdParam)
    {
        try
        {
            final String fileName = "export_" + DateUtils.formatNow("yyyy-MM-dd_hh-mm-ss") + ".png";
            File path = new File(Environment.getExternalStorageDirectory(), "/TM");
            if (!path.exists())
            {
                path.mkdirs();
            }

            File file = new File(path, fileName);

            // start the task with the target file path
            buildTask = new MapBuildTask(context, sender, 6, mapIdParam, 0, gameState.getProvinces(), gameState.getMaps(), file.getAbsolutePath().toString());
            buildTask.execute();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Starts MapLoadTask mode 1 only when provinces or maps are absent; when both are loaded it
     * does nothing.
     */
    private void startProvinceLoad(Context context, Activity sender, long mapIdParam, long countryIdParam, long provinceIdParam, int taskIdParam)
    {
        try
        {
            if ((gameState.getProvinces().size() == 0) || (gameState.getMaps().size() == 0))
            {
                //start load task
                loadTask = new MapLoadTask(context, sender, taskIdParam, mapIdParam, countryIdParam, provinceIdParam, null, null, "");
                loadTask.execute();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Counterpart of startProvinceLoad: starts MapLoadTask with gameState's lists only when both
     * provinces and maps are loaded, and does nothing otherwise.
     */
    private void startMapBuildWithData(Context context, Activity sender, long mapIdParam, long countryIdParam, long provinceIdParam, int taskIdParam)
    {
        try
        {
            if ((gameState.getProvinces().size() != 0) && (gameState.getMaps().size() != 0))
            {
                loadTask = new MapLoadTask(context, sender, taskIdParam, mapIdParam, countryIdParam, provinceIdParam, gameState.getProvinces(), gameState.getMaps(), "");
                loadTask.execute();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Copies the live database to files/Exp/db_export_ plus the current time with a .db suffix,
     * then offers it through the share sheet. The Exp folder is emptied first, so only the latest
     * export is kept, and the exists check fails only when a delete did not succeed.
     */
    private void exportDatabase()
    {
        try
        {
            File pathInternal = new File(getFilesDir(), "");
            String dialogTitle;
            String dialogMessage;

            if (pathInternal.canWrite ())
            {
                File currentDB = getDatabasePath ("northamericadb");
                String fileName = "db_export_" + DateUtils.formatNow("yyyy-MM-dd_hh-mm-ss") + ".db";
                File pathInternalExp = new File(pathInternal, "/Exp");
                if(!pathInternalExp.exists())
                {
                    pathInternalExp.mkdirs();
                }
                File exportFile = new File(pathInternalExp, fileName);
                for (File fileTemp : pathInternalExp.listFiles())
                {
                    if (!fileTemp.isDirectory())
                        fileTemp.delete();
                }

                if (!exportFile.exists())
                {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(exportFile).getChannel();
                    dst.transferFrom(src, 0, src.size ());
                    src.close ();
                    dst.close ();

                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Your subject");
                    intent.putExtra(Intent.EXTRA_TEXT, "Your message");
                    ArrayList<Uri> uris = new ArrayList<>();
                    // The authority must match the FileProvider declared for the app, and the read
                    // grant lets the receiving app open the content URI.
                    uris.add(FileProvider.getUriForFile(this, "eu.valriza.game.northamericamap.fileprovider", exportFile));
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "Share..."));
                    AppUtils.showMessage (MainActivity.this, "Export OK", exportFile.toString ());
                    return;
                }
                dialogTitle = getResources ().getString (R.string.d_warning);
                dialogMessage = getResources ().getString (R.string.d_file_exist);
            }
            else
            {
                dialogTitle = "Export IMPOSSIBLE";
                dialogMessage = "cannotWriteANY";
            }
            AppUtils.showMessage (MainActivity.this, dialogTitle, dialogMessage);
        }
        catch (Exception ex)
        {
            AppUtils.showMessage (MainActivity.this, "Export Error", ex.toString ());
        }
    }

    /**
     * Runs once the database is usable: from onResume when isDatabaseCurrent is true, and from
     * handler message 201. Shows consent dialog 51 if no acceptance is stored, checks the install
     * referrer once, and replaces an unset or install screen with the map list before refreshing
     * drawer items and showing the screen without an ad.
     */
    private void onDatabaseReady()
    {
        AppUtils.prepareActivity (this);

        AppUtils.prepareStorage (this);
        checkAcceptance (1, this, this);
        scheduleReferrerCheck(this);

        if ((currentScreen == 0) || (currentScreen == 24))
        {
            currentScreen = 10;
        }

        setupNavigation ();

        showScreen(currentScreen, null, false, false);
    }

    /**
     * Result of the billing object's isDoubleTap; onOptionsItemSelected uses it to decide whether
     * KEY_LA is written.
     */
    private boolean hasPurchased()
    {
        boolean userHasPurchased = app.getBilling().isDoubleTap();
        return userHasPurchased;
    }

    /**
     * Null when no fragment carries the shared tag or the lookup throws.
     */
    private Fragment getCurrentFragment()
    {
        Fragment fragment = null;
        try
        {
            fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        }
        catch (Exception ex)
        {
        }
        return fragment;
    }

    /**
     * Linear search for the first entry whose province code equals markerCode, or null. The two
     * finders below work the same way, on a region's info code and on a Country's name.
     */
    private MapCountry findMapByKey(ArrayList<MapCountry> mapList, String markerCode)
    {
        MapCountry mapCountry;
        for (int i  = 0; i < mapList.size (); i++)
        {
            mapCountry = mapList.get (i);
            if (mapCountry.getProvince ().getCode ().equals (markerCode))
            {
                return mapCountry;
            }
        }
        return null;
    }

    private MapRegion findProvinceByCode(ArrayList<MapRegion> mapList, String markerCode)
    {
        MapRegion region;
        for (int i  = 0; i < mapList.size (); i++)
        {
            region = mapList.get (i);
            if (region.getInfo().getCode().equals (markerCode))
            {
                return region;
            }
        }
        return null;
    }

    private Country findRegionByCode(ArrayList<Country> mapList, String markerCode)
    {
        Country region;
        for (int i  = 0; i < mapList.size (); i++)
        {
            region = mapList.get (i);
            if (region.getName ().equals (markerCode))
            {
                return region;
            }
        }
        return null;
    }

    /**
     * Builds MapRegion objects for array_all_province indexes minIndex to maxIndex inclusive;
     * MapLoadTask workers call it, each with its own range, and an empty range (minIndex above
     * maxIndex) gives an empty list. An index whose name is not in the database is skipped, and an
     * exception ends the loop and returns what was built so far.
     */
    public ArrayList<MapRegion> loadProvinces(Context context, MapBuildTask.BuildProgress progress, int minIndex, int maxIndex)
    {
        ArrayList<MapRegion> result = new ArrayList<MapRegion>();

        try {
            Resources res = context.getResources();
            TypedArray ta = res.obtainTypedArray(R.array.array_all_province);
            TypedArray pa;
            MapPathParser scaleParserR;
            MapPathParser scaleParserL;
            String messageProvince;

            messageProvince = context.getResources().getString (R.string.s_loading_map);

            // The same fixed 400 and 800 values go to every MapRegion built here.
            int width = 400;
            int height = 800;

            for (int i = minIndex; i <= maxIndex; i++)
            {
                // Each entry of array_all_province is itself a typed array read by position: 0 is
                // the name used as the parse key and for the database lookup, and 8 and 9 feed the
                // two MapPathParser instances.
                pa = res.obtainTypedArray(ta.getResourceId(i, 0));

                scaleParserR = new MapPathParser(
                        context,
                        pa.getString(8),
                        pa.getString(17),
                        pa.getString(6));
                scaleParserR.parse(pa.getString(0), 0, 1);

                // When entry 9 is empty the same parser serves both sides, so the region receives
                // the very same paths and bounds lists twice.
                if (pa.getString(9).equals(""))
                {
                    scaleParserL = scaleParserR;
                }
                else
                {
                    scaleParserL = new MapPathParser(
                            context,
                            pa.getString(9),
                            "",
                            pa.getString(6));
                    scaleParserL.parse(pa.getString(0), 0, 1);
                }

                eu.valriza.game.northamericamap.database.Province dbProvince = DbUtils.findProvinceByName(app, pa.getString(0));

                if (dbProvince != null)
                {
                    String provinceName = ResourceUtils.pickNonEmpty(dbProvince.getName(), dbProvince.getCustomName());

                    MapRegion currentObject = new MapRegion(new Nation(dbProvince.getId(), dbProvince.getCode(), provinceName), provinceName,
                            pa.getInt(3, 1), width, height,
                            pa.getString(4),
                            pa.getInt(5, 1),
                            pa.getInt(12, 1),
                            pa.getInt(11, 1),
                            pa.getInt(16, 1),
                            scaleParserR.paths,
                            scaleParserR.pathBounds,
                            scaleParserL.paths,
                            scaleParserL.pathBounds,
                            scaleParserR.center,
                            scaleParserR.bounds,
                            0,
                            pa.getString(10),
                            0);
                    // A weight of 0 from the resource means none was given, so it is taken from
                    // MapGeometry.computeArea and cut to int.
                    if (currentObject.getWeight() == 0)
                    {
                        currentObject.setWeight((int) MapGeometry.computeArea(currentObject));
                    }
                    result.add(currentObject);

                    // Progress runs from 0 to 70 over the whole array length even for a subrange;
                    // the workers pass a null progress, so nothing is reported from them.
                    String progressPct = progressPercent(0, 70, i, ta.length ());

                    if (progress != null)
                        progress.report(progressPct, messageProvince + " " + currentObject.getLabel() + " " + currentObject.getInfo().getCode());
                }
                pa.recycle();
            }
            ta.recycle();

        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Single-thread version of the MapLoadTask mode 1 work, used by MapBuildTask modes 1 and 7:
     * loads every province in the array, links province neighbours, then links map neighbours into
     * the given maps list. The three passes report 0 to 70, 71 to 95 and 96 to 100. A failure in
     * the loading pass returns the regions built so far without any linking.
     */
    public ArrayList<MapRegion> loadMaps(Context context, MapBuildTask.BuildProgress progress, ArrayList<MapCountry> maps)
    {
        ArrayList<MapRegion> result = new ArrayList<MapRegion>();
        TypedArray ta;
        String messageProvince;

        try
        {
            Resources res = context.getResources();
            ta = res.obtainTypedArray(R.array.array_all_province);
            TypedArray pa;
            MapPathParser scaleParserR;
            MapPathParser scaleParserL;

            messageProvince = context.getResources().getString (R.string.s_loading_map);

            int width = 400;
            int height = 800;

            for (int i = 0; i < ta.length(); i++)
            {
                pa = res.obtainTypedArray(ta.getResourceId(i, 0));

                scaleParserR = new MapPathParser(
                        context,
                        pa.getString(8),
                        pa.getString(17),
                        pa.getString(6));
                scaleParserR.parse(pa.getString(0), 0, 1);

                if (pa.getString(9).equals(""))
                {
                    scaleParserL = scaleParserR;
                }
                else
                {
                    scaleParserL = new MapPathParser(
                            context,
                            pa.getString(9),
                            "",
                            pa.getString(6));
                    scaleParserL.parse(pa.getString(0), 0, 1);
                }

                eu.valriza.game.northamericamap.database.Province dbProvince = DbUtils.findProvinceByName(app, pa.getString(0));

                if (dbProvince != null) {
                    String provinceName = ResourceUtils.pickNonEmpty(dbProvince.getName(), dbProvince.getCustomName());

                    MapRegion currentProvince = new MapRegion(new Nation(dbProvince.getId(), dbProvince.getCode(), provinceName), provinceName,
                            pa.getInt(3, 1), width, height,
                            pa.getString(4),
                            pa.getInt(5, 1),
                            pa.getInt(12, 1),
                            pa.getInt(11, 1),
                            pa.getInt(16, 1),
                            scaleParserR.paths,
                            scaleParserR.pathBounds,
                            scaleParserL.paths,
                            scaleParserL.pathBounds,
                            scaleParserR.center,
                            scaleParserR.bounds,
                            0,
                            pa.getString(10),
                            0);
                    if (currentProvince.getWeight() == 0)
                    {
                        currentProvince.setWeight((int) MapGeometry.computeArea(currentProvince));
                    }

                    result.add(currentProvince);

                    String progressPct = progressPercent(0, 70, i, ta.length ());

                    if (progress != null)
                        progress.report(progressPct, messageProvince + " " + currentProvince.getLabel() + " " + currentProvince.getInfo().getCode());
                }
                pa.recycle();
            }
        }
        catch (Exception ex)
        {
            return result;
        }

        //link neighbouring provinces
        try
        {
            // Each region's note is a semicolon list of neighbour codes. Empty parts are skipped,
            // unknown codes and KIND_SECONDARY regions are left out, and each match is stored with
            // the straight-line distance between label points; points (0,0) and (3,4) give 5.
            for (int j = 0; j < result.size(); j++)
            {
                MapRegion currentProvince = result.get(j);
                String[] ids = currentProvince.getNote().split (";");
                if(ids.length > 0)
                {
                    for(int k = 0; k < ids.length; k++)
                    {
                        if(!ids[k].equals (""))
                        {
                            MapRegion provinceSibling = findProvinceByCode(result, ids[k]);
                            if((provinceSibling != null) && (provinceSibling.getKind() != GameState.KIND_SECONDARY))
                            {
                                double dist = Math.sqrt(Math.pow(provinceSibling.getLabelPoint().y - currentProvince.getLabelPoint().y, 2.0)
                                        + Math.pow(provinceSibling.getLabelPoint().x - currentProvince.getLabelPoint().x, 2.0));
                                NationScore mapCountryEntry = new NationScore(provinceSibling.getInfo(), dist);
                                currentProvince.getNeighbors().add(mapCountryEntry);
                            }
                        }
                    }
                }

                if(progress != null)
                    progress.report(progressPercent(71, 95, j, result.size ()), messageProvince + " " + currentProvince.getLabel() + " " + currentProvince.getInfo().getCode());
            }
        }
        catch (Exception ex)
        {
        }

        // If recycling throws, the regions are returned without the map-neighbour pass.
        try
        {
            ta.recycle();
        }
        catch (Exception ex)
        {
            return result;
        }

        //link neighbouring maps
        try
        {
            // Each map's neighbour list holds province codes of other maps separated by
            // semicolons. A neighbour is linked only when both maps name a province code found
            // among the loaded regions, with the distance between those two regions' label points.
            for(int j=0; j < maps.size (); j++)
            {
                MapCountry mapCountryCurrent = maps.get (j);

                String[] ids2 = mapCountryCurrent.getNeighbours ().split (";");
                if(ids2.length > 0)
                {
                    MapRegion provUnit = findProvinceByCode(result, mapCountryCurrent.getProvinceCode());

                    for(int k=0; k < ids2.length; k++)
                    {
                        if(!ids2[k].equals (""))
                        {
                            MapCountry mapCountrySibling = findMapByKey(maps, ids2[k]);
                            if((mapCountrySibling != null) && !mapCountrySibling.getProvinceCode ().equals (""))
                            {
                                MapRegion provUnitSibling = findProvinceByCode(result, mapCountrySibling.getProvinceCode());

                                if((provUnitSibling != null) && (provUnit != null))
                                {
                                    double dist = Math.sqrt(Math.pow(provUnitSibling.getLabelPoint().y - provUnit.getLabelPoint().y, 2.0)
                                            + Math.pow(provUnitSibling.getLabelPoint().x - provUnit.getLabelPoint().x, 2.0));
                                    MapPlaceEntry mapCountryEntry = new MapPlaceEntry(mapCountrySibling.getProvince(), dist);
                                    mapCountryCurrent.getNeighbourEntries().add(mapCountryEntry);
                                }
                            }
                        }
                    }
                }
                // This report has no null check, so the pass needs a non-null progress; the only
                // caller, MapBuildTask, passes its own.
                progress.report(progressPercent(96, 100, j, maps.size ()), messageProvince + " " + mapCountryCurrent.getProvince ().getCode ());
            }
        }
        catch (Exception ex)
        {
        }

        return result;
    }

    /**
     * Replaces gameState with the parcelled copy when the bundle carries game_state; otherwise the
     * current object is kept.
     */
    protected void restoreState(Bundle savedInstanceState)
    {
        try
        {
            if ((savedInstanceState != null) && savedInstanceState.containsKey ("game_state"))
            {
                gameState = savedInstanceState.getParcelable ("game_state");
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * previousScreen is set equal to the restored screen, so no back target from before the
     * rebuild survives.
     */
    protected void initSavedScreen()
    {
        loadPreferences ();
        previousScreen = currentScreen;
    }

    /**
     * Only looks up the ad container. It has to run after each setContentLayout because the old
     * container belonged to the replaced view tree, and adManager.resumeBanner then receives the
     * new one.
     */
    protected void loadAdView()
    {
        try
        {
            adLayout = (RelativeLayout) findViewById(R.id.am_ll_admob);
        }
        catch (Exception ex)
        {
            debugLog += " onLoadControls=" + ex.getMessage ();
        }
    }

    /**
     * Pushes the current locale into the app resources, then runs the same rebuild as a
     * configuration change, which redisplays the current screen.
     */
    public void applyLocale(int showToast)
    {
        try
        {
            Resources resources = getApplicationContext().getResources();
            final DisplayMetrics dm = resources.getDisplayMetrics();
            LocaleManager.syncLocale (getApplicationContext (), "2");
            final Configuration conf = resources.getConfiguration();
            resources.updateConfiguration(conf, dm);
            onConfigurationChanged(conf);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Asks the install referrer service while dtInstallReferrerClient in localPreferences is 0. An
     * OK response stores the current time, so later calls skip the check; any other response
     * stores nothing, and the check repeats on the next call. The stored time is only compared
     * with 0.
     */
    public void scheduleReferrerCheck(Context context)
    {
        long referrerTime = context.getSharedPreferences("localPreferences", 0).getLong("dtInstallReferrerClient", 0L);
        if (referrerTime == 0)
        {
            try
            {
                InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
                referrerClient.startConnection(new InstallReferrerStateListener()
                {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            SharedPreferences localPreferences = MainActivity.this.getSharedPreferences ("localPreferences", 0);
                            long currentTime = DateUtils.currentTimeMillis ();
                            localPreferences.edit().putLong("dtInstallReferrerClient", currentTime).apply();
                        }
                        // endConnection runs for every response code, so each connection is closed
                        // after its single answer.
                        referrerClient.endConnection();
                    }
                    @Override
                    public void onInstallReferrerServiceDisconnected(){}
                });
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Builds the texts for a ConfirmDialog by dialogId; ids 1, 9 and 50 to 54 use fixed texts, 51
     * adds a third button, and paramId carries the record id back to onDialogAction. Ids 10 to 13
     * need a record in param: with null the title stays empty and nothing is shown, and a wrong
     * type throws into the silent catch.
     */
    void showInfoDialog(int dialogId, Object param)
    {
        String dialogTitle = "";
        String dialogMessage = "";
        String firstButton = "";
        String secondButton = "";
        String thirdButton = "";
        long paramId = 0;

        try {
            switch (dialogId) {

                case 1:
                {
                    dialogTitle = getResources().getString(R.string.d_show);
                    dialogMessage = getResources().getString(R.string.s_countries);
                    firstButton = getResources().getString(R.string.button_ok);
                    secondButton = getResources().getString(R.string.button_dont);
                    break;
                }
                case 9:
                {
                    dialogTitle = getResources().getString(R.string.l_buy_button);
                    dialogMessage = getResources().getString(R.string.d_buy_full_version);
                    firstButton = getResources().getString(R.string.button_ok);
                    secondButton = getResources().getString(R.string.button_dont);
                    break;
                }
                case 10: {
                    eu.valriza.game.northamericamap.database.MapCountry mapParam = null;
                    if(param != null)
                    {
                        mapParam = (eu.valriza.game.northamericamap.database.MapCountry) param;
                    }
                    if(mapParam != null)
                    {
                        paramId = mapParam.getId();
                        dialogTitle = getResources ().getString (R.string.d_warning);
                        dialogMessage = getResources ().getString (R.string.d_delete) + " " +
                                getResources ().getString (R.string.s_map) + " '" + mapParam.getName () + "'";
                        firstButton = getResources().getString(R.string.button_ok);
                        secondButton = getResources().getString(R.string.button_dont);
                    }
                    break;
                }
                case 11: {
                    eu.valriza.game.northamericamap.database.MapCountry mapParam = null;
                    if(param != null)
                    {
                        mapParam = (eu.valriza.game.northamericamap.database.MapCountry) param;
                    }
                    if(mapParam != null)
                    {
                        paramId = mapParam.getId();
                        dialogTitle = getResources ().getString (R.string.d_warning);
                        dialogMessage = getResources ().getString (R.string.b_reset) + " " +
                                getResources ().getString (R.string.s_map) + " '" + mapParam.getName () + "'";
                        firstButton = getResources().getString(R.string.button_ok);
                        secondButton = getResources().getString(R.string.button_dont);
                    }
                    break;
                }
                case 12: {
                    eu.valriza.game.northamericamap.database.Country countryParam = null;
                    if(param != null)
                    {
                        countryParam = (eu.valriza.game.northamericamap.database.Country) param;
                    }
                    if(countryParam != null)
                    {
                        paramId = countryParam.getId();
                        dialogTitle = getResources ().getString (R.string.d_warning);
                        dialogMessage = getResources ().getString (R.string.d_delete) + " " +
                                getResources ().getString (R.string.s_country) + " '" + countryParam.getCustomName () + "'";
                        firstButton = getResources().getString(R.string.button_ok);
                        secondButton = getResources().getString(R.string.button_dont);
                    }
                    break;
                }
                case 13: {
                    eu.valriza.game.northamericamap.database.MapCountry mapParam = null;
                    if(param != null)
                    {
                        mapParam = (eu.valriza.game.northamericamap.database.MapCountry) param;
                    }
                    if(mapParam != null)
                    {
                        paramId = mapParam.getId();
                        dialogTitle = getResources ().getString (R.string.d_warning);
                        dialogMessage = getResources ().getString (R.string.d_copy) + " " +
                                getResources ().getString (R.string.s_map) + " '" + mapParam.getName () + "'";
                        firstButton = getResources().getString(R.string.button_ok);
                        secondButton = getResources().getString(R.string.button_dont);
                    }
                    break;
                }
                case 50: {
                    dialogTitle = getResources ().getString (R.string.s_rodo_title);
                    dialogMessage = getResources ().getString (R.string.s_rodo_withdrawal_of_consent);
                    firstButton = getResources().getString(R.string.button_ok);
                    secondButton = getResources().getString(R.string.button_dont);
                    break;
                }
                case 51: {
                    dialogTitle = getResources ().getString (R.string.s_rodo_title);
                    dialogMessage = getResources ().getString (R.string.s_rodo_body_1) + " " + getResources ().getString (R.string.s_rodo_body_2);
                    firstButton = getResources().getString(R.string.s_rodo_acceptance);
                    secondButton = getResources().getString(R.string.s_rodo_rejection);
                    thirdButton = getResources().getString(R.string.s_rodo_more);
                    paramId = 0;
                    break;
                }
                case 52:
                {
                    dialogTitle = getResources ().getString (R.string.d_export);
                    dialogMessage = getResources ().getString (R.string.d_export_to_file);
                    firstButton = getResources().getString(R.string.button_ok);
                    secondButton = getResources().getString(R.string.button_dont);
                    break;
                }
                case 53:
                {
                    dialogTitle = getResources ().getString (R.string.d_import);
                    dialogMessage = getResources ().getString (R.string.d_import_from_file_desc);
                    firstButton = getResources().getString(R.string.button_ok);
                    secondButton = getResources().getString(R.string.button_dont);
                    break;
                }
                case 54:
                {
                    dialogTitle = getResources ().getString (R.string.d_restore_db_main);
                    dialogMessage = getResources ().getString (R.string.d_restore_db_desc);
                    firstButton = getResources().getString(R.string.button_ok);
                    secondButton = getResources().getString(R.string.button_dont);
                    break;
                }
                default:
                    break;
            }

            // Nothing is shown while another dialog is held, or when no title was chosen for the
            // id, as with an unknown dialogId.
            if((!dialogTitle.equals("")) && (dialog == null))
            {
                dialog = ConfirmDialog.newInstance(dialogId, dialogTitle, dialogMessage, firstButton, secondButton, thirdButton, paramId);
                dialog.show(getFragmentManager(), "dialog");
            }
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * nr 1 shows consent dialog 51 while dtAcceptance is 0; nr 2 writes 0 so the next nr 1 asks
     * again; other values do nothing.
     */
    public void checkAcceptance(int nr, Context context, Activity activity)
    {
        SharedPreferences localPreferences;
        long userAcceptance = 0;
        localPreferences = context.getSharedPreferences ("localPreferences", 0);
        userAcceptance = localPreferences.getLong("dtAcceptance", 0);
        if (nr == 1)
        {
            //ask for the agreement when the user has not accepted it yet
            if (userAcceptance == 0)
            {
                showInfoDialog(51, null);
            }
        }
        else if (nr == 2)
        {
            //reset the acceptance status
            localPreferences.edit().putLong("dtAcceptance", 0).apply();
        }
    }

    /**
     * nextScreen 0 means the item only opens a dialog or a picker, and no screen changes.
     * showAd goes to openScreen's last argument, which controls the ad request; openScreen
     * always saves history here.
     */
    @Override
    public boolean onNavigationItemSelected (MenuItem item)
    {
        int nextScreen;
        boolean showAd;

        switch (item.getItemId()) {
            case R.id.nav_buy_full_version:
                showInfoDialog (9, null);
                nextScreen = 0;
                showAd = false;
                break;
            case R.id.nav_country_list:
                nextScreen = 1;
                showAd = true;
                break;
            case R.id.nav_export_to_file:
                showInfoDialog (52, null);
                nextScreen = 0;
                showAd = false;
                break;
            case R.id.nav_import_from_file:
                pickImportFile ();
                nextScreen = 0;
                showAd = false;
                break;
            case R.id.nav_info:
                nextScreen = 20;
                showAd = true;
                break;
            case R.id.nav_install:
                nextScreen = 24;
                showAd = true;
                break;
            case R.id.nav_logs:
                nextScreen = 23;
                showAd = false;
                break;
            case R.id.nav_maps_list:
                nextScreen = 10;
                showAd = true;
                break;
            case R.id.nav_our_apps:
                nextScreen = 21;
                showAd = true;
                break;
            case R.id.nav_province_list:
                nextScreen = 40;
                showAd = true;
                break;
            case R.id.nav_restore_db:
                showInfoDialog (54, null);
                nextScreen = 0;
                showAd = false;
                break;
            case R.id.nav_settings:
                nextScreen = 22;
                showAd = true;
                break;
            case R.id.nav_withdrawal_of_consent:
                showInfoDialog (50, null);
                nextScreen = 0;
                showAd = false;
                break;
            default: {
                nextScreen = 0;
                showAd = true;
                break;
            }
        }

        // Items with nextScreen 0 already opened their dialog or picker in the switch; the drawer
        // is closed in every case.
        if(nextScreen > 0)
        {
            openScreen (nextScreen, null, true, true, showAd);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById (R.id.am_drawer_layout);
        if (drawer != null)
            drawer.closeDrawer (GravityCompat.START);

        return true;
    }

    /**
     * Clears dialog so showInfoDialog can open another; for the consent dialog (51) the activity
     * is finished.
     */
    public void onDialogCancelled (int dialogId)
    {
        try
        {
            if(dialog != null) {
                dialog = null;
            }

            if (dialogId == 51)
            {
                //the agreement was rejected
                finish ();
            }
        }
        catch(Exception ex)
        {
        }
    }

    @Override
    public void onAdEvent(AdType type, AdState state)
    {
        try {
            refreshFragment();
        } catch (Exception ex) {
        }
    }

    /**
     * Clears dialog and, for the consent dialog (51), opens the URL stored in resources through
     * AppUtils.openUrl.
     */
    public void onPrivacyInfoRequested(int dialogId)
    {
        try
        {
            if(dialog != null) {
                dialog = null;
            }

            if (dialogId == 51)
            {
                AppUtils.openUrl(MainActivity.this, getResources().getString(R.string.tf_google_politycy));
            }
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Confirmed-dialog handler keyed by dialogId, with paramId as given to showInfoDialog. Map
     * delete (10), reset (11) and copy (13) reset selectedMapId and drop cached maps and places,
     * then leave the switch for the map list; country delete (12) opens the country list. A
     * non-empty error string from DbUtils shows an internal error. A record that no longer exists
     * gives an empty error and no change but still ends on the list. Other ids return without a
     * screen change.
     */
    public void onDialogAction(int dialogId, long paramId)
    {
        try
        {
            if(dialog != null) {
                dialog = null;
            }

            switch (dialogId)
            {
                case 9: {
                    AppUtils.openUrl(getApplicationContext(), AppUtils.buildStoreLink (getApplicationContext(), true));
                    return;
                }
                case 10: {
                    eu.valriza.game.northamericamap.database.MapCountry param = app.getDataSource().getMapCountry(paramId);
                    String error;
                    if(param != null)
                    {
                        error = DbUtils.removeMap(app, param);
                        selectedMapId = 0;
                        gameState.clearMaps();
                        gameState.clearPlaces();
                    }
                    else
                    {
                        error = "";
                    }
                    if (!error.equals(""))
                    {
                        AppUtils.showMessage (MainActivity.this, getResources ().getString (R.string.d_error), getResources ().getString (R.string.d_error_internal));
                    }
                    break;
                }
                case 11: {
                    eu.valriza.game.northamericamap.database.MapCountry param = app.getDataSource().getMapCountry(paramId);
                    String error;
                    if(param != null)
                    {
                        error = DbUtils.resetMap(app, param);
                        selectedMapId = 0;
                        gameState.clearMaps();
                        gameState.clearPlaces();
                    }
                    else
                    {
                        error = "";
                    }
                    if (!error.equals(""))
                    {
                        AppUtils.showMessage (MainActivity.this, getResources ().getString (R.string.d_error), getResources ().getString (R.string.d_error_internal));
                    }
                    break;
                }
                case 12: {
                    eu.valriza.game.northamericamap.database.Country param = app.getDataSource().getCountry(paramId);
                    String error;
                    if(param != null)
                    {
                        error = DbUtils.removeCountry(app, param);
                        selectedMapId = 0;
                        gameState.clearMaps();
                        gameState.clearPlaces();
                    }
                    else
                    {
                        error = "";
                    }
                    if (!error.equals(""))
                    {
                        AppUtils.showMessage (MainActivity.this, getResources ().getString (R.string.d_error), getResources ().getString (R.string.d_error_internal));
                    }
                    showScreen (1, null, true, true);
                    return;
                }
                case 13:
                {
                    eu.valriza.game.northamericamap.database.MapCountry param = app.getDataSource().getMapCountry(paramId);
                    String error;
                    if(param != null)
                    {
                        error = DbUtils.copyMap(app, param);
                        selectedMapId = 0;
                        gameState.clearMaps();
                        gameState.clearPlaces();
                    }
                    else
                    {
                        error = "";
                    }
                    if (!error.equals(""))
                    {
                        AppUtils.showMessage (MainActivity.this, getResources ().getString (R.string.d_error), getResources ().getString (R.string.d_error_internal));
                    }
                    break;
                }
                case 50:
                {
                    // Resetting dtAcceptance to 0 first makes the following check show consent
                    // dialog 51 again.
                    checkAcceptance(2, this, this);
                    checkAcceptance(1, this, this);
                    return;
                }
                case 51:
                {
                    SharedPreferences localPreferences = getSharedPreferences ("localPreferences", 0);
                    long currentTime = DateUtils.currentTimeMillis ();
                    // Acceptance is stored as the current time; checkAcceptance only tests it
                    // against 0.
                    localPreferences.edit().putLong("dtAcceptance", currentTime).apply();
                    return;
                }
                case 52: {
                    AppUtils.prepareActivity(MainActivity.this);
                    exportDatabase ();
                    return;
                }
                case 53: {
                    AppUtils.prepareActivity(MainActivity.this);
                    // importUri was set when the import file came back with request code 1001.
                    importDatabase(importUri);
                    return;
                }
                case 54: {
                    AppUtils.prepareActivity(MainActivity.this);
                    restoreDatabaseFromBackup ();
                    return;
                }
                default:
                    return;
            }
            showScreen (10, null, true, true);
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Request 1000 is the image picker started for message 25 (into pickedUri), and 1001 is the
     * import picker (into importUri). The import itself starts only after dialog 53 is confirmed.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            try {
                pickedUri = data.getData ();
            } catch (Exception ex) {
            }
        }
        if (requestCode == 1001 && resultCode == RESULT_OK)
        {
            try
            {
                importUri = data.getData ();

                showInfoDialog (53, null);
            }
            catch (Exception ex) {
            }
        }
    }

    @Override
    public void onBackPressed () {

        // An open drawer is closed and nothing else happens. Otherwise handleBackPress may consume
        // the press; if not, a second press within 1000 ms closes the app through
        // TMApplication.close and the default back handling, and a slower one shows the toast and
        // restarts the window. Presses at 5000 and 5600 exit; presses at 5000 and 6200 do not.
        DrawerLayout drawer = (DrawerLayout) findViewById (R.id.am_drawer_layout);

        boolean shouldSuperOnBackPressed;

        if (drawer != null && drawer.isDrawerOpen (GravityCompat.START)) {
            drawer.closeDrawer (GravityCompat.START);
            shouldSuperOnBackPressed = false;
        }
        else
        {
            shouldSuperOnBackPressed = true;
        }

        if (shouldSuperOnBackPressed) {
            if (handleBackPress(1)) {
                return;
            }
            long currentTime = DateUtils.currentTimeMillis();
            if (currentTime - lastBackPressed < 1000) {
                ((TMApplication) getApplication()).close(this);
                super.onBackPressed();
            } else {
                AppUtils.showToast(getApplicationContext (), Toast.LENGTH_SHORT, getResources ().getString (R.string.a_press_again_to_exit));
                lastBackPressed = currentTime;
            }
        }
    }

    /**
     * Settings are saved before setContentLayout and initSavedScreen, because initSavedScreen
     * reads the screen and map id back from prefs. Ads are paused across the rebuild and resumed
     * with the new ad layout; the current screen (a draft on the edit screens) is then shown again.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged (newConfig);
        try
        {
            // The banner is paused before the old layout is replaced, and resumed below only after
            // loadAdView has found the new container.
            adManager.pauseBanner();
            savePreferences();
            setContentLayout ();
            initSavedScreen ();
            loadAdView ();
            setupNavigation ();
            adManager.resumeBanner(this, adLayout);
            showScreen(currentScreen, null, false, false);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // prefs is created and given its defaults before super.onCreate, ahead of every other step
        // here that reads it.
        prefs = new PreferenceStore (this);
        prefs.initDefaults (false);
        super.onCreate (savedInstanceState);
        try
        {
            debugLog = "1";
            app = (TMApplication) getApplication ();
            // The database is opened through app only when its file exists; otherwise onResume
            // finds it not current and takes the install path.
            if (DbUtils.databaseExists (this))
            {
                app.initialize (this, handler);
            }
            setContentLayout ();

            debugLog += "2";

            debugLog += "3";

            restoreState (savedInstanceState);

            debugLog += "4";

            initSavedScreen ();

            debugLog += "5";

            loadAdView ();

            debugLog += "6";

            boolean navOk = setupNavigation ();

            debugLog += "7";

            Display display = getWindowManager().getDefaultDisplay();
            adManager = new AdManager ();
            adManager.setListener(this);
            // adManager is created after loadAdView so it receives the container from the new
            // layout.
            adManager.init(this, display, adLayout, false, 0);

            // Marks the layout as just built, so the onResume that follows skips setContentLayout
            // once.
            isApplicationResumed = true;

            debugLog += "8";

            // A failed navigation setup is reported with the collected debugLog and errorLog
            // markers, and start-up goes on.
            if(!navOk)
            {
                AppUtils.showMessage (MainActivity.this, getResources ().getString (R.string.d_error), debugLog + " " + errorLog + " C=MainActivity.onCreate[2]");
            }

        }
        catch(Exception ex)
        {
            errorLog = "C=MainActivity.onCreate M=" + ex.getMessage ();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try
        {
            adManager.destroyBanner ();
            prefs = null;
        }
        catch(Exception ex)
        {
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Toolbar counterpart of the drawer actions; each screen action here records history and
        // requests an ad.
        int id = item.getItemId ();

        switch (id)
        {
            case R.id.action_country_list:
                openScreen(1, null, true, true, true);
                return true;
            case R.id.action_export_to_file:
                showInfoDialog(52, null);
                return true;
            case R.id.action_import_from_file:
                pickImportFile();
                return true;
            case R.id.action_maps_list:
                openScreen(10, null, true, true, true);
                return true;
            case R.id.action_our_apps:
                logAdEvent(TimedEvent.EventType.A_TYPE_FIRST);
                openScreen(21, null, true, true, true);
                return true;
            case R.id.action_province_list:
                openScreen(40, null, true, true, true);
                return true;
            case R.id.action_rate:
                logAdEvent(TimedEvent.EventType.B_TYPE_SECOND);
                // KEY_LA is set to "L" when hasPurchased is true, which shows the logs drawer item
                // the next time setupNavigation runs; the store link opens either way.
                if (hasPurchased()) {
                    prefs.setString(PreferenceStore.KEY_LA, "L");
                }
                AppUtils.openUrl(this, AppUtils.buildStoreLink(this, false));
                return true;
            case R.id.action_restore_db:
                showInfoDialog(54, null);
                return true;
            case R.id.action_settings:
                openScreen(22, null, true, true, true);
                return true;
            case R.id.action_withdrawal_of_consent:
                showInfoDialog(50, null);
                return true;
            default:
                return super.onOptionsItemSelected (item);
        }
    }

    @Override
    protected void onPause() {
        // Saves the screen and map id, removes the shown fragment and pauses the banner; onResume
        // later shows the screen again from the saved values.
        super.onPause();

        try
        {
            savePreferences();
            detachFragment();
            adManager.pauseBanner ();
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    protected void onRestart() {
        // Sets isApplicationResumed false so the next onResume rebuilds the layout and reloads the
        // saved screen.
        super.onRestart();
        try
        {
            ((TMApplication) getApplication()).resume(this, handler);
            isApplicationResumed = false;
        } catch (Exception ex)
        {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The app is resumed with the handler before gameState is restored from the bundle.
        super.onRestoreInstanceState (savedInstanceState);
        try
        {
            ((TMApplication) getApplication ()).resume (this, handler);
            restoreState (savedInstanceState);
        } catch (Exception ex)
        {
        }
    }

    /**
     * Rebuilds the layout unless onCreate has just built it or the activity was only paused, then
     * resumes ads and shows a screen. With a current database this goes through onDatabaseReady;
     * without one, an unset screen is replaced by install (24).
     */
    @Override
    protected void onResume()
    {
        super.onResume ();

        try
        {
            debugLog += "A";
            if (!isApplicationResumed)
            {
                setContentLayout ();
                initSavedScreen ();
                loadAdView ();
                setupNavigation ();
            }
            else
            {
                isApplicationResumed = false;
            }
            debugLog += "B";
            adManager.resumeBanner (this, adLayout);
            debugLog += "C";
            // A non-empty result of AdScheduler.formatFlag for the ad state is shown as a toast.
            String errorMessage = AdScheduler.formatFlag(adManager.isEnabled());
            if (!errorMessage.equals(""))
            {
                AppUtils.showToast(getApplicationContext(), Toast.LENGTH_SHORT, errorMessage);
            }
            if (isDatabaseCurrent())
            {
                onDatabaseReady();
            }
            else
            {
                if (currentScreen == 0)
                {
                    currentScreen = 24;
                }
                showScreen(currentScreen, null, false, false);
            }
            // Set at the end even when it was cleared above, so a later onResume that follows only
            // a pause, with no onRestart, skips the layout rebuild.
            isApplicationResumed = true;

            debugLog += "E";

        }
        catch (Exception ex)
        {
            AppUtils.showMessage (MainActivity.this, getResources ().getString (R.string.d_error), debugLog + " " + errorLog + " C=MainActivity.onResume M=" + ex.getMessage ());
        }

    }

    /**
     * The app saves its own state before the framework state. A screen shown after onPause is
     * removed first, so the system never recreates one without its handler; onResume shows it again.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        try
        {
            ((TMApplication) getApplication ()).save (this);
        } catch (Exception ex)
        {
        }

        detachFragment();
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //loads all data of the map and exports it as an image
    public void startMapExport(long mapId)
    {
        try
        {
            startMapLoad(this, this, mapId, 0, 7);
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Turns every non-null Country row from DbUtils.listCountries into a MapCountry, with a title
     * resolved from its type, resource name, custom name and code, its flag drawable id, its
     * neighbour list and its central province code. An exception ends the loop and returns the
     * entries built so far.
     */
    public ArrayList<MapCountry> loadMapList(Context context)
    {
        ArrayList<MapCountry> result = new ArrayList<> ();
        try
        {
            List<eu.valriza.game.northamericamap.database.Country> countries = DbUtils.listCountries (app);
            eu.valriza.game.northamericamap.database.Country group;
            for (int i = 0; i < countries.size (); i++)
            {
                group = countries.get (i);
                if(group != null)
                {
                    String title = ResourceUtils.resolveText (context,
                            group.getType(), group.getResName(), group.getCustomName(), group.getCode());
                    int resDrawIndex = AppUtils.getDrawableId(context, group.getResDrawFlagName());
                    MapCountry mapCountryChild = new MapCountry (new Province (group.getId(), title, group.getCustomFlag(), group.getType(), group.getCode()),
                            group.getMode(),
                            group.getCustomColor(),
                            resDrawIndex,
                            group.getNeighbors(),
                            group.getProvinceCentral());
                    result.add (mapCountryChild);
                }
            }
        }
        catch (Exception ex)
        {
        }
        return result;
    }

    /**
     * Dispatches handler messages by msg.what; each code has its own if, and as the codes differ,
     * one message runs at most one branch. Returning false lets the Handler's own handleMessage
     * run as well, per the Handler.Callback contract. Any exception is shown as an error message
     * with its text.
     */
    public class IncomingHandlerCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg) {
            try
            {
                int what = msg.what;
                // Codes 10, 20 and 40 open the map screen with msg.obj as the Country, Province or
                // MapCountry to select; 11 and 13 open map details with and without a record.
                if(what == 10)
                {
                    showScreen (30, msg.obj, true, false);
                }
                if(what == 11)
                {
                    showScreen (11, msg.obj, true, false);
                }
                // Codes 12, 17 and 18 ask to delete, reset or copy the MapCountry in msg.obj, and
                // 22 to delete the Country; the list screen opens under the dialog even when
                // msg.obj has another type.
                if(what == 12)
                {
                    if (msg.obj instanceof eu.valriza.game.northamericamap.database.MapCountry)
                    {
                        showInfoDialog(10, msg.obj);
                    }
                    showScreen(10, null, true, false);
                }
                if(what == 13)
                {
                    showScreen(11, null, true, false);
                }
                if(what == 14)
                {
                    showScreen(10, null, true, false);
                }
                if(what == 15)
                {
                    String limitMessage = getResources ().getString (R.string.s_limit_map);
                    AppUtils.showMessage (MainActivity.this, getResources ().getString (R.string.d_information), limitMessage);
                }
                if(what == 16)
                {
                    BaseEntity record = null;
                    if (msg.obj instanceof eu.valriza.game.northamericamap.database.MapCountry)
                    {
                        record = (eu.valriza.game.northamericamap.database.MapCountry) msg.obj;
                    }
                    if (record != null)
                    {
                        //export the map as an image
                        startMapExport(record.getId());
                    }
                }
                if(what == 17)
                {
                    if (msg.obj instanceof eu.valriza.game.northamericamap.database.MapCountry)
                    {
                        showInfoDialog(11, msg.obj);
                    }
                    showScreen(10, null, true, false);
                }
                if(what == 18)
                {
                    if (msg.obj instanceof eu.valriza.game.northamericamap.database.MapCountry)
                    {
                        showInfoDialog(13, msg.obj);
                    }
                    showScreen(10, null, true, false);
                }
                if(what == 20)
                {
                    showScreen(30, msg.obj, true, false);
                }
                // Code 23 opens an empty country detail screen (id 0), and 21 opens one for the
                // Country in msg.obj.
                if(what == 23)
                {
                    showScreen(2, null, true, false);
                }
                if(what == 21)
                {
                    showScreen(2, msg.obj, true, false);
                }
                if(what == 41)
                {
                    showScreen(41, msg.obj, true, false);
                }
                if(what == 22)
                {
                    if (msg.obj instanceof eu.valriza.game.northamericamap.database.Country)
                    {
                        showInfoDialog(12, msg.obj);
                    }
                    showScreen(1, null, true, false);
                }
                // Codes 24 and 44 drop all cached map data, so the next map screen reloads, then
                // show the country or province list with an ad request.
                if(what == 24)
                {
                    gameState.clearProvinces();
                    gameState.clearCountries();
                    gameState.clearMaps();
                    gameState.clearPlaces();
                    showScreen(1, null, true, true);
                }
                if(what == 44)
                {
                    gameState.clearProvinces();
                    gameState.clearCountries();
                    gameState.clearMaps();
                    gameState.clearPlaces();
                    showScreen(40, null, true, true);
                }
                // Code 25 starts the image picker; onActivityResult stores its result under
                // request code 1000 for the next country detail screen.
                if(what == 25)
                {
                    Intent intent = new Intent()
                            .setType("image/*")
                            .setAction(Intent.ACTION_GET_CONTENT);

                    startActivityForResult(Intent.createChooser(intent, "Select a file"), 1000);
                }
                // Code 30 highlights the selected value only when the map screen is shown;
                // otherwise nothing happens.
                if(what == 30)
                {
                    SelectionResult selection = null;
                    if (msg.obj instanceof SelectionResult)
                    {
                        selection = (SelectionResult) msg.obj;
                    }
                    if (selection != null)
                    {
                        Fragment currentFragment = getCurrentFragment ();
                        if (currentFragment instanceof MapFragment)
                        {
                            ((MapFragment) currentFragment).highlightCountry (selection.getValue ());
                        }
                    }
                }
                if(what == 40)
                {
                    showScreen(30, msg.obj, true, false);
                }
                if (what == 50)
                {
                    if (msg.obj instanceof ExportResult)
                    {
                        ExportResult result = (ExportResult) msg.obj;
                        AppUtils.showMessage (MainActivity.this, getResources ().getString (R.string.d_export_message_ok), result.message);
                    }
                }
                // Code 51 runs app.initialize again with this activity and handler.
                if(what == 51)
                {
                    app.initialize(MainActivity.this, handler);
                }
                if(what == 100)
                {
                    applyLocale(1);
                }
                if(what == 101)
                {
                    showScreen (20, null, true, true);
                }
                // Code 102 shows an error; a Pair gives the two parts, and any other object shows
                // C=? M=?.
                if (what == 102)
                {
                    if (msg.obj != null)
                    {
                        String errorInfo = "C=? M=?";
                        if (msg.obj instanceof Pair)
                        {
                            Pair pair = (Pair) msg.obj;
                            errorInfo = "C=" + pair.first + " M=" + pair.second;
                        }
                        AppUtils.showMessage (MainActivity.this, getResources ().getString (R.string.d_error), errorInfo);
                    }
                }
                // Codes 103 to 110 each look up the ad container again.
                if (what == 103)
                {
                    loadAdView();
                }
                if (what == 104)
                {
                    loadAdView();
                }
                if (what == 105)
                {
                    loadAdView();
                }
                if (what == 106)
                {
                    loadAdView();
                }
                if (what == 107)
                {
                    loadAdView();
                }
                // Besides refreshing the ad layout, 108 logs the ad statistics.
                if (what == 108)
                {
                    loadAdView();
                    adManager.logStats (MainActivity.this);
                }
                if (what == 109)
                {
                    loadAdView();
                }
                if (what == 110)
                {
                    loadAdView();
                }
                if (what == 112)
                {
                    reloadControls();
                }
                // Code 201 continues start-up through onDatabaseReady, the same path onResume
                // takes with a current database.
                if (what == 201)
                {
                    onDatabaseReady();
                }
            }
            catch (Exception ex)
            {
                String errorInfo = "C=MainActivity.IncomingHandlerCallback M=" + ex.getMessage ();
                AppUtils.showMessage (MainActivity.this, getResources ().getString (R.string.d_error), errorInfo);
            }

            return false;
        }
    }

    /**
     * Multithreaded map loader run as two chained modes. Mode 1 loads the map list and province
     * geometry and links neighbours; its onPostExecute stores them in gameState and starts mode 2
     * with those lists. Mode 2 builds the places of mapId, and its onPostExecute copies the result
     * into gameState and shows the current screen again. A spinner that cannot be cancelled is
     * shown while it runs.
     */
    public class MapLoadTask extends AsyncTask<Void, String, Void>
    {
        private GameState mapState;
        /**
         * One slot per worker; each LoadWorker writes only the slot for its own index, and the
         * slots are merged in index order after all workers end.
         */
        private ArrayList<MapRegion> [] provincesByWorker;
        private List<ProvinceCell> countries;
        private ArrayList<Place> [] resultsByWorker;
        /**
         * Replaced by the lists given to the constructor, so a mode 2 task works on the same list
         * objects that gameState holds.
         */
        private ArrayList<MapRegion> provinces = new ArrayList<MapRegion> ();
        private ArrayList<MapCountry> maps = new ArrayList<MapCountry> ();
        private ArrayList<Place> results = new ArrayList<> ();
        private ProgressDialog progressDialog = null;
        private Context context;
        private Activity activity;
        private LoadProgress progress;
        private int mode;
        private long mapId;
        private long countryId;
        private long provinceId;
        private int status; //1 = ok
        private String path;

        public MapLoadTask(Context contextParam, Activity activityParam, int modeParam, long mapIdParam, long countryIdParam, long provinceIdParam, ArrayList<MapRegion> provincesParam, ArrayList<MapCountry> mapsParam, String filePath)
        {
            context = contextParam;
            activity = activityParam;
            progress = new LoadProgress (this);
            mode = modeParam;
            mapId = mapIdParam;
            countryId = countryIdParam;
            provinceId = provinceIdParam;
            status = 0;
            if(provincesParam != null)
                provinces = provincesParam;
            if(mapsParam != null)
                maps = mapsParam;

            path = filePath;
        }

        /**
         * Same map-neighbour pass as in loadMaps, but against this task's provinces field; mode 1
         * calls it with a null progress.
         */
        private void linkMapNeighbours(MapBuildTask.BuildProgress progress, ArrayList<MapCountry> maps)
        {
            try
            {
                for (int j = 0; j < maps.size (); j++)
                {
                    MapCountry mapCountryCurrent = maps.get (j);
                    String[] mapIds = mapCountryCurrent.getNeighbours ().split (";");
                    if (mapIds.length > 0)
                    {
                        MapRegion provUnit = findProvinceByCode(provinces, mapCountryCurrent.getProvinceCode());
                        for (int k = 0; k < mapIds.length; k++)
                        {
                            if (!mapIds[k].equals(""))
                            {
                                MapCountry mapCountrySibling = findMapByKey(maps, mapIds[k]);
                                if ((mapCountrySibling != null) && !mapCountrySibling.getProvinceCode().equals(""))
                                {
                                    MapRegion provUnitSibling = findProvinceByCode(provinces, mapCountrySibling.getProvinceCode());
                                    if ((provUnitSibling != null) && (provUnit != null))
                                    {
                                        double dist = Math.sqrt(Math.pow(provUnitSibling.getLabelPoint().y - provUnit.getLabelPoint().y, 2.0)
                                                + Math.pow(provUnitSibling.getLabelPoint().x - provUnit.getLabelPoint().x, 2.0));
                                        MapPlaceEntry mapCountryEntry = new MapPlaceEntry(mapCountrySibling.getProvince(), dist);
                                        mapCountryCurrent.getNeighbourEntries().add(mapCountryEntry);
                                    }
                                }
                            }
                        }
                    }
                    if(progress != null)
                    {
                        progress.report(progressPercent(96, 100, j, maps.size()), " " + mapCountryCurrent.getProvince().getCode());
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }

        /**
         * Builds places for provinceList indexes minIndex to maxIndex inclusive. Each province's
         * cell is found by name among countryDetails; the cell's CoCode, or getContinent when no
         * cell exists, selects the caption, and a province with no matching caption gets no place.
         */
        private ArrayList<Place> buildResultsRange(MapBuildTask.BuildProgress progress, int minIndex, int maxIndex, int index, ArrayList<Country> provinceList, List<ProvinceCell> countryDetails, ArrayList<Caption> states)
        {
            ArrayList<Place> result = new ArrayList<> ();

            try
            {
                for (int i = minIndex; i <= maxIndex; i++)
                {
                    Country currentProvince = provinceList.get (i);
                    if(currentProvince != null)
                    {
                        ProvinceCell detailRow = findCellInList (countryDetails, currentProvince.getName ());
                        Caption stateRow = findStateByCode (states, detailRow == null ? currentProvince.getContinent () : detailRow.getCoCode ());
                        if(stateRow != null)
                        {
                            result.add (new Place(stateRow.getCode (), new Nation (currentProvince.getPopulation (), currentProvince.getName (), currentProvince.getCapital ()),
                                    currentProvince.getCurrency (), currentProvince.getFounded (), 0, 0, 0, 0, 0, 0, null, 0));
                        }
                    }

                    if(progress != null)
                    {
                        progress.report(AppUtils.intToString(i * 100 / provinceList.size ()), " " + currentProvince.getName ());
                    }
                }
            }
            catch (Exception ex)
            {
            }
            return result;
        }

        /**
         * Adds neighbour entries to every region in regions, the calling worker's own slot. Codes
         * from each region's note are looked up in provinceSource, that worker's private copy;
         * entries whose getArea equals KIND_SECONDARY are left out, and the distance runs from the
         * neighbour's centroid to this region's label point.
         */
        private void linkProvinceNeighbours(MapBuildTask.BuildProgress progress, int minIndex, int maxIndex, ArrayList<MapRegion> regions, ArrayList<Country> provinceSource)
        {
            try
            {
                for (int j = 0; j < regions.size (); j++)
                {
                    MapRegion provUnit = regions.get (j);
                    String[] nearProvinces = provUnit.getNote ().split (";");
                    if (nearProvinces.length > 0)
                    {
                        for (int k = 0; k < nearProvinces.length; k++)
                        {
                            if (!nearProvinces[k].equals(""))
                            {
                                Country provinceObj = findRegionByCode(provinceSource, nearProvinces[k]);
                                if ((provinceObj != null) && (provinceObj.getArea() != GameState.KIND_SECONDARY))
                                {
                                    double dist = Math.sqrt(Math.pow(provinceObj.getCentroid().y - provUnit.getLabelPoint().y, 2.0)
                                            + Math.pow(provinceObj.getCentroid().x - provUnit.getLabelPoint().x, 2.0));
                                    NationScore newNation = new NationScore(new Nation(provinceObj.getPopulation(), provinceObj.getName(), provinceObj.getCapital()), dist);
                                    provUnit.getNeighbors().add(newNation);
                                }
                            }
                        }
                    }
                    if(progress != null)
                    {
                        progress.report(progressPercent(71, 95, j, provinces.size()), " " + provUnit.getInfo().getCode());
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }

        /**
         * First caption whose text equals markerCode, or null.
         */
        private Caption findStateByCode(ArrayList<Caption> states, String markerCode)
        {
            Caption country;
            for (int i  = 0; i < states.size (); i++)
            {
                country = states.get (i);
                if (country.getText ().equals (markerCode))
                {
                    return country;
                }
            }
            return null;
        }

        /**
         * First cell whose PrCode equals countryCode; null when none matches or when the lookup
         * throws.
         */
        private ProvinceCell findCellInList (List<ProvinceCell> countryList, String countryCode)
        {
            ProvinceCell country = null;

            try
            {
                for (int i = 0; i < countryList.size (); i++)
                {
                    if (countryList.get (i).getPrCode ().equals (countryCode))
                    {
                        country = countryList.get (i);
                        break;
                    }
                }
            }
            catch (Exception ex)
            {
            }

            return country;
        }

        @Override
        protected Void doInBackground (Void... voids)
        {
            try
            {
                progress.report (AppUtils.intToString (0), "");
                if (mode == 1)
                {
                    maps.clear();
                    maps = loadMapList (context);

                    progress.report (AppUtils.intToString (10), "");

                    TypedArray ta = context.getResources().obtainTypedArray (R.array.array_all_province);

                    final int WORKERS_COUNT = 8;

                    // Work is split into 8 ranges of perThread + 1 indexes, with perThread =
                    // floor(length / 8). For 20 provinces perThread is 2, giving 0-2, 3-5, and so
                    // on up to 18-19, and the last worker gets the empty range 21-19; since 8 *
                    // (perThread + 1) exceeds the length, every index is covered.
                    int provincePerThread = (int) Math.floor(ta.length() / (double) WORKERS_COUNT);

                    provincesByWorker = new ArrayList[WORKERS_COUNT];
                    for (int i = 0; i < WORKERS_COUNT; i++)
                    {
                        provincesByWorker[i] = new ArrayList<MapRegion>();
                    }

                    //load the provinces in parallel, each worker takes a range of indexes
                    ExecutorService executor = Executors.newFixedThreadPool(WORKERS_COUNT);
                    // The first range ends at perThread unless that is past the array; each later
                    // upper bound is clamped to the last index after the worker for the current
                    // range has been created.
                    int maxValue = provincePerThread >= ta.length() ? ta.length() - 1 : provincePerThread;
                    int minValue = 0;
                    for (int i = 0; i < WORKERS_COUNT; i++)
                    {
                        LoadWorker worker = new LoadWorker(1, i, minValue, maxValue, null, null, null);
                        minValue = minValue + provincePerThread + 1;
                        maxValue = maxValue + provincePerThread + 1;
                        if (maxValue >= ta.length()) {
                            maxValue = ta.length() - 1;
                        }
                        executor.execute (worker);
                    }
                    executor.shutdown ();
                    // shutdown lets queued workers finish; the loop then polls every 100 ms until
                    // all have ended, which blocks this background thread and not the UI thread.
                    while (!executor.isTerminated ())
                    {
                        Thread.sleep (100L);
                    }
                    progress.report (AppUtils.intToString (50), "");

                    // Merging slot by slot keeps the array order, since worker i holds an earlier
                    // range than worker i + 1.
                    provinces.clear();
                    for (int i = 0; i < WORKERS_COUNT; i++)
                    {
                        ArrayList<MapRegion> provincePack = provincesByWorker[i];
                        for (int j = 0; j < provincePack.size (); j++)
                        {
                            MapRegion provinceCurrent = provincePack.get(j);
                            provinces.add(provinceCurrent);
                        }
                    }

                    int neighbourPerThread = (int) Math.floor(provinces.size () / (double) WORKERS_COUNT);

                    //link neighbouring provinces in parallel
                    executor = Executors.newFixedThreadPool(WORKERS_COUNT);
                    maxValue = neighbourPerThread >= provinces.size() ? provinces.size() - 1 : neighbourPerThread;
                    minValue = 0;
                    for (int i = 0; i < WORKERS_COUNT; i++)
                    {
                        // Each worker gets its own Country copy of all regions, built inside the
                        // loop, so the lookup lists are not shared between threads; each worker
                        // changes only the regions in its own slot.
                        ArrayList<Country> provincePack = new ArrayList<Country> (provinces.size ());
                        for (MapRegion provinceCurrent : provinces)
                        {
                            provincePack.add(new Country (provinceCurrent.getInfo().getCode(), provinceCurrent.getNote(), provinceCurrent.getInfo().getId(), provinceCurrent.getInfo().getName(),
                                    provinceCurrent.getName(), provinceCurrent.getLabel(), provinceCurrent.getLineWidth(), provinceCurrent.getKind(),
                                    new MapPoint(provinceCurrent.getLabelPoint().originalX, provinceCurrent.getLabelPoint().originalY, provinceCurrent.getLabelPoint().x, provinceCurrent.getLabelPoint().y)));
                        }
                        LoadWorker worker = new LoadWorker(2, i, minValue, maxValue, provincePack, null, null);
                        minValue = minValue + neighbourPerThread + 1;
                        maxValue = maxValue + neighbourPerThread + 1;
                        if (maxValue >= provinces.size())
                        {
                            maxValue = provinces.size() - 1;
                        }
                        executor.execute (worker);
                    }
                    executor.shutdown ();
                    progress.report (AppUtils.intToString (60), "");
                    while (!executor.isTerminated ())
                    {
                        Thread.sleep (100L);
                    }

                    // The workers changed the regions in place, so this second merge rebuilds
                    // provinces from the same objects in the same order.
                    provinces.clear();
                    for (int i = 0; i < WORKERS_COUNT; i++)
                    {
                        ArrayList<MapRegion> provincePack = provincesByWorker[i];
                        for (int j = 0; j < provincePack.size (); j++)
                        {
                            MapRegion provinceCurrent = provincePack.get(j);
                            provinces.add(provinceCurrent);
                        }
                    }

                    // Map neighbours are linked on this thread after all province workers have
                    // ended.
                    linkMapNeighbours (null, maps);
                }

                if (mode == 2)
                {
                    // Mode 2 uses the provinces and maps given to the constructor; with no record
                    // for mapId the build is skipped but status is still set.
                    eu.valriza.game.northamericamap.database.MapCountry mapRecord = DbUtils.findMapById (app, mapId);

                    if (mapRecord != null)
                    {
                        if ((mapRecord.getType() == 1) || (mapRecord.getType() == 2))
                        {
                            // Map types 1 and 2 first get all countries linked in the database
                            // before the cells are listed.
                            DbUtils.linkAllCountries(app, mapId);
                        }

                        mapState = new GameState ();
                        mapState.setMapId (mapId);
                        mapState.setProvinces (provinces);
                        mapState.setMaps (maps);
                        mapState.setPhase (2);

                        progress.report (AppUtils.intToString (10), "");

                        // The map with code L_CF is required here; without it the call throws and
                        // the rest of the build is skipped by the catch.
                        MapCountry mapOcean = mapState.findMapByCode ("L_CF");
                        mapState.linkCountry(1, mapOcean.getProvince().getId());
                        mapState.setMapMode (1);

                        countries = DbUtils.listCells (app, mapId);

                        final int WORKERS_COUNT = 8;

                        int placesPerThread = (int) Math.floor(provinces.size () / (double) WORKERS_COUNT);

                        //build the places in parallel
                        ExecutorService executor = Executors.newFixedThreadPool(WORKERS_COUNT);
                        int maxValue = placesPerThread >= provinces.size() ? provinces.size() - 1 : placesPerThread;
                        resultsByWorker = new ArrayList[WORKERS_COUNT];
                        for (int i = 0; i < WORKERS_COUNT; i++)
                        {
                            resultsByWorker[i] = new ArrayList<Place>();
                        }
                        int minValue = 0;
                        for (int i = 0; i < WORKERS_COUNT; i++)
                        {
                            // Each worker gets private copies of the regions, of the cells and of
                            // one caption per map, built inside the loop.
                            ArrayList<Country> provincePack = new ArrayList<Country> (provinces.size ());
                            for (MapRegion provinceCurrent : provinces)
                            {
                                provincePack.add(new Country (provinceCurrent.getInfo().getCode(), provinceCurrent.getNote(), provinceCurrent.getInfo().getId(), provinceCurrent.getInfo().getName(),
                                        provinceCurrent.getName(), provinceCurrent.getLabel(), provinceCurrent.getLineWidth(), provinceCurrent.getKind(),
                                        new MapPoint(provinceCurrent.getLabelPoint().originalX, provinceCurrent.getLabelPoint().originalY, provinceCurrent.getLabelPoint().x, provinceCurrent.getLabelPoint().y)));
                            }
                            List<ProvinceCell> detailPack = new ArrayList<> ();
                            for (ProvinceCell detail : countries)
                            {
                                detailPack.add(new ProvinceCell(detail.getId(), detail.getMcId(), detail.getPrId(), detail.getSaveMcId(), detail.getPrCode(), detail.getCoCode()));
                            }
                            ArrayList<Caption> statePack = new ArrayList<Caption> (maps.size ());
                            for (MapCountry mapCountry : maps)
                            {
                                statePack.add(new Caption(mapCountry.getProvince().getId(), mapCountry.getProvince().getCode()));
                            }
                            LoadWorker worker = new LoadWorker(3, i, minValue, maxValue, provincePack, detailPack, statePack);
                            minValue = minValue + placesPerThread + 1;
                            maxValue = maxValue + placesPerThread + 1;
                            if (maxValue >= provinces.size())
                            {
                                maxValue = provinces.size() - 1;
                            }
                            executor.execute (worker);
                        }
                        progress.report (AppUtils.intToString (50), "");
                        executor.shutdown ();
                        while (!executor.isTerminated ())
                        {
                            Thread.sleep (100L);
                        }
                        progress.report (AppUtils.intToString (75), "");

                        results.clear();
                        for (int i = 0; i < WORKERS_COUNT; i++)
                        {
                            ArrayList<Place> resultPack = resultsByWorker[i];
                            for (int j = 0; j < resultPack.size (); j++)
                            {
                                Place placeCurrent = resultPack.get(j);
                                results.add(placeCurrent);
                            }
                        }
                        mapState.setPlaces (results);

                        // Every map gets fresh CountryStats with the values 10000, 0 and 0.
                        for (int i = 0; i < mapState.getMaps().size(); i++)
                        {
                            MapCountry mapCountryCurrent = mapState.getMaps().get(i);
                            if (mapCountryCurrent != null)
                            {
                                mapState.addCountryStats (new CountryStats (mapCountryCurrent.getProvince (), 10000, 0, 0));
                            }
                        }

                        // Map type 3 also goes through phases 3 and 4 with the stored links,
                        // running phase 0, finishBuild and phase 1 in that order, as mode 4 of
                        // MapBuildTask does.
                        if (mapRecord.getType() == 3)
                        {
                            mapState.setPhase (3);
                            mapState.setPhase (4);
                            mapState.setMapType (mapRecord.getType ());
                            mapState.setLinks (DbUtils.listLinksByMap (app, mapId));
                            mapState.runPhase (0, null);
                            mapState.finishBuild ();
                            mapState.runPhase (1, null);
                        }
                    }
                    status = 1;
                }

                progress.report (AppUtils.intToString (100), "");
            }
            catch (Exception ex)
            {
            }
            return null;
        }

        /**
         * Dismisses the spinner before anything else. Mode 1 stores the loaded lists in gameState
         * and starts mode 2 with them through startMapBuildWithData.
         */
        @Override
        protected void onPostExecute (Void result)
        {
            try
            {
                if(progressDialog.isShowing())
                {
                    progressDialog.dismiss ();
                }

                if(isCancelled())
                {
                    return;
                }

                if(mode == 1)
                {
                    if(gameState != null)
                    {
                        gameState.setProvinces(provinces);
                        gameState.setMaps(maps);
                        gameState.setPhase(2);
                        startMapBuildWithData(MainActivity.this, MainActivity.this, mapId, countryId, provinceId, 2);
                    }
                }

                // gameState keeps its identity; only its fields are copied from mapState. The
                // current screen is then shown again with the province for provinceId, else the
                // country for countryId.
                if(mode == 2)
                {
                    gameState.setMapId (mapState.getMapId ());
                    gameState.setMapType (mapState.getMapType ());
                    gameState.setMapMode (mapState.getMapMode ());
                    gameState.setPlaces (mapState.getPlaces ());
                    gameState.setRegions (mapState.getRegions ());
                    gameState.setLinks (mapState.getLinks ());
                    gameState.setPlayerCount (mapState.getPlayerCount ());
                    gameState.setFlagMode (mapState.getFlagMode ());
                    gameState.setPlayerSlot (mapState.getPlayerSlot ());
                    gameState.setSelectedCount (mapState.getSelectedCount ());
                    gameState.setPhase (1);
                    gameState.setPhase (3);
                    gameState.setPhase (4);

                    // A positive provinceId takes precedence over countryId as the selection
                    // passed to the map screen; otherwise the country is looked up.
                    Object param = (provinceId > 0) ? DbUtils.findProvinceById(app, provinceId) : DbUtils.findCountryById(app, countryId);

                    showScreen(currentScreen, param, true, false);
                }
            }
            catch (Exception ex)
            {
            }
        }

        @Override
        protected void onProgressUpdate (String... values)
        {
            super.onProgressUpdate (values);

            try
            {
                int progressPct = 0;
                String progressMessage = "";

                // values[0] is the percent as text and values[1] the message; the percent is
                // clamped to 0 to 100, so "130" shows 100%.
                Integer valuePct = AppUtils.parseInt (values [0]);
                progressMessage = values [1];

                progressPct = valuePct;
                if(progressPct < 0)
                    progressPct = 0;
                if(progressPct > 100)
                    progressPct = 100;

                progressDialog.setMessage (AppUtils.intToString (progressPct) + "% " + progressMessage + " ...");
                progressDialog.setProgress (progressPct);

            }
            catch(Exception ex)
            {
            }
        }

        @Override
        protected  void onPreExecute ()
        {
            try
            {
                // The spinner is created on the passed context and cannot be dismissed by the
                // user; onPostExecute closes it.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage ("Please wait");
                progressDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable (false);
                progressDialog.show ();
            }
            catch (Exception ex)
            {
            }
        }

        /**
         * Runnable for one worker index: mode 1 loads provinces for its range, mode 2 links
         * neighbours in its slot, mode 3 builds places for its range. Results go into the outer
         * task's slot for index; errors are only printed, leaving the slot as it was.
         */
        public class LoadWorker implements Runnable {

            private int mode;
            private int index;
            private int minIndex;
            private int maxIndex;
            private ArrayList<Country> provinces;
            private List<ProvinceCell> countryDetails;
            private ArrayList<Caption> states;

            public LoadWorker (int modeParam, int position, int minIndexParam, int maxIndexParam, ArrayList<Country> provinceList, List<ProvinceCell> detailList, ArrayList<Caption> stateList)
            {
                mode = modeParam;
                index = position;
                minIndex = minIndexParam;
                maxIndex = maxIndexParam;
                provinces = provinceList;
                countryDetails = detailList;
                states = stateList;
            }

            private void linkNeighbours()
            {
                try
                {
                    linkProvinceNeighbours (null, minIndex, maxIndex, provincesByWorker[index], provinces);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace ();
                }
            }

            private void loadProvinces()
            {
                try
                {
                    ArrayList<MapRegion> mapsResult = MainActivity.this.loadProvinces (context, null, minIndex, maxIndex);
                    provincesByWorker[index] = mapsResult;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace ();
                }
            }

            private void buildResults()
            {
                try
                {
                    ArrayList<Place> resultsCurrent = buildResultsRange (null, minIndex, maxIndex, index, provinces, countryDetails, states);
                    resultsByWorker[index] = resultsCurrent;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace ();
                }
            }

            @Override
            public void run()
            {
                if (mode == 1)
                {
                    loadProvinces ();
                }
                else if (mode == 2)
                {
                    linkNeighbours ();
                }
                else if (mode == 3)
                {
                    buildResults ();
                }
            }

            @Override
            public String toString(){
                return "wtIndex=" + index;
            }
        }

        /**
         * Wraps the task's publishProgress so doInBackground can report through progress.report;
         * each call passes the percent and message strings to onProgressUpdate.
         */
        public class LoadProgress
        {
            private MapLoadTask task;
            public LoadProgress (MapLoadTask regTask)
            {
                task = regTask;
            }
            public void report (String... values)
            {
                task.publishProgress (values);
            }
        }
    }

    /**
     * Single-thread counterpart of MapLoadTask, also used for image export. Modes 1 and 7 load the
     * map list and all provinces through loadMaps; 2 and 8 align place entity ids with the map's
     * cells; 3 and 6 build places for mapId; 4 builds places with region links and runs the later
     * phases. onPostExecute chains 1 to 2 and then openOrRebuildMap, 7 to 8 and then
     * exportMapImage, stores 3 and 4 in gameState, and renders 6 to a file.
     */
    public class MapBuildTask extends AsyncTask<Void, String, Void>
    {
        private GameState mapState;
        private ArrayList<MapRegion> provinces = new ArrayList<MapRegion> ();
        private ArrayList<MapCountry> maps = new ArrayList<MapCountry> ();
        private ProgressDialog progressDialog = null;
        private Context context;
        private Activity activity;
        private BuildProgress progress;
        private int mode;
        private long mapId;
        private long countryId;
        /**
         * Stays 0 unless a mode finished its branch; onPostExecute does nothing while it is 0.
         */
        private int status; //1 = ok
        private String path;

        public MapBuildTask(Context contextParam, Activity activityParam, int modeParam, long mapIdParam, long countryIdParam, ArrayList<MapRegion> provincesParam, ArrayList<MapCountry> mapsParam, String filePath)
        {
            context = contextParam;
            activity = activityParam;
            progress = new BuildProgress (this);
            mode = modeParam;
            mapId = mapIdParam;
            countryId = countryIdParam;
            status = 0;
            if(provincesParam != null)
                provinces = provincesParam;
            if(mapsParam != null)
                maps = mapsParam;

            path = filePath;
        }

        @Override
        protected Void doInBackground (Void... voids)
        {
            try
            {
                progress.report (AppUtils.intToString (0), "");
                // Modes 1 and 7 replace maps and provinces with newly loaded lists instead of
                // filling the lists passed in.
                if ((mode == 1) || (mode == 7))
                {
                    maps.clear ();
                    maps = loadMapList(context);

                    provinces.clear ();
                    provinces = loadMaps(context, progress, maps);
                    status = 1;
                }

                if ((mode == 2) || (mode == 8))
                {
                    mapState = new GameState ();
                    mapState.setMapId (mapId);
                    mapState.setProvinces (provinces);
                    mapState.setMaps (maps);

                    // For each region, the place with its code gets the id of this map's cell for
                    // that code when the two ids differ.
                    for(int i=0; i < mapState.getProvinces().size(); i++)
                    {
                        MapRegion currentProvince = mapState.getProvinces().get(i);
                        if(currentProvince != null)
                        {
                            BaseEntity entityProvince = DbUtils.findCellByCode (app, currentProvince.getInfo ().getCode (), mapId);

                            Place place = mapState.findPlace(currentProvince.getInfo().getCode());
                            if ((place != null) && (place.getEntityId() != entityProvince.getId()))
                            {
                                place.setEntityId(entityProvince.getId());
                            }
                        }
                    }

                    status = 1;
                }

                // A mapId of 0 or below, or no map record, leaves status at 0, so onPostExecute
                // does nothing for this task.
                if ((mode == 3) || (mode == 6))
                {
                    if(mapId > 0)
                    {
                        eu.valriza.game.northamericamap.database.MapCountry mapRecord = DbUtils.findMapById (app, mapId);
                        if(mapRecord != null)
                        {
                            if ((mapRecord.getType() == 1) || (mapRecord.getType() == 2))
                            {
                                DbUtils.linkAllCountries(app, mapId);
                            }
                            mapState = new GameState ();
                            mapState.setMapId (mapId);
                            mapState.setProvinces (provinces);
                            mapState.setMaps (maps);

                            mapState.setPhase (2);
                            MapCountry mapOcean = mapState.findMapByCode ("L_CF");
                            mapState.linkCountry(1, mapOcean.getProvince().getId());

                            mapState.setMapMode (1);

                            MapCountry mapLake = mapState.findMapByCode("L_LX");

                            if (status >= 0)
                            {
                                String progressMessage = context.getResources().getString (R.string.s_building_map);

                                for (int i = 0; i < mapState.getProvinces().size(); i++)
                                {
                                    MapRegion currProv = mapState.getProvinces().get(i);
                                    if (currProv != null)
                                    {
                                        ProvinceCell entityProvince = DbUtils.findCellByCode(app, currProv.getInfo().getCode(), mapId);
                                        MapCountry mapSource;
                                        // A region's map comes from its cell for this map when one
                                        // exists, otherwise from the map whose code equals the
                                        // region's label.
                                        if(entityProvince == null)
                                        {
                                            mapSource = mapState.findMapByCode(currProv.getLabel());
                                        }
                                        else
                                        {
                                            mapSource = mapState.findMapByCode(entityProvince.getCoCode());
                                        }
                                        // KIND_PRIMARY and KIND_SECONDARY regions get a place only
                                        // when the L_LX map exists; regions of other kinds get one
                                        // whenever their map is found.
                                        if ((mapSource != null) && ((currProv.getKind() == GameState.KIND_PRIMARY) || (currProv.getKind() == GameState.KIND_SECONDARY)))
                                        {
                                            if(mapLake != null)
                                            {
                                                mapLake.getProvince().getId();
                                                long mapCountryKey = mapSource.getProvince().getId();
                                                mapState.addPlace(new Place(mapCountryKey, currProv.getInfo(), currProv.getName(), currProv.getLineWidth(), 0, 0, 0, 0, 0, 0, null, 0));
                                            }
                                        }
                                        else if(mapSource != null)
                                        {
                                            mapState.addPlace(new Place(mapSource.getProvince().getId(), currProv.getInfo(), currProv.getName(), currProv.getLineWidth(), 0, 0, 0, 0, 0, 0, null, 0));
                                        }
                                    }
                                    // The percent is the loop index over the region count; index 5
                                    // of 20 gives 25.
                                    progress.report(AppUtils.intToString(i * 100 / mapState.getProvinces().size()), progressMessage + " " + currProv.getLabel());
                                }

                                for (int i = 0; i < mapState.getMaps().size(); i++)
                                {
                                    MapCountry mapCountryCurrent = mapState.getMaps().get(i);
                                    if (mapCountryCurrent != null)
                                    {
                                        mapState.addCountryStats(new CountryStats(mapCountryCurrent.getProvince(), 10000, 0, 0));
                                    }
                                }
                                status = 1;
                            }
                        }
                    }
                }

                // Mode 4 adds places, region links from the map's cell assignments, stats and
                // links, then runs phase 0, finishBuild and phase 1. Here KIND_PRIMARY and
                // KIND_SECONDARY regions are placed on the L_LX map itself, while mode 3 places
                // them on their own map.
                if (mode == 4)
                {
                    mapState.clearMaps ();
                    mapState.clearPlaces ();

                    mapState.setPhase (2);
                    mapState.setMapMode (1);

                    MapCountry mapLake = mapState.findMapByCode ("L_LX");

                    for(int i=0; i < mapState.getProvinces().size(); i++)
                    {
                        MapRegion currProv = mapState.getProvinces().get(i);

                        currProv.getLabel().contains("IO");
                        MapCountry mapSource = mapState.findMapByCode(currProv.getLabel());
                        if((mapSource != null) && ((currProv.getKind () == GameState.KIND_PRIMARY) || (currProv.getKind () == GameState.KIND_SECONDARY)))
                        {
                            if (mapLake != null)
                            {
                                mapState.addPlace(new Place(mapLake.getProvince().getId(), currProv.getInfo(), currProv.getName(), currProv.getLineWidth(), 0, 0, 0, 0, 0, 0, null, 0));
                            }
                        }
                        else if(mapSource != null)
                        {
                            mapState.addPlace(new Place(mapSource.getProvince().getId(), currProv.getInfo(), currProv.getName(), currProv.getLineWidth(), 0, 0, 0, 0, 0, 0, null, 0));
                        }
                    }

                    mapState.setPhase (3);

                    List<ProvinceRow> notes = DbUtils.listCellAssignments (app, mapId);
                    for(int i=0; i < notes.size (); i++)
                    {
                        ProvinceRow geoName = notes.get (i);
                        mapState.addRegionLink (geoName.getCode (), geoName.getName ());
                    }

                    for (int i = 0; i < mapState.getMaps().size(); i++)
                    {
                        MapCountry mapCountryCurrent = mapState.getMaps().get(i);
                        if (mapCountryCurrent != null)
                        {
                            mapState.addCountryStats(new CountryStats(mapCountryCurrent.getProvince(), 10000, 0, 0));
                        }
                    }

                    mapState.setPhase (4);
                    mapState.setLinks (DbUtils.listLinksByMap (app, mapId));
                    mapState.runPhase (0, null);
                    mapState.finishBuild ();

                    status = 1;

                    mapState.runPhase (1, null);
                }

                progress.report (AppUtils.intToString (100), "");
            }
            catch (Exception ex)
            {
            }

            return null;
        }

        @Override
        protected void onPostExecute (Void result)
        {
            try
            {
                if(progressDialog.isShowing())
                {
                    progressDialog.dismiss ();
                }

                if(isCancelled())
                {
                    return;
                }

                // Only a task that reached status 1 continues its chain or writes into gameState.
                if(status > 0)
                {
                    if(mode == 1)
                    {
                        if(gameState != null)
                        {
                            gameState.setProvinces(provinces);
                            gameState.setMaps(maps);
                            gameState.setPhase(2);
                        }
                        // startMapBuild reads its lists from gameState, so gameState is updated
                        // before mode 2 is started.
                        startMapBuild(MainActivity.this, MainActivity.this, mapId, countryId, 2);
                    }

                    if(mode == 2)
                    {
                        if(gameState != null)
                        {
                            gameState.setProvinces(provinces);
                            gameState.setPhase(2);
                        }
                        openOrRebuildMap(MainActivity.this, MainActivity.this, mapId, countryId);
                    }

                    if(mode == 7)
                    {
                        if(gameState != null)
                        {
                            gameState.setProvinces(provinces);
                            gameState.setMaps(maps);
                            gameState.setPhase(2);
                        }
                        startMapBuild(MainActivity.this, MainActivity.this, mapId, countryId, 8);
                    }

                    if(mode == 8)
                    {
                        if(gameState != null)
                        {
                            gameState.setProvinces(provinces);
                            gameState.setPhase(2);
                        }
                        // exportMapImage starts mode 6 with gameState's lists, so those are stored
                        // first.
                        exportMapImage(MainActivity.this, MainActivity.this, mapId);
                    }

                    // Modes 3 and 4 copy their fields into the existing gameState object rather
                    // than replacing it, because openScreen handed that same object to
                    // MapFragment.
                    if((mode == 3) || (mode == 4))
                    {
                        if(gameState != null)
                        {
                            gameState.setMapId(mapState.getMapId());
                            gameState.setMapType(mapState.getMapType());
                            gameState.setMapMode(mapState.getMapMode());

                            gameState.setPlaces(mapState.getPlaces());
                            gameState.setRegions(mapState.getRegions());
                            gameState.setLinks(mapState.getLinks());

                            gameState.setPlayerCount(mapState.getPlayerCount());
                            gameState.setFlagMode(mapState.getFlagMode());
                            gameState.setPlayerSlot(mapState.getPlayerSlot());

                            gameState.setSelectedCount(mapState.getSelectedCount());
                            gameState.setPhase(1);
                            gameState.setPhase(3);
                            gameState.setPhase(4);

                            // showScreen records history, so previousScreen becomes the map screen
                            // itself and a later back press leads to the map list.
                            eu.valriza.game.northamericamap.database.Country param = DbUtils.findCountryById(app, countryId);
                            showScreen(currentScreen, param, true, false);
                        }
                    }

                    // Draws the map on an off-screen MapSurfaceView built from this task's
                    // mapState and saves it to path. An empty string from saveMapImage is treated
                    // as success and the path is shown; any other text is shown as the error.
                    if(mode == 6)
                    {
                        eu.valriza.game.northamericamap.database.MapCountry mapRecord = DbUtils.findMapById (app, mapId);

                        mapState.setPhase(1);
                        mapState.setPhase(3);
                        mapState.setPhase(4);

                        //render the map off screen and save it to the file
                        MapSurfaceView mapView = new MapSurfaceView (context,
                                activity,
                                mapState,
                                "s",
                                1.0F,
                                0.0F,
                                0.0F,
                                false,
                                1,
                                0.0F, 0.0F,
                                mapRecord.getName (),
                                2,
                                MapMarker.MAP_SHOW_DEFAULT, MapMarker.FLAG_SHOW_ALL,
                                0,
                                mapRecord.getRound (),
                                0,
                                0
                        );

                        // The frame id passed to configure is the id of the active player in
                        // mapState.
                        int normalFrame = (int) mapState.getActivePlayer().getId();

                        mapView.configure (MapSurfaceView.MODE_NORMAL, MapSurfaceView.ACTION_SELECT, normalFrame, 0, false, 0, 0);
                        mapView.setMapDetail (1);
                        mapView.setMapDetail (2);

                        mapView.configure (MapSurfaceView.MODE_NORMAL, MapSurfaceView.ACTION_SELECT, normalFrame, 0, false, 0, 0);
                        mapView.setPolygonCountryCode ("", 0, false, false);

                        PreferenceStore pr = new PreferenceStore(MainActivity.this.getApplicationContext());
                        // The centre comes from the stored map centre in PreferenceStore, read
                        // through a new store on the application context.
                        mapView.centerOn(
                                0.0F, 0.0F,
                                8.0F,
                                pr.getFloat (PreferenceStore.KEY_MAP_CENTER_X),
                                pr.getFloat (PreferenceStore.KEY_MAP_CENTER_Y),
                                -1L,
                                false);

                        String dspMessage = mapView.saveMapImage(path);
                        String dspTitle;
                        if (dspMessage.equals(""))
                        {
                            dspMessage = context.getResources ().getString (R.string.d_export_message_ok) + " " + path;
                            dspTitle = MainActivity.this.getResources ().getString (R.string.d_information);
                        } else
                        {
                            dspTitle = MainActivity.this.getResources ().getString (R.string.d_error);
                        }
                        AppUtils.showMessage (MainActivity.this, dspTitle, dspMessage);
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }

        @Override
        protected void onProgressUpdate (String... values)
        {
            super.onProgressUpdate (values);

            try
            {
                int progressPct = 0;
                String progressMessage = "";

                Integer valuePct = AppUtils.parseInt (values [0]);
                progressMessage = values [1];

                progressPct = valuePct;
                if(progressPct < 0)
                    progressPct = 0;
                if(progressPct > 100)
                    progressPct = 100;

                progressDialog.setMessage (AppUtils.intToString (progressPct) + "% " + progressMessage + " ...");
                progressDialog.setProgress (progressPct);

            }
            catch(Exception ex)
            {
            }
        }

        @Override
        protected  void onPreExecute ()
        {
            try
            {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage ("Please wait");
                progressDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable (false);
                progressDialog.show ();
            }
            catch (Exception ex)
            {
            }
        }

        /**
         * loadMaps is an activity method and publishProgress is protected in AsyncTask, so this
         * inner class carries its reports to the task.
         */
        public class BuildProgress
        {
            private MapBuildTask task;
            public BuildProgress (MapBuildTask regTask)
            {
                task = regTask;
            }
            public void report (String... values)
            {
                task.publishProgress (values);
            }
        }
    }
}
