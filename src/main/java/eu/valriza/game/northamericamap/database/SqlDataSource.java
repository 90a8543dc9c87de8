/*
 * Implements DataSource on one writable SQLite database, passing each call to a DAO built on that
 * same connection. The constructor must succeed before other methods are used, since each instance
 * method reads a field it sets. Save methods share one rule on the entity id, methods taking a
 * String[] forward it unchanged, and two static helpers bind Java values into compiled SQLite
 * statements by type.
 */
package eu.valriza.game.northamericamap.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.List;

public class SqlDataSource implements DataSource {

    private Context context = null;

    private SQLiteDatabase database;

    private CountryDao countryDao;
    private ProvinceDao provinceDao;
    private MapCountryDao mapCountryDao;
    private MapCountryLinkDao mapCountryLinkDao;
    private ProvinceCellDao provinceCellDao;
    private RegisterEventWriter registerEventWriter;
    private ConfigurationDao configurationDao;
    private HiDao hiDao;

    /**
     * Opens the database through DatabaseHelper, which receives the handler, then creates every
     * DAO on that one connection so they share it.
     */
    public SqlDataSource(Context ctx, Handler handler) {

        try {

            context = ctx;

            DatabaseHelper dbHelper = new DatabaseHelper(context, handler);

            database = dbHelper.getWritableDatabase();

            // Makes LIKE on this connection match ASCII letters regardless of case.
            database.execSQL("PRAGMA case_sensitive_like=OFF");

            countryDao = new CountryDao(database);
            provinceDao = new ProvinceDao(database);
            mapCountryDao = new MapCountryDao(database);
            mapCountryLinkDao = new MapCountryLinkDao(database);
            provinceCellDao = new ProvinceCellDao(database);
            registerEventWriter = new RegisterEventWriter(database);
            configurationDao = new ConfigurationDao(database);
            hiDao = new HiDao(database);

        } catch (Exception e) {}
    }


    /**
     * Binds with allowEmptyInt false, so a numeric -1 is stored as the number -1.
     */
    public static void bindValue(SQLiteProgram prog, int iCol, Object value) {
        bindValueChecked(prog,iCol,value,false);
    }
    /**
     * Picks the bind by runtime type, and the order matters: Float and Double are Numbers too, so
     * they must be caught before the integer branch truncates them. iCol is SQLiteProgram's
     * 1-based index. Examples: null, and Integer -1 when allowEmptyInt is true, bind NULL; Double
     * 2.5 binds 2.5; Boolean true binds 1; a byte[] binds a blob; any other object, such as a
     * String, binds its toString().
     */
    public static void bindValueChecked(SQLiteProgram prog, int iCol, Object value, boolean allowEmptyInt) {
            if (value==null) {
                prog.bindNull(iCol);
            } else if (value instanceof Float || value instanceof Double) {
                prog.bindDouble(iCol,((Number)value).doubleValue());
            } else if (value instanceof Number) {
                if (allowEmptyInt && ((Number)value).longValue()==-1) {
                    prog.bindNull(iCol);
                } else {
                    prog.bindLong(iCol, ((Number)value).longValue());
                }
            } else if (value instanceof Boolean) {
                prog.bindLong(iCol,((Boolean)value).booleanValue() ? 1 : 0);
            } else if(value instanceof byte[]){
                prog.bindBlob(iCol, (byte[]) value);
            } else {
                prog.bindString(iCol, value.toString());
            }
    }

    /**
     * Exposes the connection the DAOs share, so statements run on it act on the same database.
     */
    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public MapCountry getMapCountry(long id) {
        return mapCountryDao.findMapCountryById(id);
    }

    @Override
    public Country getCountryByCode(String coCode) {
        return countryDao.findCountryByCode(coCode);
    }

    @Override
    public void updateCells(String[] args) {
        provinceCellDao.updateCells(args);
    }

    // Returns the new id after an insert, 0 after an update.
    @Override
    public long saveMapCountryLink(MapCountryLink cm) {
        long id = cm.getId();
        long newId = 0;
        if (id == 0) {
            newId = mapCountryLinkDao.insertMapCountry(cm);
        } else {
            mapCountryLinkDao.updateMapCountry(cm);
        }
        return newId;
    }

    @Override
    public List<ProvinceCell> listCells(String[] args) {
        return provinceCellDao.findCells(args);
    }

    /**
     * These rows come from ProvinceCellDao.findAssignments, not from ProvinceDao.
     */
    @Override
    public List<ProvinceRow> listProvinceRecords(String[] args) {
        return provinceCellDao.findAssignments(args);
    }

    /**
     * args go straight to HiDao.update, where args[0] selects the statement and an unknown code
     * runs nothing.
     */
    @Override
    public void updateHi(String[] args) {
        hiDao.update(args);
    }

    @Override
    public Province getProvinceByCode(String code) {
        return provinceDao.findProvinceByCode(code);
    }

    @Override
    public Configuration getConfigurationByName(String name) {
        return configurationDao.findByName(name);
    }

    @Override
    public void deleteMapCountryLink(MapCountryLink mapCountryLink) {
        mapCountryLinkDao.deleteMapCountry(mapCountryLink);
    }

    @Override
    public List<Country> listCountries(String[] args) {
        return countryDao.listCountries(args);
    }

    @Override
    public void deleteCells(String[] args) {
        provinceCellDao.deleteCells(args);
    }

    @Override
    public List<Province> listProvinces(String[] args) {
        return provinceDao.listProvinces(args);
    }

    @Override
    public long saveProvince(Province cm) {
        // Same rule as saveMapCountryLink: id 0 inserts and returns the new id, any other id
        // updates and returns 0.
        long id = cm.getId();
        long newId = 0;
        if (id == 0) {
            newId = provinceDao.insertProvince(cm);
        } else {
            provinceDao.updateProvince(cm);
        }
        return newId;
    }

    /**
     * With args[0] "1031", a map id and a round, this gives one HiDetail per hi row of that round.
     */
    @Override
    public List<HiDetail> listHiDetails(String[] args) {
        return hiDao.queryDetails(args);
    }

    @Override
    public void deleteMapCountryLinks(String[] args) {
        mapCountryLinkDao.deleteMapCountries(args);
    }

    @Override
    public long saveCountry(Country cm) {
        long id = cm.getId();
        long newId = 0;
        if (id == 0) {
            newId = countryDao.insertCountry(cm);
        } else {
            countryDao.updateCountry(cm);
        }
        return newId;
    }

    /**
     * The selector in args[0] and the map id in args[1] go to HiDao.delete, which removes that
     * map's hi rows in full or above or below round args[2].
     */
    @Override
    public void deleteHi(String[] args) {
        hiDao.delete(args);
    }

    @Override
    public void deleteCountry(Country model) {
        countryDao.deleteCountry(model);
    }

    @Override
    public long saveCell(ProvinceCell cm) {
        long id = cm.getId();
        long newId = 0;
        if (id == 0) {
            newId = provinceCellDao.insertCell(cm);
        } else {
            provinceCellDao.updateCell(cm);
        }
        return newId;
    }

    @Override
    public MapCountry getMapCountryByCode(String coCode) {
        return mapCountryDao.findMapCountryByCode(coCode);
    }

    @Override
    public List<MapCountry> listMapCountries(String[] args) {
        return mapCountryDao.listMapCountries(args);
    }

    @Override
    public List<MapCountryLink> listMapCountryLinks(String[] args) {
        return mapCountryLinkDao.listMapCountries(args);
    }

    @Override
    public Country getCountry(long id) {
        return countryDao.findCountryById(id);
    }

    /**
     * Flag decoding and any scaling to reqWidth by reqHeight happen in CountryDao.loadFlagBitmap;
     * scale is passed through.
     */
    @Override
    public Bitmap getCountryFlag(long id, int reqWidth, int reqHeight, boolean scale) {
        return countryDao.loadFlagBitmap(id, reqWidth, reqHeight, scale);
    }

    @Override
    public long saveMapCountry(MapCountry cm) {
        long id = cm.getId();
        long newId = 0;
        if (id == 0) {
            newId = mapCountryDao.insertMapCountry(cm);
        } else {
            mapCountryDao.updateMapCountry(cm);
        }
        return newId;
    }

    @Override
    public void addMapCountryLinks(String[] args) {
        mapCountryLinkDao.addMapCountryLinks(args);
    }

    /**
     * Served by ProvinceCellDao.countByCountry.
     */
    @Override
    public List<ProvinceInfo> listProvinceInfos(String[] args) {
        return provinceCellDao.countByCountry(args);
    }

    @Override
    public void deleteMapCountry(MapCountry mc) {
        mapCountryDao.deleteMapCountry(mc);
    }

    /**
     * Returns HiDao.queryRoundInfo's result; depending on the selector, the answer sits in round
     * or in children.
     */
    @Override
    public HiRoundInfo getHiRoundInfo(String[] args) {
        return hiDao.queryRoundInfo(args);
    }
}
