/*
 * Reads and rewrites the pc table, whose rows pair an mc id with a pr id and keep a second mc id
 * in pc_save_mc_id. Most methods take a String array whose first entries are codes that choose a
 * fixed SQL shape and whose later entries are bound as placeholder arguments. queryCells,
 * countByCountry and findAssignments turn cursor rows into ProvinceCell, ProvinceInfo or
 * ProvinceRow objects. deleteCells and updateCells run bulk statements over whole ma or co groups.
 * insertCell and updateCell handle single rows, inserting through one compiled statement.
 */
package eu.valriza.game.northamericamap.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class ProvinceCellDao {
    private SQLiteDatabase database;
    private SQLiteStatement insertStatement;
    private boolean autoAssignId;

    public ProvinceCellDao(SQLiteDatabase database) {
        this(database, true);
    }

    public ProvinceCellDao(SQLiteDatabase database, boolean autoAssignId) {
        this.database = database;
        this.autoAssignId = autoAssignId;
        // With autoAssignId false, _id becomes the first parameter and insertCell shifts its
        // bindings by one to match.
        this.insertStatement = this.database.compileStatement(this.autoAssignId ? "insert into pc(mc_id,pr_id,pc_save_mc_id) values (?,?,?)" : "insert into pc(_id,mc_id,pr_id,pc_save_mc_id) values (?,?,?,?)");
    }

    // criteria[0] picks the ordering, criteria[1] the filter, the remaining entries are the filter arguments
    private List<ProvinceCell> queryCells(String[] criteria) {
        String[] newCriteria = null;
        List<ProvinceCell> list = new ArrayList();

        // Because these are inner joins, a cell is returned only when its pr row, its mc row and
        // that mc's co row all exist.
        String query = "select pc._id, pc.mc_id, pc.pr_id, pc.pc_save_mc_id, pr.pr_code, co.co_code from pc as pc join pr as pr on pr._id = pc.pr_id join mc as mc on mc._id = pc.mc_id join co as co on co._id = mc.co_id where pc._id is not null";

        // criteria[1] picks one filter and criteria[2] onward are its arguments. Codes 04, 05 and
        // 06 also read criteria[3], so the array needs four entries for them. Any other code adds
        // no filter.
        if (criteria[1].equals("01")) {
            newCriteria = new String[]{criteria[2]};
            query += " and pc." + "_id" + " = ?";
        }

        if (criteria[1].equals("02")) {
            newCriteria = new String[]{criteria[2]};
            query += " and pc.mc_id = ?";
        }

        if (criteria[1].equals("03")) {
            newCriteria = new String[]{criteria[2]};
            query += " and pc.pr_id = ?";
        }

        if (criteria[1].equals("04")) {
            newCriteria = new String[]{criteria[2], criteria[3]};
            query += " and pc.mc_id = ?";
            query += " and pc.pr_id = ?";
        }

        // Example: {"01","05","7","3"} returns cells with pr_id 7 whose mc has ma_id 3, sorted by
        // mc_id ascending.
        if (criteria[1].equals("05")) {
            newCriteria = new String[]{criteria[2], criteria[3]};
            query += " and pc.pr_id = ?";
            query += " and pc.mc_id in";
            query += " (select mc._id";
            query += " from mc where mc.ma_id = ?)";
        }

        // Matches the pr by its pr_code text instead of its id; criteria[2] is that code and
        // criteria[3] the ma id.
        if (criteria[1].equals("06")) {
            newCriteria = new String[]{criteria[2], criteria[3]};
            query += " and pc.pr_id in ";
            query += " (select pr._id";
            query += " from pr where pr.pr_code = ?)";
            query += " and pc.mc_id in";
            query += " (select mc._id";
            query += " from mc where mc.ma_id = ?)";
        }

        if (criteria[1].equals("07")) {
            newCriteria = new String[]{criteria[2]};
            query += " and pc.mc_id in";
            query += " (select mc._id";
            query += " from mc where mc.ma_id = ?)";
        }

        // criteria[0] picks the sort; a code outside 00 to 04 adds no ORDER BY, so SQLite decides
        // the order.
        if (criteria[0].equals("00")) {
            query += " order by pc." + "_id" + " ASC";
        }

        if (criteria[0].equals("01")) {
            query += " order by pc.mc_id ASC";
        }

        if (criteria[0].equals("02")) {
            query += " order by pc.mc_id DESC";
        }

        if (criteria[0].equals("03")) {
            query += " order by pc.pr_id ASC";
        }

        if (criteria[0].equals("04")) {
            query += " order by pc.pr_id DESC";
        }

        Cursor cursor = this.database.rawQuery(query, newCriteria);
        if (cursor.moveToFirst()) {
            do {
                ProvinceCell detail = new ProvinceCell();
                // Indexes follow the select list; columns 4 and 5 are the joined pr_code and
                // co_code.
                detail.setId(cursor.getLong(0));
                detail.setMcId(cursor.getLong(1));
                detail.setPrId(cursor.getLong(2));
                detail.setSaveMcId(cursor.getLong(3));
                detail.setPrCode(cursor.getString(4));
                detail.setCoCode(cursor.getString(5));

                list.add(detail);
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return list;
    }

    /**
     * criteria[0] chooses which cells go and criteria[1] is the single id the chosen statement
     * uses.
     */
    public void deleteCells(String[] criteria) {
        String[] newCriteria = null;
        String query = "delete from pc where ";

        // Deletes every cell whose mc belongs to ma criteria[1]; the inner select from ma passes
        // the id through only when that ma row exists.
        if (criteria[0].equals("01")) {
            newCriteria = new String[]{criteria[1]};
            query += "mc_id" + " in (";
            query += " select _id from";
            query += " mc where ";
            query += " ma_id in (";
            query += " select _id from";
            query += " ma where _id = ?))";
        }

        if (criteria[0].equals("02")) {
            // The co id is bound twice, once for each side of the OR, so a cell goes if either its
            // current mc or its saved mc belongs to that co.
            newCriteria = new String[]{criteria[1], criteria[1]};
            query += "mc_id in (";
            query += " select _id from";
            query += " mc where ";
            query += " co_id in (";
            query += " select _id from";
            query += " co where _id = ?))";
            query += " or pc_save_mc_id in (";
            query += " select _id from";
            query += " mc where ";
            query += " co_id in (";
            query += " select _id from";
            query += " co where _id = ?))";
        }

        if (criteria[0].equals("03")) {
            newCriteria = new String[]{criteria[1]};
            query += "pr_id = ?";
        }

        // With any code other than 01, 02 or 03, the WHERE clause stays empty, the statement is
        // not valid SQL, and execSQL throws.
        if (newCriteria != null) {
            this.database.execSQL(query, newCriteria);
        } else {
            this.database.execSQL(query);
        }
    }

    /**
     * criteria[0] picks one of eleven bulk statements; criteria[1] and criteria[2] are ids whose
     * roles depend on the code. An unknown code leaves the query empty and nothing runs.
     */
    public void updateCells(String[] criteria) {
        String[] newCriteria = null;
        String query = "";

        // Creates one cell for every pair of an mc in ma criteria[1] and a pr with the same co_id,
        // with both mc columns set to that mc. Nothing here skips pairs that already have a cell.
        if (criteria[0].equals("01")) {
            newCriteria = new String[]{criteria[1]};
            query += "insert into " + "pc" + " (";
            query += "mc_id, ";
            query += "pr_id, ";
            query += "pc_save_mc_id) ";
            query += "select ";
            query += "mc._id, ";
            query += "pr._id, ";
            query += "mc._id ";
            query += "from mc as mc ";
            query += "join pr as pr ";
            query += "on pr.co_id = ";
            query += "mc.co_id ";
            query += "where mc.ma_id = ?";
        }

        if (criteria[0].equals("02")) {
            // Placeholder order matters: the first two take the new mc id criteria[2] for both
            // columns, and the last takes the ma id criteria[1]. Only cells of pr rows with
            // pr_mode 3 whose mc is in that ma are moved.
            newCriteria = new String[]{criteria[2], criteria[2], criteria[1]};
            query += "update pc ";
            query += "set mc_id = ?,";
            query += " pc_save_mc_id = ? ";
            query += "where mc_id in ";
            query += "(select _id ";
            query += "from mc as mc ";
            query += "where mc.ma_id = ?)";
            query += "and pr_id in ";
            query += "(select _id ";
            query += "from pr as pr ";
            query += "where pr_mode = 3)";
        }

        if (criteria[0].equals("03")) {
            // For each pr with pr_mode 3 that has no cell under any mc of ma criteria[1], inserts
            // a cell pointing at mc criteria[2] in both columns.
            newCriteria = new String[]{criteria[2], criteria[2], criteria[1]};

            query += "insert into pc (";
            query += "mc_id, ";
            query += "pr_id, ";
            query += "pc_save_mc_id) ";
            query += "select ";
            query += "?, ";
            query += "pr._id, ";
            query += "? ";
            query += "from pr as pr ";
            query += "where pr.pr_mode = 3 and ";
            query += "pr._id not in ";
            query += "(select pr_id from pc as pc ";
            query += "where pc.mc_id in ";
            query += "(select _id from mc as mc ";
            query += "where mc.ma_id = ? ))";
        }

        if (criteria[0].equals("04")) {
            // Copies pc_save_mc_id back into mc_id for pr_mode 3 cells currently under an mc of ma
            // criteria[1].
            newCriteria = new String[]{criteria[1]};
            query += "update pc ";
            query += "set mc_id = ";
            query += "pc_save_mc_id ";
            query += "where mc_id in ";
            query += "(select _id ";
            query += "from mc as mc ";
            query += "where mc.ma_id = ?) ";
            query += "and pr_id in ";
            query += "(select _id ";
            query += "from pr as pr ";
            query += "where pr_mode = 3)";
        }

        if (criteria[0].equals("05")) {
            // Copies every cell of pr criteria[2] as a new cell for pr criteria[1], keeping both
            // mc columns. For example, {"05","12","4"} binds 12 into the select list and 4 into
            // the WHERE clause, so pr 12 gets the same mc ids as pr 4.
            newCriteria = new String[]{criteria[1], criteria[2],};
            query += "insert into pc (";
            query += "mc_id, ";
            query += "pr_id, ";
            query += "pc_save_mc_id) ";
            query += "select ";
            query += "pc.mc_id, ";
            query += "? , ";
            query += "pc.pc_save_mc_id ";
            query += "from pc as pc ";
            query += "where pc.pr_id = ?";
        }

        if (criteria[0].equals("06")) {
            // For each cell of pr criteria[2], finds the ma of its current mc and moves the cell
            // to the mc of that same ma whose co_id is criteria[1]. If that ma has no such mc,
            // both subqueries yield NULL.
            newCriteria = new String[]{criteria[1], criteria[1], criteria[2]};
            query += "update pc set mc_id = ";
            query += "(select mc._id from mc as mc where ";
            query += " mc.ma_id = (select mc2.ma_id from mc as mc2 where mc2._id = pc.mc_id limit 1)";
            query += " and mc.co_id = ?)" + ",";
            query += " pc_save_mc_id = ";
            query += "(select mc._id from mc as mc where ";
            query += " mc.ma_id = (select mc2.ma_id from mc as mc2 where mc2._id = pc.mc_id limit 1)";
            query += " and mc.co_id = ?)";
            query += " where pc.pr_id = ?";
        }

        if (criteria[0].equals("07")) {
            // One ma id is bound three times. For each pr_mode 3 pr with no cell yet in that ma,
            // inserts a cell pointing at that ma's mc with the pr's own co_id. If several mc rows
            // match, SQLite takes the first; if none matches, the value is NULL.
            newCriteria = new String[]{criteria[1], criteria[1], criteria[1]};
            query += "insert into pc (mc_id, pr_id, pc_save_mc_id)";
            query += " select (select mc._id from mc as mc where mc.co_id = pr.co_id and mc.ma_id = ?), pr._id,";
            query += " (select mc._id from mc as mc where mc.co_id = pr.co_id and mc.ma_id = ?)";
            query += " from pr as pr where pr.pr_mode = 3 and pr._id not in";
            query += " (select pc.pr_id from pc as pc where pc.mc_id in";
            query += " (select mc._id from mc as mc where mc.ma_id = ?))";
        }

        if (criteria[0].equals("08")) {
            // Like code 07, but the mc is the one in ma criteria[1] whose co has the fixed co_code
            // in the query, whatever the pr's own co is.
            newCriteria = new String[]{criteria[1], criteria[1], criteria[1]};
            query += "insert into pc (mc_id, pr_id, pc_save_mc_id)";
            query += " select ";
            query += " (select mc._id from mc as mc where mc.co_id = (select co._id from co as co where co.co_code = 'L_LX') and mc.ma_id = ? limit 1),";
            query += " pr._id,";
            query += " (select mc._id from mc as mc where mc.co_id = (select co._id from co as co where co.co_code = 'L_LX') and mc.ma_id = ? limit 1)";
            query += " from pr as pr where pr.pr_mode = 3 and pr._id not in";
            query += " (select pc.pr_id from pc as pc where pc.mc_id in";
            query += " (select mc._id from mc as mc where mc.ma_id = ?))";
        }

        if (criteria[0].equals("09")) {
            // The five placeholders alternate between source ma criteria[1] and target ma
            // criteria[2], ending with the source. Each cell under the source ma is copied,
            // keeping its pr_id, onto the target ma's mc that shares the co_id of the cell's
            // current mc.
            newCriteria = new String[]{criteria[1], criteria[2], criteria[1], criteria[2], criteria[1]};
            query += "insert into pc (mc_id, pr_id, pc_save_mc_id)";
            query += " select (select mc1._id from mc as mc1 where mc1.co_id = (select mc2.co_id from mc as mc2 where mc2.ma_id = ? and mc2._id = pc.mc_id) and mc1.ma_id = ?), pc.pr_id,";
            query += " (select mc1._id from mc as mc1 where mc1.co_id = (select mc2.co_id from mc as mc2 where mc2.ma_id = ? and mc2._id = pc.mc_id) and mc1.ma_id = ?)";
            query += " from pc as pc where pc.mc_id in";
            query += " (select mc._id from mc as mc where mc.ma_id = ?)";
        }

        if (criteria[0].equals("10")) {
            // Restores mc_id from pc_save_mc_id for every cell currently under an mc of co
            // criteria[1].
            newCriteria = new String[]{criteria[1]};
            query += "update pc set mc_id = pc_save_mc_id where mc_id in ";
            query += "(select _id from mc as mc where mc.co_id = ? )";
        }

        if (criteria[0].equals("11")) {
            // Moves every cell from mc criteria[1] to mc criteria[2], so the binding order is
            // reversed against the array; pc_save_mc_id is left untouched.
            newCriteria = new String[]{criteria[2], criteria[1]};
            query += "update pc set mc_id = ?";
            query += " where mc_id = ?";
        }

        // An empty query means no code matched, so nothing is executed.
        if (!query.equals("")) {
            if (newCriteria != null) {
                this.database.execSQL(query, newCriteria);
            } else {
                this.database.execSQL(query);
            }
        }
    }

    /**
     * Public entry to queryCells with the same criteria layout.
     */
    public List<ProvinceCell> findCells(String[] criteria) {
        return this.queryCells(criteria);
    }

    // ********************************************************************************************

    public List<ProvinceInfo> countByCountry(String[] criteria) {
        List<ProvinceInfo> list = new ArrayList<>();
        String query = "";
        String[] newCriteria = null;

        // Counts, for each co with co_mode 3 or 4, the cells whose mc belongs to ma criteria[1],
        // largest count first. Because of the inner joins, a co with no cells in that ma gives no
        // row.
        if (criteria[0].equals("1021")) {
            query = " SELECT co._id, co.co_code, co.co_custom_code, co.co_res_name, count(1) FROM mc";
            query += " join co on co._id = mc.co_id";
            query += " join pc on pc.mc_id = mc._id";
            query += " where mc.ma_id = ? and co.co_mode in (3,4)";
            query += " group by co._id, co.co_res_name, co.co_code order by count(1) desc";
            newCriteria = new String[]{criteria[1]};
        }

        // With any code other than 1021 the query string stays empty.
        Cursor cursor = this.database.rawQuery(query, newCriteria);
        if (cursor.moveToFirst()) {
            do {
                ProvinceInfo row = new ProvinceInfo();
                // Fields are filled by position: co._id into mapId, co_code into name,
                // co_custom_code into code, co_res_name into note, and the count into rank.
                row.setMapId(cursor.getLong(0));
                row.setName(cursor.getString(1));
                row.setCode(cursor.getString(2));
                row.setNote(cursor.getString(3));
                row.setRank(cursor.getInt(4));

                list.add(row);
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return list;
    }

    // ********************************************************************************************

    public List<ProvinceRow> findAssignments(String[] criteria) {
        List<ProvinceRow> list = new ArrayList<>();

        String query = "";
        String[] newCriteria = null;

        // 1011 lists all cells of ma criteria[1]; 1012 keeps only cells whose co has co_mode 3.
        // Both sort by pr id.
        if (criteria[0].equals("1011")) {
            query = " select pc._id, co._id, co.co_code, pr._id, pr.pr_code from pc";
            query += " join mc on pc.mc_id = mc._id";
            query += " join ma on mc.ma_id = ma._id";
            query += " join co on mc.co_id = co._id";
            query += " join pr on pc.pr_id = pr._id";
            query += " where ma._id = ? order by pr._id asc";
            newCriteria = new String[]{criteria[1]};
        } else if (criteria[0].equals("1012")) {
            query = " select pc._id, co._id, co.co_code, pr._id, pr.pr_code from pc";
            query += " join mc on pc.mc_id = mc._id";
            query += " join ma on mc.ma_id = ma._id";
            query += " join co on mc.co_id = co._id";
            query += " join pr on pc.pr_id = pr._id";
            query += " where ma._id = ? and co.co_mode = 3 order by pr._id asc";
            newCriteria = new String[]{criteria[1]};
        } else if (criteria[0].equals("1013")) {
            query = " select pc._id, co._id, co.co_code, pr._id, pr.pr_code from pc";
            query += " join mc on pc.mc_id = mc._id";
            query += " join ma on mc.ma_id = ma._id";
            query += " join co on mc.co_id = co._id";
            query += " join pr on pc.pr_id = pr._id";
            // Keeps cells that have an hi row in round criteria[2] whose mc_id_new is still the
            // cell's current mc and belongs to ma criteria[1].
            query += " where pc._id in (select pc2._id from pc as pc2";
            query += " join hi on hi.pc_id = pc2._id";
            query += " where hi.mc_id_new = pc2.mc_id";
            query += " and hi.mc_id_new in (select mc._id from mc where mc.ma_id = ?)";
            query += " and hi.hi_round = ?)";
            query += " order by pr._id asc";
            newCriteria = new String[]{criteria[1], criteria[2]};
        }

        Cursor cursor = this.database.rawQuery(query, newCriteria);
        // An empty result skips the loop and returns an empty list.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                ProvinceRow row = new ProvinceRow();
                // Fields are filled by position: pc._id into prId, co._id into mcId, co_code into
                // name, pr._id into coId and pr_code into code.
                row.setPrId(cursor.getLong(0));
                row.setMcId(cursor.getLong(1));
                row.setName(cursor.getString(2));
                row.setCoId(cursor.getLong(3));
                row.setCode(cursor.getString(4));

                list.add(row);
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return list;
    }

    // ********************************************************************************************

    public long insertCell(ProvinceCell cell) {
        // The compiled statement is reused, so bindings from the previous cell are cleared first.
        this.insertStatement.clearBindings();

        int key = 1;

        if (!this.autoAssignId) {
            SqlDataSource.bindValue(this.insertStatement, key++, cell.getId());
        }

        SqlDataSource.bindValue(this.insertStatement, key++, cell.getMcId());
        SqlDataSource.bindValue(this.insertStatement, key++, cell.getPrId());
        SqlDataSource.bindValue(this.insertStatement, key++, cell.getSaveMcId());

        // Returns the row id of the new cell.
        return this.insertStatement.executeInsert();
    }

    public void updateCell(ProvinceCell cell) {
        ContentValues values = new ContentValues();
        values.put("mc_id", cell.getMcId());
        values.put("pr_id", cell.getPrId());
        values.put("pc_save_mc_id", cell.getSaveMcId());

        // Rewrites all three columns of the row whose _id equals the cell's id; if no row matches,
        // the table is unchanged.
        this.database.update("pc", values, "_id = ?", new String[]{String.valueOf(cell.getId())});
    }
}
