/*
 * Base for Robolectric screen tests: before each test it builds a real AppCompatActivity, writes
 * default preferences and opens the filled database, so subclasses can host fragments on that
 * activity. Messages sent to the shared handler are copied into a list that tests read after
 * idling the main looper.
 */
package eu.valriza.game.northamericamap;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import eu.valriza.game.northamericamap.map.ShippedMap;
import eu.valriza.game.northamericamap.prefs.PreferenceStore;
import eu.valriza.game.northamericamap.tools.TMApplication;

/** Test support: an activity that hosts one screen on the filled database, and the handler MainActivity gives it. */
public abstract class ScreenHost {

    protected final List<Message> messages = new ArrayList<>();
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message once handleMessage returns, so a copy is stored;
            // keeping msg itself would leave its fields reset.
            messages.add(Message.obtain(msg));
        }
    };
    protected AppCompatActivity activity;
    protected TMApplication app;

    @Before
    public void install() throws InterruptedException {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new PreferenceStore(activity).initDefaults(false);
        // Blocks until the fill task reports 201, polling for about 10 seconds (400 × 25 ms)
        // before failing.
        app = ShippedMap.open();
    }
}
