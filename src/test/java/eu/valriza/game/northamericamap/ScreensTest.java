/*
 * Checks three small screens by adding each fragment to the activity's content view and then
 * observing what it caused: messages the settings screen sends to the handler, activities started
 * through the Robolectric application shadow, and values written to PreferenceStore. All tests use
 * the activity and handler prepared in ScreenHost.
 */
package eu.valriza.game.northamericamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import eu.valriza.game.northamericamap.prefs.PreferenceStore;

/** The small screens' jobs, each hosted the way MainActivity hosts them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ScreenHost {

    private View show(Fragment fragment) {
        // commitNow runs the transaction synchronously, so the fragment's view exists when getView
        // is called; with commit() it would still be null here.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    private Intent nextStarted() {
        // The shadow queues started intents, and this takes the next one from that queue, so each
        // test reads the intent its click produced.
        return Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** Picking another language asks the host once for the locale change (message 100) and keeps the value. */
    @Test
    public void settingsLanguageChangeAsksForRestartOnce() {
        SettingsFragment fragment = new SettingsFragment(handler);
        show(fragment);
        ListPreference language = fragment.findPreference(PreferenceStore.KEY_LANGUAGE_LIST);
        // Two changes are made before the looper runs, yet only one message is expected, so the
        // screen must not post once per change.
        language.setValue("de");
        language.setValue("pl");
        // Delivers the posted messages to the handler; until then the list stays empty.
        ShadowLooper.idleMainLooper();

        assertEquals(1, messages.size());
        assertEquals(100, messages.get(0).what);
        assertEquals("pl", new PreferenceStore(activity).getString(PreferenceStore.KEY_LANGUAGE_LIST, ""));
        ListPreference flags = fragment.findPreference(PreferenceStore.KEY_SCALE_FLAG);
        // The expected summary "1×" for the value "100" shows that the summary follows the
        // selected entry's label rather than the raw value.
        flags.setValue("100");
        assertEquals("1×", flags.getSummary().toString());
    }

    /** The info screen shows the app name and description; its buttons open the web pages. */
    @Test
    public void infoShowsDescriptionAndOpensWebsite() {
        View root = show(new InfoFragment());
        String text = ((TextView) root.findViewById(R.id.amfi_tv_data)).getText().toString();
        assertTrue(text.startsWith(activity.getString(R.string.app_name)));
        assertTrue(text.contains(activity.getResources().getStringArray(R.array.array_application_description)[0]));

        root.findViewById(R.id.amfi_fl_our_www).performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.tf_www_company_full), intent.getDataString());
    }

    /** A short tap on a promoted app opens its store page and records the time of the click. */
    @Test
    public void promoTapOpensStorePage() {
        View root = show(new PromoAppsFragment());
        GridView grid = root.findViewById(R.id.amfa_gv_main);
        // A GridView creates its child views only during layout, so without measure and layout
        // getChildAt(0) would return null.
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        View icon = grid.getChildAt(0).findViewById(R.id.i_igv_iv_imageview);
        // Down and up share one timestamp, making a short tap at (5, 5) inside the icon and well
        // short of a long press.
        long t = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        // The View posts its click handling after ACTION_UP, so the looper must run before the
        // started intent exists.
        ShadowLooper.idleMainLooper();

        Intent intent = nextStarted();
        assertEquals(activity.getString(R.string.tf_www_play_google_com) + activity.getString(R.string.tf_package_name),
                intent.getDataString());
        // A value above zero shows that the click time was written.
        assertTrue(new PreferenceStore(activity).getLong(PreferenceStore.KEY_AA_LC) > 0);
    }
}
