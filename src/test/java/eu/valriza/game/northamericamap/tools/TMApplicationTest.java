/*
 * Tests the application's data layer. initialize runs a background fill task that creates the
 * tables, fills them from resources and reports message 201 with arg1 1 to the handler. Other
 * tests cover a refresh of older data that keeps user edits, BaseTask's activity attachment, time
 * formatting, and DbUtils cell saving and map copying. Each test waits for the fill by sleeping
 * and idling the main looper, then queries SQLite directly through small helpers.
 */
package eu.valriza.game.northamericamap.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import eu.valriza.game.northamericamap.R;
import eu.valriza.game.northamericamap.database.ProvinceCell;
import eu.valriza.game.northamericamap.database.MapCountry;

@RunWith(RobolectricTestRunner.class)
public class TMApplicationTest {

    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles the message after dispatch, so a copy is kept.
            messages.add(Message.obtain(msg));
        }
    };
    private TMApplication app;
    private Activity activity;

    @Before
    public void setUp() {
        app = (TMApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Opens the data layer as MainActivity does and waits for the fill task's message 201. */
    private SQLiteDatabase openAndWait() throws InterruptedException {
        // Counting from the current size lets a second open in the same test wait for its own
        // message.
        int before = messages.size();
        app.initialize(activity, handler);
        // Polls for about 10 seconds (400 × 25 ms); each idle delivers the messages posted to the
        // handler.
        for (int i = 0; i < 400 && messages.size() == before; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one message is expected, so the fill reports once per open.
        assertEquals(before + 1, messages.size());
        assertEquals(201, messages.get(before).what);
        assertEquals(1, messages.get(before).arg1);
        return app.getDataSource().getDatabase();
    }

    private static String text(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            // Returns the first column of the first row, or null when the query returns no rows.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static int count(SQLiteDatabase db, String sql) {
        // sql is everything after "from", so callers can pass joins and where clauses.
        return Integer.parseInt(text(db, "select count(*) from " + sql));
    }

    @Test
    public void freshInstallCreatesTablesFillsDataAndReports201() throws Exception {
        SQLiteDatabase db = openAndWait();
        Resources res = activity.getResources();
        int countries = res.obtainTypedArray(R.array.array_all_countries).length();
        int provinces = res.obtainTypedArray(R.array.array_all_province).length();

        // Only these eight names are counted, so extra tables do not affect the check.
        assertEquals(8, count(db, "sqlite_master where type = 'table' and name in ('co','pr','ma','mc','pc','re','cf','hi')"));
        assertEquals(countries, count(db, "co"));
        assertEquals(provinces, count(db, "pr"));
        // The fill creates one map, and in it one link per country.
        assertEquals(1, count(db, "ma"));
        assertEquals(countries, count(db, "mc"));
        // one cell per province, owned (now and saved) by the link of its own country
        assertEquals(provinces, count(db, "pc join pr on pr._id = pc.pr_id join mc on mc._id = pc.mc_id"
                + " where mc.co_id = pr.co_id and pc.pc_save_mc_id = pc.mc_id"));
        // 7 is the data version written on a fresh fill; the refresh test below lowers it to 6.
        assertEquals("7", text(db, "select cf_value from cf where cf_name = 'VERSION_DATA_DB'"));
        // the name is stored as its string resource name, the capital falls back to code + "01"
        assertEquals("c_mexico", text(db, "select co_res_name from co where co_code = 'L_MX'"));
        assertEquals("L_CA01", text(db, "select co_capital from co where co_code = 'L_CA'"));
    }

    @Test
    public void olderDataVersionIsRefreshedKeepingUserChanges() throws Exception {
        SQLiteDatabase db = openAndWait();
        // what the user changed: a province moved to Mexico and a province renamed
        db.execSQL("update pc set mc_id = (select mc._id from mc join co on co._id = mc.co_id where co_code = 'L_MX')"
                + " where pr_id = (select _id from pr where pr_code = 'L_US01')");
        db.execSQL("update pr set pr_custom_name = 'Mine' where pr_code = 'L_US02'");
        // what the older data lacks or holds differently
        db.execSQL("delete from pc where pr_id = (select _id from pr where pr_code = 'L_MX02')");
        db.execSQL("delete from pr where pr_code = 'L_MX02'");
        db.execSQL("update co set co_res_name = 'c_old' where co_code = 'L_CA'");
        // Setting the stored version below the 7 written on fill is what makes the next open
        // refresh the data.
        db.execSQL("update cf set cf_value = '6' where cf_name = 'VERSION_DATA_DB'");
        // Closes the data layer so the next initialize opens it again and runs the fill task.
        app.close(null);

        db = openAndWait();

        assertEquals("7", text(db, "select cf_value from cf where cf_name = 'VERSION_DATA_DB'"));
        // Shipped values overwrite the changed resource name.
        assertEquals("c_canada", text(db, "select co_res_name from co where co_code = 'L_CA'"));
        // The deleted province comes back, with a cell owned by its own country.
        assertEquals("L_MX", text(db, "select co.co_code from pc join pr on pr._id = pc.pr_id join mc on mc._id = pc.mc_id"
                + " join co on co._id = mc.co_id where pr_code = ?", "L_MX02"));
        // The user's move survives the refresh, as does the custom name checked next.
        assertEquals("L_MX", text(db, "select co.co_code from pc join pr on pr._id = pc.pr_id join mc on mc._id = pc.mc_id"
                + " join co on co._id = mc.co_id where pr_code = ?", "L_US01"));
        assertEquals("Mine", text(db, "select pr_custom_name from pr where pr_code = 'L_US02'"));
        // Every province again has a cell.
        assertTrue(count(db, "pc") == count(db, "pr"));
    }

    private static BaseTask<Void, Void, Void> task() {
        // The task does no work; only attach is under test.
        return new BaseTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        };
    }

    /** A task attached to one activity keeps it when another task is attached to another activity. */
    @Test
    public void tasksKeepTheirOwnActivity() {
        BaseTask<Void, Void, Void> first = task();
        BaseTask<Void, Void, Void> second = task();
        first.attach(activity, handler);
        second.attach(Robolectric.buildActivity(Activity.class).setup().get(), handler);
        // The second attach, made with another activity, must not change the activity held by the
        // first task.
        assertSame(activity, first.activity);
    }

    /** An afternoon time prints on the 24-hour clock, apart from the same morning time. */
    @Test
    public void afternoonTimeIsNotPrintedAsMorning() {
        Calendar time = Calendar.getInstance();
        // A 12-hour pattern would print hour 13 as 01, the same as 1:05 in the morning.
        time.set(2024, Calendar.MARCH, 1, 13, 5, 0);
        // Calendar.getInstance keeps the current milliseconds, so they are cleared for ".000" to
        // match.
        time.set(Calendar.MILLISECOND, 0);
        assertEquals("13:05:00.000", DateUtils.formatTime(time.getTimeInMillis()));
    }

    @Test
    public void cellSaveAndMapCopyGoThroughDbUtils() throws Exception {
        openAndWait();
        MapCountry map = DbUtils.findMapByParent(app, 1L);
        ProvinceCell cell = DbUtils.findCellByCode(app, "L_US01", map.getId());
        cell.setMcId(DbUtils.findLinkByPair(app, map.getId(), DbUtils.findCountryByCode(app, "L_MX").getId()).getId());
        DbUtils.saveCell(app, cell);
        assertEquals("L_MX", DbUtils.findCellByCode(app, "L_US01", map.getId()).getCoCode());

        // An empty string is the expected result of a successful copy.
        assertEquals("", DbUtils.copyMap(app, map));
        // The copy is found under the original name plus " (1)" and is given order 2.
        MapCountry copy = DbUtils.findMapByName(app, map.getName() + " (1)");
        assertEquals(2, copy.getOrder());
        assertEquals(DbUtils.listLinksByMap(app, map.getId()).size(), DbUtils.listLinksByMap(app, copy.getId()).size());
        // The copy holds the owner changed just above, so it copies the current cells rather than
        // the shipped ones.
        assertEquals("L_MX", DbUtils.findCellByCode(app, "L_US01", copy.getId()).getCoCode());
    }
}
