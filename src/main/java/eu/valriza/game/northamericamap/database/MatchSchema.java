/*
 * Creates the ma table, whose rows must have a unique ma_name and a unique ma_identyf, and adds
 * columns when upgrading older databases.
 */
package eu.valriza.game.northamericamap.database;

import android.database.sqlite.SQLiteDatabase;

public class MatchSchema {

    public static void createTable(SQLiteDatabase db) {
        try {
            String s = "CREATE TABLE IF NOT EXISTS ma (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "ma_name TEXT NOT NULL," +
                    "ma_type INTEGER NOT NULL," +
                    "ma_dti DATETIME NOT NULL," +
                    "ma_identyf INTEGER NOT NULL," +
                    "ma_mode INTEGER NOT NULL," +
                    "ma_round INTEGER NOT NULL" +
                    ");";
            db.execSQL(s);
            // This index and the next lack IF NOT EXISTS, so a second call throws here and the
            // empty catch ends the method silently.
            s = "CREATE UNIQUE INDEX idx_ma__ma_name ON ma (" +
                    "ma_name ASC)";
            db.execSQL(s);
            s = "CREATE UNIQUE INDEX idx_ma__ma_identyf ON ma (" +
                    "ma_identyf ASC)";
            db.execSQL(s);
        } catch (Exception e) {}
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases at version 5 or older get ma_mode and ma_round. Existing rows get 0 for both,
        // then rows with ma_type 3 are set to mode 1.
        if (oldVersion <= 5) {
            db.execSQL("ALTER TABLE ma ADD COLUMN ma_mode INTEGER NOT NULL DEFAULT 0");
            db.execSQL("UPDATE ma SET ma_mode = 1 WHERE ma_type = 3");
            db.execSQL("ALTER TABLE ma ADD COLUMN ma_round INTEGER NOT NULL DEFAULT 0");
        }
    }
}
