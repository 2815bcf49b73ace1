/*
 * Defines and creates the SQLite schema behind DBManager: a PROFILE table with an autoincrement
 * _id and a unique _user, and a NOTIFICATION table of dated headers and stories with a read flag.
 * SQLiteOpenHelper calls onCreate on first open and onUpgrade when the stored version is lower
 * than DB_VERSION.
 */
package com.lornevex.rtianalytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DB_SQLHelper extends SQLiteOpenHelper {
  private static final String DB_NAME = "ANALYTICS.DB";
  /**
   * Raising this number makes onUpgrade drop and rebuild both tables on existing installs, losing
   * all stored profile and notification rows.
   */
  private static final int DB_VERSION=2;

  // Table Columns
  private static final String PRF_ROWID = "_id";
  /**
   * The creation statement spells column names literally, so changing one of these constants does
   * not rename the column; the non-private ones must stay equal to the names in the SQL.
   */
  static final String PRF_UID = "_user";
  static final String PRF_EMAIL = "_email";
  private static final String PRF_MOBILE = "_mobile";
  static final String PRF_UNIQUENO = "_unique";
  private static final String PRF_REGID = "_reg_id";
  private static final String PRF_VID = "_vid"; //viewer id
  private static final String PRF_TOKEN = "_points";
  private static final String PRF_TOKEN_RATE = "_token_rate";
  private static final String PRF_CREDIT = "_credit";
  private static final String PRF_TOPUP = "_topup";
  static final String PRF_CONTENT = "_content";
  private static final String PRF_VIEW = "_view_pref";
  static final String PRF_STATUS = "_status";
  private static final String PRF_VERSION = "_version";
  private static final String PRF_TIMESTAMP = "_time";
  
  /**
   * PROFILE allows one row per _user value; since SQLite treats NULLs as distinct, rows inserted
   * with only _unique set do not conflict.
   */
  static final String USER_TABLE = "PROFILE";
  // Database creation SQL statement
  private static final String PROFILE_CREATE_STMT =  "CREATE TABLE if not exists "
      + "PROFILE (_id INTEGER PRIMARY KEY autoincrement, _user, _email, _mobile, "
      + "_unique, _reg_id, _vid INTEGER, _points INTEGER, _token_rate INTEGER, _credit INTEGER, _topup INTEGER, _content, "
      + "_view_pref INTEGER, _status INTEGER, _version INTEGER, _time, UNIQUE (_user));";


    // Table ID Column
  public static final String NTF_ID = "_id";
  // Table Name
  static final String NTF_TABLE = "NOTIFICATION";
  // Table Columns
  public static final String NTF_DATE = "date_nt";
  public static final String NTF_HEADER = "header_nt";
  public static final String NTF_STORY = "content_nt";
  /**
   * Defaults to 0, so every new notification counts as unread until updateNotifData changes it.
   */
  public static final String NTF_ISREAD = "read_flag";

  // Database creation SQL statement
  private static final String NOTIF_CREATE_STMT = "CREATE TABLE  if not exists "
      + NTF_TABLE + "(" + NTF_ID
      + " INTEGER PRIMARY KEY autoincrement, " + NTF_DATE
      + " TEXT NOT NULL, " + NTF_HEADER
      + " TEXT NOT NULL, " + NTF_STORY
      + " TEXT NOT NULL, " + NTF_ISREAD + " INTEGER DEFAULT 0"
      + ");";

  DB_SQLHelper(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(PROFILE_CREATE_STMT); //create the profile table
    db.execSQL(NOTIF_CREATE_STMT);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.d("DBManager#",": DATABASE onUpgrade");
    db.execSQL("DROP TABLE IF EXISTS "
        + USER_TABLE);
    db.execSQL("DROP TABLE IF EXISTS " + NTF_TABLE);
    onCreate(db);
  }

}
