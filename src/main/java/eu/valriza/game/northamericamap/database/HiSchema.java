/*
 * Creates the hi table, where each row pairs a pc id with an old and a new mc id, a cf_dti
 * timestamp and a round number, with foreign keys to pc and mc.
 */
package eu.valriza.game.northamericamap.database;

import android.database.sqlite.SQLiteDatabase;

public class HiSchema {

    public static void create(SQLiteDatabase db) {

        try {

            String codeCreateTable =
                    "CREATE TABLE IF NOT EXISTS hi (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "pc_id INTEGER NOT NULL," +
                    "mc_id_old INTEGER NOT NULL," +
                    "mc_id_new INTEGER NOT NULL," +
                    "cf_dti DATETIME NOT NULL," +
                    "hi_round INTEGER NOT NULL," +
                    "FOREIGN KEY(pc_id) REFERENCES pc(_id), " +
                    "FOREIGN KEY(mc_id_old) REFERENCES mc(_id), " +
                    "FOREIGN KEY(mc_id_new) REFERENCES mc(_id) " +
                    ");";

            db.execSQL(codeCreateTable);

            // Indexes on pc_id and hi_round serve the pc_id filters and round comparisons that
            // HiDao runs.
            db.execSQL(
                    "CREATE INDEX idx_hi__pc_id ON hi (pc_id ASC)"
            );

            db.execSQL(
                    "CREATE INDEX idx_hi__hi_round ON hi (hi_round ASC)"
            );

        } catch (Exception e) {}

    }

    /**
     * Leaves the table unchanged for every version pair.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
