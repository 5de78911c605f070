/*
 * Wraps a SQLite database holding one table of quakes, with magnitude, place, time, depth and
 * quake_id all stored as text. Callers construct it, call open() before any query or write, and
 * call close() when done, because every data method uses the db handle that open() sets. The
 * transaction methods forward to that handle, so a clearTable followed by many inserts can be
 * committed as one unit: begin, work, setTransactionSuccessful, then endTransaction.
 */
package com.talletra.earthquakealerts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * <p>
 * DB utility and adapter
 */

public class DBAdapter 
{
	public static final String KEY_ROWID = "_id";
	public static final String KEY_MAG = "mag";
	public static final String KEY_PLACE = "place";
	public static final String KEY_TIME = "time";
	public static final String KEY_DEPTH = "depth";
	public static final String KEY_QUAKEID = "quake_id";
	
	private static final String TAG = "DBAdapter";
	
	private static final String DATABASE_NAME = "QUAKES";
	private static final String DATABASE_TABLE_QUAKES = "latestquake";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
	 * and recreates the table, losing all stored rows.
	 */
	private static final int DATABASE_VERSION = 3;
	
    private static final String DATABASE_CREATE =
        "create table latestquake (_id integer primary key autoincrement, mag text not null, place text not null, time text not null, depth text not null, quake_id text not null);";
    
	private final Context context;
    
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public DBAdapter(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
	        
    //------------------------------------------------------------------------------------------------------------------
    
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	 try {
                db.execSQL(DATABASE_CREATE);
             } 
        	 catch (SQLException e) {   
             	e.printStackTrace();
             } 
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
    		Log.w(TAG, "Upgrading database from version " + oldVersion 
    				+ " to "
    				+ newVersion + ", which will destroy all old data");
    		// IF EXISTS keeps the drop from failing when the table was never created.
    		db.execSQL("DROP TABLE IF EXISTS latestquake");
    		onCreate(db);
    	}
    }    
    
    //---opens the database---
    public DBAdapter open() throws SQLException 
    {
        // The first call creates the database file or upgrades it, through DatabaseHelper.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    //---closes the database---    
    public void close() 
    {
        DBHelper.close();
    }
    
    //---insert a quake into the database---
    public long insertQuake(String mag, String place, String time, String depth, String quake_id) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_MAG, mag);
        initialValues.put(KEY_PLACE, place);
        initialValues.put(KEY_TIME, time);
        initialValues.put(KEY_DEPTH, depth);
        initialValues.put(KEY_QUAKEID, quake_id);
        // Returns the new row's _id, or -1 if the insert failed.
        return db.insert(DATABASE_TABLE_QUAKES, null, initialValues);
    }

    //---updates a quake---
    public boolean updateQuake(long rowId, String mag, String place, String depth, String time, String feed_id)
    {  
        ContentValues args = new ContentValues();
        args.put(KEY_MAG, mag);
        args.put(KEY_PLACE, place);
        args.put(KEY_TIME, time);
        args.put(KEY_DEPTH, depth);
        return db.update(DATABASE_TABLE_QUAKES, args, KEY_ROWID + "=?", new String[] {String.valueOf(rowId)}) > 0;
    }

    //---deletes a quake---
    public boolean deleteQuake(String quake_id) 
    {
        // Removes every row with this quake_id; returns true if any row was removed.
        return db.delete(DATABASE_TABLE_QUAKES, KEY_QUAKEID +
                "=?", new String[] {quake_id}) > 0;
    }

    //---retrieves all the quakes---
    public Cursor getAllQuakes() 
    {
        return db.query(DATABASE_TABLE_QUAKES, new String[] {
        		KEY_ROWID, 
        		KEY_MAG, 
        		KEY_PLACE,
                KEY_TIME,
                KEY_DEPTH,
                KEY_QUAKEID}, 
                null, 
                null, 
                null, 
                null, 
                null);
    }

    //---retrieves a particular quake---
    public Cursor getQuake(String quake_id) throws SQLException 
    {
        // distinct is true, so identical rows appear once. When nothing matches, moveToFirst
        // returns false and the cursor is empty, so callers must check its count before reading.
        // The caller must close the returned cursor.
        Cursor mCursor =
                db.query(true, DATABASE_TABLE_QUAKES, new String[] {
                		KEY_ROWID,
                		KEY_MAG, 
                		KEY_PLACE,
                		KEY_TIME,
                		KEY_DEPTH,
                		KEY_QUAKEID}, 
                		KEY_QUAKEID + "=?", 
                		new String[] {quake_id},
                		null, 
                		null, 
                		null, 
                		null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

	public void beginTransaction() 
	{
		db.beginTransaction();
	}

	public void setTransactionSuccessful() 
	{
		db.setTransactionSuccessful();
	}

	public void endTransaction() 
	{
		db.endTransaction();
	}
	
	// clear the table to insert new items
	public boolean clearTable()
	{
		// A null where clause deletes every row; the result is false when the table was already
		// empty.
		return db.delete(DATABASE_TABLE_QUAKES, null, null) > 0;
	}

}
