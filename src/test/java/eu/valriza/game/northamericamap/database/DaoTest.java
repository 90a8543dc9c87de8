/*
 * Exercises the DAO classes directly against an in-memory SQLite database that the schema helpers
 * create fresh for each test. Covers configuration lookup by name, map-country queries and
 * updates, and map-country links being added, listed, copied and deleted. Query and change methods
 * take string arrays: a leading code picks the operation, and the entries after it are ids.
 */
package eu.valriza.game.northamericamap.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // A null path gives an in-memory database, so every test starts from empty tables.
        db = SQLiteDatabase.create(null);
        // Turns on enforcement of any foreign keys the schemas declare, so rows that point to
        // missing ids fail here as well.
        db.setForeignKeyConstraintsEnabled(true);
        CountrySchema.create(db);
        MatchSchema.createTable(db);
        MapCountryLinkSchema.create(db);
        ConfigSchema.createTables(db);
    }

    /**
     * Inserts a minimal country with the given code and the name "n" + code, and returns its row
     * id for use in links.
     */
    private long country(String code) {
        return new CountryDao(db).insertCountry(new Country(0, code, 3, "", 0, 0, "n" + code, "", "", code, "", "", 4,
                null, "", "", "", null, null, "", ""));
    }

    @Test
    public void configurationIsFoundByItsName() {
        ConfigurationDao dao = new ConfigurationDao(db);
        dao.insert(new Configuration("A", 1, 1, "1"));
        dao.insert(new Configuration("VERSION_DATA_DB", 1, 1, "7"));
        // Only the row with the matching name is returned among several, and an unknown name gives
        // null.
        assertEquals("7", dao.findByName("VERSION_DATA_DB").getValue());
        assertNull(dao.findByName("B"));
    }

    @Test
    public void mapsAreFilteredByIdNameAndOrderNumber() {
        MapCountryDao dao = new MapCountryDao(db);
        long a = dao.insertMapCountry(new MapCountry(0, "A", 1, 5L, 1L, 0, 0, 0));
        long b = dao.insertMapCountry(new MapCountry(0, "B", 3, 6L, 2L, 1, 4, 0));
        // Both rows match each query; the expected first id shows which row each code array puts
        // first.
        assertEquals(b, dao.listMapCountries(new String[]{"06", "00"}).get(0).getId());
        assertEquals(a, dao.listMapCountries(new String[]{"00", "03", "1"}).get(0).getId());
        assertEquals(b, dao.findMapCountryByCode("B").getId());
        MapCountry m = dao.findMapCountryById(b);
        assertEquals(4, m.getRound());
        m.setRound(0);
        dao.updateMapCountry(m);
        assertEquals(0, dao.findMapCountryById(b).getRound());
        // An unknown id yields null rather than an exception.
        assertNull(dao.findMapCountryById(99));
    }

    @Test
    public void linksAreListedAddedCopiedAndDeleted() {
        long us = country("L_US");
        long mx = country("L_MX");
        MapCountryDao maps = new MapCountryDao(db);
        long a = maps.insertMapCountry(new MapCountry(0, "A", 1, 5L, 1L, 0, 0, 0));
        long b = maps.insertMapCountry(new MapCountry(0, "B", 1, 5L, 2L, 0, 0, 0));
        MapCountryLinkDao dao = new MapCountryLinkDao(db);
        // Map a already links the first country, so the "01" call below can add only the second
        // one.
        dao.insertMapCountry(new MapCountryLink(0, a, us, "", "", "", 0, 0, "", 0, 0, ""));
        String sa = String.valueOf(a), sb = String.valueOf(b);

        // "01" links only the countries that have no link in the map yet
        dao.addMapCountryLinks(new String[]{"01", sa});
        // One existing link plus the one added for mx gives 2.
        assertEquals(2, dao.listMapCountries(new String[]{"00", "02", sa}).size());
        List<MapCountryLink> pair = dao.listMapCountries(new String[]{"00", "04", sa, String.valueOf(mx)});
        assertEquals(1, pair.size());
        assertEquals("L_MX", pair.get(0).getCode());
        // The kind 3 equals the third Country constructor argument used in country().
        assertEquals(3, pair.get(0).getKind());

        // "02" copies map a's links to map b, so b ends with the same 2 links.
        dao.addMapCountryLinks(new String[]{"02", sa, sb});
        assertEquals(2, dao.listMapCountries(new String[]{"00", "02", sb}).size());
        // "01" with a removes a's links, and "02" with us's id then removes every link to us, so b
        // keeps only its mx link: 0 for a, 1 for b.
        dao.deleteMapCountries(new String[]{"01", sa});
        dao.deleteMapCountries(new String[]{"02", String.valueOf(us)});
        assertEquals(0, dao.listMapCountries(new String[]{"00", "02", sa}).size());
        assertEquals(1, dao.listMapCountries(new String[]{"00", "02", sb}).size());
    }
}
