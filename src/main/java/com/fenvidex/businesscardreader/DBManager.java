/*
 * Keeps one process-wide SQLiteDatabase behind a reference count, so callers that open and close
 * around each unit of work share one writable connection, and only the last close really closes
 * it. initializeInstance must run once with a helper before getInstance, or getInstance throws
 * IllegalStateException. The static helpers each pair openDatabase with closeDatabase, mostly in
 * finally blocks, and write, delete or read rows of the log and crm tables. Insert and update of
 * log rows send a broadcast so list screens can refresh, and the array readers return null when
 * the query yields no rows.
 */
package com.fenvidex.businesscardreader;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class DBManager {
    private static final String TAG = "DBManager";
    private static DBManager instance;

    /**
     * Static and assigned only on the first initializeInstance call, so a helper passed in a later
     * call is ignored.
     */
    private static SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase; the connection stays open
     * while this is above zero.
     */
    private int mOpenCounter;

    /**
     * initializeInstance
     * Initializes the DBManager instance
     */
  public static synchronized void initializeInstance(SQLiteOpenHelper helper)
  {
    // A second call is a no-op, so neither the instance nor the helper is replaced.
    if (instance == null)
    {
    	instance = new DBManager();
    	mDatabaseHelper = helper;
    }
  }

  /**
   * getInstance
   * @return inctance this
   */
  public static synchronized DBManager getInstance()
  {
    if (instance == null)
    {
      throw new IllegalStateException(DBManager.class.getSimpleName() +
          " is not initialized, call initializeInstance(..) method first.");
    }

    return instance;
  }
  
  /**
   * openDatabase
   * @return SQLiteDatabase  mDatabase
   */
  public synchronized SQLiteDatabase openDatabase()
  {
    mOpenCounter++;
    // Opens on the 0 to 1 step or if no database was ever obtained; e.g. open, open gives count 2
    // and one getWritableDatabase, close gives 1 and stays open, close gives 0 and closes.
    // mDatabase keeps its closed object afterwards, so the count test is what reopens it.
    if(mOpenCounter == 1 || null == mDatabase)
    {
      // Opening new database
      mDatabase = mDatabaseHelper.getWritableDatabase();
    }
    return mDatabase;
  }
  
  /**
   * closeDatabase 
   */
  public synchronized void closeDatabase()
  {
    mOpenCounter--;
    // Every close must pair with an earlier open, or the count no longer matches the real users of
    // the connection.
    if(mOpenCounter == 0 && mDatabase != null)
    {
      // Closing database
      mDatabase.close();
    }
  }
  
  /**
   * changeTableLog
   * @param id_row - handiler of str for change
   * @param crm_id
   * @param nameconn
   * @param key
   * @param url
   * @param login
   * @param psw
   * @param sec_key
   * @param token
   * @param is_lead
   * @param logged
   * @param custom_field
   * @param pred_custom_value 
   * @param insert
   * @return long  id row
   */
  public static long changeTableLog (final int id_row,final int crm_id,final String nameconn,final String key,final String url,final String login,final String psw,final String sec_key,final String token,final int is_lead,final int logged,final String custom_field,final String pred_custom_value,final boolean insert) {
	  // Writes all connection fields of one log row; on insert the result is the new row id, on
	  // update it is the number of rows changed, and -1 on any exception.
	  Log.d(TAG, "changeTableLog; insert = "+insert, 5);
	  SQLiteDatabase db=DBManager.getInstance().openDatabase();
	  long r=-1;
	  ContentValues cv=new ContentValues();
	  try {
		  cv.put("nameConn", nameconn);
		  cv.put("key", key);
		  cv.put("crm_id", crm_id);
		  cv.put("url", url);
		  cv.put("login", login);
		  cv.put("psw", psw);
		  cv.put("sec_key", sec_key);
		  cv.put("is_lead", is_lead);
		  cv.put("logged", logged);
		  // The token is stored in the tmp2 column, not a column named after it.
		  cv.put("tmp2", token);
		  cv.put("custom_field", custom_field);
		  cv.put("pred_custom_value", pred_custom_value);
		  if (insert) {
			  r=db.insert("log", null, cv);
			  }else{
				  // The row is matched only by _id, so an id with no row gives 0 and still sends
				  // the broadcast.
				  r=db.update("log", cv, "_id = "+id_row, null);
			  }
		  Log.d(TAG, "changeTableLog;res = "+r, 5);
		  // Sent only after the write returned without an exception, so receivers of this action
		  // reload their lists.
		  Intent broadcastIntent = new Intent("aa.refresh.list.broadcast");
		  Context context=BaseBusinessCardReaderApplication.getAppContext();
	      context.sendBroadcast(broadcastIntent);
		  return r;
	  }catch(Exception e){
		  Log.e(TAG, "changeTableLog; E: "+e.getMessage());
		  return -1;
	  }finally{
		  // Runs on both return paths, keeping the open count balanced even when the write throws.
		  DBManager.getInstance().closeDatabase();
	  }
  }
  
  /**
   * changeNameConnTableLog  - only name
   * @param id_row - handiler of str for change
   * @param nameconn
   * @return long  id row
   */
  public static long changeNameConnTableLog (final int id_row,final String nameconn) {
	  Log.d(TAG, "changeNameConnTableLog;  "+nameconn, 5);
	  SQLiteDatabase db=DBManager.getInstance().openDatabase();
	  long r=-1;
	  ContentValues cv=new ContentValues();
	  try {
		  cv.put("nameConn", nameconn);
		  // Only nameConn changes; other columns of the row are kept. The result is the
		  // changed-row count, 0 when the id is absent.
		  r=db.update("log", cv, "_id = "+id_row, null);
		  Log.d(TAG, "changeNameConnTableLog;res = "+r, 5);
		  Intent broadcastIntent = new Intent("aa.refresh.list.broadcast");
		  Context context=BaseBusinessCardReaderApplication.getAppContext();
	      context.sendBroadcast(broadcastIntent);
		  return r;
	  }catch(Exception e){
		  Log.e(TAG, "changeNameConnTableLog; E: "+e.getMessage());
		  return -1;
	  }finally{
		  DBManager.getInstance().closeDatabase();
	  }
  }
  
  /**
   * deleteFtomTableLog  - 
   * @param id_row - handiler of str for delete
   */
  public static void deleteFtomTableLog (final int id_row) {
	  Log.d(TAG,"deleteFtomTableLog; id = "+id_row, 5);
	  SQLiteDatabase db=DBManager.getInstance().openDatabase();
	  
	  try {
		  String sql="delete from log where _id="+id_row;
		  // execSQL reports no row count, so an absent id is silent, errors are only logged, and
		  // no refresh broadcast is sent.
		  db.execSQL(sql);
	  }catch(Exception e){
		  Log.e(TAG, "deleteFtomTableLog;E "+e.getMessage());
	  }finally{
		  DBManager.getInstance().closeDatabase(); 
	  }
  }

  /**
	 * getLoggedIdArray
	 * @return int[] ids of log rows, or null
	 */
	public static int[] getLoggedIdArray(boolean isOnlyOnline) {
		try{
			SQLiteDatabase db=DBManager.getInstance().openDatabase();
			String sql="select _id from log";
			// With isOnlyOnline true, only rows with logged = 1 are returned.
			sql +=(isOnlyOnline? " where logged = 1":"");
			Cursor cur=db.rawQuery(sql, null);
			if (cur==null) {
				Log.e(TAG, "getLoggedIdArray cursor error 2");
				return null;
			}
			// Sized from getCount, so the loop fills exactly every slot.
			int[] ar = new int[cur.getCount()];
			cur.moveToFirst();
			int i=0;
			if (cur.moveToFirst()) {
				do {
					ar[i]=cur.getInt(0);
					i++;
				}while (cur.moveToNext());
				}else{
					// No rows gives null rather than an empty array, so callers must test for
					// null.
					Log.e(TAG, "getLoggedIdArray cursor error ");
					cur.close();
					return null;
				}
			 cur.close();
			 return ar;
		}catch(Exception e){
			 Log.e(TAG,"getLoggedIdArray E: "+e.getMessage());
			 return null;
		}finally{
			DBManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * getLoggedArray
	 * @return  String[]  array ("NAME type")
	 */
	public static String[] getLoggedArray(boolean isOnlyOnline) {
		// There is no catch here, so a query failure reaches the caller, after finally has closed
		// the database.
		try{
			SQLiteDatabase db=DBManager.getInstance().openDatabase();
			String sql="select nameConn, name, is_lead";
				   sql +=" from log l, crm c";
				   // Joins each log row to its crm row through crm_id; log rows whose crm_id
				   // matches no crm row are left out. Rows are sorted by crm name, then connection
				   // name.
				   sql +=" where l.crm_id=c._id";
				   sql +=(isOnlyOnline? " and logged = 1":"");
				   sql +=" order by 2,1";
			Cursor cur=db.rawQuery(sql, null);
			if (cur==null) {
				Log.e(TAG, "getLoggedIdArray cursor error 2");
				return null;
			}
			String[] ar = new String[cur.getCount()];
			cur.moveToFirst();
			
			if (cur.moveToFirst()) {
				int i=0;
				do {
					boolean  b=cur.getInt(2)==1;
					// The crm name comes first, then the connection name, then is_lead as a
					// boolean; e.g. crm name CrmA, connection Work, is_lead 1 gives "CrmA Work
					// lead - true".
					ar[i]=String.format("%s %s lead - %s", cur.getString(1),cur.getString(0),b);
					i++;
				}while (cur.moveToNext());
				}else{
					Log.e(TAG, "getLoggedIdArray cursor error ");
					cur.close();
					return null;
				}
			 cur.close();
			 return ar;
		}finally{
			DBManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * getLoggedTypeCRMArray
	 * @return String[] array ("Type name#idLog")
	 */
	public static String[] getLoggedTypeCRMAndIdArray(boolean isOnlyOnline) {
		try{
			SQLiteDatabase db=DBManager.getInstance().openDatabase();
			String sql="select c.tp,l._id";
					sql +=" from log l, crm c";
				   sql +=" where l.crm_id=c._id";
				   sql +=(isOnlyOnline? " and logged = 1":"");
			Cursor cur=db.rawQuery(sql, null);
			if (cur==null) {
				Log.e(TAG, "getLoggedTypeCRMArray cursor error 2");
				return null;
			}
			String[] ar = new String[cur.getCount()];
			cur.moveToFirst();
			
			if (cur.moveToFirst()) {
				int i=0;
				do {
					// Joins type and log id with '#'; e.g. tp actcrm and _id 7 give "actcrm#7",
					// which a caller can split on '#'. The query has no order by, so order is
					// whatever SQLite returns.
					ar[i]=String.format("%s#%d", cur.getString(0),cur.getInt(1));
					i++;
				}while (cur.moveToNext());
				}else{
					Log.e(TAG, "getLoggedTypeCRMArray cursor error ");
					cur.close();
					return null;
				}
			 cur.close();
			 return ar;
		}finally{
			DBManager.getInstance().closeDatabase();
		}
	}
	
	 /** getSingleRow
	  * @param db - SQLiteDatabase
	  * @param sql -  SQL query
	  *	@param len -  atr of query result
	  */
	 public static String[] getSingleRow(SQLiteDatabase db,String sql,int len) {
		 // A null db means this method opens and closes its own connection through the count; a db
		 // passed in is left open for the caller.
		 boolean isInner=false;
		 if (db==null) {isInner=true;}
		 // Checked before opening, so an empty query changes no count.
		 if (TextUtils.isEmpty(sql)){ return null;}
		 if (isInner) {
				db=DBManager.getInstance().openDatabase();
			}
		 String[] ar=null;
		 try{
			 Cursor cur=db.rawQuery(sql, null);
			 if (cur!=null) {
				 if (cur.moveToFirst()) {
					 // Only the first row is read, as its first len columns; any further rows are
					 // ignored.
					 ar = new String[len];
					 for (int i = 0; i < len; i++) {
						 ar[i]=cur.getString(i);
					}
				}else{ar=null;}
				 cur.close();
			}
		}catch(Exception e){
			Log.e(TAG,"getSingleRow E : "+e.getMessage());
		}finally{
			if (isInner) {
				DBManager.getInstance().closeDatabase();
			}
		}
		 return ar;
	 }

	 /**
	  * testDB
	  * @param sql - for exec
	  * @return String query result as text (column names, then one line per row)
	  */
	public static String testDB(String sql){
		SQLiteDatabase db;
		Cursor cur;
		StringBuilder sb;
		try {
				db=DBManager.getInstance().openDatabase();
				if (null==db) {return null;}
				sb=new StringBuilder();
				cur=db.rawQuery(sql, null);
				if (cur!=null) {
					// With no rows nothing is appended, so the result is an empty string rather
					// than null.
					if (cur.moveToFirst()) {
						String s="";
						// The header is the column names each followed by ";", then one line per
						// row with values followed by "; "; e.g. columns _id,name and one row 1,A
						// give "_id;name;\n1; A; \n".
						for (String a: cur.getColumnNames()) {s=s.concat(a+";");}
						sb.append(s+"\n");
						do{
							s="";
							for(int i=0;i<cur.getColumnCount();i++){
								s=s.concat(cur.getString(i)+"; ");
							}
							sb.append(s+"\n");
						}while(cur.moveToNext());
					}
					cur.close();
				}else{Log.d(TAG,"testDB Cursor is null");}
				// Closed here and in the catch instead of in finally, so both paths release their
				// open.
				DBManager.getInstance().closeDatabase();
		}catch(Exception e){
			Log.e(TAG,"testDB E: "+e.getMessage(),1);
			DBManager.getInstance().closeDatabase();
			return null;
		}
		return sb.toString();
	}
	
		/**
		 * correctActCrm
		 * @param c - context
		 *	del not actual dicts (act)
		 */
		public void correctActCrm(Context c){
			// Dumps the crm table before and after the delete to the log.
			Log.d(TAG,"correctActCrm before "+testDB("select * from crm"));
			String s=Crm.getPrefsByKey(c, "actcrmtype");
			// Only the two values actpremcrm and actcrm are handled; anything else is logged and
			// nothing is deleted.
			if (!s.equalsIgnoreCase("actpremcrm")&&!s.equalsIgnoreCase("actcrm")){
				Log.e(TAG,"correctActCrm; s = "+s);
				return;
			}
			// Deletes crm rows whose tp matches act%crm except the chosen one; e.g. with actcrm
			// the actpremcrm rows go and the actcrm rows stay.
			s="delete from crm where tp like 'act%crm' and tp <>"+String.format(" '%s'", s);
			
			// No catch, so an SQL failure reaches the caller after the close in finally.
			try{	DBManager.getInstance().openDatabase().execSQL(s);
			}finally{	
				DBManager.getInstance().closeDatabase(); 
			}
			Log.d(TAG,"correctActCrm after "+testDB("select * from crm"));
		}
		
}
