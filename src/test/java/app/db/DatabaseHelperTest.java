/*
 * Runs DatabaseHelper's create and upgrade paths on real SQLite under Robolectric, plus
 * UpdateOperation's update-or-insert through DbOperationExecutor. Upgrade tests first build an old
 * schema in the helper's own file at a lower version, so opening the helper upgrades from that
 * version; results are compared as flattened row strings.
 */
package app.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.operations.UpdateOperation;
import app.db.tables.BrandProfileTable;
import app.db.tables.ConversationsTable;
import app.db.tables.DialogsTable;
import app.db.tables.FilesTable;
import app.db.tables.UsersTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /** The rows of a query, each as its columns joined by ",", the rows joined by ";". */
  private static String rows(SQLiteDatabase db, String sql) {
    StringBuilder out = new StringBuilder();
    try (Cursor c = db.rawQuery(sql, null)) {
      while (c.moveToNext()) {
        // Two rows give "a,b;c,d;", no rows give "", and a SQL NULL reads as null and is appended
        // as "null".
        for (int i = 0; i < c.getColumnCount(); i++) out.append(i > 0 ? "," : "").append(c.getString(i));
        out.append(';');
      }
    }
    return out.toString();
  }

  /** A database at the given version, made of the given statements. */
  private void oldDatabase(int version, String... sql) {
    // The same file the helper opens, so it finds this schema instead of creating a fresh one.
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DatabaseHelper.DATABASE_NAME), null);
    for (String statement : sql) db.execSQL(statement);
    // Sets user_version, which the helper compares with its own version to choose the upgrade
    // starting point.
    db.setVersion(version);
    db.close();
  }

  @Test
  public void freshCreateGivesEveryTable() {
    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
    // Seven is the current version; SQLite and Android bookkeeping tables are left out of the
    // list.
    assertEquals(7, db.getVersion());
    assertEquals("brandProfile;conversations;dialogs;files;messages;users;",
        rows(db, "select name from sqlite_master where type='table' and name not in ('sqlite_sequence','android_metadata') order by name"));
  }

  @Test
  public void upgradeFromVersion5SplitsEachConversationIntoConversationAndDialog() {
    // Version 5 shape: conversations hold the agent and last sequence, messages key on convID and
    // have no eventId or dialogId.
    oldDatabase(5, new UsersTable().getCreateSql(), new BrandProfileTable().getCreateSql(), new FilesTable().getCreateSql(),
        "create table conversations(_id integer primary key autoincrement,conversationId text unique,brandId text,targetId text,"
            + "assignedAgentId text,unread_msg integer,start_time big int not null,close_time long,request_id big int,ttr_type integer,"
            + "showed_csat long,close_reason integer,updating_in_progress_semaphore integer,state integer,last_server_sequence integer)",
        "create table messages(_id integer primary key autoincrement,serverSequence integer,convID text,text text not null,"
            + "contentType text not null,type integer not null,status integer not null,originatorId text,timeStamp big int not null,"
            + "encryptVer integer not null)",
        "insert into conversations(conversationId,brandId,assignedAgentId,start_time,close_time,state,last_server_sequence)"
            + " values ('c1','b','ag1',100,-1,1,5),('c2','b','ag2',200,300,0,9)",
        "insert into messages(serverSequence,convID,text,contentType,type,status,timeStamp,encryptVer)"
            + " values (1,'c1','hi','text/plain',0,1,150,0)");
    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
    // Ids, brand, start and close time and state move to new column names; the open c1's close
    // time -1 stays -1.
    assertEquals("c1,b,100,-1,1;c2,b,200,300,0;",
        rows(db, "select conversation_id,brand_id,start_timestamp,end_timestamp,state from conversations order by _id"));
    // Each conversation also yields one MAIN, MESSAGING dialog with its own id, taking the agent,
    // last sequence and start time.
    assertEquals("c1,c1,MAIN,MESSAGING,ag1,5,100;c2,c2,MAIN,MESSAGING,ag2,9,200;",
        rows(db, "select dialog_id,conversation_id,dialog_type,channel_type,assigned_agent_id,last_server_sequence,start_timestamp"
            + " from dialogs order by _id"));
    // serverSequence 1 becomes eventId "1", convID becomes dialogId, and metadata is NULL.
    assertEquals("1,c1,hi,null;", rows(db, "select eventId,dialogId,text,metadata from messages"));
    assertEquals("", rows(db, "select name from sqlite_master where name like '%Old'"));
  }

  @Test
  public void upgradeFromVersion6AddsMessageMetadata() {
    // Only messages lacks metadata here, so the upgrade just adds that column.
    oldDatabase(6, new UsersTable().getCreateSql(), new BrandProfileTable().getCreateSql(), new FilesTable().getCreateSql(),
        new ConversationsTable().getCreateSql(), new DialogsTable().getCreateSql(),
        "create table messages(_id integer primary key autoincrement,eventId text UNIQUE,serverSequence integer,dialogId text,"
            + "text text not null,contentType text not null,type integer not null,status integer not null,originatorId text,"
            + "timeStamp big int not null,encryptVer integer not null)");
    SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
    assertEquals("metadata;", rows(db, "select name from pragma_table_info('messages') where name='metadata'"));
  }

  @Test
  public void updateWritesAMatchedRowOrInsertsItsContentValues() {
    DatabaseHelper helper = new DatabaseHelper(context);
    ContentValues o1 = user("o1", "A");
    long first = helper.getWritableDatabase().insert("users", null, o1);
    long[] ids = new long[3];
    UpdateOperation matched = new UpdateOperation(user("o1", "B"), null, "originatorId=?", new String[] {"o1"});
    matched.setListener(id -> ids[0] = id);
    // Matches no row, so the second values, firstName C, are inserted instead of B.
    UpdateOperation unmatched = new UpdateOperation(user("o2", "B"), user("o2", "C"), "originatorId=?", new String[] {"o2"});
    unmatched.setListener(id -> ids[1] = id);
    // Matches nothing and has no insert values, so nothing is written and the listener gets -1.
    UpdateOperation nothingToInsert = new UpdateOperation(user("o3", "B"), null, "originatorId=?", new String[] {"o3"});
    nothingToInsert.setListener(id -> ids[2] = id);
    new DbOperationExecutor(helper).execute("users", Arrays.asList(matched, unmatched, nothingToInsert));
    assertEquals(first, ids[0]);
    assertEquals(-1, ids[2]);
    // o1 kept its id and took B; o2 was inserted as C under its listener's id; no o3 row exists.
    assertEquals(first + ",o1,B;" + ids[1] + ",o2,C;",
        rows(helper.getWritableDatabase(), "select _id,originatorId,firstName from users order by _id"));
  }

  private static ContentValues user(String originatorId, String firstName) {
    ContentValues values = new ContentValues();
    values.put("originatorId", originatorId);
    values.put("firstName", firstName);
    values.put("userType", 1);
    values.put("encryptVer", 0);
    return values;
  }
}
