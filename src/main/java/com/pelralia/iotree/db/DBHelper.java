/*
 * Wraps the app's single SQLite database behind a lazily created singleton that opens a writable
 * connection as soon as it is built. DAO classes such as DeviceDao reach it through getInstance
 * and issue inserts, updates, deletes and raw queries through it. Opening that connection is what
 * runs onCreate for a new database file, or onUpgrade when the stored version is older than
 * DB_VERSION. Transactions must go beginTx, then submitTx once the work has succeeded, then endTx,
 * because endTransaction commits only if setTransactionSuccessful was called first. closeDB drops
 * both the connection and the singleton, so the next getInstance opens a fresh one.
 */
package com.pelralia.iotree.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelralia.iotree.application.PuremateApplication;

/**
 * 数据库帮助类
 *
 */
public class DBHelper extends SQLiteOpenHelper{

	private static final String DBNAME = "Puremate";
	
	/**
	 * Raising this number makes the next open call onUpgrade with the stored version as
	 * oldVersion. Databases created at 100 get the share and message columns added there.
	 */
	private static final int DB_VERSION = 101;
	
	private static DBHelper instance;
	
	private SQLiteDatabase sqlite;
	
	private DBHelper(Context context) {
		super(context, DBNAME, null, DB_VERSION);
		// Calling getWritableDatabase here runs onCreate or onUpgrade right away, so schema work
		// happens on the first getInstance call rather than on the first query.
		sqlite = getWritableDatabase();
	}
	
	
	
	/**
	 * The helper is built from the application context, not from a caller's context, so it keeps
	 * no reference to any screen that asks for it.
	 */
	public static DBHelper getInstance() {
		if (instance == null) {
			instance = new DBHelper(PuremateApplication.getInstance());
		}
		return instance;
	}
	
	public void delete(String table, String where, String[] whereArgs) {
		sqlite.delete(table, where, whereArgs);
	}
	
	/**
	 * Works like delete but returns the number of rows removed, as reported by
	 * SQLiteDatabase.delete.
	 */
	public int deleteItem(String table, String where, String[] whereArgs){
		return sqlite.delete(table, where, whereArgs);
	}
	
	public int update(String table, ContentValues values, String where, String[] whereArgs){
		return sqlite.update(table, values, where, whereArgs);
	}
	
	public void insert(String table, ContentValues values) {
		sqlite.insert(table, null, values);
	}
	
	/**
	 * Takes a full SQL string whose ? placeholders are bound from condition in order. The caller
	 * owns the returned Cursor and must close it.
	 */
	public Cursor query(String sql, String[] condition) {
		return sqlite.rawQuery(sql, condition);
	}

	public void beginTx() {
		sqlite.beginTransaction();
	}
	
	public void submitTx() {
		sqlite.setTransactionSuccessful();
	}
	
	public void endTx() {
		sqlite.endTransaction();
	}

	public void closeDB(){
		if(sqlite !=null){
			sqlite.close();
			sqlite = null;
		}
		
		// Clearing instance makes getInstance build a new helper. Without this, the old helper
		// would keep a null sqlite and its next call would throw NullPointerException.
		instance = null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//device
		StringBuilder buf = new StringBuilder();
		// This column set must match what onUpgrade produces from version 100 and what
		// DeviceDao.fill reads by name. For a missing column getColumnIndex returns -1, and
		// reading index -1 fails.
		buf.append("CREATE TABLE t_device (");
		buf.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		buf.append("username TEXT NOT NULL,");
		buf.append("mac TEXT NOT NULL,");
		buf.append("company_code TEXT,");
		buf.append("device_type TEXT,");
		buf.append("auth_code TEXT,");
		buf.append("device_name TEXT,");
		buf.append("image_name TEXT,");
		buf.append("province TEXT,");
		buf.append("city TEXT,");
		buf.append("district TEXT,");
		buf.append("location TEXT,");
		buf.append("latitude TEXT,");
		buf.append("longitude TEXT,");
		buf.append("brand TEXT,");
		buf.append("model TEXT,");
		buf.append("soft_version TEXT,");
		buf.append("hard_version TEXT,");
		buf.append("last_operation BIGINT DEFAULT 0,");
		buf.append("operation_type INTEGER DEFAULT 0,");
		buf.append("is_synch INTEGER DEFAULT 0,");
		buf.append("is_deleted INTEGER DEFAULT 0,");
		buf.append("is_share INTEGER DEFAULT 0,");   //是否是其他用户分享给自己的设备
		buf.append("source_user TEXT,");             //设备来源用户
		buf.append("has_share INTEGER DEFAULT 0");   //设备是否已分享
		buf.append(");");
		
		String sql = buf.toString();
		db.execSQL(sql);
		
		
		//jpush_message
		buf = new StringBuilder();
		buf.append("CREATE TABLE t_jpush_message (");
		buf.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		buf.append("username TEXT,"); //所属用户
		buf.append("content TEXT,");
		buf.append("data TEXT,");
		buf.append("mac TEXT,");
		buf.append("msg_type INTEGER,");
		buf.append("url TEXT,");
		buf.append("receive_time BIGINT,");
		buf.append("is_read INTEGER DEFAULT 0,");
		buf.append("message_id TEXT,"); //消息id
		buf.append("direction INTEGER DEFAULT 1,"); //消息方向
		buf.append("result INTEGER DEFAULT 0,"); //处理结果
		buf.append("type INTEGER DEFAULT 0,"); //消息类型
		buf.append("need_handle INTEGER DEFAULT 0"); //是否需要处理
		buf.append(");");
		
		sql = buf.toString();
		db.execSQL(sql);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(newVersion == oldVersion){
			return;
		}
		
		// Only an upgrade from 100 is handled. It adds the three share columns to t_device and the
		// five message columns to t_jpush_message with the same defaults as onCreate, so an
		// upgraded database has the same columns as a new one. Existing rows take those defaults;
		// for example, older devices read back with is_share 0 and has_share 0.
		if(oldVersion == 100){
			db.execSQL("ALTER TABLE t_device ADD is_share INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE t_device ADD source_user TEXT");
			db.execSQL("ALTER TABLE t_device ADD has_share INTEGER DEFAULT 0");
			
			db.execSQL("ALTER TABLE t_jpush_message ADD message_id TEXT");
			db.execSQL("ALTER TABLE t_jpush_message ADD direction INTEGER DEFAULT 1");
			db.execSQL("ALTER TABLE t_jpush_message ADD result INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE t_jpush_message ADD type INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE t_jpush_message ADD need_handle INTEGER DEFAULT 0");
			
		}
	}

}
