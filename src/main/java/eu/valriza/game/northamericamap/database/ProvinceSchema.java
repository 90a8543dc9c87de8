/*
 * Creates the pr table, where each province has a unique pr_code and a co_id pointing at a
 * country, and adds pr_custom_name when upgrading older databases. SQLite enforces the foreign key
 * only when foreign keys are switched on for the connection.
 */
package eu.valriza.game.northamericamap.database;

import android.database.sqlite.SQLiteDatabase;

public class ProvinceSchema {

    public static void createTable(SQLiteDatabase db) {
        try {
            String s = "CREATE TABLE IF NOT EXISTS pr (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "pr_code TEXT UNIQUE NOT NULL," +
                    "co_id INTEGER NOT NULL, " +
                    "pr_mode INTEGER NOT NULL, " +
                    "pr_name TEXT NOT NULL DEFAULT '',"+
                    "pr_continent INTEGER NOT NULL DEFAULT 0,"+
                    "pr_custom_name TEXT NOT NULL DEFAULT '',"+
                    " FOREIGN KEY(co_id) REFERENCES co(_id) " +
                    ");";
            db.execSQL(s);
            // Has no IF NOT EXISTS, so a second call throws here and the empty catch hides it.
            s = "CREATE UNIQUE INDEX idx_pr__pr_code ON pr (pr_code ASC)";
            db.execSQL(s);
        } catch (Exception e) {}
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 2 or older lacks pr_custom_name; the '' default lets existing rows meet NOT
        // NULL.
        if (oldVersion <= 2) {
            db.execSQL("ALTER TABLE pr ADD COLUMN pr_custom_name TEXT NOT NULL DEFAULT ''");
        }
    }
}
