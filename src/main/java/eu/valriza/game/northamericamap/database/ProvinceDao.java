/*
 * Maps Province objects to the pr table through a SQLiteDatabase owned by the caller. Reads go
 * through queryProvinces, which joins each pr row with its co row, fills the co-prefixed fields
 * from it, and selects filter and ordering from a three-element code array. Inserts reuse one
 * statement compiled in the constructor, and updates and deletes key on _id. autoId is fixed at
 * construction and decides whether the insert carries an explicit _id.
 */
package eu.valriza.game.northamericamap.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class ProvinceDao {

    private boolean autoId;

    private SQLiteStatement insertStatement;
    private SQLiteDatabase database;

    public ProvinceDao(SQLiteDatabase database) {
        this(database, true);
    }

    /**
     * The column lists must follow the bind order in insertProvince: 7 placeholders with _id, 6
     * without.
     */
    public ProvinceDao(SQLiteDatabase database, boolean autoId) {
        this.database = database;
        this.autoId = autoId;
        this.insertStatement = this.database.compileStatement(
                !autoId? "insert into pr(_id,pr_code,co_id,pr_mode,"
                + "pr_name,pr_continent,pr_custom_name) values (?,?,?,?,?,?,?)"
                : "insert into pr(pr_code,co_id,pr_mode,"
                + "pr_name,pr_continent,pr_custom_name) values (?,?,?,?,?,?)" );

    }

    // orderTypes[0] picks the ordering, orderTypes[1] the filter and orderTypes[2] the filter value
    private List<Province> queryProvinces(String [] orderTypes) {
        List<Province> provinces = new ArrayList<Province>();
        Cursor cursor = null;
        // An inner join, so a province whose co_id matches no co row is left out of every result.
        String query = "select pr._id, pr.pr_code, pr.co_id, pr.pr_mode"
                + ", pr.pr_name, pr.pr_continent, pr.pr_custom_name, co.co_code"
                + ", co.co_res_name, co.co_type, co.co_res_flag, co.co_custom_name"
                + ", co.co_custom_flag from pr as pr join co"
                + " as co on co._id =  pr.co_id where pr._id is not null";
        String exp = null;
        String [] values = null;

        // orderTypes needs at least two elements, and element 2 only for filters 01 and 02.
        // Unknown codes add no condition.
        if(orderTypes[1].equals("01")){
            exp = " and pr._id = ?";
            values = new String []{orderTypes[2]};
            query +=exp;
        }

        if(orderTypes[1].equals("02")){
            exp = " and pr.pr_code = ?";
            values = new String []{orderTypes[2]};
            query +=exp;
        }

        if(orderTypes[1].equals("03")){
            // Keeps provinces whose country has co_mode 3; orderTypes[2] is ignored.
            exp = " and co.co_mode = ?";
            values = new String []{"3"};
            query +=exp;
        }

        if(orderTypes[0].equals("00")){
            exp = " order by pr._id ASC";
            query +=exp;
        }

        if(orderTypes[0].equals("03")){
            exp = " order by pr.pr_code ASC";
            query +=exp;
        }

        if(orderTypes[0].equals("04")){
            exp = " order by pr.pr_code DESC";
            query +=exp;
        }

        // Codes 05 and 06 sort by the country code, so provinces of the same country come out in
        // no set order among themselves.
        if(orderTypes[0].equals("05")){
            exp = " order by co.co_code DESC";
            query +=exp;
        }

        if(orderTypes[0].equals("06")){
            exp = " order by co.co_code ASC";
            query +=exp;
        }

        cursor = database.rawQuery(query, values);
        if (cursor.moveToFirst()){
            do{
                Province province = new Province();
                // Walks columns 0 to 12 in select-list order; columns 7 to 12 come from the joined
                // co row.
                int index = 0;
                province.setId(cursor.getLong(index));
                province.setCode(cursor.getString(++index));
                province.setCoId(cursor.getLong(++index));
                province.setMode(cursor.getInt(++index));
                province.setName(cursor.getString(++index));
                province.setContinent(cursor.getInt(++index));
                province.setCustomName(cursor.getString(++index));
                province.setCoCode(cursor.getString(++index));
                province.setCoResName(cursor.getString(++index));
                province.setCoType(cursor.getInt(++index));
                province.setCoResFlag(cursor.getInt(++index));
                province.setCoCustomName(cursor.getString(++index));
                province.setCoCustomFlag(cursor.getString(++index));
                provinces.add(province);
            }while (cursor.moveToNext());
        }
        // Closes the cursor before returning, for empty results as well.
        if(!cursor.isClosed()){
            cursor.close();
        }
        return provinces;
    }

    public void deleteProvince(Province province){
        // Ids of zero or below are skipped with no database call.
        if(province.getId() > 0){
            database.delete("pr", "_id = ?", new String [] {String.valueOf(province.getId())});
        }
    }

    public Province findProvinceByCode(String code){
        // pr_code is UNIQUE in the schema, so this yields at most one row; null means no province
        // has this code.
        List<Province> provinces = queryProvinces(new String[] {"00", "02", code});
        if(provinces.size() == 1){
            return provinces.get(0);
        }
        return null;
    }

    public List<Province> listProvinces(String [] orderTypes){
        return queryProvinces(orderTypes);
    }

    public long insertProvince(Province province){
        insertStatement.clearBindings();
        // Positions start at 1; the final bind reuses pos without incrementing, landing on 7 with
        // the id and 6 without.
        int pos = 1;
        // the id is bound only when it is not generated by the database
        if(!autoId) {
            SqlDataSource.bindValue(insertStatement, pos++, province.getId());
        }
        // A code already present in pr breaks the UNIQUE constraint on pr_code.
        SqlDataSource.bindValue(insertStatement, pos++, province.getCode());
        SqlDataSource.bindValue(insertStatement, pos++, province.getCoId());
        SqlDataSource.bindValue(insertStatement, pos++, province.getMode());
        SqlDataSource.bindValue(insertStatement, pos++, province.getName());
        SqlDataSource.bindValue(insertStatement, pos++, province.getContinent());
        SqlDataSource.bindValue(insertStatement, pos, province.getCustomName());
        // Returns the new row id, or -1 if the insert did not happen.
        return insertStatement.executeInsert();
    }

    public void updateProvince(Province province){
        ContentValues values = new ContentValues();
        values.put("pr_code", province.getCode());
        // co_id is rewritten too, so changing coId moves the province to another country.
        values.put("co_id", province.getCoId());
        values.put("pr_mode", province.getMode());
        values.put("pr_name", province.getName());
        values.put("pr_continent", province.getContinent());
        values.put("pr_custom_name", province.getCustomName());
        // An id with no matching row changes nothing and reports nothing.
        database.update("pr", values, "_id = ?", new String[] {String.valueOf(province.getId())});
    }
}
