/*
 * Stores battery readings in one SQLite table and maps rows to and from BatteryRecord objects.
 * Writes stamp createDate and modifyDate as local-time strings from the shared dateFormat.
 * deleteOlderThanThreeDays and getRecentRecords compare those strings against a cutoff formatted
 * the same way. Each public method opens the database through SQLiteOpenHelper itself and most
 * close it before returning, so no connection is kept between calls.
 */
package info.selmevia.android.BatteryMonitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BatteryDbHelper extends SQLiteOpenHelper{
	
	// Database and Table info
	public static final int DATABASE_VERSION = 1;
	/**
	 * CREATE TABLE uses TABLE_NAME while every query, and the database file name, use
	 * BATTERY_TABLE, so the two must stay equal.
	 */
	public static final String TABLE_NAME = "battery";
	public static final String BATTERY_TABLE = "battery";
	
	// Battery Table Columns
    public static final String COLUMN_ID = "idpk";
    public static final String COLUMN_LEVEL = "batteryLevelNum";
    public static final String COLUMN_TEMP = "batteryTempNum";
    public static final String COLUMN_VOLTAGE = "batteryVoltageNum";
    public static final String COLUMN_STATUS = "batteryStatusNum";
    
    public static final String COLUMN_TAG_TEXT1 = "tagText1";
    public static final String COLUMN_TAG_TEXT2 = "tagText2";
    /**
     * Despite the name, both tagNum columns are declared TEXT and are written and read as strings.
     */
    public static final String COLUMN_TAG_NUM1 = "tagNum1";
    public static final String COLUMN_TAG_NUM2 = "tagNum2";
    
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DAYSIG = "daysig";
    public static final String COLUMN_CREATE_DATE = "createDate";
    public static final String COLUMN_MODIFY_DATE = "modifyDate";
    
  	/**
  	 * The createDate DEFAULT applies only when an insert leaves the column out. insertRecord
  	 * always supplies it, and CURRENT_TIMESTAMP would be UTC rather than the local time dateFormat
  	 * produces.
  	 */
  	private static final String CREATE_TABLE_SQL = 
			"CREATE TABLE " + TABLE_NAME + " ("+
			COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
			COLUMN_LEVEL+" INTEGER, "+
			COLUMN_TEMP+" INTEGER, "+
			COLUMN_VOLTAGE+" INTEGER, "+
			COLUMN_STATUS+" INTEGER, "+
			
			COLUMN_TAG_TEXT1+" TEXT, "+
			COLUMN_TAG_TEXT2+" TEXT, "+
			COLUMN_TAG_NUM1+" TEXT, "+
			COLUMN_TAG_NUM2+" TEXT, "+
			
			COLUMN_NAME+" TEXT, "+
			COLUMN_DAYSIG+" TEXT, "+
			COLUMN_CREATE_DATE+" TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "+
			COLUMN_MODIFY_DATE+" TIMESTAMP "+
			");";
  	
  	/**
  	 * The pattern is fixed-width and zero-padded with the largest unit first, so SQL string
  	 * comparison orders timestamps correctly, e.g. "09:05:00" sorts before "10:00:00". It formats
  	 * in the device's default time zone.
  	 */
  	final SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  	private String logTag = BatteryDbHelper.class.getName();
	
	/**
	 * The database file is named after BATTERY_TABLE, and DATABASE_VERSION is the number
	 * SQLiteOpenHelper compares to decide on onUpgrade.
	 */
	public BatteryDbHelper(Context context) {
		super(context, BATTERY_TABLE, null, DATABASE_VERSION);
	}
	
	/**
	 * Both timestamps come from one Date, so a new row starts with createDate equal to modifyDate.
	 * The entity's id is ignored because idpk autoincrements. Returns the new row id, or -1 if
	 * SQLite rejects the insert.
	 */
	public long insertRecord(BatteryRecord entity) {
		
		Date date = new Date();
	    	    
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_LEVEL, entity.getLevel());
		values.put(COLUMN_TEMP, entity.getTemp());
		values.put(COLUMN_VOLTAGE, entity.getVoltage());
		values.put(COLUMN_STATUS, entity.getStatus());
		
		values.put(COLUMN_TAG_TEXT1, entity.getTagText1());
		values.put(COLUMN_TAG_TEXT2, entity.getTagText2());
		values.put(COLUMN_TAG_NUM1, entity.getTagNum1());
		values.put(COLUMN_TAG_NUM2, entity.getTagNum2());
		
		values.put(COLUMN_NAME, entity.getName());
		values.put(COLUMN_DAYSIG, entity.getDaysig());
		values.put(COLUMN_MODIFY_DATE, dateFormat.format(date));
		values.put(COLUMN_CREATE_DATE, dateFormat.format(date));
		
		long rn = db.insert(BATTERY_TABLE, null, values);		
		db.close();
		return rn;
	}
	
	public void clearAll() {
		SQLiteDatabase db = this.getWritableDatabase();
	    db.delete(BATTERY_TABLE, "", null);
	    db.close();
	}
	
	/**
	 * Matches on id alone; the other fields of entity are not checked, and an id with no row
	 * deletes nothing.
	 */
	public void deleteRecord(BatteryRecord entity) {	    
		SQLiteDatabase db = this.getWritableDatabase();
	    db.delete(BATTERY_TABLE, COLUMN_ID + "=?",
	            new String[] { String.valueOf(entity.getId()) });
	    db.close();
	}
	
	/**
	 * The cutoff is now minus three calendar days at the same clock time. Rows whose createDate
	 * string sorts before it are deleted and their count returned; run at 08:00, rows created
	 * before 08:00 three days earlier go and later ones stay.
	 */
	public int deleteOlderThanThreeDays(Context context) {
		Calendar cal = Calendar.getInstance();
	    cal.add(Calendar.DATE, -3); // Subtract 3 days
	    int rn = 0;

	    SQLiteDatabase db = this.getWritableDatabase();
	    rn = db.delete(BATTERY_TABLE, COLUMN_CREATE_DATE+" < '"+dateFormat.format(cal.getTime())+"'", null);
	    return rn;
	}
	
	/**
	 * VACUUM rebuilds the database file so space left by deleted rows is given back; SQLite
	 * refuses it inside a transaction.
	 */
	public void vacuum() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("vacuum");
		db.close();
	}
	
	/**
	 * There is no ORDER BY, so rows come back in SQLite's scan order. An empty table gives an
	 * empty list.
	 */
	public List<BatteryRecord> getAllRecords() {

	    List<BatteryRecord> records = new ArrayList<BatteryRecord>();
	    String selectQuery = "SELECT * FROM " + BATTERY_TABLE;

	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
	    if (cursor.moveToFirst()) {
	        do {
	        	BatteryRecord record = null;

        		// Columns are found by name, so the column order of SELECT * does not matter.
        		int idIndex = cursor.getColumnIndex(COLUMN_ID);
        		int levelIndex = cursor.getColumnIndex(COLUMN_LEVEL);
        		int tempIndex = cursor.getColumnIndex(COLUMN_TEMP);
        		int voltageIndex = cursor.getColumnIndex(COLUMN_VOLTAGE);
        		int statusIndex = cursor.getColumnIndex(COLUMN_STATUS);
        		
        		int tagText1Index = cursor.getColumnIndex(COLUMN_TAG_TEXT1);
        		int tagText2Index = cursor.getColumnIndex(COLUMN_TAG_TEXT2);
        		int tagNum1Index = cursor.getColumnIndex(COLUMN_TAG_NUM1);
        		int tagNum2Index = cursor.getColumnIndex(COLUMN_TAG_NUM2);
        		
        		int nameIndex = cursor.getColumnIndex(COLUMN_NAME);
        		int daysigIndex = cursor.getColumnIndex(COLUMN_DAYSIG);	
        		int createDateIndex = cursor.getColumnIndex(COLUMN_CREATE_DATE);
        		int modifyDateIndex = cursor.getColumnIndex(COLUMN_MODIFY_DATE);	        		
        		
        		// Numeric columns are read as strings and parsed, so a NULL there would make the
        		// parse throw. insertRecord and updateRecord always fill them from primitive
        		// getters.
        		int id = Integer.parseInt(cursor.getString(idIndex));
        		long level = Long.parseLong(cursor.getString(levelIndex));
        		long temp = Long.parseLong(cursor.getString(tempIndex));
        		long voltage = Long.parseLong(cursor.getString(voltageIndex));
        		long status = Long.parseLong(cursor.getString(statusIndex));
        		
        		String tagText1 = cursor.getString(tagText1Index);
        		String tagText2 = cursor.getString(tagText2Index);
        		String tagNum1 = cursor.getString(tagNum1Index);
        		String tagNum2 = cursor.getString(tagNum2Index);
        		
        		String name = cursor.getString(nameIndex);
        		String daysig = cursor.getString(daysigIndex);
        		String createDate = cursor.getString(createDateIndex);
        		String modifyDate = cursor.getString(modifyDateIndex);
        		
        		record = new BatteryRecord();
        		record.setId(id);
        		record.setLevel(level);
        		record.setTemp(temp);
        		record.setVoltage(voltage);
        		record.setStatus(status);
        		
        		record.setTagText1(tagText1);
        		record.setTagText2(tagText2);
        		record.setTagNum1(tagNum1);
        		record.setTagNum2(tagNum2);
        		
        		record.setName(name);
        		record.setDaysig(daysig);
        		record.setCreateDate(createDate);
        		record.setModifyDate(modifyDate);

        		records.add(record);
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
	    db.close();
	    return records;
	}

	/**
	 * Returns null when no row has this id; otherwise the record is filled through the full
	 * constructor rather than setters.
	 */
	public BatteryRecord getRecordById(int id) {
	    BatteryRecord record = null;

	    SQLiteDatabase db = this.getReadableDatabase();

	    Cursor cursor = db.query(BATTERY_TABLE, new String[]{
	    		   COLUMN_ID, COLUMN_LEVEL, COLUMN_TEMP, COLUMN_VOLTAGE, 
	    		   COLUMN_STATUS, COLUMN_TAG_TEXT1, COLUMN_TAG_TEXT2,
	    		   COLUMN_TAG_NUM1, COLUMN_TAG_NUM2, COLUMN_NAME,
	    		   COLUMN_DAYSIG, COLUMN_CREATE_DATE, COLUMN_MODIFY_DATE
	    		}, COLUMN_ID + "=?",
	            new String[] { String.valueOf(id) }, null, null, null, null);
		                
	    if (cursor != null) {
	    	if (cursor.moveToFirst() == false) {
	    		cursor.close();
	    		db.close();
			    return null;
	    	}
	    	
    		int idIndex = cursor.getColumnIndex(COLUMN_ID);
    		int levelIndex = cursor.getColumnIndex(COLUMN_LEVEL);
    		int tempIndex = cursor.getColumnIndex(COLUMN_TEMP);
    		int voltageIndex = cursor.getColumnIndex(COLUMN_VOLTAGE);
    		int statusIndex = cursor.getColumnIndex(COLUMN_STATUS);
    		
    		int tagText1Index = cursor.getColumnIndex(COLUMN_TAG_TEXT1);
    		int tagText2Index = cursor.getColumnIndex(COLUMN_TAG_TEXT2);
    		int tagNum1Index = cursor.getColumnIndex(COLUMN_TAG_NUM1);
    		int tagNum2Index = cursor.getColumnIndex(COLUMN_TAG_NUM2);
    		
    		int nameIndex = cursor.getColumnIndex(COLUMN_NAME);
    		int daysigIndex = cursor.getColumnIndex(COLUMN_DAYSIG);	
    		int createDateIndex = cursor.getColumnIndex(COLUMN_CREATE_DATE);
    		int modifyDateIndex = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

    		int _id = Integer.parseInt(cursor.getString(idIndex));
    		
    		long level = Long.parseLong(cursor.getString(levelIndex));
    		long temp = Long.parseLong(cursor.getString(tempIndex));
    		long voltage = Long.parseLong(cursor.getString(voltageIndex));
    		long status = Long.parseLong(cursor.getString(statusIndex));
    		
    		String tagText1 = cursor.getString(tagText1Index);
    		String tagText2 = cursor.getString(tagText2Index);
    		String tagNum1 = cursor.getString(tagNum1Index);
    		String tagNum2 = cursor.getString(tagNum2Index);
    		
    		String name = cursor.getString(nameIndex);
    		String daysig = cursor.getString(daysigIndex);
    		String createDate = cursor.getString(createDateIndex);
    		String modifyDate = cursor.getString(modifyDateIndex);
    		
    		record = new BatteryRecord(_id, level, temp, voltage, status, 
    				tagText1, tagText2, tagNum1, tagNum2, name, daysig, 
    				createDate, modifyDate);
    		cursor.close();
	    } else {
			db.close();
	        return null;
	    }
	    db.close();
	    return record;
	}
	
	/**
	 * Counts by building a SELECT * cursor and reading its row count.
	 */
	public int getRecordCount() {
	    SQLiteDatabase db = this.getReadableDatabase();
	    String selectQuery = "SELECT * FROM " + BATTERY_TABLE;
	    Cursor cursor = db.rawQuery(selectQuery, null);
	    int rn = cursor.getCount();
	    cursor.close();
	    db.close();
	    
	    return rn;
	}
	
	/**
	 * Returns rows created strictly after a cutoff twelve hours back, highest id first, at most
	 * record_count of them. Clearing seconds puts the cutoff on a whole minute: called at 14:37:52
	 * the cutoff is 02:37:00, so a row stamped 02:37:00 is left out and one at 02:37:01 is kept.
	 * record_count goes straight into LIMIT; 0 returns nothing, and SQLite treats a negative limit
	 * as no limit.
	 */
	public List<BatteryRecord> getRecentRecords(int record_count) {
		Calendar cal = Calendar.getInstance();
	    cal.add(Calendar.HOUR_OF_DAY, -12); // Subtract 12 hours
	    cal.clear(Calendar.SECOND); // drop seconds and milliseconds
	    cal.clear(Calendar.MILLISECOND);
		    
	    List<BatteryRecord> records = new ArrayList<BatteryRecord>();
	    String selectQuery = "SELECT * FROM " + BATTERY_TABLE + " WHERE " + COLUMN_CREATE_DATE + " > '"+dateFormat.format(cal.getTime())+"'  ORDER BY "+COLUMN_ID+" DESC LIMIT " + record_count;
	    
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
	    if (cursor.moveToFirst()) {
	        do {
	        	BatteryRecord record = null;

            	int idIndex = cursor.getColumnIndex(COLUMN_ID);
        		int levelIndex = cursor.getColumnIndex(COLUMN_LEVEL);
        		int tempIndex = cursor.getColumnIndex(COLUMN_TEMP);
        		int voltageIndex = cursor.getColumnIndex(COLUMN_VOLTAGE);
        		int statusIndex = cursor.getColumnIndex(COLUMN_STATUS);
        		
        		int tagText1Index = cursor.getColumnIndex(COLUMN_TAG_TEXT1);
        		int tagText2Index = cursor.getColumnIndex(COLUMN_TAG_TEXT2);
        		int tagNum1Index = cursor.getColumnIndex(COLUMN_TAG_NUM1);
        		int tagNum2Index = cursor.getColumnIndex(COLUMN_TAG_NUM2);
        		
        		int nameIndex = cursor.getColumnIndex(COLUMN_NAME);
        		int daysigIndex = cursor.getColumnIndex(COLUMN_DAYSIG);	
        		int createDateIndex = cursor.getColumnIndex(COLUMN_CREATE_DATE);
        		int modifyDateIndex = cursor.getColumnIndex(COLUMN_MODIFY_DATE);
        		
        		int id = Integer.parseInt(cursor.getString(idIndex));
        		long level = Long.parseLong(cursor.getString(levelIndex));
        		long temp = Long.parseLong(cursor.getString(tempIndex));
        		long voltage = Long.parseLong(cursor.getString(voltageIndex));
        		long status = Long.parseLong(cursor.getString(statusIndex));
        		
        		String tagText1 = cursor.getString(tagText1Index);
        		String tagText2 = cursor.getString(tagText2Index);
        		String tagNum1 = cursor.getString(tagNum1Index);
        		String tagNum2 = cursor.getString(tagNum2Index);
        		
        		String name = cursor.getString(nameIndex);
        		String daysig = cursor.getString(daysigIndex);
        		String createDate = cursor.getString(createDateIndex);
        		String modifyDate = cursor.getString(modifyDateIndex);
        		
        		record = new BatteryRecord();
        		record.setId(id);
        		record.setLevel(level);
        		record.setTemp(temp);
        		record.setVoltage(voltage);
        		record.setStatus(status);
        		
        		record.setTagText1(tagText1);
        		record.setTagText2(tagText2);
        		record.setTagNum1(tagNum1);
        		record.setTagNum2(tagNum2);
        		
        		record.setName(name);
        		record.setDaysig(daysig);
        		record.setCreateDate(createDate);
        		record.setModifyDate(modifyDate);
        		
        		records.add(record);
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
	    db.close();
	    return records;
	}
	
	/**
	 * Writes every column except id and createDate and refreshes modifyDate to now. Returns the
	 * number of rows changed, which is 0 when no row has the entity's id.
	 */
	public int updateRecord(BatteryRecord entity) {
	    Date date = new Date();
	    	    
	    SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_LEVEL, entity.getLevel());
		values.put(COLUMN_TEMP, entity.getTemp());
		values.put(COLUMN_VOLTAGE, entity.getVoltage());
		values.put(COLUMN_STATUS, entity.getStatus());
		
		values.put(COLUMN_TAG_TEXT1, entity.getTagText1());
		values.put(COLUMN_TAG_TEXT2, entity.getTagText2());
		values.put(COLUMN_TAG_NUM1, entity.getTagNum1());
		values.put(COLUMN_TAG_NUM2, entity.getTagNum2());
		
		values.put(COLUMN_NAME, entity.getName());
		values.put(COLUMN_DAYSIG, entity.getDaysig());		
		values.put(COLUMN_MODIFY_DATE, dateFormat.format(date));

	    int rn=db.update(BATTERY_TABLE,values, COLUMN_ID + "=?",
	            new String[] { String.valueOf(entity.getId()) });	               
	    db.close();
	    return rn;
	}
	
	/**
	 * SQLiteOpenHelper calls this only when the database file does not exist yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL);
		Log.d(logTag, "Creating DB..."); 
	}

	/**
	 * Only logs, so raising DATABASE_VERSION leaves the existing table and its rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(logTag, "Upgrade DB from v"+oldVersion+" to v"+newVersion); 
	}
	
}
