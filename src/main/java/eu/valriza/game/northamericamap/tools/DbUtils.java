package eu.valriza.game.northamericamap.tools;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;

import eu.valriza.game.northamericamap.database.Country;
import eu.valriza.game.northamericamap.database.CountryDetail;
import eu.valriza.game.northamericamap.database.MapCountry;
import eu.valriza.game.northamericamap.database.MapCountry2;
import eu.valriza.game.northamericamap.database.Province;
import eu.valriza.game.northamericamap.database.ProvinceInfo;
import eu.valriza.game.northamericamap.database.ProvinceRow;
import eu.valriza.game.northamericamap.database.Configuration2;

import java.io.File;
import java.util.List;

/**
 * Static wrappers around the application's DbHelper. Finders and listers return null on any
 * exception, so a failed query looks the same as no match. insertPoint returns 0 on failure. The
 * write operations return the exception message, or "" on success.
 */
public class DbUtils {

	/**
	 * This only checks that a file with this name exists in the app's database folder. It does not
	 * open the file or look at its contents.
	 */
	public static boolean databaseExists(final Context context) {
		File dbFile = context.getDatabasePath("northamericadb");

		return dbFile.exists();
	}

	public static Configuration2 findConfigurationByName(final TMApplication application, final String title) {
		Configuration2 result = null;
		DbHelper dbHelper;

		try {
			dbHelper = application.getDbHelper();
			result = dbHelper.findConfiguration(title);
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static Country findGroupByTitle(final TMApplication application, final String groupTitle) {
		Country result = null;
		DbHelper dbHelper;

		try {
			dbHelper = application.getDbHelper();
			result = dbHelper.findCountryByTitle(groupTitle);
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static Country findGroupById(final TMApplication application, final long groupId) {
		Country result = null;
		DbHelper dbHelper;

		try {
			dbHelper = application.getDbHelper();
			result = dbHelper.findCountryById(groupId);
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	/**
	 * A group is returned only when the query yields exactly one row. Zero rows and several rows
	 * both give null.
	 */
	public static Country findGroupByValue(final TMApplication application, final String title) {
		String parmValue;
		Country result = null;
		DbHelper dbHelper;
		List<Country> records;

		try {
			parmValue = title;
			dbHelper = application.getDbHelper();
			records = dbHelper.queryCountries(new String[] {"00", "05", parmValue});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static Country findGroupByKey(final TMApplication application, final String title) {
		String parmValue;
		Country result = null;
		DbHelper dbHelper;
		List<Country> records;

		try {
			parmValue = title;
			dbHelper = application.getDbHelper();
			records = dbHelper.queryCountries(new String[] {"00", "06", parmValue});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	/**
	 * This returns null unless the query yields exactly one row.
	 */
	public static Country findSingleGroup(final TMApplication application) {
		Country result = null;
		DbHelper dbHelper;
		List<Country> records;

		try {
			dbHelper = application.getDbHelper();
			records = dbHelper.queryCountries(new String[] {"05", "00"});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static List<Country> listGroups(final TMApplication application) {
		List<Country> result = null;
		DbHelper dbHelper;

		try {
			dbHelper = application.getDbHelper();
			result = dbHelper.queryCountries(new String[] {"00", "00"});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static List<Country> listAllGroups(final TMApplication application) {
		List<Country> result = null;
		DbHelper dbHelper;

		try {
			dbHelper = application.getDbHelper();
			result = dbHelper.queryCountries(new String[] {"00", "08"});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static List<Country> listGroupsByType(final TMApplication application, final int tagValue) {
		int parmIntValue;
		List<Country> result = null;
		DbHelper dbHelper;

		try {
			parmIntValue = tagValue;
			dbHelper = application.getDbHelper();
			// The int is widened to long and passed to the query as text.
			result = dbHelper.queryCountries(new String[] {"00", "04", AppUtils.longToString(parmIntValue)});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static Province findProvinceByName(final TMApplication application, final String title) {
		Province result = null;
		DbHelper dbHelper;

		try {
			dbHelper = application.getDbHelper();
			result = dbHelper.findProvince(title);
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static List<Province> listProvinces(final TMApplication application, final int type) {
		List<Province> result = null;
		DbHelper dbHelper;

		try {
			dbHelper = application.getDbHelper();
			result = dbHelper.queryProvinces(new String[] {"06", "03"});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static Province findProvinceById(final TMApplication application, final long pid) {
		long parmId;
		Province result = null;
		DbHelper dbHelper;
		List<Province> records;

		try {
			parmId = pid;
			dbHelper = application.getDbHelper();
			records = dbHelper.queryProvinces(new String[] {"00", "01", AppUtils.longToString(parmId)});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static List<CountryDetail> listCountryDetails(final TMApplication application, final long pid) {
		long parmId;
		List<CountryDetail> result = null;
		DbHelper dbHelper;

		try {
			parmId = pid;
			dbHelper = application.getDbHelper();
			result = dbHelper.queryCountryDetails(new String[] {"00", "07", AppUtils.longToString(parmId)});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	/**
	 * Both the code and the group id go into the query. The result is null unless exactly one row
	 * matches.
	 */
	public static CountryDetail findCountryDetailByName(final TMApplication application,
											final String priIso3, final long groupId) {
		String parmPriIso3;
		long parmGroupId;
		CountryDetail result = null;
		DbHelper dbHelper;
		List<CountryDetail> records;

		try {
			parmPriIso3 = priIso3;
			parmGroupId = groupId;
			dbHelper = application.getDbHelper();
			records = dbHelper.queryCountryDetails(new String[] {"00", "06", parmPriIso3, AppUtils.longToString(parmGroupId)});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static CountryDetail findCountryDetailByIds(final TMApplication application, final long pid, final long groupId) {
		long parmId;
		long parmGroupId;
		CountryDetail result = null;
		DbHelper dbHelper;
		List<CountryDetail> records;

		try {
			parmId = pid;
			parmGroupId = groupId;
			dbHelper = application.getDbHelper();
			records = dbHelper.queryCountryDetails(new String[] {"00", "05", AppUtils.longToString(parmId), AppUtils.longToString(parmGroupId)});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	/**
	 * Any exception from DbHelper.loadBitmap gives null, so callers must handle a missing image.
	 */
	public static Bitmap loadBitmap(final TMApplication application, final long flagId, final int targetWidth,
									final int targetHeight, final boolean faithful) {
		Bitmap result = null;
		DbHelper dbHelper;

		try {
			dbHelper = application.getDbHelper();
			result = dbHelper.loadBitmap(flagId, targetWidth, targetHeight, faithful);
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static MapCountry findMarkerById(final TMApplication application, final long pid) {
		long parmId;
		MapCountry result = null;
		DbHelper dbHelper;
		List<MapCountry> records;

		try {
			parmId = pid;
			dbHelper = application.getDbHelper();
			records = dbHelper.queryMarkers(new String[] {"00", "01", AppUtils.longToString(parmId)});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	/**
	 * Unlike the other finders, this does not require a single match. It takes the first row, and
	 * gives null only when the list is empty.
	 */
	public static MapCountry findFirstMarker(final TMApplication application) {
		MapCountry result = null;
		DbHelper dbHelper;
		List<MapCountry> records;

		result = null;
		try {
			dbHelper = application.getDbHelper();
			records = dbHelper.queryMarkers(new String[] {"06", "00"});
			if (records.size() > 0) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static MapCountry findMarkerByName(final TMApplication application, final String title) {
		String parmTitle;
		MapCountry result = null;
		DbHelper dbHelper;

		try {
			parmTitle = title;
			dbHelper = application.getDbHelper();
			result = dbHelper.findMarkerByTitle(parmTitle);
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static MapCountry findMarkerByParent(final TMApplication application, final long pid) {
		long parmId;
		MapCountry result = null;
		DbHelper dbHelper;
		List<MapCountry> records;

		try {
			parmId = pid;
			dbHelper = application.getDbHelper();
			records = dbHelper.queryMarkers(new String[] {"00", "03", AppUtils.longToString(parmId)});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static List<MapCountry> listMarkers(final TMApplication application) {
		List<MapCountry> result = null;
		DbHelper dbHelper;

		try {
			dbHelper = application.getDbHelper();
			result = dbHelper.queryMarkers(new String[] {"00", "00"});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static List<MapCountry2> listPointsByOwner(final TMApplication application, final long pid) {
		long parmId;
		List<MapCountry2> result = null;
		DbHelper dbHelper;

		try {
			parmId = pid;
			dbHelper = application.getDbHelper();
			result = dbHelper.queryPoints(new String[] {"00", "02", AppUtils.longToString(parmId)});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static MapCountry2 findPointById(final TMApplication application, final long pid) {
		long parmId;
		MapCountry2 result = null;
		DbHelper dbHelper;
		List<MapCountry2> records;

		try {
			parmId = pid;
			dbHelper = application.getDbHelper();
			records = dbHelper.queryPoints(new String[] {"00", "01", AppUtils.longToString(parmId)});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static MapCountry2 findPointByPair(final TMApplication application, final long isoId, final long groupId) {
		long parmIsoId;
		long parmGroupId;
		MapCountry2 result = null;
		DbHelper dbHelper;
		List<MapCountry2> records;

		try {
			parmIsoId = isoId;
			parmGroupId = groupId;
			dbHelper = application.getDbHelper();
			records = dbHelper.queryPoints(new String[] {"00", "04", AppUtils.longToString(parmIsoId), AppUtils.longToString(parmGroupId)});
			if (records.size() == 1) {
				result = records.get(0);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	/**
	 * A result of 0 means the insert threw, so callers treat 0 as no row inserted.
	 */
	public static long insertPoint(final TMApplication application, final MapCountry2 record) {
		long result = 0;
		DbHelper dbHelper;

		try {
			dbHelper = application.getDbHelper();
			result = dbHelper.insertPoint(record);
		} catch (Exception e) {
			return 0;
		}
		return result;
	}

	/**
	 * Exceptions are dropped here, so the caller gets no sign that the delete failed.
	 */
	public static void deleteShape(final TMApplication application, final CountryDetail record) {
		DbHelper dbHelper;

		try {
			dbHelper = application.getDbHelper();
			dbHelper.deleteCountryDetail(record);
		} catch (Exception e) {
			return;
		}
		return;
	}

	/**
	 * A null record does nothing and returns "". An exception without a message leaves null in s,
	 * so failure can show as null as well as non-empty text.
	 */
	public static String removePoint(final TMApplication application, final MapCountry2 record) {
		String s = "";

		if (record != null) {
			try {
				DbHelper dbHelper = application.getDbHelper();
				dbHelper.deletePoint(record);
			} catch (SQLiteException e) {
				s = e.getMessage();
			} catch (Exception e) {
				s = e.getMessage();
			}
		}
		return s;
	}

	public static String updateRecord(final TMApplication application, final long pid) {
		DbHelper dbHelper;
		String s = "";

		try {
			dbHelper = application.getDbHelper();
			dbHelper.executeStatement(new String[] {"01", AppUtils.longToString(pid)});
		} catch (SQLiteException e) {
			s = e.getMessage();
		} catch (Exception e) {
			s = e.getMessage();
		}
		return s;
	}

	public static String deleteRecord(final TMApplication application, final long pid) {
		DbHelper dbHelper;
		String s = "";

		try {
			dbHelper = application.getDbHelper();
			dbHelper.executeUpdate(new String[] {"01", AppUtils.longToString(pid)});
		} catch (SQLiteException e) {
			s = e.getMessage();
		} catch (Exception e) {
			s = e.getMessage();
		}
		return s;
	}

	public static String removeMarker(final TMApplication application, final MapCountry record) {
		String s = "";

		if (record != null) {
			try {
				DbHelper dbHelper = application.getDbHelper();
				// Dependent rows are removed before the marker row. Each call runs on its own: if
				// one throws, the earlier ones have already run and the later ones are skipped.
				dbHelper.deleteMarkerEntries(new String[] {"01", AppUtils.longToString(record.getId())});
				dbHelper.deleteMarkerItems(new String[] {"01", AppUtils.longToString(record.getId())});
				dbHelper.deleteLinks(new String[] {"01", AppUtils.longToString(record.getId())});
				dbHelper.deleteMarker(record);
			} catch (SQLiteException e) {
				s = e.getMessage();
			} catch (Exception e) {
				s = e.getMessage();
			}
		}
		return s;
	}

	public static String saveMarker(final TMApplication application, final MapCountry record) {
		DbHelper dbHelper;
		String s = "";

		if (record != null) {
			try {
				dbHelper = application.getDbHelper();
				// Entries are cleared and the status reset to 0 before saving. setStatus changes
				// the caller's own record object.
				dbHelper.deleteMarkerEntries(new String[] {"01", AppUtils.longToString(record.getId())});
				dbHelper.executeUpdate(new String[] {"04", AppUtils.longToString(record.getId())});
				record.setStatus(0);
				dbHelper.saveMarker(record);

			} catch (SQLiteException e) {
				s = e.getMessage();
			} catch (Exception e) {
				s = e.getMessage();
			}
		}
		return s;
	}

	public static String createMarker(final TMApplication application, final MapCountry record) {
		DbHelper dbHelper;
		String markerTitle;
		MapCountry marker = null;
		long sequence;
		int numeration;
		boolean found;
		String s = "";

		if (record != null) {
			try {
				dbHelper = application.getDbHelper();
				// Numbering starts at 1, so even the first copy gets a suffix. The loop tries 1,
				// 2, 3 and so on; if the titles with suffixes 1 and 2 exist, suffix 3 is used.
				markerTitle = record.getTitle() + AppUtils.numberSuffix(1);
				found = true;
				numeration = 1;
				// look for the first title that is not taken yet
				while (found) {
					marker = dbHelper.findMarkerByTitle(markerTitle);
					if (marker == null) {
						found = false;
					} else {
						numeration++;
						markerTitle = record.getTitle() + AppUtils.numberSuffix(numeration);
					}
				}
				// The new sequence is one more than that of the row findFirstMarker returns, for
				// example 7 gives 8. With no markers it is 1.
				MapCountry first = DbUtils.findFirstMarker(application);
				sequence = 1;
				if (first != null) {
					sequence = first.getSequence() + 1;
				}
				marker = new MapCountry(0, markerTitle, record.getDetails(), DateUtils.currentTimeMillis(),
										sequence, record.getCategory(), 0, 0);
				// The new marker id is needed by both statements below, so they can only run after
				// the save.
				long markerId = dbHelper.saveMarker(marker);
				dbHelper.executeStatement(new String[]{"02", AppUtils.longToString(record.getId()), AppUtils.longToString(markerId)});
				dbHelper.executeUpdate(new String[]{"09", AppUtils.longToString(record.getId()), AppUtils.longToString(markerId)});

			} catch (SQLiteException e) {
				s = e.getMessage();
			} catch (Exception e) {
				s = e.getMessage();
			}
		}
		return s;
	}

	public static List<ProvinceInfo> listTags(final TMApplication application, final long countryId) {
		List<ProvinceInfo> result = null;
		DbHelper dbHelper;

		try {
			dbHelper = application.getDbHelper();
			result = dbHelper.queryProvinceInfos(new String[] {"1021", AppUtils.longToString(countryId)});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static String deleteByPair(final TMApplication application, final long firstId, final long secondId) {
		DbHelper dbHelper;
		String s = "";

		try {
			dbHelper = application.getDbHelper();
			dbHelper.executeUpdate(new String[] {"03", AppUtils.longToString(firstId), AppUtils.longToString(secondId)});
		} catch (SQLiteException e) {
			s = e.getMessage();
		} catch (Exception e) {
			s = e.getMessage();
		}
		return s;
	}

	public static String updateByPair(final TMApplication application, final long firstId, final long secondId) {
		DbHelper dbHelper;
		String s = "";

		try {
			dbHelper = application.getDbHelper();
			dbHelper.executeUpdate(new String[] {"11", AppUtils.longToString(firstId), AppUtils.longToString(secondId)});
		} catch (SQLiteException e) {
			s = e.getMessage();
		} catch (Exception e) {
			s = e.getMessage();
		}
		return s;
	}

	public static String removeByPair(final TMApplication application, final long firstId, final long secondId) {
		DbHelper dbHelper;
		String s = "";

		try {
			dbHelper = application.getDbHelper();
			dbHelper.executeUpdate(new String[] {"02", AppUtils.longToString(firstId), AppUtils.longToString(secondId)});
		} catch (SQLiteException e) {
			s = e.getMessage();
		} catch (Exception e) {
			s = e.getMessage();
		}
		return s;
	}

	/**
	 * The update and the link deletion are keyed on the group id and run before the group row
	 * itself is deleted.
	 */
	public static String removeGroup(final TMApplication application, final Country record) {
		long parmRecordId;
		DbHelper dbHelper;
		String s = "";

		if (record != null) {
			try {
				dbHelper = application.getDbHelper();
				parmRecordId = record.getId();
				dbHelper.executeUpdate(new String[] {"10", AppUtils.longToString(parmRecordId)});
				dbHelper.deleteLinks(new String[] {"02", AppUtils.longToString(parmRecordId)});
				dbHelper.deleteCountry(record);
			} catch (SQLiteException e) {
				s = e.getMessage();
			} catch (Exception e) {
				s = e.getMessage();
			}
		}
		return s;
	}

	public static List<ProvinceRow> listNotes(final TMApplication application, final long jid) {
		long parmId;
		List<ProvinceRow> result = null;
		DbHelper dbHelper;

		try {
			parmId = jid;
			dbHelper = application.getDbHelper();
			result = dbHelper.queryProvinceRows(new String[] {"1012", AppUtils.longToString(parmId)});
		} catch (Exception e) {
			return null;
		}
		return result;
	}

}
