/*
 * Creates the re table of messages with a time column if it does not exist. Any exception from the
 * statement is caught and dropped, so callers get no failure signal.
 */
package eu.valriza.game.northamericamap.database;

import android.database.sqlite.SQLiteDatabase;

public class RegisterEventSchema {
    public static void createTable(SQLiteDatabase db) {
        try {
            String sql = "";
            sql += "CREATE TABLE IF NOT EXISTS re (";
            sql += "_id" + " INTEGER PRIMARY KEY, ";
            sql += "re_msg" + " TEXT NOT NULL,";
            sql += "re_dti" + " DATETIME NOT NULL";
            sql += ");";

            db.execSQL(sql);
        } catch (Exception ex) {
        }
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
