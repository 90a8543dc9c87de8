/*
 * Appends RegisterEvent objects to the re table through one insert statement compiled in the
 * constructor and rebound on each call. autoAssignId, fixed at construction, decides whether
 * SQLite picks _id or the event's own id is written.
 */
package eu.valriza.game.northamericamap.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class RegisterEventWriter {
    private SQLiteDatabase database;

    private SQLiteStatement insertStatement;

    private boolean autoAssignId;

    public RegisterEventWriter(SQLiteDatabase database) {
        this(database, true);
    }

    public RegisterEventWriter(SQLiteDatabase database, boolean autoAssignId) {
        this.database = database;
        this.autoAssignId = autoAssignId;
        this.insertStatement = this.database.compileStatement(this.autoAssignId ?
                "insert into re(re_msg,re_dti) values (?,?)" :
                "insert into re(_id,re_msg,re_dti) values (?,?,?)");
    }

    public long insert(RegisterEvent event) {
        // Clearing first keeps values from the previous event out of the reused statement.
        this.insertStatement.clearBindings();

        int key = 1;

        // When the caller supplies ids, the id takes position 1 and the message and time move to
        // positions 2 and 3.
        if (!this.autoAssignId) {
            SqlDataSource.bindValue(this.insertStatement, key++, event.getId());
        }

        SqlDataSource.bindValue(this.insertStatement, key++, event.getMessage());
        SqlDataSource.bindValue(this.insertStatement, key++, event.getTimestamp());

        return this.insertStatement.executeInsert();
    }
}
