/*
 * Wraps the app's SQLite database holding the PROFILE and NOTIFICATION tables defined in
 * DB_SQLHelper. open() must run before any other method, since it creates the helper and the
 * writable database that every query and update uses; close() releases it. Notification rows are
 * added unread, marked by id and deleted in batches.
 */
package com.lornevex.rtianalytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBManager {
  private static final String TAG="DBManager#";

  private DB_SQLHelper dbHelper;
  private SQLiteDatabase database;
  private Context context;

  public DBManager(Context context) {
    this.context = context;
  }

  public void open() throws SQLException {
    dbHelper = new DB_SQLHelper(context);
    database = dbHelper.getWritableDatabase();
  }

  public void close() {
    dbHelper.close();
  }

  Cursor queryUser(){
    return(database.rawQuery("SELECT _unique, _user, _email, _status, _content FROM PROFILE",null));
  }

  /**
   * Creates a profile row holding only the unique number; updateProfileData later fills the other
   * fields by matching on that number.
   */
  void insertProfileData(String unique_no) {
    ContentValues initialValues = new ContentValues();
    initialValues.put(DB_SQLHelper.PRF_UNIQUENO, unique_no);
    database.insert(DB_SQLHelper.USER_TABLE, null, initialValues);
  }

  public void updateProfileData(String unique_no,String user_id,
    String email,String status,String user_content){
    String[] where_args = {unique_no};
    ContentValues args = new ContentValues();
    args.put(DB_SQLHelper.PRF_UID, user_id);
    args.put(DB_SQLHelper.PRF_EMAIL, email);
    args.put(DB_SQLHelper.PRF_STATUS, status);
    args.put(DB_SQLHelper.PRF_CONTENT, user_content);
    // Rows whose _unique matches are updated; if none match, nothing is written and no error is
    // raised.
    database.update(DB_SQLHelper.USER_TABLE,args,
      DB_SQLHelper.PRF_UNIQUENO+"=?",where_args);
  }

  //create a new notification data.
  public long insertNotifData(String date, String header, String story) {
    ContentValues initialValues = new ContentValues();
    initialValues.put(DB_SQLHelper.NTF_DATE, date);
    initialValues.put(DB_SQLHelper.NTF_HEADER, header);
    initialValues.put(DB_SQLHelper.NTF_STORY, story);
    // Returns the new row id, or -1 if the insert failed, e.g. a null date breaking the NOT NULL
    // rule.
    return(database.insert(DB_SQLHelper.NTF_TABLE, null, initialValues));
  }

  //read all notification data
  public Cursor queryNotifData() {
    String[] columns = new String[] { DB_SQLHelper.NTF_ID, DB_SQLHelper.NTF_DATE,
      DB_SQLHelper.NTF_HEADER, DB_SQLHelper.NTF_STORY, DB_SQLHelper.NTF_ISREAD };

    return((database.query(DB_SQLHelper.NTF_TABLE, columns, null, null, null,
        null,DB_SQLHelper.NTF_ID)));
  }

  Cursor queryNTFRecCount(){
    // One-row result whose counter column is the number of unread notifications (read_flag 0).
    return(database.rawQuery("SELECT COUNT(*) AS counter FROM NOTIFICATION WHERE read_flag=0",null));
  }

  //update read flag
  public void updateNotifData(long row_id,int flag) {
    String[] where_args = {row_id+""};
    ContentValues args = new ContentValues();
    args.put(DB_SQLHelper.NTF_ISREAD, flag);

    int count= database.update(DB_SQLHelper.NTF_TABLE, args,DB_SQLHelper.NTF_ID+"=?", where_args);
    Log.d(TAG,"count: "+count);
  }

  public int deleteNotifData(String rowIds){
    // rowIds is placed directly into the IN list, so it must be comma-separated ids such as
    // "3,7,9"; returns the number of rows deleted.
    return(database.delete(DB_SQLHelper.NTF_TABLE,DB_SQLHelper.NTF_ID+" IN ("+rowIds+")", null));
  }
}
