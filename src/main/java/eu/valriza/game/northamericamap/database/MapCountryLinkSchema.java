package eu.valriza.game.northamericamap.database;

import android.database.sqlite.SQLiteDatabase;

public class MapCountryLinkSchema {

    /**
     * Errors are swallowed like in the other schema classes. One mc row links a country to a map.
     */
    public static void create(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS mc (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "ma_id INTEGER NOT NULL REFERENCES ma(_id), " +
                    "co_id INTEGER NOT NULL REFERENCES co(_id))");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_mc__ma_id ON mc (ma_id ASC)");
        } catch (Exception e) {}
    }

    /** mc is older than every upgrade path, so there is nothing to change. */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
