/*
 * Reads and writes the hi table, whose rows pair a pc id with an old and a new mc id, a cf_dti
 * value and a round number. Each public method takes a String[] whose first element is a selector
 * code picking one SQL statement and whose later elements are bound as its parameters, mostly
 * including a map id that limits rows to that map's mc rows. update logs pc moves into hi and
 * shifts pc.mc_id back or forward by a round; delete trims rounds, and two queries report details
 * and rounds.
 */
package eu.valriza.game.northamericamap.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class HiDao {

    private SQLiteDatabase database;
    private SQLiteStatement insertStatement;
    private boolean withIdColumn;

    public HiDao(SQLiteDatabase db) {
        this(db, true);
    }

    public HiDao(SQLiteDatabase db, boolean _withIdColumn) {

        database = db;

        withIdColumn = _withIdColumn;

        // True leaves _id out so SQLite assigns the INTEGER PRIMARY KEY; false expects the caller
        // to bind _id first, among six parameters.
        if (withIdColumn) {
            insertStatement = db.compileStatement("insert into hi(pc_id,mc_id_old,mc_id_new,cf_dti,hi_round) values (?,?,?,?,?)");
        } else {
            insertStatement = db.compileStatement("insert into hi(_id,pc_id,mc_id_old,mc_id_new,cf_dti,hi_round) values (?,?,?,?,?,?)");
        }
    }

    /**
     * All three selectors delete hi rows whose mc_id_new is an mc of map args[1]: "01" every
     * round, "02" rounds above args[2], "03" rounds below it. Example: with rounds 1 to 5 stored
     * and args[2] "3", "02" removes 4 and 5, and "03" removes 1 and 2.
     */
    public void delete(String[] args) {

        String sql = "", code;
        String[] bindArgs = null;

        sql += "delete from hi where ";

        if (args[0].equals("01")) {
            //args[1]: maId (map)
            bindArgs = new String[]{args[1]};
            sql += " hi.mc_id_new in (select mc._id from mc where mc.ma_id = ?)";
        }

        if (args[0].equals("02")) {
            //args[1]: maId (map), args[2]: hiRound
            bindArgs = new String[]{args[1], args[2]};
            sql += " hi.mc_id_new in (select mc._id from mc where mc.ma_id = ?)";
            // hi_round has INTEGER affinity, so SQLite converts the bound text "3" to a number
            // before comparing, giving numeric rather than text order.
            sql += " and hi.hi_round > ?";
        }

        if (args[0].equals("03")) {
            //args[1]: maId (map), args[2]: hiRound
            bindArgs = new String[]{args[1], args[2]};
            sql += " hi.mc_id_new in (select mc._id from mc where mc.ma_id = ?)";
            sql += " and hi.hi_round < ?";
        }

        code = sql;
        if (bindArgs != null) {
            database.execSQL(code, bindArgs);
        } else {
            database.execSQL(code);
        }
    }

    /**
     * Runs one of four hi statements chosen by args[0]; an unknown selector leaves the SQL empty,
     * and nothing runs.
     */
    public void update(String[] args) {

        String sql = "", code;
        String[] bindArgs = null;

        if (args[0].equals("01")) {
            //args[1]: pcId, args[2]: mcIdOld, args[3]: mcIdNew, args[4]: cfDti, args[5]: hiRound
            bindArgs = new String[]{args[1], args[2], args[3], args[4], args[5]};
            sql += "";
            sql += "insert into hi (pc_id, mc_id_old, mc_id_new, cf_dti, hi_round)" +
                    " values (?, ?, ?, ?, ?)";
        } else if (args[0].equals("02")) {
            //args[1]: mcIdNew, args[2]: cfDti, args[3]: hiRound, args[4]: mcId, args[5]: maId
            bindArgs = new String[]{args[1], args[2], args[3], args[4], args[5]};
            sql += "";
            // Selector "02" adds one hi row per pc now on mc args[4], with that mc id as mc_id_old
            // and args[1] as mc_id_new; pc is not changed, and nothing is added unless args[4] is
            // an mc of map args[5]. Example: pcs 7 and 9 on mc 2, new id 5 and round 3 give (7, 2,
            // 5, 3) and (9, 2, 5, 3).
            sql += "insert into hi (pc_id, mc_id_old, mc_id_new, cf_dti, hi_round)";
            sql += " select pc._id, pc.mc_id, ?, ?, ?";
            sql += " from pc as pc where pc.mc_id in (";
            sql += " select mc._id from mc as mc where mc._id = ? and mc.ma_id = ?)";
        } else if (args[0].equals("03")) {

            //args[1]: maId, args[2]: hiRound
            bindArgs = new String[]{args[1], args[2], args[1], args[2]};
            sql += "";
            // Selector "03" sets each pc on the mc_id_new of a round-args[2] hi row of map args[1]
            // to that row's mc_id_old. The outer where keeps other pcs out, so an empty subquery
            // does not set them to NULL; map id and round are bound twice because two subqueries
            // use them. Example: hi (pc 7, old 2, new 5, round 3) with pc 7 on 5 moves pc 7 to 2.
            sql += "update pc set mc_id =";
            sql += " (select hi.mc_id_old from hi where hi.mc_id_new in";
            sql += " (select mc._id from mc where mc.ma_id = ?) and hi_round = ? and hi.pc_id = pc._id)";
            sql += " where pc._id in (select pc2._id from pc as pc2 join hi on hi.pc_id = pc2._id";
            sql += " where hi.mc_id_new = pc2.mc_id ";
            sql += " and hi.mc_id_new in (select mc._id from mc where mc.ma_id = ?)";
            sql += " and hi.hi_round = ?)";
        } else if (args[0].equals("04")) {
            //args[1]: maId, args[2]: hiRound
            bindArgs = new String[]{args[1], args[2], args[1], args[2]};
            sql += "";
            // Selector "04" mirrors "03": pcs now on a round's mc_id_old are set to its mc_id_new,
            // so after "03" on round 3 the same call with "04" puts pc 7 back on 5.
            sql += "update pc set mc_id = ";
            sql += " (select hi.mc_id_new from hi where hi.mc_id_old in";
            sql += " (select mc._id from mc where mc.ma_id = ?) and hi_round = ? and hi.pc_id = pc._id)";
            sql += " where pc._id in (select pc2._id from pc as pc2 join hi on hi.pc_id = pc2._id";
            sql += " where hi.mc_id_old = pc2.mc_id ";
            sql += " and hi.mc_id_old in (select mc._id from mc where mc.ma_id = ?)";
            sql += " and hi.hi_round = ?)";
        }

        code = sql;
        if (!code.equals("")) {
            if (bindArgs != null) {
                database.execSQL(code, bindArgs);
            } else {
                database.execSQL(code);
            }
        }

    }

    /**
     * Selector "1031" yields one HiDetail per hi row of round args[2] whose mc_id_new is on map
     * args[1], with its pc's pr row and the co rows behind mc_id_new and mc_id_old; inner joins
     * drop a hi row when any linked row is missing.
     */
    public List<HiDetail> queryDetails(String[] args) {

        List<HiDetail> list = new ArrayList<HiDetail>();

        String sql = "", code;
        String[] selectionArgs = null;

        if (args[0].equals("1031")) {

            //args[1]: maId (map), args[2]: hiRound
            selectionArgs = new String[]{args[1], args[2]};

            sql += "";
            sql += "select hi._id as hi_id, pr._id as pr_id, pr.pr_code as pr_code, ";
            sql += " conew._id as conew_id, conew.co_code as conew_code, ";
            sql += " coold._id as coold_id, coold.co_code as coold_code from hi";
            sql += " join mc as mcnew on mcnew._id = hi.mc_id_new";
            sql += " join mc as mcold on mcold._id = hi.mc_id_old";
            sql += " join co as conew on conew._id = mcnew.co_id";
            sql += " join co as coold on coold._id = mcold.co_id";
            sql += " join pc on pc._id = hi.pc_id";
            sql += " join pr on pr._id = pc.pr_id";
            sql += " where mcnew.ma_id = ? and hi.hi_round = ?";

        }

        code = sql;

        Cursor cursor = database.rawQuery(code, selectionArgs);

        if (cursor.moveToFirst()) {
            do {
                list.add(cursorToItems(cursor));
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return list;
    }

    /**
     * Fills one HiRoundInfo for map args[1]: "01" puts the highest round of hi rows whose
     * mc_id_old is on that map into round, "02" adds one child per distinct round in ascending
     * order, "03" and "04" give the lowest and highest round of hi rows whose pc is now on that
     * map, and "05" gives their count.
     */
    public HiRoundInfo queryRoundInfo(String[] args) {

        HiRoundInfo hiRoundInfo = new HiRoundInfo();

        String sql = "", code;
        Cursor cursor = null;

        if (args[0].equals("01")) {

            //args[1]: maId
            String[] selectionArgs = new String[]{args[1]};

            sql = "";
            // An aggregate without group by always yields exactly one row, so the loop runs once;
            // that row holds NULL when no hi row matches.
            sql += " select max(hi_round) from hi";
            sql += " where mc_id_old in (select _id from mc where ma_id = ?)";

            code = sql;
            cursor = database.rawQuery(code, selectionArgs);

            if (cursor.moveToFirst()) {
                do {
                    hiRoundInfo.round = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        } else if (args[0].equals("02")) {

            //args[1]: maId
            String[] selectionArgs = new String[]{args[1]};

            sql = "";
            // group by collapses repeated rounds, so rows in rounds 1, 1 and 3 give children with
            // rounds 1 and 3.
            sql += "select hi.hi_round from hi where hi.pc_id in (select pc._id from pc where pc.mc_id in (select mc._id from mc where mc.ma_id = ?)) group by hi.hi_round order by hi.hi_round";

            code = sql;
            cursor = database.rawQuery(code, selectionArgs);

            HiRoundInfo hiRoundInfoAux;
            if (cursor.moveToFirst()) {
                do {
                    hiRoundInfoAux = new HiRoundInfo();
                    hiRoundInfoAux.round = cursor.getInt(0);
                    hiRoundInfo.children.add(hiRoundInfoAux);
                } while (cursor.moveToNext());
            }
        } else if (args[0].equals("03")) {

            //args[1]: maId
            String[] selectionArgs = new String[]{args[1]};

            sql = "";
            sql += "select min(hi.hi_round) from hi where hi.pc_id in (select pc._id from pc where pc.mc_id in (select mc._id from mc where mc.ma_id = ?)) ";

            code = sql;
            cursor = database.rawQuery(code, selectionArgs);

            if (cursor.moveToFirst()) {
                do {
                    hiRoundInfo.round = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        } else if (args[0].equals("04")) {

            //args[1]: maId
            String[] selectionArgs = new String[]{args[1]};

            sql = "";
            sql += "select max(hi.hi_round) from hi where hi.pc_id in (select pc._id from pc where pc.mc_id in (select mc._id from mc where mc.ma_id = ?)) ";

            code = sql;
            cursor = database.rawQuery(code, selectionArgs);

            if (cursor.moveToFirst()) {
                do {
                    hiRoundInfo.round = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
            
        } else if (args[0].equals("05")) {

            //args[1]: maId
            String[] selectionArgs = new String[]{args[1]};

            sql = "";
            sql += "select count(hi.hi_round) from hi where hi.pc_id in (select pc._id from pc where pc.mc_id in (select mc._id from mc where mc.ma_id = ?)) ";

            code = sql;
            cursor = database.rawQuery(code, selectionArgs);

            if (cursor.moveToFirst()) {
                do {
                    hiRoundInfo.round = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        }
        // The cursor stays null for an unknown selector, hence the check before close.
        if (cursor != null) {
            cursor.close();
        }

        return hiRoundInfo;
    }

    //convert cursor to items
    private HiDetail cursorToItems(Cursor cursor) {

        // Column indexes follow the select order in queryDetails: hi_id, pr_id, pr_code, conew_id,
        // conew_code, coold_id, coold_code.
        HiDetail cm = new HiDetail();

        cm.setHiId(cursor.getLong(0));
        cm.setPrId(cursor.getLong(1));
        cm.setPrCode(cursor.getString(2));
        cm.setConewId(cursor.getLong(3));
        cm.setConewCode(cursor.getString(4));
        cm.setColdId(cursor.getLong(5));
        cm.setColdCode(cursor.getString(6));

        return cm;
    }
}
