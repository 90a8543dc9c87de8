package eu.valriza.game.northamericamap.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchemaTest {

    @Test
    public void countryAndItsProvinceAreStoredAndFoundByCode() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.setForeignKeyConstraintsEnabled(true);
        CountrySchema.create(db);
        ProvinceSchema.createTable(db);

        ContentValues co = new ContentValues();
        co.put("co_code", "L_MX");
        co.put("co_mode", 3);
        co.put("co_res_name", "c_mexico");
        co.put("co_custom_name", "x1");
        co.put("co_custom_code", "MX");
        long coId = db.insertOrThrow("co", null, co);
        ContentValues pr = new ContentValues();
        pr.put("pr_code", "L_MX01");
        pr.put("co_id", coId);
        pr.put("pr_mode", 3);
        db.insertOrThrow("pr", null, pr);

        try (Cursor c = db.rawQuery("SELECT co.co_code FROM pr JOIN co ON co._id = pr.co_id WHERE pr_code = ?",
                new String[]{"L_MX01"})) {
            assertTrue(c.moveToFirst());
            assertEquals("L_MX", c.getString(0));
        }
        // the unique code index refuses a second country under the same code
        co.put("co_custom_name", "x2");
        co.put("co_custom_code", "MX2");
        assertEquals(-1, db.insert("co", null, co));
    }
}
