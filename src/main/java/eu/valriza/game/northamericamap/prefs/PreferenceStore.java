/*
 * Keeps the app's settings and UI state in the default SharedPreferences, under the public KEY_
 * strings, with typed getters and setters and a routine that seeds defaults. initDefaults writes
 * every key through putValue in one editor and a single commit. The int, long and float setters
 * only update keys that already exist, so those keys must be seeded first or the write is silently
 * dropped; setString writes in every case. Each public method reloads the default
 * SharedPreferences into the shared preferences field before use, and putValue relies on
 * initDefaults having set that field. Getters return zero or an empty string on a missing key or
 * on any exception instead of failing.
 */
package eu.valriza.game.northamericamap.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.DateUtils;

public class PreferenceStore {

    /**
     * Tells putValue which editor put method to call and which parser turns the string default
     * into that type, for example B_INT runs Integer.parseInt on "-1".
     */
    public enum ValueType {
        A_STR,
        B_INT,
        C_BOOL,
        D_LONG,
        E_FLOAT;
    }

    /**
     * Null until the first public call loads it; every public method assigns it again before
     * reading.
     */
    private SharedPreferences preferences;
    private Context context;

    /**
     * These strings are the stored key names, so changing a value leaves data saved under the old
     * name unreachable.
     */
    public static String KEY_LANGUAGE_LIST = "pref_d_lp_language_list";

    /**
     * The three scale keys are seeded as the string "0", so they must be read with getString;
     * getInt on them hits a ClassCastException, which is caught and gives 0.
     */
    public static String KEY_SCALE_FLAG = "pref_lp_m_scale_flag";

    public static String KEY_SCALE_PROVINCE_NAME = "pref_lp_m_scale_province_name";
    public static String KEY_SCALE_PROVINCE_BORDER = "pref_lp_m_scale_province_border";

    /**
     * Seeded as the string "10", not an int, so getInt on this key returns 0 through the same
     * caught ClassCastException.
     */
    public static String KEY_MAX_SAVED_HISTORY = "pref_lp_m_maximum_range_of_saved_history";

    /**
     * Of these six keys, the two ending in _FI are seeded with the current time in milliseconds
     * and the other four with 0; all are stored as longs.
     */
    public static String KEY_R_FI = "rfi";
    public static String KEY_R_LS = "rls";
    public static String KEY_R_LC = "rlc";
    public static String KEY_AA_FI = "aafi";
    public static String KEY_AA_LS = "aals";
    public static String KEY_AA_LC = "aalc";

    public static String KEY_ADMOB_LS = "admob_ls";

    public static String KEY_ADMOB_LAST_STATUS = "admob_laststatus";
    public static String KEY_ADMOB_LAST_STATUS_SECOND = "admob_laststatus_second";
    public static String KEY_ADMOB_LAST_STATUS_THIRD = "admob_laststatus_third";
    public static String KEY_ADMOB_BLS = "admob_bls";

    public static String KEY_LA = "la";

    public static String KEY_LIST_FILTERS = "non_pref_fragm_list_filters";

    public static String KEY_LIST_FILTER_TYPE = "non_pref_fragm_list_filter_type";

    // sample LIST
    public static String KEY_LIST_POSITION = "non_pref_fragm_list_position";
    public static String KEY_LIST_INDEX = "non_pref_fragm_list_index";
    public static String KEY_LIST_INDEX_UNIQUE = "non_pref_fragm_list_index_unique";
    public static String KEY_LIST_MAIN_SORT_TYPE = "non_pref_fragm_list_main_sort_type";

    // provinces LIST
    public static String KEY_PROVINCES_LIST_FILTERS = "non_pref_fragm_provinces_list_filters";
    public static String KEY_PROVINCES_LIST_FILTER_TYPE = "non_pref_fragm_provinces_list_filter_type";
    public static String KEY_PROVINCES_LIST_POSITION = "non_pref_fragm_provinces_list_position";
    public static String KEY_PROVINCES_LIST_INDEX = "non_pref_fragm_provinces_list_index";
    public static String KEY_PROVINCES_LIST_INDEX_UNIQUE = "non_pref_fragm_provinces_list_index_unique";
    public static String KEY_PROVINCES_LIST_MAIN_SORT_TYPE = "non_pref_fragm_provinces_list_main_sort_type";

    // maps LIST
    public static String KEY_MAPS_LIST_FILTERS = "non_pref_fragm_maps_list_filters";
    public static String KEY_MAPS_LIST_FILTER_TYPE = "non_pref_fragm_maps_list_filter_type";
    public static String KEY_MAPS_LIST_POSITION = "non_pref_fragm_maps_list_position";
    public static String KEY_MAPS_LIST_MAIN_SORT_TYPE = "non_pref_fragm_maps_list_main_sort_type";

    // map detail
    public static String KEY_MAP_DETAIL_ID = "non_pref_fragm_map_detail_id";
    public static String KEY_MAP_DETAIL_NAME = "non_pref_fragm_map_detail_name";
    public static String KEY_MAP_DETAIL_TYPE = "non_pref_fragm_map_detail_type";
    public static String KEY_MAP_DETAIL_MODE = "non_pref_fragm_map_detail_mode";
    public static String KEY_MAP_DETAIL_MULTI = "non_pref_fragm_map_detail_multi";

    // country detail
    public static String KEY_COUNTRY_DETAIL_ID = "non_pref_fragm_country_detail_id";
    public static String KEY_COUNTRY_DETAIL_CUSTOM_NAME = "non_pref_fragm_country_detail_custom_name";
    public static String KEY_COUNTRY_DETAIL_CUSTOM_CODE = "non_pref_fragm_country_detail_custom_code";
    public static String KEY_COUNTRY_DETAIL_CUSTOM_COLOR = "non_pref_fragm_country_detail_custom_color";
    public static String KEY_COUNTRY_DETAIL_PROVINCE_CENTRAL = "non_pref_fragm_country_detail_province_central";
    public static String KEY_COUNTRY_DETAIL_COUNTRY_CENTRAL = "non_pref_fragm_country_detail_country_central";
    public static String KEY_COUNTRY_DETAIL_CUSTOM_FLAG = "non_pref_fragm_country_detail_custom_flag";

    // province detail
    public static String KEY_PROVINCE_DETAIL_ID = "non_pref_fragm_provincy_detail_id";
    public static String KEY_PROVINCE_DETAIL_CUSTOM_NAME = "non_pref_fragm_provincy_detail_custom_name";

    // menu
    public static String KEY_FRAGMENT_ACTUAL = "non_pref_i_fragment_actual";
    public static String KEY_FRAGMENT_LAST = "non_pref_i_fragment_last";
    public static String KEY_FRAGMENT_MODE = "non_pref_i_fragment_mode";
    public static String KEY_FRAGMENT_ID_PARENT = "non_pref_i_fragment_id_parent";

    public static String KEY_MAP_START_MODE = "non_pref_fragm_map_start_mode";

    public static String KEY_MAP_COUNTRY_ACTUAL = "non_pref_fragm_map_country_actual";
    public static String KEY_MAP_PROVINCE_ACTUAL = "non_pref_fragm_map_province_actual";
    public static String KEY_MAP_ID_USER_ACTUAL = "non_pref_fragm_map_id_user_actual";
    public static String KEY_MAP_STATUS_MAP_ACTUAL = "non_pref_fragm_map_status_map_actual";
    public static String KEY_MAP_CONFIGURE_MAP_SET_TYPE_ACTUAL = "non_pref_fragm_map_configure_map_set_type_actual";
    public static String KEY_MAP_COUNTRY_CODE = "non_pref_fragm_map_country_code";

    public static String KEY_MAP_POLYGON_SELECTED_STATUS = "non_pref_fragm_map_polygon_selected_status";
    public static String KEY_MAP_TOTAL_X = "non_pref_fragm_map_total_x";
    public static String KEY_MAP_TOTAL_Y = "non_pref_fragm_map_total_y";
    public static String KEY_MAP_SCALE = "non_pref_fragm_map_scale";
    public static String KEY_MAP_CENTER_X = "non_pref_fragm_map_center_x";
    public static String KEY_MAP_CENTER_Y = "non_pref_fragm_map_center_y";

    public static String KEY_MAP_ID_MAP = "non_pref_fragm_map_id_map";
    public static String KEY_MAP_MODE_MAP_SHOW = "non_pref_fragm_map_mode_map_show";
    public static String KEY_MAP_MODE_FLAG_SHOW = "non_pref_fragm_map_mode_flag_show";

    public static String KEY_TEST_AD = "non_pref_test_ad";

    public static String KEY_DATABASE_DATA_VERSION = "non_pref_fragm_database_data_version";

    /**
     * Only the context is kept here; nothing is read from storage until a getter, setter or
     * initDefaults runs.
     */
    public PreferenceStore(Context context) {
        this.context = context;
    }

    /**
     * Requires this.preferences to be loaded already; only initDefaults calls it, after assigning
     * that field.
     */
    private void putValue(
            SharedPreferences.Editor editor,
            String key,
            String defValue,
            ValueType valueType,
            boolean onlyActual) {
        // Only two of the four cases write: a missing key with onlyActual false is seeded, and an
        // existing key with onlyActual true is reset to its default. So a true call never creates
        // a key, and a false call never overwrites one.
        if ((!preferences.contains(key) && onlyActual==false)
                || (preferences.contains(key) && onlyActual==true) ) {
            if (valueType == ValueType.A_STR) {
                editor.putString(key, defValue);
            }
            else if (valueType==ValueType.B_INT) {
                // A default that does not parse for its type, such as "" with B_INT, throws
                // NumberFormatException here; initDefaults then catches it and skips its commit,
                // losing every pending write.
                editor.putInt(key, Integer.parseInt(defValue));
            }
            else if (valueType==ValueType.C_BOOL) {
                editor.putBoolean(key, Boolean.parseBoolean(defValue));
            }
            else if (valueType==ValueType.D_LONG) {
                editor.putLong(key, Long.parseLong(defValue));
            }
            else if (valueType==ValueType.E_FLOAT) {
                editor.putFloat(key, Float.parseFloat(defValue));
            }
        }
    }

    /**
     * A missing key gives 0f, and so does a key holding another type, because the
     * ClassCastException is caught; callers cannot tell a stored 0 from an absent key.
     */
    public float getFloat(String key) {
        float result = 0f;
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences.contains(key)) {
                result = preferences.getFloat(key, 0f);
            }
        } catch (Exception ex) {
            result = 0f;
        }
        return result;
    }

    /**
     * Same pattern as getFloat: 0 for a missing key, a wrong stored type or any other exception.
     */
    public int getInt(String key) {
        int result = 0;
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences.contains(key)) {
                result = preferences.getInt(key, 0);
            }
        } catch (Exception ex) {
            result = 0;
        }
        return result;
    }

    /**
     * Same pattern as getFloat, returning 0L when the key is missing or unreadable.
     */
    public long getLong(String key) {
        long result = 0L;
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences.contains(key)) {
                result = preferences.getLong(key, 0L);
            }
        } catch (Exception ex) {
            result = 0;
        }
        return result;
    }

    /**
     * defValue only reaches the library call when the key exists, so a missing key returns ""
     * rather than defValue.
     */
    public String getString(String key, String defValue) {
        String result = "";
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences.contains(key)) {
                result = preferences.getString(key, defValue);
            }
        } catch (Exception ex) {
            result = "";
        }
        return result;
    }

    /**
     * With false, it seeds only the keys that are still missing, which suits a first run, and
     * keeps values that are already stored. With true, it skips the first block and resets every
     * later key that already exists back to its default, leaving missing keys missing.
     */
    public void initDefaults(boolean onlyActual) {
        try {
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = this.preferences.edit();
            // This block runs only when onlyActual is false, so the calls inside that pass
            // onlyActual are passing false as well.
            if (onlyActual == false) {
                putValue(editor, KEY_LANGUAGE_LIST, "#", ValueType.A_STR, false);

                // The time is turned into a string only because putValue takes string defaults,
                // then parsed back to a long; since the key is written only while missing, the
                // first-run timestamp is kept on later calls.
                putValue(editor, KEY_R_FI, AppUtils.longToString(DateUtils.currentTimeMillis()), ValueType.D_LONG, false);
                putValue(editor, KEY_R_LS, "0", ValueType.D_LONG, false);
                putValue(editor, KEY_R_LC, "0", ValueType.D_LONG, false);

                putValue(editor, KEY_AA_FI, AppUtils.longToString(DateUtils.currentTimeMillis()), ValueType.D_LONG, false);
                putValue(editor, KEY_AA_LC, "0", ValueType.D_LONG, false);
                putValue(editor, KEY_AA_LS, "0", ValueType.D_LONG, false);

                putValue(editor, KEY_ADMOB_LS, "0", ValueType.D_LONG, onlyActual);
                putValue(editor, KEY_ADMOB_BLS, "0", ValueType.B_INT, onlyActual);
                putValue(editor, KEY_ADMOB_LAST_STATUS, "", ValueType.A_STR, onlyActual);
                putValue(editor, KEY_ADMOB_LAST_STATUS_SECOND, "", ValueType.A_STR, onlyActual);
                putValue(editor, KEY_ADMOB_LAST_STATUS_THIRD, "", ValueType.A_STR, onlyActual);
                putValue(editor, KEY_LA, "", ValueType.A_STR, false);
            }
            // sample LIST
            putValue(editor, KEY_LIST_FILTERS, "", ValueType.A_STR, onlyActual);
            putValue(editor, KEY_LIST_FILTER_TYPE, "", ValueType.A_STR, onlyActual);
            // List positions and indexes default to -1, while detail ids and menu values below
            // default to 0.
            putValue(editor, KEY_LIST_POSITION, "-1", ValueType.B_INT, onlyActual);
            putValue(editor, KEY_LIST_INDEX, "-1", ValueType.B_INT, onlyActual);
            putValue(editor, KEY_LIST_INDEX_UNIQUE, "-1", ValueType.B_INT, onlyActual);
            putValue(editor, KEY_LIST_MAIN_SORT_TYPE, "", ValueType.A_STR, onlyActual);
            // provinces LIST
            putValue(editor, KEY_PROVINCES_LIST_FILTERS, "", ValueType.A_STR, onlyActual);
            putValue(editor, KEY_PROVINCES_LIST_FILTER_TYPE, "", ValueType.A_STR, onlyActual);
            putValue(editor, KEY_PROVINCES_LIST_POSITION, "-1", ValueType.B_INT, onlyActual);
            putValue(editor, KEY_PROVINCES_LIST_INDEX, "-1", ValueType.B_INT, onlyActual);
            putValue(editor, KEY_PROVINCES_LIST_INDEX_UNIQUE, "-1", ValueType.B_INT, onlyActual);
            putValue(editor, KEY_PROVINCES_LIST_MAIN_SORT_TYPE, "", ValueType.A_STR, onlyActual);

            // maps LIST
            putValue(editor, KEY_MAPS_LIST_FILTERS, "", ValueType.A_STR, onlyActual);
            putValue(editor, KEY_MAPS_LIST_FILTER_TYPE, "", ValueType.A_STR, onlyActual);
            putValue(editor, KEY_MAPS_LIST_POSITION, "-1", ValueType.B_INT, onlyActual);
            putValue(editor, KEY_MAPS_LIST_MAIN_SORT_TYPE, "", ValueType.A_STR, onlyActual);
            // map detail
            putValue(editor, KEY_MAP_DETAIL_ID, "0", ValueType.D_LONG, onlyActual);
            putValue(editor, KEY_MAP_DETAIL_NAME, "", ValueType.A_STR, onlyActual);
            putValue(editor, KEY_MAP_DETAIL_TYPE, "0", ValueType.B_INT, onlyActual);
            putValue(editor, KEY_MAP_DETAIL_MODE, "0", ValueType.B_INT, onlyActual);
            putValue(editor, KEY_MAP_DETAIL_MULTI, "", ValueType.A_STR, onlyActual);
            // country detail
            putValue(editor, KEY_COUNTRY_DETAIL_ID, "0", ValueType.D_LONG, onlyActual);
            putValue(editor, KEY_COUNTRY_DETAIL_CUSTOM_NAME, "", ValueType.A_STR, onlyActual);
            putValue(editor, KEY_COUNTRY_DETAIL_CUSTOM_CODE, "", ValueType.A_STR, onlyActual);
            putValue(editor, KEY_COUNTRY_DETAIL_CUSTOM_COLOR, "", ValueType.A_STR, onlyActual);
            putValue(editor, KEY_COUNTRY_DETAIL_PROVINCE_CENTRAL, "0", ValueType.D_LONG, onlyActual);
            putValue(editor, KEY_COUNTRY_DETAIL_COUNTRY_CENTRAL, "0", ValueType.D_LONG, onlyActual);
            putValue(editor, KEY_COUNTRY_DETAIL_CUSTOM_FLAG, "", ValueType.A_STR, onlyActual);
            // province detail
            putValue(editor, KEY_PROVINCE_DETAIL_ID, "0", ValueType.D_LONG, onlyActual);
            putValue(editor, KEY_PROVINCE_DETAIL_CUSTOM_NAME, "", ValueType.A_STR, onlyActual);
            // menu
            putValue(editor, KEY_FRAGMENT_ACTUAL, "0", ValueType.B_INT, onlyActual);
            putValue(editor, KEY_FRAGMENT_LAST, "0", ValueType.B_INT, onlyActual);
            putValue(editor, KEY_FRAGMENT_MODE, "0", ValueType.B_INT, onlyActual);
            putValue(editor, KEY_FRAGMENT_ID_PARENT, "0", ValueType.D_LONG, onlyActual);
            // map start
            putValue(editor, KEY_MAP_START_MODE, "-1", ValueType.B_INT, onlyActual);
            // map
            putValue(editor, KEY_MAP_COUNTRY_ACTUAL, "-1", ValueType.D_LONG, onlyActual);
            putValue(editor, KEY_MAP_PROVINCE_ACTUAL, "-1", ValueType.D_LONG, onlyActual);
            putValue(editor, KEY_MAP_ID_USER_ACTUAL, "-1", ValueType.B_INT, onlyActual);
            putValue(editor, KEY_MAP_STATUS_MAP_ACTUAL, "0", ValueType.B_INT, onlyActual);
            putValue(editor, KEY_MAP_CONFIGURE_MAP_SET_TYPE_ACTUAL, "-1", ValueType.B_INT, onlyActual);
            putValue(editor, KEY_MAP_COUNTRY_CODE, "", ValueType.A_STR, onlyActual);

            putValue(editor, KEY_MAP_POLYGON_SELECTED_STATUS, "0", ValueType.B_INT, onlyActual);
            // Map offsets and centres default to 0 and KEY_MAP_SCALE to 1, all stored as floats,
            // so they must be read with getFloat.
            putValue(editor, KEY_MAP_TOTAL_X, "0", ValueType.E_FLOAT, onlyActual);
            putValue(editor, KEY_MAP_TOTAL_Y, "0", ValueType.E_FLOAT, onlyActual);
            putValue(editor, KEY_MAP_SCALE, "1", ValueType.E_FLOAT, onlyActual);
            putValue(editor, KEY_MAP_CENTER_X, "0", ValueType.E_FLOAT, onlyActual);
            putValue(editor, KEY_MAP_CENTER_Y, "0", ValueType.E_FLOAT, onlyActual);

            putValue(editor, KEY_MAP_ID_MAP, "0", ValueType.D_LONG, onlyActual);
            putValue(editor, KEY_MAP_MODE_MAP_SHOW, "-1", ValueType.B_INT, onlyActual);
            putValue(editor, KEY_MAP_MODE_FLAG_SHOW, "-1", ValueType.B_INT, onlyActual);

            // application data version
            putValue(editor, KEY_DATABASE_DATA_VERSION, "0", ValueType.B_INT, onlyActual);

            putValue(editor, KEY_SCALE_FLAG, "0", ValueType.A_STR, onlyActual);
            putValue(editor, KEY_SCALE_PROVINCE_NAME, "0", ValueType.A_STR, onlyActual);
            putValue(editor, KEY_SCALE_PROVINCE_BORDER, "0", ValueType.A_STR, onlyActual);

            putValue(editor, KEY_MAX_SAVED_HISTORY, "10", ValueType.A_STR, onlyActual);

            putValue(editor, KEY_TEST_AD, "", ValueType.A_STR, onlyActual);

            // commit writes every staged value in one synchronous step; if any putValue above
            // threw, this line is skipped and nothing is saved.
            editor.commit();
        } catch (Exception ex) {

        }
    }

    /**
     * Writes only when the key already exists, so for a key that was never seeded the value is
     * dropped without notice.
     */
    public void setFloat(String key, float value) {
        try {
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences.contains(key)) {
                SharedPreferences.Editor editor = this.preferences.edit();
                editor.putFloat(key, value);
                editor.commit();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Same rule as setFloat: a missing key is not created.
     */
    public void setInt(String key, int value) {
        try {
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences.contains(key)) {
                SharedPreferences.Editor editor = this.preferences.edit();
                editor.putInt(key, value);
                editor.commit();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Same rule as setFloat: a missing key is not created.
     */
    public void setLong(String key, long value) {
        try {
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences.contains(key)) {
                SharedPreferences.Editor editor = this.preferences.edit();
                editor.putLong(key, value);
                editor.commit();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Unlike the other setters, this one has no contains check, so it creates the key when it is
     * absent.
     */
    public void setString(String key, String value) {
        try {
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception ex) {

        }
    }

}
