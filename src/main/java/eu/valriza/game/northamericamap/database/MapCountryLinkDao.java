package eu.valriza.game.northamericamap.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for table mc (a country taking part in a map), joined with co for the display data.
 */
public class MapCountryLinkDao {
    private SQLiteDatabase database;

    public MapCountryLinkDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * criteria[1] picks the filter: 01 mc._id = criteria[2], 02 ma_id = criteria[2], 04 ma_id =
     * criteria[2] and co_id = criteria[3]; any other code returns every row. Ordered by mc._id.
     */
    public List<MapCountryLink> listMapCountries(String[] criteria) {
        List<MapCountryLink> list = new ArrayList<>();
        String query = "select mc._id, mc.ma_id, mc.co_id, co.co_code, co.co_custom_flag, co.co_type, co.co_res_flag, co.co_mode"
                + " from mc join co on co._id = mc.co_id";
        String[] values = null;
        if (criteria[1].equals("01")) {
            query += " where mc._id = ?";
            values = new String[]{criteria[2]};
        } else if (criteria[1].equals("02")) {
            query += " where mc.ma_id = ?";
            values = new String[]{criteria[2]};
        } else if (criteria[1].equals("04")) {
            query += " where mc.ma_id = ? and mc.co_id = ?";
            values = new String[]{criteria[2], criteria[3]};
        }
        Cursor cursor = database.rawQuery(query + " order by mc._id ASC", values);
        while (cursor.moveToNext()) {
            list.add(new MapCountryLink(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), "", cursor.getString(3),
                    cursor.getString(4), cursor.getInt(5), cursor.getInt(6), "", cursor.getInt(7), 0, ""));
        }
        cursor.close();
        return list;
    }

    private ContentValues toValues(MapCountryLink link) {
        ContentValues values = new ContentValues();
        values.put("ma_id", link.getMapId());
        values.put("co_id", link.getCountryId());
        return values;
    }

    /** Returns the new row id. */
    public long insertMapCountry(MapCountryLink link) {
        return database.insert("mc", null, toValues(link));
    }

    public void updateMapCountry(MapCountryLink link) {
        database.update("mc", toValues(link), "_id = ?", new String[]{String.valueOf(link.getId())});
    }

    public void deleteMapCountry(MapCountryLink link) {
        database.delete("mc", "_id = ?", new String[]{String.valueOf(link.getId())});
    }

    /** criteria[0] 01: every link of map criteria[1]; 02: every link of country criteria[1]. */
    public void deleteMapCountries(String[] criteria) {
        database.delete("mc", (criteria[0].equals("01") ? "ma_id" : "co_id") + " = ?", new String[]{criteria[1]});
    }

    /**
     * criteria[0] 01: links every country that has no link in map criteria[1] yet; 02: copies the
     * links of map criteria[1] to map criteria[2].
     */
    public void addMapCountryLinks(String[] criteria) {
        if (criteria[0].equals("01")) {
            database.execSQL("insert into mc (ma_id, co_id) select ?, co._id from co where co._id not in"
                    + " (select co_id from mc where ma_id = ?) order by co._id", new String[]{criteria[1], criteria[1]});
        } else if (criteria[0].equals("02")) {
            database.execSQL("insert into mc (ma_id, co_id) select ?, co_id from mc where ma_id = ? order by _id",
                    new String[]{criteria[2], criteria[1]});
        }
    }
}
