/*
 * Builds and migrates the SQLite table co, which keeps rows keyed by a unique co_code with name,
 * flag, colour, neighbour, continent and capital columns. create makes the full current layout
 * plus three unique indexes on a fresh database. upgrade adds, one at a time, the columns that
 * later schema versions introduced, chosen by the version the database had before. Both run their
 * statements in order inside one try block.
 */
package eu.valriza.game.northamericamap.database;

import android.database.sqlite.SQLiteDatabase;

public class CountrySchema {
    public static void create(SQLiteDatabase db) {

        try {

            String codeCreateTable =
                    "CREATE TABLE IF NOT EXISTS co (" +
                            "_id INTEGER PRIMARY KEY, " +
                            "co_code TEXT UNIQUE NOT NULL," +
                            "co_mode INTEGER NOT NULL," +
                            "co_res_name TEXT NOT NULL," +
                            "co_type INTEGER NOT NULL DEFAULT 0," +
                            "co_res_flag INTEGER NOT NULL DEFAULT 0," +
                            "co_custom_name TEXT NOT NULL DEFAULT ''," +
                            "co_custom_flag TEXT NOT NULL DEFAULT ''," +
                            "co_custom_color TEXT NOT NULL DEFAULT ''," +
                            "co_custom_code TEXT NOT NULL DEFAULT ''," +
                            "co_neighbors TEXT NOT NULL DEFAULT ''," +
                            "co_province_central TEXT NOT NULL DEFAULT ''," +
                            "co_continent INTEGER NOT NULL DEFAULT 0," +
                            /***** v.3 ****/
                            "co_flag_file BLOB NULL DEFAULT NULL," +
                            /*#### table pays ####, v.4 ####*/
                            "co_res_draw_flag_name TEXT NOT NULL DEFAULT ''," +
                            /*v. 7*/
                            "co_capital TEXT NOT NULL DEFAULT ''," +
                            /*v. 7*/
                            "co_name_capital TEXT NOT NULL DEFAULT ''" +
                            ");";

            // Each statement runs only if the one before it succeeded; the first exception ends
            // the block and is ignored.
            db.execSQL(codeCreateTable);

            // These indexes make co_code, co_custom_name and co_custom_code unique across rows, so
            // an insert or update that repeats any of them fails.
            db.execSQL(
                    "CREATE UNIQUE INDEX idx_co__co_code ON co (co_code ASC)"
            );
            db.execSQL(
                    "CREATE UNIQUE INDEX idx_co__co_custom_name ON co (co_custom_name ASC)"
            );
            db.execSQL(
                    "CREATE UNIQUE INDEX idx_co__co_custom_code ON co (co_custom_code ASC)"
            );
        } catch (Exception e) {}

    }

    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        try {

            // The checks are cumulative, not exclusive: a database at version 2 gets all four
            // columns, one at version 3 gets the last three, one at 5 or 6 gets only co_capital
            // and co_name_capital, and one at 7 or later gets none.
            if (oldVersion <= 2) {
                db.execSQL("ALTER TABLE co "
                        + "ADD COLUMN " + "co_flag_file" + " BLOB NULL DEFAULT NULL");
            }

            if (oldVersion <= 3) {
                db.execSQL("ALTER TABLE co "
                        + "ADD COLUMN " + "co_res_draw_flag_name" + " TEXT NULL DEFAULT ''");
            }

            if (oldVersion <= 6) {
                db.execSQL("ALTER TABLE co "
                        + "ADD COLUMN " + "co_capital" + " TEXT NULL DEFAULT ''");
            }

            if (oldVersion <= 6) {
                db.execSQL("ALTER TABLE co "
                        + "ADD COLUMN " + "co_name_capital" + " TEXT NULL DEFAULT ''");
            }

        } catch (Exception e) {}

    }
}
