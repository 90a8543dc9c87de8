/*
 * Maps Country objects to the co table through a SQLiteDatabase owned by the caller. Every read
 * goes through queryCountries, which builds one select from a three-element code array;
 * findCountryByCode, findCountryById and listCountries only wrap it. Inserts reuse one statement
 * compiled in the constructor, while updates use ContentValues, and update and delete both key on
 * _id. loadFlagBitmap decodes the stored flag blob in two passes, reading the size first and the
 * pixels second. autoId is fixed at construction and decides whether inserts carry an explicit
 * _id.
 */
package eu.valriza.game.northamericamap.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

import eu.valriza.game.northamericamap.tools.AppUtils;

public class CountryDao {

    /**
     * True leaves _id out of the insert so the database assigns it, and false makes insertCountry
     * bind Country.getId() as the first value.
     */
    private boolean autoId;

    /**
     * Compiled once and shared by every insertCountry call on this instance; each call clears the
     * old bindings before binding new ones.
     */
    private SQLiteStatement insertStatement;
    private SQLiteDatabase database;

    public CountryDao(SQLiteDatabase database) {
        // Defaults to database-assigned ids.
        this(database, true);
    }

    public CountryDao(SQLiteDatabase database, boolean autoId) {
        this.database = database;
        this.autoId = autoId;
        // The column lists here must keep the same order as the bind calls in insertCountry: 17
        // placeholders with _id, 16 without.
        this.insertStatement = this.database.compileStatement(!autoId? "insert into co(_id,co_code,co_mode,co_res_name,co_type,co_res_flag,co_custom_name,"
                + "co_custom_flag,co_custom_color,co_custom_code,co_neighbors,co_province_central,co_continent,co_flag_file,co_res_draw_flag_name,co_capital,co_name_capital"
                + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" : "insert into co(co_code,co_mode,co_res_name,co_type,co_res_flag,co_custom_name,"
                + "co_custom_flag,co_custom_color,co_custom_code,co_neighbors,co_province_central,co_continent,co_flag_file,co_res_draw_flag_name,co_capital,co_name_capital"
                + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    }

    // orderTypes[0] picks the ordering, orderTypes[1] the filter and orderTypes[2] the filter value
    private List<Country> queryCountries(String [] orderTypes) {
        List<Country> countries = new ArrayList<Country>();
        Cursor cursor = null;
        // The always-present where clause lets each filter below append itself with " and ...",
        // with no need to track whether it is the first condition.
        String query = "select ca._id, ca.co_code, ca.co_mode, ca.co_res_name, ca.co_type, ca.co_res_flag, ca.co_custom_name, " +
                "ca.co_custom_flag, ca.co_custom_color, ca.co_custom_code, ca.co_neighbors, ca.co_province_central, ca.co_continent, " +
                "ca.co_flag_file, ca.co_res_draw_flag_name, ca.co_capital, ca.co_name_capital from co as ca where ca._id is not null";
        String exp = null;
        // Stays null when no filter applies; rawQuery accepts null selection arguments when the
        // SQL has no placeholders.
        String [] values = null;

        // orderTypes needs at least two elements, and element 2 only for filters 01, 02, 04, 05
        // and 06. A filter code matching none of these branches adds no condition.
        if(orderTypes[1].equals("01")){
            exp = " and ca._id = ?";
            values = new String []{orderTypes[2]};
            query +=exp;
        }

        if(orderTypes[1].equals("02")){
            exp = " and ca.co_code = ?";
            values = new String []{orderTypes[2]};
            query +=exp;
        }

        if(orderTypes[1].equals("04")){
            exp = " and ca.co_mode = ?";
            values = new String []{orderTypes[2]};
            query +=exp;
        }

        if(orderTypes[1].equals("05")){
            exp = " and ca.co_custom_name = ?";
            values = new String []{orderTypes[2]};
            query +=exp;
        }

        if(orderTypes[1].equals("06")){
            exp = " and ca.co_custom_code = ?";
            values = new String []{orderTypes[2]};
            query +=exp;
        }

        // Two placeholders are filled in order, co_mode with "3" and co_type with "0";
        // orderTypes[2] is ignored.
        if(orderTypes[1].equals("07")){
            exp = " and ca.co_mode = ?";
            query +=exp;
            exp = " and ca.co_type = ?";
            values = new String []{"3","0"};
            query +=exp;
        }

        // only countries that have at least one province
        if(orderTypes[1].equals("08")){
            // The pieces join into " and ca.co_mode = ? and ca.co_type = ? and ca._id in (select
            // pr.co_id from pr as pr group by pr.co_id)". The subquery yields each co_id that has
            // at least one pr row, and values supplies mode 3 and type 0 in placeholder order.
            exp = " and ca.co_mode = ?";
            query +=exp;
            exp = " and ca.co_type = ?";
            query +=exp;
            exp = " and ca._id";
            query +=exp;
            exp = " in";
            query +=exp;
            exp = " (select pr.co_id from pr as pr group by pr.co_id)";
            query +=exp;
            values = new String []{"3","0"};
        }

        // Ordering codes other than 00, 03, 04 and 05 add no order by, so the row order is then
        // whatever SQLite returns.
        if(orderTypes[0].equals("00")){
            exp = " order by ca._id ASC";
            query +=exp;
        }

        if(orderTypes[0].equals("03")){
            exp = " order by ca.co_code ASC";
            query +=exp;
        }

        if(orderTypes[0].equals("04")){
            exp = " order by ca.co_code DESC";
            query +=exp;
        }

        // With LIMIT 1 the result holds at most the one matching row with the largest _id.
        if(orderTypes[0].equals("05")){
            exp = " order by ca._id DESC";
            query +=exp;
            exp = " LIMIT 1";
            query +=exp;
        }

        cursor = database.rawQuery(query, values);
        if (cursor.moveToFirst()){
            do{
                Country country = new Country();
                // Starts at 0 and is pre-incremented, so the reads walk columns 0 to 16 in
                // select-list order; adding a column means keeping both lists aligned.
                int index = 0;
                country.setId(cursor.getLong(index));
                country.setCode(cursor.getString(++index));
                country.setMode(cursor.getInt(++index));
                country.setResName(cursor.getString(++index));
                country.setType(cursor.getInt(++index));
                country.setResFlag(cursor.getInt(++index));
                country.setCustomName(cursor.getString(++index));
                country.setCustomFlag(cursor.getString(++index));
                country.setCustomColor(cursor.getString(++index));
                country.setCustomCode(cursor.getString(++index));
                country.setNeighbors(cursor.getString(++index));
                country.setProvinceCentral(cursor.getString(++index));
                country.setContinent(cursor.getInt(++index));
                country.setFlagFile(cursor.getBlob(++index));
                country.setResDrawFlagName(cursor.getString(++index));
                country.setCapital(cursor.getString(++index));
                country.setNameCapital(cursor.getString(++index));
                countries.add(country);
            }while (cursor.moveToNext());
        }
        // Runs for empty results too, so an empty list comes back with the cursor closed.
        if(!cursor.isClosed()){
            cursor.close();
        }
        return countries;
    }

    public void deleteCountry(Country country){
        // Ids of zero or below are skipped with no database call.
        if(country.getId() > 0){
            database.delete("co", "_id = ?", new String [] {String.valueOf(country.getId())});
        }
    }

    public Country findCountryByCode(String code){
        // Filter 02 matches co_code exactly. Null is returned both for no match and for more than
        // one match.
        List<Country> countries = queryCountries(new String[] {"00", "02", code});
        if(countries.size() == 1){
            return countries.get(0);
        }
        return null;
    }

    public Country findCountryById(long id){
        // Filter 01 on _id; the id is passed as text through AppUtils.longToString.
        List<Country> countries = queryCountries(new String[] {"00", "01", AppUtils.longToString(id)});
        if(countries.size() == 1){
            return countries.get(0);
        }
        return null;
    }

    public List<Country> listCountries(String [] orderTypes){
        // Passes the caller's array through unchanged, so it follows the same code rules as
        // queryCountries.
        return queryCountries(orderTypes);
    }

    public Bitmap loadFlagBitmap(long id, int destWidth, int destHeight, boolean scaleToSize){
        // Rows whose co_flag_file is null are excluded, so a country without a stored flag yields
        // no row and the method returns null.
        String query = "SELECT  co.co_flag_file FROM co as co" + " where co.co_flag_file is not null and co._id = ?";
        String [] values = new String[1];
        values[0] = AppUtils.longToString(id);
        Cursor cursor = database.rawQuery(query, values);
        Bitmap bitmap = null;
        if (cursor.getCount() > 0 &&  cursor.moveToFirst()){
            do{
                byte[] imageData = cursor.getBlob(0);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The bounds pass below writes the image's real size into these two fields and
                // overwrites these presets.
                options.outHeight = 500;
                options.outWidth = 800;
                // The first decode only measures the image and allocates no pixels, so the sample
                // size can be chosen before the full decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                // BitmapFactory subsamples by this factor; for example, 4 decodes an 800x500 image
                // as 200x125.
                options.inSampleSize = AppUtils.calculateInSampleSize(options, destWidth, destHeight);
                options.inJustDecodeBounds = false;
                // The second pass decodes the pixels and returns null if the bytes are not a
                // decodable image.
                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                if(bitmap != null && scaleToSize){
                    // Stretches to exactly destWidth by destHeight without filtering, so the
                    // aspect ratio is not kept.
                    bitmap = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, false);
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        return bitmap;
    }

    public long insertCountry(Country country){
        // Without this, values bound by the previous call could remain in the reused statement.
        insertStatement.clearBindings();
        // SQLite bind positions start at 1.
        int pos = 1;
        // the id is bound only when it is not generated by the database
        if(!autoId) {
            SqlDataSource.bindValue(insertStatement, pos++, country.getId());
        }
        SqlDataSource.bindValue(insertStatement, pos++, country.getCode());
        SqlDataSource.bindValue(insertStatement, pos++, country.getMode());
        SqlDataSource.bindValue(insertStatement, pos++, country.getResName());
        SqlDataSource.bindValue(insertStatement, pos++, country.getType());
        SqlDataSource.bindValue(insertStatement, pos++, country.getResFlag());
        SqlDataSource.bindValue(insertStatement, pos++, country.getCustomName());
        SqlDataSource.bindValue(insertStatement, pos++, country.getCustomFlag());
        SqlDataSource.bindValue(insertStatement, pos++, country.getCustomColor());
        SqlDataSource.bindValue(insertStatement, pos++, country.getCustomCode());
        SqlDataSource.bindValue(insertStatement, pos++, country.getNeighbors());
        SqlDataSource.bindValue(insertStatement, pos++, country.getProvinceCentral());
        SqlDataSource.bindValue(insertStatement, pos++, country.getContinent());
        SqlDataSource.bindValue(insertStatement, pos++, country.getFlagFile());
        SqlDataSource.bindValue(insertStatement, pos++, country.getResDrawFlagName());
        SqlDataSource.bindValue(insertStatement, pos++, country.getCapital());
        // No increment on the last bind: it lands at 17 when the id is bound and at 16 otherwise,
        // matching the placeholder count.
        SqlDataSource.bindValue(insertStatement, pos, country.getNameCapital());
        // executeInsert returns the new row id, or -1 if the insert did not happen.
        return insertStatement.executeInsert();
    }

    public void updateCountry(Country country){
        // Writes all 16 persisted columns but not _id, which is used only in the where clause.
        ContentValues values = new ContentValues();
        values.put("co_code", country.getCode());
        values.put("co_mode", country.getMode());
        values.put("co_res_name", country.getResName());
        values.put("co_type", country.getType());
        values.put("co_res_flag", country.getResFlag());
        values.put("co_custom_name", country.getCustomName());
        values.put("co_custom_flag", country.getCustomFlag());
        values.put("co_custom_color", country.getCustomColor());
        values.put("co_custom_code", country.getCustomCode());
        values.put("co_neighbors", country.getNeighbors());
        values.put("co_province_central", country.getProvinceCentral());
        values.put("co_continent", country.getContinent());
        values.put("co_flag_file", country.getFlagFile());
        values.put("co_res_draw_flag_name", country.getResDrawFlagName());
        values.put("co_capital", country.getCapital());
        values.put("co_name_capital", country.getNameCapital());
        // An id with no matching row changes nothing and reports nothing.
        database.update("co", values, "_id = ?", new String[] {String.valueOf(country.getId())});
    }
}
