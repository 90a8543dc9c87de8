/*
 * Gives the rest of the app one-call access to the game's database. Each method fetches the
 * DataSource from the application on every call and passes it either a record or a string array
 * whose leading codes select the query or statement, followed by its parameters. Finders built on
 * list queries keep a row only when exactly one comes back, except findFirstMap, which takes the
 * first of any number. Multi-step operations such as removing, resetting or copying a map and
 * removing a country issue their statements one after another, so the order of those calls
 * matters.
 */
package eu.valriza.game.northamericamap.tools;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;

import eu.valriza.game.northamericamap.database.Country;
import eu.valriza.game.northamericamap.database.ProvinceCell;
import eu.valriza.game.northamericamap.database.DataSource;
import eu.valriza.game.northamericamap.database.MapCountry;
import eu.valriza.game.northamericamap.database.MapCountryLink;
import eu.valriza.game.northamericamap.database.Province;
import eu.valriza.game.northamericamap.database.ProvinceInfo;
import eu.valriza.game.northamericamap.database.ProvinceRow;
import eu.valriza.game.northamericamap.database.Configuration;

import java.io.File;
import java.util.List;

/**
 * Static wrappers around the application's data source (getDbHelper). Finders and listers return null on any
 * exception, so a failed query looks the same as no match. insertLink returns 0 on failure. The
 * write operations return the exception message, or "" on success.
 */
public class DbUtils {

	/**
	 * Checks only that a file named northamericadb exists in the app's database directory. It does
	 * not open the file, so an empty or damaged file still counts as present.
	 */
	public static boolean databaseExists(final Context context) {
		File dbFile = context.getDatabasePath("northamericadb");

		return dbFile.exists();
	}

	/**
	 * The title is passed to getConfigurationByName exactly as given; nothing here trims it or
	 * changes its case.
	 */
	public static Configuration findConfigurationByName(final TMApplication application, final String title) {
		Configuration result = null;
		DataSource dbHelper;

		try {
			dbHelper = application.getDbHelper();
			result = dbHelper.getConfigurationByName(title);
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	/**
	 * findCountryByCode and findCountryById call single-row getters directly, so the
	 * exactly-one-row check used by the list-based finders does not apply to them.
	 */
	public static Country findCountryByCode(final TMApplication application, final String code) {
		Country result = null;
		DataSource dbHelper;

		try {
			dbHelper = application.getDbHelper();
			result = dbHelper.getCountryByCode(code);
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static Country findCountryById(final TMApplication application, final long countryId) {
		Country result = null;
		DataSource dbHelper;

		try {
			dbHelper = application.getDbHelper();
			result = dbHelper.getCountry(countryId);
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	/**
	 * A country is returned only when the query yields exactly one row. Zero rows and several rows
	 * both give null.
	 */
	public static Country findCountryByCustomName(final TMApplication application, final String title) {
		String parmValue;
		Country result = null;
		DataSource dbHelper;
		List<Country> records;

		try {
			parmValue = title;
			dbHelper = application.getDbHelper();
			// The first two codes pick the query and the title fills its one parameter;
			// findCountryByCustomCode below differs only in the second code.
			records = dbHelper.listCountries(new String[] {"00", "05", parmValue});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static Country findCountryByCustomCode(final TMApplication application, final String title) {
		String parmValue;
		Country result = null;
		DataSource dbHelper;
		List<Country> records;

		try {
			parmValue = title;
			dbHelper = application.getDbHelper();
			records = dbHelper.listCountries(new String[] {"00", "06", parmValue});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static Country findLastCountry(final TMApplication application) {
		Country result = null;
		DataSource dbHelper;
		List<Country> records;

		try {
			dbHelper = application.getDbHelper();
			// This query takes no parameter. If it yields more than one country, the result is
			// null rather than the first one.
			records = dbHelper.listCountries(new String[] {"05", "00"});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static List<Country> listCountries(final TMApplication application) {
		List<Country> result = null;
		DataSource dbHelper;

		try {
			dbHelper = application.getDbHelper();
			// listCountries, listCountriesWithProvinces and listCountriesByMode share the first
			// code and differ in the second. An empty list means no rows; null can mean the query
			// threw.
			result = dbHelper.listCountries(new String[] {"00", "00"});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static List<Country> listCountriesWithProvinces(final TMApplication application) {
		List<Country> result = null;
		DataSource dbHelper;

		try {
			dbHelper = application.getDbHelper();
			result = dbHelper.listCountries(new String[] {"00", "08"});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static List<Country> listCountriesByMode(final TMApplication application, final int mode) {
		int parmIntValue;
		List<Country> result = null;
		DataSource dbHelper;

		try {
			parmIntValue = mode;
			dbHelper = application.getDbHelper();
			// The int mode is widened to long and turned into text by AppUtils.longToString, the
			// same way every numeric parameter in this class is passed.
			result = dbHelper.listCountries(new String[] {"00", "04", AppUtils.longToString(parmIntValue)});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static Province findProvinceByName(final TMApplication application, final String title) {
		Province result = null;
		DataSource dbHelper;

		try {
			dbHelper = application.getDbHelper();
			// The title goes to getProvinceByCode, so it must be whatever value that getter
			// matches on.
			result = dbHelper.getProvinceByCode(title);
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static List<Province> listProvinces(final TMApplication application, final int type) {
		List<Province> result = null;
		DataSource dbHelper;

		try {
			dbHelper = application.getDbHelper();
			result = dbHelper.listProvinces(new String[] {"06", "03"});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static Province findProvinceById(final TMApplication application, final long pid) {
		long parmId;
		Province result = null;
		DataSource dbHelper;
		List<Province> records;

		try {
			parmId = pid;
			dbHelper = application.getDbHelper();
			// The id lookup goes through the list query rather than a single-row getter, so two
			// rows with the same id would give null.
			records = dbHelper.listProvinces(new String[] {"00", "01", AppUtils.longToString(parmId)});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static List<ProvinceCell> listCells(final TMApplication application, final long mapId) {
		long parmId;
		List<ProvinceCell> result = null;
		DataSource dbHelper;

		try {
			parmId = mapId;
			dbHelper = application.getDbHelper();
			// Returns every cell the query finds for this map id; an empty list means the map has
			// none.
			result = dbHelper.listCells(new String[] {"00", "07", AppUtils.longToString(parmId)});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	/**
	 * Both the code and the map id go into the query. The result is null unless exactly one row
	 * matches.
	 */
	public static ProvinceCell findCellByCode(final TMApplication application,
											final String provinceCode, final long mapId) {
		String parmPriIso3;
		long parmGroupId;
		ProvinceCell result = null;
		DataSource dbHelper;
		List<ProvinceCell> records;

		try {
			parmPriIso3 = provinceCode;
			parmGroupId = mapId;
			dbHelper = application.getDbHelper();
			// The code comes before the map id in the parameter array. findCellByIds below uses
			// the same layout with a province id in the code's place.
			records = dbHelper.listCells(new String[] {"00", "06", parmPriIso3, AppUtils.longToString(parmGroupId)});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static ProvinceCell findCellByIds(final TMApplication application, final long provinceId, final long mapId) {
		long parmId;
		long parmGroupId;
		ProvinceCell result = null;
		DataSource dbHelper;
		List<ProvinceCell> records;

		try {
			parmId = provinceId;
			parmGroupId = mapId;
			dbHelper = application.getDbHelper();
			records = dbHelper.listCells(new String[] {"00", "05", AppUtils.longToString(parmId), AppUtils.longToString(parmGroupId)});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	/**
	 * Any exception from getCountryFlag gives null, so callers must handle a missing image.
	 */
	public static Bitmap loadBitmap(final TMApplication application, final long flagId, final int targetWidth,
									final int targetHeight, final boolean faithful) {
		Bitmap result = null;
		DataSource dbHelper;

		try {
			dbHelper = application.getDbHelper();
			// Width, height and the faithful flag are passed unchanged to getCountryFlag.
			result = dbHelper.getCountryFlag(flagId, targetWidth, targetHeight, faithful);
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static MapCountry findMapById(final TMApplication application, final long pid) {
		long parmId;
		MapCountry result = null;
		DataSource dbHelper;
		List<MapCountry> records;

		try {
			parmId = pid;
			dbHelper = application.getDbHelper();
			// Single-map lookup by id, with the same exactly-one-row rule as the other list-based
			// finders.
			records = dbHelper.listMapCountries(new String[] {"00", "01", AppUtils.longToString(parmId)});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static MapCountry findFirstMap(final TMApplication application) {
		MapCountry result = null;
		DataSource dbHelper;
		List<MapCountry> records;

		result = null;
		try {
			dbHelper = application.getDbHelper();
			// Any number of rows is accepted and the first one is kept. copyMap reads this row's
			// order value to give a new map its sequence.
			records = dbHelper.listMapCountries(new String[] {"06", "00"});
			if (records.size() > 0) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static MapCountry findMapByName(final TMApplication application, final String title) {
		String parmTitle;
		MapCountry result = null;
		DataSource dbHelper;

		try {
			parmTitle = title;
			dbHelper = application.getDbHelper();
			// copyMap uses the same getter to test whether a title is already taken.
			result = dbHelper.getMapCountryByCode(parmTitle);
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static MapCountry findMapByParent(final TMApplication application, final long pid) {
		long parmId;
		MapCountry result = null;
		DataSource dbHelper;
		List<MapCountry> records;

		try {
			parmId = pid;
			dbHelper = application.getDbHelper();
			// The parent id is the query's only parameter; null comes back when no map or several
			// maps match it.
			records = dbHelper.listMapCountries(new String[] {"00", "03", AppUtils.longToString(parmId)});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static List<MapCountry> listMaps(final TMApplication application) {
		List<MapCountry> result = null;
		DataSource dbHelper;

		try {
			dbHelper = application.getDbHelper();
			result = dbHelper.listMapCountries(new String[] {"00", "00"});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static List<MapCountryLink> listLinksByMap(final TMApplication application, final long pid) {
		long parmId;
		List<MapCountryLink> result = null;
		DataSource dbHelper;

		try {
			parmId = pid;
			dbHelper = application.getDbHelper();
			// Lists the links for one map id; an empty list means nothing is linked to it.
			result = dbHelper.listMapCountryLinks(new String[] {"00", "02", AppUtils.longToString(parmId)});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static MapCountryLink findLinkById(final TMApplication application, final long pid) {
		long parmId;
		MapCountryLink result = null;
		DataSource dbHelper;
		List<MapCountryLink> records;

		try {
			parmId = pid;
			dbHelper = application.getDbHelper();
			records = dbHelper.listMapCountryLinks(new String[] {"00", "01", AppUtils.longToString(parmId)});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static MapCountryLink findLinkByPair(final TMApplication application, final long mapId, final long countryId) {
		long parmIsoId;
		long parmGroupId;
		MapCountryLink result = null;
		DataSource dbHelper;
		List<MapCountryLink> records;

		try {
			parmIsoId = mapId;
			parmGroupId = countryId;
			dbHelper = application.getDbHelper();
			// Map id first, then country id. A non-null result shows that exactly one link exists
			// for this pair.
			records = dbHelper.listMapCountryLinks(new String[] {"00", "04", AppUtils.longToString(parmIsoId), AppUtils.longToString(parmGroupId)});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static long insertLink(final TMApplication application, final MapCountryLink record) {
		long result = 0;
		DataSource dbHelper;

		try {
			dbHelper = application.getDbHelper();
			// The value from saveMapCountryLink is returned as it is. Because 0 also stands for a
			// thrown exception, a caller cannot tell a real 0 from a failure.
			result = dbHelper.saveMapCountryLink(record);
		} catch (Exception e) {
			return 0;
		}
		return result;
	}

	/**
	 * Saves the cell (its new owner). Exceptions are dropped here, so the caller gets no sign that the save failed.
	 */
	public static void saveCell(final TMApplication application, final ProvinceCell record) {
		DataSource dbHelper;

		try {
			dbHelper = application.getDbHelper();
			dbHelper.saveCell(record);
		} catch (Exception e) {
			return;
		}
		return;
	}

	public static String removeLink(final TMApplication application, final MapCountryLink record) {
		String s = "";

		// A null record does nothing and returns the same value as a success; removeMap, resetMap,
		// copyMap and removeCountry behave the same way.
		if (record != null) {
			try {
				DataSource dbHelper = application.getDbHelper();
				dbHelper.deleteMapCountryLink(record);
			} catch (SQLiteException e) {
				s = e.getMessage();
			} catch (Exception e) {
				s = e.getMessage();
			}
		}
		return s;
	}

	public static String linkAllCountries(final TMApplication application, final long mapId) {
		DataSource dbHelper;
		String s = "";

		try {
			dbHelper = application.getDbHelper();
			// A single addMapCountryLinks statement keyed only on the map id.
			dbHelper.addMapCountryLinks(new String[] {"01", AppUtils.longToString(mapId)});
		} catch (SQLiteException e) {
			s = e.getMessage();
		} catch (Exception e) {
			s = e.getMessage();
		}
		return s;
	}

	public static String createCells(final TMApplication application, final long mapId) {
		DataSource dbHelper;
		String s = "";

		try {
			dbHelper = application.getDbHelper();
			// A single updateCells statement keyed on the map id. addMissingCells, moveCells and
			// moveCellsToLink call the same method with other leading codes and two ids.
			dbHelper.updateCells(new String[] {"01", AppUtils.longToString(mapId)});
		} catch (SQLiteException e) {
			s = e.getMessage();
		} catch (Exception e) {
			s = e.getMessage();
		}
		return s;
	}

	public static String removeMap(final TMApplication application, final MapCountry record) {
		String s = "";

		if (record != null) {
			try {
				DataSource dbHelper = application.getDbHelper();
				// Dependent rows are removed before the map row. Each call runs on its own: if
				// one throws, the earlier ones have already run and the later ones are skipped.
				dbHelper.deleteHi(new String[] {"01", AppUtils.longToString(record.getId())});
				dbHelper.deleteCells(new String[] {"01", AppUtils.longToString(record.getId())});
				dbHelper.deleteMapCountryLinks(new String[] {"01", AppUtils.longToString(record.getId())});
				dbHelper.deleteMapCountry(record);
			} catch (SQLiteException e) {
				s = e.getMessage();
			} catch (Exception e) {
				s = e.getMessage();
			}
		}
		return s;
	}

	public static String resetMap(final TMApplication application, final MapCountry record) {
		DataSource dbHelper;
		String s = "";

		if (record != null) {
			try {
				dbHelper = application.getDbHelper();
				// Entries are cleared and the status reset to 0 before saving. setRound changes
				// the caller's own record object.
				dbHelper.deleteHi(new String[] {"01", AppUtils.longToString(record.getId())});
				dbHelper.updateCells(new String[] {"04", AppUtils.longToString(record.getId())});
				record.setRound(0);
				// saveMapCountry receives the record after setRound, so the round value of 0 is
				// what gets stored.
				dbHelper.saveMapCountry(record);

			} catch (SQLiteException e) {
				s = e.getMessage();
			} catch (Exception e) {
				s = e.getMessage();
			}
		}
		return s;
	}

	public static String copyMap(final TMApplication application, final MapCountry record) {
		DataSource dbHelper;
		String markerTitle;
		MapCountry marker = null;
		long sequence;
		int numeration;
		boolean found;
		String s = "";

		if (record != null) {
			try {
				dbHelper = application.getDbHelper();
				// Titles are tried as the name plus numberSuffix(1), then 2, 3 and so on, until
				// getMapCountryByCode finds no map. With suffixes 1 and 2 already taken, the copy
				// gets suffix 3.
				markerTitle = record.getName() + AppUtils.numberSuffix(1);
				found = true;
				numeration = 1;
				// look for the first title that is not taken yet
				while (found) {
					marker = dbHelper.getMapCountryByCode(markerTitle);
					if (marker == null) {
						found = false;
					} else {
						numeration++;
						markerTitle = record.getName() + AppUtils.numberSuffix(numeration);
					}
				}
				// The new sequence is one more than that of the row findFirstMap returns, for
				// example 7 gives 8. With no maps it is 1.
				MapCountry first = DbUtils.findFirstMap(application);
				sequence = 1;
				if (first != null) {
					sequence = first.getOrder() + 1;
				}
				// The copy takes the source's type and mode, the current time and the computed
				// sequence. Its id and the last two arguments are 0.
				marker = new MapCountry(0, markerTitle, record.getType(), DateUtils.currentTimeMillis(),
										sequence, record.getMode(), 0, 0);
				// The new map id is needed by both statements below, so they can only run after
				// the save.
				long markerId = dbHelper.saveMapCountry(marker);
				// Both statements take the source map id first and the new map id second.
				dbHelper.addMapCountryLinks(new String[]{"02", AppUtils.longToString(record.getId()), AppUtils.longToString(markerId)});
				dbHelper.updateCells(new String[]{"09", AppUtils.longToString(record.getId()), AppUtils.longToString(markerId)});

			} catch (SQLiteException e) {
				s = e.getMessage();
			} catch (Exception e) {
				s = e.getMessage();
			}
		}
		return s;
	}

	public static List<ProvinceInfo> countCellsByCountry(final TMApplication application, final long mapId) {
		List<ProvinceInfo> result = null;
		DataSource dbHelper;

		try {
			dbHelper = application.getDbHelper();
			// Uses a four-digit leading code, like listCellAssignments, instead of the two-digit
			// codes used elsewhere; the map id is its only parameter.
			result = dbHelper.listProvinceInfos(new String[] {"1021", AppUtils.longToString(mapId)});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static String addMissingCells(final TMApplication application, final long mapId, final long linkId) {
		DataSource dbHelper;
		String s = "";

		try {
			dbHelper = application.getDbHelper();
			// Map id first, then link id.
			dbHelper.updateCells(new String[] {"03", AppUtils.longToString(mapId), AppUtils.longToString(linkId)});
		} catch (SQLiteException e) {
			s = e.getMessage();
		} catch (Exception e) {
			s = e.getMessage();
		}
		return s;
	}

	public static String moveCells(final TMApplication application, final long fromLinkId, final long toLinkId) {
		DataSource dbHelper;
		String s = "";

		try {
			dbHelper = application.getDbHelper();
			// Source link id first, target link id second, matching the parameter order.
			dbHelper.updateCells(new String[] {"11", AppUtils.longToString(fromLinkId), AppUtils.longToString(toLinkId)});
		} catch (SQLiteException e) {
			s = e.getMessage();
		} catch (Exception e) {
			s = e.getMessage();
		}
		return s;
	}

	public static String moveCellsToLink(final TMApplication application, final long mapId, final long linkId) {
		DataSource dbHelper;
		String s = "";

		try {
			dbHelper = application.getDbHelper();
			// The same argument layout as addMissingCells, map id then link id, but with a
			// different leading code.
			dbHelper.updateCells(new String[] {"02", AppUtils.longToString(mapId), AppUtils.longToString(linkId)});
		} catch (SQLiteException e) {
			s = e.getMessage();
		} catch (Exception e) {
			s = e.getMessage();
		}
		return s;
	}

	/**
	 * The update and the link deletion are keyed on the country id and run before the country row
	 * itself is deleted.
	 */
	public static String removeCountry(final TMApplication application, final Country record) {
		long parmRecordId;
		DataSource dbHelper;
		String s = "";

		if (record != null) {
			try {
				dbHelper = application.getDbHelper();
				parmRecordId = record.getId();
				// If deleteCountry throws, this cell update and the link removal below it have
				// already run and are not undone here.
				dbHelper.updateCells(new String[] {"10", AppUtils.longToString(parmRecordId)});
				dbHelper.deleteMapCountryLinks(new String[] {"02", AppUtils.longToString(parmRecordId)});
				dbHelper.deleteCountry(record);
			} catch (SQLiteException e) {
				s = e.getMessage();
			} catch (Exception e) {
				s = e.getMessage();
			}
		}
		return s;
	}

	public static List<ProvinceRow> listCellAssignments(final TMApplication application, final long mapId) {
		long parmId;
		List<ProvinceRow> result = null;
		DataSource dbHelper;

		try {
			parmId = mapId;
			dbHelper = application.getDbHelper();
			// Same four-digit code style as countCellsByCountry, but the rows are read through
			// listProvinceRecords into ProvinceRow objects.
			result = dbHelper.listProvinceRecords(new String[] {"1012", AppUtils.longToString(parmId)});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

}
