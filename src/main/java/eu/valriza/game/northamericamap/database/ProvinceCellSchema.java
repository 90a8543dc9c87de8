package eu.valriza.game.northamericamap.database;

import android.database.sqlite.SQLiteDatabase;

public class ProvinceCellSchema {

    /**
     * Errors are swallowed like in the other schema classes. mc_id and pc_save_mc_id stay nullable:
     * ProvinceCellDao statements 06, 07 and 08 may write NULL there.
     */
    public static void create(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS pc (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "mc_id INTEGER REFERENCES mc(_id), " +
                    "pr_id INTEGER NOT NULL REFERENCES pr(_id), " +
                    "pc_save_mc_id INTEGER REFERENCES mc(_id))");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_pc__mc_id ON pc (mc_id ASC)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_pc__pr_id ON pc (pr_id ASC)");
        } catch (Exception e) {}
    }

    /** pc is older than every upgrade path, so there is nothing to change. */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
