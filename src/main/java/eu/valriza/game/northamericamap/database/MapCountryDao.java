/*
 * Reads and writes table ma through the database it is given. listMapCountries builds one select
 * from a fixed column list, an optional equality filter bound as a parameter and one of two
 * orderings. findSingle reuses it for lookups by id or by name, and insert and update share
 * toValues for the column mapping.
 */
package eu.valriza.game.northamericamap.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for table ma. criteria[0] picks the ordering (00 by _id, 06 by ma_identyf
 * descending), criteria[1] the filter (00 none, 01 _id, 02 ma_name, 03 ma_identyf) and
 * criteria[2] its value.
 */
public class MapCountryDao {
    private SQLiteDatabase database;

    public MapCountryDao(SQLiteDatabase database) {
        this.database = database;
    }

    public List<MapCountry> listMapCountries(String[] criteria) {
        List<MapCountry> list = new ArrayList<>();
        // The always-true _id condition gives the query a where clause, so any filter can simply
        // be appended with " and ".
        String query = "select _id, ma_name, ma_type, ma_dti, ma_identyf, ma_mode, ma_round from ma where _id is not null";
        String[] values = null;
        // Index 0 is a placeholder so filter codes 1 to 3 index the column directly: "02" parses
        // to 2 and picks ma_name.
        String[] columns = {"00", "_id", "ma_name", "ma_identyf"};
        // A non-numeric criteria[1] throws here; code 00 or any code outside 1 to 3 adds no filter
        // and leaves values null.
        int filter = Integer.parseInt(criteria[1]);
        if (filter > 0 && filter < columns.length) {
            query += " and " + columns[filter] + " = ?";
            values = new String[]{criteria[2]};
        }
        // Any ordering code other than 06 falls back to _id ascending.
        query += criteria[0].equals("06") ? " order by ma_identyf DESC" : " order by _id ASC";
        Cursor cursor = database.rawQuery(query, values);
        while (cursor.moveToNext()) {
            // Cursor indexes follow the select list; number is always 0 because no column holds
            // it.
            list.add(new MapCountry(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getLong(3),
                    cursor.getLong(4), cursor.getInt(5), cursor.getInt(6), 0));
        }
        cursor.close();
        return list;
    }

    private MapCountry findSingle(String filter, String value) {
        List<MapCountry> list = listMapCountries(new String[]{"00", filter, value});
        // Both no match and more than one match give null, so the caller cannot tell them apart.
        return list.size() == 1 ? list.get(0) : null;
    }

    public MapCountry findMapCountryById(long id) {
        return findSingle("01", String.valueOf(id));
    }

    /** Looks the map up by its name (ma_name is unique). */
    public MapCountry findMapCountryByCode(String name) {
        return findSingle("02", name);
    }

    private ContentValues toValues(MapCountry map) {
        ContentValues values = new ContentValues();
        values.put("ma_name", map.getName());
        values.put("ma_type", map.getType());
        values.put("ma_dti", map.getDate());
        // The order value goes into ma_identyf, the column the descending ordering uses.
        values.put("ma_identyf", map.getOrder());
        values.put("ma_mode", map.getMode());
        values.put("ma_round", map.getRound());
        return values;
    }

    /** Returns the new row id, -1 when the insert is refused (e.g. a repeated name). */
    public long insertMapCountry(MapCountry map) {
        return database.insert("ma", null, toValues(map));
    }

    public void updateMapCountry(MapCountry map) {
        // The map's id must be set, otherwise no row matches and nothing changes.
        database.update("ma", toValues(map), "_id = ?", new String[]{String.valueOf(map.getId())});
    }

    public void deleteMapCountry(MapCountry map) {
        database.delete("ma", "_id = ?", new String[]{String.valueOf(map.getId())});
    }
}
