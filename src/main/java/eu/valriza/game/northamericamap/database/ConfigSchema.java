/*
 * Creates the cf table of named values with insert and update times, plus a unique ascending index
 * on cf_name so no two rows can share a name. Any exception from either statement is caught and
 * dropped, so the caller gets no failure signal.
 */
package eu.valriza.game.northamericamap.database;

import android.database.sqlite.SQLiteDatabase;

public class ConfigSchema {
    public static void createTables(SQLiteDatabase db) {
        try {
            String sql = "";
            sql += "CREATE TABLE IF NOT EXISTS cf (";
            sql += "_id" + " INTEGER PRIMARY KEY, ";
            sql += "cf_name" + " TEXT NOT NULL,";
            sql += "cf_dti" + " DATETIME NOT NULL,";
            sql += "cf_dtu" + " DATETIME NOT NULL,";
            sql += "cf_value" + " DATETIME NOT NULL";
            sql += ");";

            db.execSQL(sql);

            sql = "";
            // This statement has no IF NOT EXISTS, so on a database that already has the index it
            // throws and the catch below absorbs it.
            sql += "CREATE UNIQUE INDEX idx_cf__";
            sql += "cf_name";
            sql += " ON cf (";
            sql += "cf_name" + " ASC";
            sql += ")";

            db.execSQL(sql);
        } catch (Exception ex) {
        }
    }

    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
