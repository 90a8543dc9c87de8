/*
 * Declares the storage operations the game uses on countries, provinces, cells, map links,
 * configuration entries and the hi table, plus direct access to the SQLiteDatabase. Many methods
 * take a String[] of arguments; for the hi methods, SqlDataSource hands it to HiDao, which reads
 * the first element as a selector code and the rest as parameters.
 */
package eu.valriza.game.northamericamap.database;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.util.List;

public interface DataSource {

    public SQLiteDatabase getDatabase();

    public MapCountry getMapCountry(long id);

    public Country getCountryByCode(String coCode);

    public void updateCells(String[] args);

    /**
     * In SqlDataSource each save method inserts when the entity's id is 0 and returns the new id,
     * and otherwise updates and returns 0.
     */
    public long saveMapCountryLink(MapCountryLink mapCountryLink);

    public List<ProvinceCell> listCells(String[] args);

    public List<ProvinceRow> listProvinceRecords(String[] args);

    public void updateHi(String[] args);

    public Province getProvinceByCode(String code);

    public Configuration getConfigurationByName(String name);

    public void deleteMapCountryLink(MapCountryLink mapCountryLink);

    public List<Country> listCountries(String[] args);

    public void deleteCells(String[] args);

    public List<Province> listProvinces(String[] args);

    public long saveProvince(Province cm);

    public List<HiDetail> listHiDetails(String[] args);

    public void deleteMapCountryLinks(String[] args);

    public long saveCountry(Country cm);

    public void deleteHi(String[] params);

    public void deleteCountry(Country cm);

    public long saveCell(ProvinceCell cm);

    public MapCountry getMapCountryByCode(String coCode);

    public List<MapCountry> listMapCountries(String[] args);

    public List<MapCountryLink> listMapCountryLinks(String[] args);

    public Country getCountry(long id);

    public Bitmap getCountryFlag(long id, int reqWidth, int reqHeight, boolean scale);

    public long saveMapCountry(MapCountry cm);

    public void addMapCountryLinks(String[] args);

    public List<ProvinceInfo> listProvinceInfos(String[] args);

    public void deleteMapCountry(MapCountry mc);

    /**
     * Returns one HiRoundInfo whose round or children field is filled, depending on the selector.
     */
    public HiRoundInfo getHiRoundInfo(String[] args);
}
