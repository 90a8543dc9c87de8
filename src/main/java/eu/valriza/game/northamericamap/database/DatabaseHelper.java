/*
 * Builds, migrates and fills the game's SQLite database from nested Android resource arrays of
 * country and province rows. The open-helper callbacks create the schema in onCreate or migrate it
 * in onUpgrade, then start a DatabaseCreateTask: mode 1 fills a new database, mode 2 brings stored
 * data in line with the resources. onOpen also starts mode 2 when the stored VERSION_DATA_DB value
 * differs from 7 and no upgrade ran in this helper. The task writes in batches of transactions and
 * shows progress in a dialog. It then runs updateCountries and updateProvinces, stores
 * VERSION_DATA_DB as 7 and, on success, sends message 201 with arg1 1 to the handler, logging each
 * step as a RegisterEvent row.
 */
package eu.valriza.game.northamericamap.database;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import eu.valriza.game.northamericamap.R;
import eu.valriza.game.northamericamap.prefs.PreferenceStore;
import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.DateUtils;

import java.util.List;

/**
 * Open helper for the database file "northamericadb" at schema version 7. That version number
 * decides whether SQLiteOpenHelper calls onCreate or onUpgrade, and the same literal 7 is the data
 * version compared and stored in the VERSION_DATA_DB configuration row.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Supplies resources, preferences and the dialog context for every task this helper starts.
     */
    private Context context;
    /**
     * Receives the completion message that sendStatus posts from the task's background thread; the
     * message is delivered on the handler's own looper thread.
     */
    private Handler handler;
    /**
     * Static, so it is shared by all helper instances; each startCreateTask call replaces it with
     * the newest task.
     */
    private static DatabaseCreateTask createTask;
    /**
     * Set by onUpgrade. SQLiteOpenHelper calls onOpen after onUpgrade on the same open, so this
     * flag keeps onOpen from starting a second mode-2 task when onUpgrade has already decided.
     */
    private boolean upgrading = false;

    /**
     * Package-private; the null cursor factory selects the default cursors.
     */
    DatabaseHelper(Context context, Handler handler) {
        super(context, "northamericadb", null, 7);
        this.context = context;
        this.handler = handler;
    }

    @SuppressLint("NewApi")
    public static void setForeignKeys(SQLiteDatabase db, boolean activate) {
        String result = "PRAGMA foreign_keys=";
        if (activate) {
            if (Build.VERSION.SDK_INT >= 16) {
                db.setForeignKeyConstraintsEnabled(true);
            } else {
                result = result + "ON;";
                db.execSQL(result);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 16) {
                db.setForeignKeyConstraintsEnabled(false);
            } else {
                db.execSQL("PRAGMA foreign_keys=OFF;");
            }
        }
    }

    /**
     * The task gets the SQLiteDatabase passed to the helper callback and keeps using it on its
     * worker thread after the callback returns. AsyncTask expects execute() on the main thread,
     * and onPreExecute runs on the calling thread to show the dialog. Any exception while
     * constructing or starting is caught and dropped, so callers get no signal.
     */
    private void startCreateTask(Context context, SQLiteDatabase database, int mode) {
        try {
            // The field is assigned before execute(), so it refers to the new task even if
            // execute() throws.
            createTask = new DatabaseCreateTask(context, database, mode);
            createTask.execute();
        } catch (Exception e) {
        }
    }

    /**
     * Merges resource values into stored countries. Countries that have no stored match by the
     * code at index 0 are skipped; new rows are never inserted here. Any exception ends the whole
     * pass, so later rows are skipped and the outer array is not recycled. doInBackground calls
     * this after both modes, once its own arrays are recycled.
     */
    private void updateCountries(Context context, SQLiteDatabase database) {
        try {
            Resources res = context.getResources();
            TypedArray allCountriesTy = res.obtainTypedArray(R.array.array_all_countries);
            CountryDao countryDao = new CountryDao(database);
            ProvinceDao provinceDao = new ProvinceDao(database);

            String templ;
            String code;
            String oldCustomColor;
            String newCustomColor;
            String oldNeighbors;
            String newNeighbors;
            String oldProvinceCentral;
            String newProvinceCentral;
            int newResFlag;
            Province province;
            boolean upd;

            // Each entry of the outer array is the resource id of a nested typed array holding one
            // country's fields: code at 0, color at 2, flag resource at 5, neighbors at 7, central
            // province at 8.
            for (int i = 0; i < allCountriesTy.length(); i++) {
                int countryLayoutLstId = allCountriesTy.getResourceId(i, 0);
                // Every nested array is obtained per row and recycled at the end of the iteration,
                // whether or not the country was found.
                TypedArray rowCountry = res.obtainTypedArray(countryLayoutLstId);
                code = rowCountry.getString(0);
                newCustomColor = rowCountry.getString(2);
                newResFlag = rowCountry.getResourceId(5, 0);
                newNeighbors = rowCountry.getString(7);
                newProvinceCentral = rowCountry.getString(8);
                Country country = countryDao.findCountryByCode(code);
                if (country != null) {
                    upd = false;
                    // getResourceId returns the default 0 when the row has no flag resource, so a
                    // 0 keeps the stored flag instead of clearing it.
                    if (newResFlag > 0) {
                        if (country.getResFlag() != newResFlag) {
                            country.setResFlag(newResFlag);
                            upd = true;
                        }
                    }
                    // The custom color is only filled in when the stored one is empty; a color the
                    // stored country already has is never replaced, even when the resource value
                    // differs.
                    oldCustomColor = country.getCustomColor();
                    if (!oldCustomColor.equals(newCustomColor)) {
                        if (oldCustomColor.equals("")) {
                            country.setCustomColor(newCustomColor);
                            upd = true;
                        }
                    }
                    // An empty neighbors value in the row means keep the stored one; only a
                    // non-empty and different value overwrites.
                    if (!newNeighbors.equals("")) {
                        oldNeighbors = country.getNeighbors();
                        if (!oldNeighbors.equals(newNeighbors)) {
                            country.setNeighbors(newNeighbors);
                            upd = true;
                        }
                    }
                    // The same rule applies as for neighbors: only a non-empty resource value that
                    // differs replaces the stored central province.
                    if (!newProvinceCentral.equals("")) {
                        oldProvinceCentral = country.getProvinceCentral();
                        if (!oldProvinceCentral.equals(newProvinceCentral)) {
                            country.setProvinceCentral(newProvinceCentral);
                            upd = true;
                        }
                    }
                    // Fallback when no central province is known. For code "L_CA" it looks up
                    // "L_CA01" and stores that province's code if it exists; otherwise the field
                    // stays empty.
                    if (country.getProvinceCentral().equals("")) {
                        templ = code;
                        templ = templ + "01";
                        province = provinceDao.findProvinceByCode(templ);
                        if (province != null) {
                            country.setProvinceCentral(province.getCode());
                            upd = true;
                        }
                    }
                    // All changes to one country are written with a single update, and only when
                    // at least one field changed.
                    if (upd) {
                        countryDao.updateCountry(country);
                    }
                }
                // Recycled inside the loop so each nested TypedArray is released before the next
                // is obtained.
                rowCountry.recycle();
            }
            allCountriesTy.recycle();
        } catch (Exception e) {
        }
    }

    /**
     * Gives stored provinces their display name from index 2 of the province row, but only while
     * the stored name still equals the province code. For example, a province stored with name
     * "L_CA03" gets the resource title, while one whose name already differs from its code is left
     * as is. Any exception ends the pass.
     */
    private void updateProvinces(Context context, SQLiteDatabase database) {
        try {
            Resources res = context.getResources();
            TypedArray allProvincesTy = res.obtainTypedArray(R.array.array_all_province);
            ProvinceDao provinceDao = new ProvinceDao(database);

            String code;
            String oldName;
            String newName;
            Province province;

            // Although the loop variable below is named for countries, it holds the resource id of
            // one province row.
            for (int i = 0; i < allProvincesTy.length(); i++) {
                int countryLayoutLstId = allProvincesTy.getResourceId(i, 0);
                TypedArray rowProvince = res.obtainTypedArray(countryLayoutLstId);
                code = rowProvince.getString(0);
                newName = rowProvince.getString(2);
                province = provinceDao.findProvinceByCode(code);
                if (province != null) {
                    oldName = province.getName();
                    // Comparing the name with the code marks rows whose name was never set to a
                    // title; providing a title is the only change made here.
                    if (oldName.equals(province.getCode())) {
                        province.setName(newName);
                        provinceDao.updateProvince(province);
                    }
                }
                rowProvince.recycle();
            }
            allProvincesTy.recycle();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a message with what=action, arg1=param1 and arg2=0 and posts it to the handler. The
     * only call sends 201 with 1 at the end of a successful task run.
     */
    private void sendStatus(int action, int param1) {
        Message msg = handler.obtainMessage();
        msg.what = action;
        msg.arg1 = param1;
        msg.arg2 = 0;
        // sendMessage may be called from the worker thread; the handler processes the message on
        // its own thread.
        handler.sendMessage(msg);
    }

    /**
     * Runs on every connection open, before onCreate, onUpgrade or onOpen. Read-only connections
     * are left unchanged, so foreign keys are switched on only where writes can happen.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        if (!db.isReadOnly()) {
            setForeignKeys(db, true);
        }
    }

    /**
     * Creates every table, then starts the mode-1 task to fill them. Table creation runs inside
     * the transaction SQLiteOpenHelper opens for onCreate, while the data fill runs later on the
     * task's thread.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            CountrySchema.create(db);
            ProvinceSchema.createTable(db);
            MatchSchema.createTable(db);
            MapCountryLinkSchema.create(db);
            ProvinceCellSchema.create(db);
            RegisterEventSchema.createTable(db);
            ConfigSchema.createTables(db);
            HiSchema.create(db);
            // A schema failure above skips this line through the catch, so the data fill only
            // starts once all tables were created without an exception.
            startCreateTask(context, db, 1);
        } catch (Exception e) {
        }
    }

    /**
     * After an open without an upgrade, starts a mode-2 data pass when the stored data version is
     * out of date. When the VERSION_DATA_DB row is missing, nothing is started; the mode-1 task
     * writes that row at its end.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        try {
            // On API 28 and later write-ahead logging is turned off for this connection, so the
            // database keeps the rollback journal mode.
            if (Build.VERSION.SDK_INT >= 28) {
                db.disableWriteAheadLogging();
            }
            ConfigurationDao configurationDao = new ConfigurationDao(db);
            // The value is stored as a string, so it is compared with AppUtils.intToString(7)
            // rather than as a number.
            Configuration oldVer = configurationDao.findByName("VERSION_DATA_DB");
            if (oldVer != null) {
                if (!upgrading) {
                    // Example: a stored value of "6" logs one event and starts mode 2, while "7"
                    // does nothing. The upgrading check prevents a duplicate start when onUpgrade
                    // already ran in this helper.
                    if (!oldVer.getValue().equals(AppUtils.intToString(7))) {
                        RegisterEventWriter registerEventWriter = new RegisterEventWriter(db);
                        String pl = "onOpen Upgrade old dbdv=" + oldVer.getValue() + " new dbdv=" + AppUtils.intToString(7);
                        long dtn = DateUtils.currentTimeMillis();
                        RegisterEvent event = new RegisterEvent(pl, dtn);
                        registerEventWriter.insert(event);
                        startCreateTask(context, db, 2);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Migrates the schema step by step, then decides from the data-version row whether a mode-2
     * data pass is needed. Starting from version 4, for example, it creates the RegisterEvent, Hi
     * and config tables, runs every schema upgrade, seeds or reads VERSION_DATA_DB, and starts
     * mode 2 unless that value is 7.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Set first, so onOpen, which runs after this method, skips its own version check even
            // if a later step throws.
            upgrading = true;
            // The event table must exist before the RegisterEventWriter insert below, so this
            // check comes before the log.
            if(oldVersion <= 4) {
                RegisterEventSchema.createTable(db);
            }
            if(oldVersion <= 5) {
                HiSchema.create(db);
            }
            RegisterEventWriter registerEventWriter = new RegisterEventWriter(db);
            String pl = "onUpgrade old dbv=" + AppUtils.intToString(oldVersion) + " new dbv=" + AppUtils.intToString(newVersion);
            long dtn = DateUtils.currentTimeMillis();
            RegisterEvent event = new RegisterEvent(pl, dtn);
            registerEventWriter.insert(event);

            // Config tables are created before ConfigurationDao is used below; databases from
            // version 5 on already have them.
            if(oldVersion <= 4) {
                ConfigSchema.createTables(db);
            }
            ConfigurationDao configurationDao = new ConfigurationDao(db);

            // The per-schema upgrade calls run only for a move to exactly 7 from an older version;
            // other version pairs only get the table creations above.
            if(oldVersion < 7 && newVersion == 7) {
                CountrySchema.upgrade(db, oldVersion, newVersion);
                ProvinceSchema.upgradeTable(db, oldVersion, newVersion);
                MatchSchema.upgradeTable(db, oldVersion, newVersion);
                MapCountryLinkSchema.upgrade(db, oldVersion, newVersion);
                ProvinceCellSchema.upgrade(db, oldVersion, newVersion);
                RegisterEventSchema.upgradeTable(db, oldVersion, newVersion);
                ConfigSchema.upgradeTables(db, oldVersion, newVersion);
                HiSchema.upgrade(db, oldVersion, newVersion);
            }

            int oldVer = 0;
            PreferenceStore preferenceStore = new PreferenceStore(context);
            // The preference value is used only to seed a missing VERSION_DATA_DB row; an existing
            // row is never overwritten from it.
            int databaseDataVersion = preferenceStore.getInt(PreferenceStore.KEY_DATABASE_DATA_VERSION);

            Configuration configuration = configurationDao.findByName("VERSION_DATA_DB");
            // The row is inserted and then read back, so the code below always works from the
            // stored row.
            if(configuration == null) {
                dtn = DateUtils.currentTimeMillis();
                configurationDao.insert(new Configuration("VERSION_DATA_DB", dtn, dtn, AppUtils.intToString(databaseDataVersion)));
                configuration = configurationDao.findByName("VERSION_DATA_DB");
            }
            // Example: a row seeded from a preference value of 5 gives oldVer 5, which is logged
            // and leads to a mode-2 start below.
            oldVer = AppUtils.parseInt(configuration.getValue());
            pl = "onUpgrade old dbdv=" + AppUtils.intToString(oldVer) + " new dbdv=" + AppUtils.intToString(7);
            dtn = DateUtils.currentTimeMillis();
            event = new RegisterEvent(pl, dtn);
            registerEventWriter.insert(event);

            // The task stores 7 in the row when it finishes, so a later open with the row at 7
            // starts no further pass.
            if(oldVer != 7) {
                startCreateTask(context, db, 2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * An inner, non-static class, so doInBackground can call the enclosing helper's sendStatus,
     * updateCountries and updateProvinces. Progress travels as string pairs: a percentage from "0"
     * to "100" and an empty second element.
     */
    public class DatabaseCreateTask extends AsyncTask<Void, String, Void> {

        /**
         * Lets the task's own code post progress through an object; each publish schedules
         * onProgressUpdate on the main thread.
         */
        public class ProgressPublisher {

            private DatabaseCreateTask activity;

            public ProgressPublisher(DatabaseCreateTask activity) {
                this.activity = activity;
            }

            /**
             * Forwards to AsyncTask.publishProgress, which the enclosing task can reach from this
             * inner class.
             */
            public void publish(String... progress) {
                activity.publishProgress(progress);
            }
        }

        /**
         * The context passed to startCreateTask, used for resources and for building the dialog.
         */
        private Context context;
        /**
         * Stays null until onPreExecute creates it; later callbacks touch it only inside try
         * blocks.
         */
        private ProgressDialog progressDialog = null;
        private ProgressPublisher publisher;
        /**
         * The same database object the helper callback received; every DAO in doInBackground is
         * built on it.
         */
        private SQLiteDatabase database;
        /**
         * 1 fills a fresh database, 2 updates an existing one; any other value only runs the
         * shared steps after both mode branches.
         */
        private int mode;

        /**
         * Creates the publisher here, so progress can be posted from the first line of
         * doInBackground.
         */
        public DatabaseCreateTask(Context context, SQLiteDatabase database, int mode) {
            this.context = context;
            publisher = new ProgressPublisher(this);
            this.database = database;
            this.mode = mode;
        }

        /**
         * Deletes one province and its cells by province code. Cells are deleted before the
         * province row itself. An unknown code does nothing.
         */
        private void removeProvince(ProvinceDao provinceDao, ProvinceCellDao provincecellDao, String oldvar) {
            Province oldprovince = provinceDao.findProvinceByCode(oldvar);
            if (oldprovince != null) {
                String[] pl2;
                // The province id is passed as a string in the second slot of the parameter array
                // for deleteCells.
                pl2 = new String[]{"03", AppUtils.longToString(oldprovince.getId())};
                provincecellDao.deleteCells(pl2);
                provinceDao.deleteProvince(oldprovince);
            }
        }

        /**
         * All maps are handled in one transaction. For each map, every country without a link gets
         * one, and cells are added by one of two queries depending on whether the map type is 1.
         */
        private void updateMapLinks(MapCountryDao mapsDao, MapCountryLinkDao links2Dao, ProvinceCellDao provincecellDao, RegisterEventWriter registerEventWriter) {
            // There is no try/finally here: an exception leaves the transaction open, and the
            // catch blocks in doInBackground end it without marking it successful, which rolls
            // back this batch.
            database.beginTransaction();

            String[] pl0;
            // This parameter array selects the map list to process.
            pl0 = new String[]{"00","00",};
            List<MapCountry> mapscountries = mapsDao.listMapCountries(pl0);
            RegisterEvent event = new RegisterEvent("[DB] mapscountriesDao 1 count=" + AppUtils.intToString(mapscountries.size()), DateUtils.currentTimeMillis());
            registerEventWriter.insert(event);

            MapCountry mapcountry;
            int progress = 0;
            int maxprogress = mapscountries.size();
            for (int i = 0; i < mapscountries.size(); i++) {
                mapcountry = mapscountries.get(i);
                String[] pl = new String[]{"01", AppUtils.longToString(mapcountry.getId())};
                links2Dao.addMapCountryLinks(pl);
                // The type-1 branch and the other branch differ only in the query selector passed
                // to updateCells.
                if (mapcountry.getType() == 1) {
                    pl = new String[]{"07", AppUtils.longToString(mapcountry.getId())};
                    provincecellDao.updateCells(pl);
                } else {
                    pl = new String[]{"08", AppUtils.longToString(mapcountry.getId())};
                    provincecellDao.updateCells(pl);
                }
                // Integer percentage of maps done. With 4 maps, i=3 gives 300/4 = 75, so the loop
                // never reports 100. An empty list skips the loop, so there is no division by
                // zero.
                progress = (i * 100 / maxprogress);
                publisher.publish(AppUtils.intToString(progress), "");
            }
            // The batch is committed only after every map was processed; a failure in any map
            // discards all of them.
            database.setTransactionSuccessful();
            database.endTransaction();
        }

        // mode 1 fills a newly created database, mode 2 brings the data of an existing one up to date
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The first update makes the dialog show 0% before the first batch starts.
                publisher.publish(AppUtils.intToString(0), "");
                int total;
                int progress;
                Configuration configuration;
                RegisterEvent event;
                String pl;
                Resources res = context.getResources();
                CountryDao countryDao = new CountryDao(database);
                ProvinceDao provinceDao = new ProvinceDao(database);
                MapCountryDao mapsDao = new MapCountryDao(database);
                MapCountryLinkDao links2Dao = new MapCountryLinkDao(database);
                ProvinceCellDao provincecellDao = new ProvinceCellDao(database);
                RegisterEventWriter registerEventWriter = new RegisterEventWriter(database);
                ConfigurationDao configurationDao = new ConfigurationDao(database);
                new HiDao(database);

                Country country;
                // Both outer arrays serve every pass in both modes and are recycled only after the
                // mode branches, at the end of the try block.
                TypedArray allCountriesTy = res.obtainTypedArray(R.array.array_all_countries);
                TypedArray allProvincesTy = res.obtainTypedArray(R.array.array_all_province);
                TypedArray rowCountry;
                TypedArray rowProvince;

                long dtn;

                pl = "[DB] start executeMyAsyncTask mode=" + AppUtils.intToString(mode);
                dtn = DateUtils.currentTimeMillis();
                event = new RegisterEvent(pl, dtn);
                registerEventWriter.insert(event);

                if (mode == 1) {
                    // Every pass computes i*100/total with the same total. With 60 countries and
                    // 90 provinces, the last country of a pass shows 59*100/150 = 39, so the
                    // percentage restarts at 0 for each pass and only the final publish reaches
                    // 100.
                    total = allCountriesTy.length() + allProvincesTy.length();
                    String countryCode;
                    String customCountryCode;
                    String flagCode;
                    String mapResName;
                    int sorting;
                    int continentIndex;
                    int countryLayoutLstId;
                    int resFlag;
                    String customColor;
                    String neighbors;
                    String provinceCentral;
                    String countryCs;
                    String capitalInitial;
                    String capitalTitle;
                    // Each pass runs in its own transaction, so a failure rolls back only the
                    // current pass; earlier passes stay committed.
                    database.beginTransaction();
                    for (int i = 0; i < allCountriesTy.length(); i++) {
                        countryLayoutLstId = allCountriesTy.getResourceId(i, 0);
                        rowCountry = res.obtainTypedArray(countryLayoutLstId);
                        flagCode = rowCountry.getString(9);
                        // the flag name is kept only when it resolves to a non-empty string
                        if ((!flagCode.equals("") ? AppUtils.resolveString(context, flagCode) : "").equals("")) {
                            flagCode = "";
                        }

                        sorting = rowCountry.getInt(1, 0);
                        resFlag = rowCountry.getResourceId(5, 0);
                        customColor = rowCountry.getString(2);
                        countryCode = rowCountry.getString(0);
                        // The map resource name is the code with "L_" removed, for example "L_CA"
                        // becomes "CA".
                        mapResName = countryCode.replace("L_", "");
                        provinceCentral = rowCountry.getString(8);
                        countryCs = rowCountry.getString(11);
                        capitalInitial = rowCountry.getString(12);
                        capitalTitle = rowCountry.getString(13);
                        // The plain code at index 0 is stored as the custom code, and the lookups
                        // below by that code find this country again.
                        customCountryCode = rowCountry.getString(0);
                        // The same code with a fixed literal prefix fills another Country field;
                        // mode 2 builds this value the same way.
                        countryCode = "<@$%*%$@>" + rowCountry.getString(0);
                        neighbors = rowCountry.getString(7);
                        continentIndex = rowCountry.getInt(10, 0);

                        // The id is 0 here; later steps read the stored id back through
                        // findCountryByCode.
                        country = new Country(0, customCountryCode, sorting,
                                flagCode, 0, resFlag, countryCode, "",
                                customColor, mapResName, neighbors,
                                provinceCentral, continentIndex, null, capitalInitial,
                                capitalTitle, "", null, null, "", countryCs);
                        countryDao.insertCountry(country);
                        rowCountry.recycle();

                        // Progress uses the combined total, so this pass shows only the country
                        // share of the work.
                        progress = (i * 100 / total);
                        publisher.publish(AppUtils.intToString(progress), "");
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    pl = "[DB] countries count=" + AppUtils.intToString(allCountriesTy.length());
                    dtn = DateUtils.currentTimeMillis();
                    event = new RegisterEvent(pl, dtn);
                    registerEventWriter.insert(event);

                    String newProvinceCode;
                    long coId;
                    String provinceTitle;
                    BaseEntity countryX;
                    database.beginTransaction();
                    // Countries were committed in the previous transaction. Each province is tied
                    // to the stored country whose code is at index 4, and rows whose country is
                    // not found are skipped.
                    for (int i = 0; i < allProvincesTy.length(); i++) {
                        countryLayoutLstId = allProvincesTy.getResourceId(i, 0);
                        rowProvince = res.obtainTypedArray(countryLayoutLstId);
                        customCountryCode = rowProvince.getString(4);
                        countryX = countryDao.findCountryByCode(customCountryCode);
                        if (countryX != null) {
                            newProvinceCode = rowProvince.getString(0);
                            coId = countryX.getId();
                            // The province's continent index is parsed from a string at index 3,
                            // unlike the country rows, which read an int at index 10.
                            continentIndex = AppUtils.parseInt(rowProvince.getString(3));
                            provinceTitle = rowProvince.getString(2);
                            sorting = rowProvince.getInt(15, 0);
                            Province province = new Province(0, newProvinceCode, coId,
                                    continentIndex, provinceTitle, sorting,
                                    "", "", "",
                                    0, 0, "","", "",
                                    null, null);
                            provinceDao.insertProvince(province);
                        }
                        rowProvince.recycle();

                        progress = (i * 100 / total);
                        publisher.publish(AppUtils.intToString(progress), "");
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();

                    // A single map named from R.string.s_map is created in a fresh database; its
                    // id ties every link below to it.
                    database.beginTransaction();
                    String mapName = res.getString(R.string.s_map);
                    dtn = DateUtils.currentTimeMillis();
                    MapCountry mapCountry = new MapCountry(0, mapName, 1,
                            dtn, 1L, 0, 0, 0);
                    // The id returned by the insert is used directly for every link and cell query
                    // in mode 1.
                    long mapId = mapsDao.insertMapCountry(mapCountry);
                    database.setTransactionSuccessful();
                    database.endTransaction();

                    // This separate DAO works on the same database; links are inserted through it.
                    MapCountryLinkDao countryLinkDao = new MapCountryLinkDao(database);
                    database.beginTransaction();
                    // One link per country row to the new map. The country is found again by the
                    // plain code stored as its custom code during the first pass.
                    for (int i = 0; i < allCountriesTy.length(); i++) {
                        countryLayoutLstId = allCountriesTy.getResourceId(i, 0);
                        rowCountry = res.obtainTypedArray(countryLayoutLstId);
                        customCountryCode = rowCountry.getString(0);
                        country = countryDao.findCountryByCode(customCountryCode);
                        long newContryId = country.getId();

                        MapCountryLink link = new MapCountryLink(0, mapId, newContryId,
                                "","","",
                                0, 0, "", 0, 0, "");
                        countryLinkDao.insertMapCountry(link);
                        rowCountry.recycle();

                        progress = (i * 100 / total);
                        publisher.publish(AppUtils.intToString(progress), "");
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();

                    BaseEntity province;
                    List<MapCountryLink> linksX;
                    database.beginTransaction();
                    // Adds one cell for each province whose country has exactly one link in the
                    // new map. If the country is not stored, linksX stays null and the row is
                    // skipped. A country found here means the province pass above inserted this
                    // province, so its lookup succeeds.
                    for (int i = 0; i < allProvincesTy.length(); i++) {
                        countryLayoutLstId = allProvincesTy.getResourceId(i, 0);
                        rowProvince = res.obtainTypedArray(countryLayoutLstId);
                        String pl0 = rowProvince.getString(0); // province code
                        String pl1 = rowProvince.getString(4); // country code for province
                        province = provinceDao.findProvinceByCode(pl0);
                        countryX = countryDao.findCountryByCode(pl1);

                        linksX = null;
                        if(countryX != null) {
                            // The query is selected by its first two elements and filtered by the
                            // map id and the country id.
                            String[] params = new String[] {"00", "04",
                                    AppUtils.longToString(mapId),
                                    AppUtils.longToString(countryX.getId())};
                            linksX = countryLinkDao.listMapCountries(params);
                        }
                        MapCountryLink mapCountryLink;
                        // Zero or several matching links both skip the cell, so a country linked
                        // twice to one map gets no cells.
                        if(linksX == null || linksX.size() != 1) {
                            mapCountryLink = null;
                        } else {
                            mapCountryLink = linksX.get(0);
                            long idcolonyid = mapCountryLink.getId();
                            long mapProvinceId = province.getId();
                            // The link id fills two arguments of the cell, and the province id the
                            // other.
                            ProvinceCell coProv = new ProvinceCell(0, idcolonyid, mapProvinceId,
                                    mapCountryLink.getId(), "", "");
                            provincecellDao.insertCell(coProv);
                        }
                        rowProvince.recycle();

                        progress = (i * 100 / total);
                        publisher.publish(AppUtils.intToString(progress), "");
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();

                    // Fills an empty central province or capital from the province whose code is
                    // the country code plus "01". Only empty fields are set, and one update is
                    // written per country.
                    database.beginTransaction();
                    for (int i = 0; i < allCountriesTy.length(); i++) {
                        countryLayoutLstId = allCountriesTy.getResourceId(i, 0);
                        rowCountry = res.obtainTypedArray(countryLayoutLstId);
                        String pl0 = rowCountry.getString(0);
                        country = countryDao.findCountryByCode(pl0);
                        if (country != null) {
                            boolean tranCountry = false;
                            // Either field being empty triggers the lookup; if "L_CA01" is not
                            // stored, for example, country "L_CA" stays as it is.
                            if (country.getProvinceCentral().equals("")) {
                                tranCountry = true;
                            } else {
                                if (country.getCapital().equals("")) {
                                    tranCountry = true;
                                }
                            }
                            if (tranCountry) {
                                // The plain row code plus "01" forms the assumed first province
                                // code.
                                pl = pl0;
                                pl += "01";
                                Province centralProvince = provinceDao.findProvinceByCode(pl);
                                if (centralProvince != null) {
                                    if (country.getProvinceCentral().equals("")) {
                                        country.setProvinceCentral(centralProvince.getCode());
                                    }
                                    if (country.getCapital().equals("")) {
                                        country.setCapital(centralProvince.getCode());
                                    }
                                    countryDao.updateCountry(country);
                                }
                            }
                        }
                        rowCountry.recycle();
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();
                }

                if (mode == 2) {
                    // The same combined total as mode 1, so mode-2 passes also show percentages
                    // that restart at 0 for each pass.
                    total = allCountriesTy.length() + allProvincesTy.length();
                    int countryLayoutLstId;
                    String countryCode;
                    String customCountryCode;
                    Country country1;
                    database.beginTransaction();
                    // First mode-2 pass: a country found through the query below but not stored
                    // under the full row code gets its custom code prefixed with "X". For row
                    // "L_CA", for example, one result and no country with code "L_CA" sets that
                    // result's custom code to "XCA".
                    for (int i = 0; i < allCountriesTy.length(); i++) {
                        countryLayoutLstId = allCountriesTy.getResourceId(i, 0);
                        rowCountry = res.obtainTypedArray(countryLayoutLstId);
                        countryCode = rowCountry.getString(0);
                        customCountryCode = countryCode.replace("L_", "");

                        // The last element is the code without "L_"; the first two select the
                        // query.
                        String[] params = new String[]{"00", "06", customCountryCode};
                        List<Country> countriesX = countryDao.listCountries(params);
                        if (countriesX.size() == 1) {
                            country = countriesX.get(0);
                        } else {
                            country = null;
                        }
                        // This lookup uses the full row code and decides whether the country found
                        // above is renamed.
                        country1 = countryDao.findCountryByCode(countryCode);
                        // The rename happens only when the full code is missing and exactly one
                        // country matched; zero or several matches leave everything unchanged.
                        if ((country1 == null) && (country != null)) {
                            country.setCustomCode("X" + customCountryCode);
                            countryDao.updateCountry(country);
                        }
                        rowCountry.recycle();

                        progress = (i * 100 / total);
                        publisher.publish(AppUtils.intToString(progress), "");
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    pl = "[DB] countries 1 count=" + AppUtils.intToString(allCountriesTy.length());
                    dtn = DateUtils.currentTimeMillis();
                    event = new RegisterEvent(pl, dtn);
                    registerEventWriter.insert(event);

                    String drawDynFlagName;
                    String mapResName;
                    String neighbors;
                    String provinceCentral;
                    String customColor;
                    String countryCs;
                    String capitalInitial;
                    String capitalTitle;
                    int sorting;
                    int newResFlag;
                    int continentIndex;
                    boolean upd;
                    database.beginTransaction();
                    // Second mode-2 pass: inserts countries missing by code, built like mode 1,
                    // and syncs fields of stored ones. Unlike updateCountries, resource values
                    // overwrite here even when they are empty or 0, so a row without neighbors
                    // clears stored neighbors.
                    for (int i = 0; i < allCountriesTy.length(); i++) {
                        countryLayoutLstId = allCountriesTy.getResourceId(i, 0);
                        rowCountry = res.obtainTypedArray(countryLayoutLstId);
                        drawDynFlagName = rowCountry.getString(9);
                        // the flag name is kept only when it resolves to a non-empty string
                        if ((!drawDynFlagName.equals("") ? AppUtils.resolveString(context, drawDynFlagName) : "").equals("")) {
                            drawDynFlagName = "";
                        }
                        countryCode = rowCountry.getString(0);
                        sorting = rowCountry.getInt(1, 0);
                        newResFlag = rowCountry.getResourceId(5, 0);
                        customColor = rowCountry.getString(2);
                        mapResName = countryCode.replace("L_", "");
                        provinceCentral = rowCountry.getString(8);
                        neighbors = rowCountry.getString(7);
                        continentIndex = rowCountry.getInt(10, 0);
                        countryCs = rowCountry.getString(11);
                        capitalInitial = rowCountry.getString(12);
                        capitalTitle = rowCountry.getString(13);
                        // This runs after the rename pass, so a country moved to an "X" code is
                        // not found here, and its row is inserted as a new country.
                        country = countryDao.findCountryByCode(countryCode);
                        // The new Country uses the same field order and fixed prefix as the mode-1
                        // insert, so rows created by either mode look alike.
                        if (country == null) {
                            String prefixedCode = "<@$%*%$@>" + rowCountry.getString(0);
                            country = new Country(0, countryCode, sorting, drawDynFlagName, 0,
                                    newResFlag, prefixedCode, "",
                                    customColor, mapResName, neighbors,
                                    provinceCentral, continentIndex, null, capitalInitial,
                                    capitalTitle,
                                    "", null, null, "", countryCs);
                            countryDao.insertCountry(country);
                        } else {
                            // Each differing field sets upd, and all changes are written once at
                            // the end of the branch.
                            upd = false;
                            // Flag resource, continent, neighbors, central province, flag name
                            // (index 9 to getResName), index-11 value (to getResDrawFlagName),
                            // capital and capital title are all compared.
                            if (country.getResFlag() != newResFlag) {
                                country.setResFlag(newResFlag);
                                upd = true;
                            }
                            if (country.getContinent() != continentIndex) {
                                country.setContinent(continentIndex);
                                upd = true;
                            }
                            // Neighbors compare by string equality, so a change in order or
                            // spacing counts as a change and is written.
                            if (!country.getNeighbors().equals(neighbors)) {
                                country.setNeighbors(neighbors);
                                upd = true;
                            }
                            if (!country.getProvinceCentral().equals(provinceCentral)) {
                                country.setProvinceCentral(provinceCentral);
                                upd = true;
                            }
                            if (!country.getResName().equals(drawDynFlagName)) {
                                country.setResName(drawDynFlagName);
                                upd = true;
                            }
                            if (!country.getResDrawFlagName().equals(countryCs)) {
                                country.setResDrawFlagName(countryCs);
                                upd = true;
                            }
                            if (!country.getCapital().equals(capitalInitial)) {
                                country.setCapital(capitalInitial);
                                upd = true;
                            }
                            if (!country.getNameCapital().equals(capitalTitle)) {
                                country.setNameCapital(capitalTitle);
                                upd = true;
                            }
                            if (upd) {
                                countryDao.updateCountry(country);
                            }
                        }
                        rowCountry.recycle();

                        progress = (i * 100 / total);
                        publisher.publish(AppUtils.intToString(progress), "");
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    pl = "[DB] countries 2 count=" + AppUtils.intToString(allCountriesTy.length());
                    dtn = DateUtils.currentTimeMillis();
                    event = new RegisterEvent(pl, dtn);
                    registerEventWriter.insert(event);

                    int oldVer = 0;
                    String[] parts;
                    String[] parts2;
                    // Read before the task writes 7 at its end, so oldVer holds the data version
                    // from before this run; a missing row leaves it at 0.
                    configuration = configurationDao.findByName("VERSION_DATA_DB");
                    if (configuration != null) {
                        oldVer = AppUtils.parseInt(configuration.getValue());
                    }
                    dtn = DateUtils.currentTimeMillis();
                    pl = "[DB] delete 1=";
                    event = new RegisterEvent(pl, dtn);
                    registerEventWriter.insert(event);
                    if(oldVer <= 0) {
                        String deleteProvinces = "";
                        parts = deleteProvinces.split("#");
                        if(parts.length > 0) {
                            for(int i = 0; i < parts.length; i ++) {
                                removeProvince(provinceDao, provincecellDao, parts[i]);
                            }
                        }
                    }
                    if(oldVer <= 0) {
                        String coprovincesnames = "";
                        parts = coprovincesnames.split("#");
                        if(parts.length > 0) {
                            for(int i = 0; i < parts.length; i ++) {
                                parts2 = parts[i].split("%");
                                if(parts2.length == 2) {
                                    String oldcocode = parts2[0];
                                    String newcocode = parts2[1];
                                    Province oldProvince = provinceDao.findProvinceByCode(oldcocode);
                                    if(oldProvince != null) {
                                        oldProvince.setCoCode(newcocode);
                                        provinceDao.updateProvince(oldProvince);
                                    }
                                }
                            }
                        }
                    }

                    // Only a marker event; it separates the delete and rename steps from the
                    // province migration passes that follow.
                    dtn = DateUtils.currentTimeMillis();
                    pl = "[DB] migrate 1=";
                    event = new RegisterEvent(pl, dtn);
                    registerEventWriter.insert(event);

                    String oldProvinceCode;
                    String newProvinceCode;
                    String provinceName;
                    int provinceSorting;
                    Province province;
                    BaseEntity countryX;
                    BaseEntity insertedProvince;
                    BaseEntity linkedProvince;
                    // Migration pass: for each province row whose own code is not stored yet and
                    // whose index 13 holds another code, inserts the province under the row code
                    // and calls updateCells with the new province's id and the id of the province
                    // at index 13.
                    database.beginTransaction();
                    // Rows whose index-13 code is empty, whose province already exists, or whose
                    // country at index 4 is missing are only counted for progress.
                    for (int i = 0; i < allProvincesTy.length(); i++) {
                        countryLayoutLstId = allProvincesTy.getResourceId(i, 0);
                        rowProvince = res.obtainTypedArray(countryLayoutLstId);
                        oldProvinceCode = rowProvince.getString(0);
                        province = provinceDao.findProvinceByCode(oldProvinceCode);
                        newProvinceCode = rowProvince.getString(13);
                        // Both conditions are needed: an existing province is never inserted
                        // twice, and without a second code there is nothing to point the cells at.
                        if(province == null && newProvinceCode.length() > 0) {
                            countryX = countryDao.findCountryByCode(rowProvince.getString(4));
                            if(countryX != null) {
                                long coId = countryX.getId();
                                int provinceType = AppUtils.parseInt(rowProvince.getString(3));
                                provinceName = rowProvince.getString(2);
                                provinceSorting = rowProvince.getInt(15, 0);
                                provinceDao.insertProvince(new Province(0, oldProvinceCode, coId,
                                        provinceType, provinceName, provinceSorting,
                                        "", "", "",
                                        0, 0, "", "", "",
                                        null, null));
                                // The province is read back by code to get its stored id, because
                                // the insert result is not used.
                                insertedProvince = provinceDao.findProvinceByCode(oldProvinceCode);
                                if(insertedProvince != null) {
                                    // If the linked province is not stored, the new province is
                                    // kept but gets no cells from this step.
                                    linkedProvince = provinceDao.findProvinceByCode(newProvinceCode);
                                    if(linkedProvince != null) {
                                        provincecellDao.updateCells(new String[]{"05",
                                                AppUtils.longToString(insertedProvince.getId()),
                                                AppUtils.longToString(linkedProvince.getId())});
                                    }
                                }
                            }
                        }
                        rowProvince.recycle();

                        progress = (i * 100 / total);
                        publisher.publish(AppUtils.intToString(progress), "");
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    pl = "[DB] provinces 1 count=" + AppUtils.intToString(allProvincesTy.length());
                    dtn = DateUtils.currentTimeMillis();
                    event = new RegisterEvent(pl, dtn);
                    registerEventWriter.insert(event);

                    // Same step as the previous pass but using the code at index 14; a province
                    // inserted by the index-13 pass is already found here and skipped.
                    database.beginTransaction();
                    for (int i = 0; i < allProvincesTy.length(); i++) {
                        countryLayoutLstId = allProvincesTy.getResourceId(i, 0);
                        rowProvince = res.obtainTypedArray(countryLayoutLstId);
                        oldProvinceCode = rowProvince.getString(0);
                        province = provinceDao.findProvinceByCode(oldProvinceCode);
                        // The index-14 code is the second source province for rows the index-13
                        // pass did not handle.
                        newProvinceCode = rowProvince.getString(14);
                        // As in the previous pass, a non-empty code is required and the row's own
                        // province must still be missing.
                        if(province == null && newProvinceCode.length() > 0) {
                            countryX = countryDao.findCountryByCode(rowProvince.getString(4));
                            if(countryX != null) {
                                long coId = countryX.getId();
                                int provinceType = AppUtils.parseInt(rowProvince.getString(3));
                                provinceName = rowProvince.getString(2);
                                provinceSorting = rowProvince.getInt(15, 0);
                                provinceDao.insertProvince(new Province(0, oldProvinceCode, coId,
                                        provinceType, provinceName, provinceSorting,
                                        "", "", "",
                                        0, 0, "", "", "",
                                        null, null));
                                insertedProvince = provinceDao.findProvinceByCode(oldProvinceCode);
                                if(insertedProvince != null) {
                                    linkedProvince = provinceDao.findProvinceByCode(newProvinceCode);
                                    if(linkedProvince != null) {
                                        provincecellDao.updateCells(new String[]{"05",
                                                AppUtils.longToString(insertedProvince.getId()),
                                                AppUtils.longToString(linkedProvince.getId())});
                                    }
                                }
                            }
                        }
                        rowProvince.recycle();

                        progress = (i * 100 / total);
                        publisher.publish(AppUtils.intToString(progress), "");
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    pl = "[DB] provinces 2 count=" + AppUtils.intToString(allProvincesTy.length());
                    dtn = DateUtils.currentTimeMillis();
                    event = new RegisterEvent(pl, dtn);
                    registerEventWriter.insert(event);

                    // Final province pass: inserts provinces that are still missing. For stored
                    // ones, it moves the province and its cells to the country given at index 4
                    // when that is stored and differs, and refreshes the name.
                    database.beginTransaction();
                    for (int i = 0; i < allProvincesTy.length(); i++) {
                        countryLayoutLstId = allProvincesTy.getResourceId(i, 0);
                        rowProvince = res.obtainTypedArray(countryLayoutLstId);
                        newProvinceCode = rowProvince.getString(0);
                        province = provinceDao.findProvinceByCode(newProvinceCode);
                        provinceSorting = rowProvince.getInt(15, 0);
                        provinceName = rowProvince.getString(2);
                        // The country is looked up before the branch. If it is missing, a new
                        // province is not inserted and a stored one keeps its current country.
                        countryX = countryDao.findCountryByCode(rowProvince.getString(4));
                        if (province == null) {
                            if (countryX != null) {
                                long coId = countryX.getId();
                                int provinceType = AppUtils.parseInt(rowProvince.getString(3));
                                provinceDao.insertProvince(new Province(0, newProvinceCode, coId,
                                        provinceType, provinceName, provinceSorting,
                                        "", "", "",
                                        0, 0, "", "", "",
                                        null, null));
                            }
                        } else {
                            if (province.getContinent() != provinceSorting) {
                                province.setContinent(provinceSorting);
                                provinceDao.updateProvince(province);
                            }
                            // Example: a stored province under country id 3 whose row now names a
                            // country stored with id 5 gets coId 5, and its cells are updated with
                            // parameters built from 5 and the province id.
                            if (countryX != null && province.getCoId() != countryX.getId()) {
                                province.setCoId(countryX.getId());
                                provinceDao.updateProvince(province);
                                // Each changed field is written by its own updateProvince call, so
                                // a province can be updated up to three times in this loop.
                                provincecellDao.updateCells(new String[]{
                                        "06", AppUtils.longToString(countryX.getId()), AppUtils.longToString(province.getId())});
                            }
                            if(! province.getName().equals(provinceName)) {
                                province.setName(provinceName);
                                provinceDao.updateProvince(province);
                            }
                        }
                        rowProvince.recycle();

                        progress = (i * 100 / total);
                        publisher.publish(AppUtils.intToString(progress), "");
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    pl = "[DB] provinces 3 count=" + AppUtils.intToString(allProvincesTy.length());
                    dtn = DateUtils.currentTimeMillis();
                    event = new RegisterEvent(pl, dtn);
                    registerEventWriter.insert(event);

                    // Runs after all province passes, so provinces inserted above are included
                    // when cells are added for each map.
                    updateMapLinks(mapsDao, links2Dao, provincecellDao, registerEventWriter);

                    // Only for a data version of 0 or missing is this one fixed province code
                    // removed, with its cells; the removal comes after the map links are updated.
                    if(oldVer <= 0) {
                        removeProvince(provinceDao, provincecellDao, "L_CA03");
                    }
                }

                // This point and all steps after it are shared by mode 1 and mode 2.
                pl = "[DB] finish 1 count=" + AppUtils.intToString(allProvincesTy.length());
                dtn = DateUtils.currentTimeMillis();
                event = new RegisterEvent(pl, dtn);
                registerEventWriter.insert(event);

                // Recycled before the update helpers run; those obtain and recycle their own
                // arrays.
                allCountriesTy.recycle();
                allProvincesTy.recycle();

                // The helper's context is the one startCreateTask passed to this task, so both
                // read the same resources.
                updateCountries(DatabaseHelper.this.context, database);
                pl = "[DB] finish updateCountries";
                dtn = DateUtils.currentTimeMillis();
                event = new RegisterEvent(pl, dtn);
                registerEventWriter.insert(event);
                updateProvinces(DatabaseHelper.this.context, database);
                pl = "[DB] finish updateProvinces";
                dtn = DateUtils.currentTimeMillis();
                event = new RegisterEvent(pl, dtn);
                registerEventWriter.insert(event);

                // Storing 7 marks the data as current, so later onOpen and onUpgrade calls start
                // no task; a missing row is inserted instead of updated.
                dtn = DateUtils.currentTimeMillis();
                configuration = configurationDao.findByName("VERSION_DATA_DB");
                if (configuration != null) {
                    configuration.setValue(AppUtils.intToString(7));
                    configuration.setDateUpdated(dtn);
                    configurationDao.update(configuration);
                } else {
                    configuration = new Configuration("VERSION_DATA_DB", dtn, dtn, AppUtils.intToString(7));
                    configurationDao.insert(configuration);
                }
                pl = "[DB] set DATABASE_DATA_VERSION v=" + AppUtils.intToString(7);
                dtn = DateUtils.currentTimeMillis();
                event = new RegisterEvent(pl, dtn);
                registerEventWriter.insert(event);

                // Reached only when nothing above threw: the dialog shows 100% and the handler
                // gets message 201 with arg1 1.
                publisher.publish(AppUtils.intToString(100), "");
                sendStatus(201, 1);
            } catch (SQLException e) {
                RegisterEventWriter registerEventWriter = new RegisterEventWriter(database);
                String pl = "[DB] SQLException e=" + e.getMessage() + " ";
                long dtn = DateUtils.currentTimeMillis();
                RegisterEvent event = new RegisterEvent(pl, dtn);
                registerEventWriter.insert(event);
                // inTransaction guards endTransaction, because the failure may happen between
                // passes when no transaction is open.
                if (database.inTransaction()) database.endTransaction();
            } catch (Exception e) {
                RegisterEventWriter registerEventWriter = new RegisterEventWriter(database);
                String pl = "[DB] Exception e=" + e.getMessage() + " ";
                long dtn = DateUtils.currentTimeMillis();
                RegisterEvent event = new RegisterEvent(pl, dtn);
                registerEventWriter.insert(event);
                if (database.inTransaction()) database.endTransaction();
            }

            return null;
        }

        /**
         * Runs on the thread that called execute(). It shows a spinner that cannot be cancelled;
         * if creating or showing it fails, progressDialog may stay null and later dialog calls
         * throw inside their own catch blocks.
         */
        @Override
        protected void onPreExecute() {
            // setCancelable(false) keeps the dialog on screen until onPostExecute dismisses it.
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please wait");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
            }
        }

        /**
         * Runs on the main thread for each publish. The percentage is parsed from the first
         * string, clamped to 0..100, and shown as the d_create_db text followed by, for example, "
         * 39%...".
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            try {
                Integer progress0 = AppUtils.parseInt(progress[0]);
                String progress1 = progress[1];
                // Clamping keeps any out-of-range value inside 0..100 before it reaches the
                // dialog.
                if(progress0 < 0) {
                    progress0 = 0;
                }
                if(progress0 > 100) {
                    progress0 = 100;
                }
                // The message is rebuilt on every update, so the text follows each published
                // percentage.
                progressDialog.setMessage(context.getResources().getString(R.string.d_create_db) + " " + AppUtils.intToString(progress0) + "%...");
                progressDialog.setProgress(progress0);
            } catch (Exception e) {
            }
        }

        /**
         * Runs on the main thread after doInBackground returns, also after a failure caught there,
         * and removes the dialog only if it is still showing.
         */
        @Override
        protected void onPostExecute(Void dummy) {
            try {
                // A null dialog from a failed onPreExecute throws here, and the catch ignores it.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                isCancelled();
            } catch (Exception e) {
            }
        }

    }
}
