/*
 * Reads and writes cf rows as Configuration objects. The constructor compiles one insert statement
 * that every insert call rebinds. autoAssignId, fixed at construction, decides whether SQLite
 * picks _id or the object's own id is bound first. Reads go through queryConfigurations, which
 * builds the SQL from code strings and turns each cursor row into a Configuration. Updates match
 * the row by its _id.
 */
package eu.valriza.game.northamericamap.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationDao {
    private SQLiteDatabase database;
    private SQLiteStatement insertStatement;
    private boolean autoAssignId;

    public ConfigurationDao(SQLiteDatabase database) {
        this(database, true);
    }

    public ConfigurationDao(SQLiteDatabase database, boolean autoAssignId) {
        this.database = database;
        this.autoAssignId = autoAssignId;
        // With autoAssignId false the statement takes five parameters instead of four, and insert
        // shifts every later binding one position to match.
        this.insertStatement = this.database.compileStatement(this.autoAssignId ? "insert into cf(cf_name,cf_dti,cf_dtu,cf_value) values (?,?,?,?)" : "insert into cf(_id,cf_name,cf_dti,cf_dtu,cf_value) values (?,?,?,?,?)");
    }

    // criteria[0] is the ordering; criteria[1] "01" filters by the name in criteria[2]
    private List<Configuration> queryConfigurations(String[] criteria) {
        String[] newCriteria = null;
        List<Configuration> list = new ArrayList();

        // The always-true _id condition lets the filter be appended as a plain " and ..." clause.
        String query = "select cf._id, cf.cf_name, cf.cf_dti, cf.cf_dtu, cf.cf_value from cf as cf where cf._id is not null";

        if (criteria[1].equals("01")) {
            // Only this branch supplies arguments; otherwise the null array means the SQL has no
            // placeholders.
            newCriteria = new String[]{criteria[2]};
            query += " and cf.cf_name = ?";
        }

        if (criteria[0].equals("00")) {
            query += " order by cf." + "_id" + " ASC";
        }

        Cursor cursor = this.database.rawQuery(query, newCriteria);

        if (cursor.moveToFirst()) {
            do {
                Configuration row = new Configuration();
                // Indexes follow the select list: 0 _id, 1 cf_name, 2 cf_dti, 3 cf_dtu, 4
                // cf_value.
                row.setId(cursor.getLong(0));
                row.setName(cursor.getString(1));
                row.setDateInserted(cursor.getLong(2));
                row.setDateUpdated(cursor.getLong(3));
                row.setValue(cursor.getString(4));

                list.add(row);
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return list;
    }

    public Configuration findByName(String name) {
        List<Configuration> rows = this.queryConfigurations(new String[] { "00", "01", name });
        // Zero rows and more than one row both give null; with the unique name index in place at
        // most one row can match.
        if (rows.size() == 1) {
            return rows.get(0);
        }
        else {
            return null;
        }
    }

    public long insert(Configuration item) {
        // The compiled statement is shared by every call, so bindings from the previous item are
        // cleared first.
        this.insertStatement.clearBindings();

        int key = 1;

        if (!this.autoAssignId) {
            SqlDataSource.bindValue(this.insertStatement, key++, item.getId());
        }

        SqlDataSource.bindValue(this.insertStatement, key++, item.getName());
        SqlDataSource.bindValue(this.insertStatement, key++, item.getDateInserted());
        SqlDataSource.bindValue(this.insertStatement, key++, item.getDateUpdated());
        SqlDataSource.bindValue(this.insertStatement, key++, item.getValue());

        // Returns the row id of the inserted row; a name that already exists breaks the unique
        // index and the insert fails.
        return this.insertStatement.executeInsert();
    }

    public void update(Configuration item) {
        ContentValues values = new ContentValues();
        values.put("cf_name", item.getName());
        values.put("cf_dti", item.getDateInserted());
        values.put("cf_dtu", item.getDateUpdated());
        values.put("cf_value", item.getValue());

        // Only the row whose _id equals the object's id changes; if none matches, nothing is
        // written and no error is raised.
        this.database.update("cf", values, "_id = ?", new String[]{String.valueOf(item.getId())});
    }
}
