/*
 * Replaces the whole contents of one local table with rows from a JSON array, doing all of its
 * work inside the constructor. The type code picks the target table and the JSON keys to read.
 * Each branch deletes every existing row, then inserts the parsed rows in one transaction, reusing
 * the single ContentValues field for every row. The helper and database are opened at the start of
 * the constructor and closed at its end, so an instance keeps no usable connection afterwards.
 */
package baze;

import lorrerel.android.autovisio.db.DBOpenHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

public class DBPutter {
	
	private DBOpenHelper DBHelper;
	SQLiteDatabase db;
	private ContentValues cv = new ContentValues();
	/**
	 * Serves both as the JSON key and as the column name, and matches COLUMN_GAS_VOTES in the
	 * schema.
	 */
	private final String VOTES = "votes";
	
	/**
	 * Type 1 fills the gas table, 2 regions, 3 cities, 4 brands, 5 regional ratings and 6 national
	 * ratings; any other value writes nothing but still opens and closes the database.
	 */
	public DBPutter(JSONArray rows, int type, Context context){
		
		DBHelper = new DBOpenHelper(context);
		db = DBHelper.getWritableDatabase();
		
		switch(type){
		case 1:
			// The delete runs before beginTransaction, so it commits by itself; if an unchecked
			// exception escapes before setTransactionSuccessful, the inserts roll back but the
			// table stays emptied.
			db.delete(DBOpenHelper.TABLE_GAS, null, null);
			// One ContentValues is reused for every row; keys are overwritten per row, and a row
			// whose JSON lacks a key is skipped.
			cv.clear();
			db.beginTransaction();
			for(int i = 0; i < rows.length(); i++){
				try {
					// getString returns text even for numeric JSON values; SQLite's INTEGER column
					// affinity turns numeric text back into integers on insert.
					cv.put(DBOpenHelper.COLUMN_ID, rows.getJSONObject(i).getString("id"));
					cv.put(DBOpenHelper.COLUMN_GAS_TITLE, rows.getJSONObject(i).getString("title"));
					cv.put(DBOpenHelper.COLUMN_GAS_BRAND_ID, rows.getJSONObject(i).getString("brand_id"));
					cv.put(DBOpenHelper.COLUMN_GAS_REGION_ID, rows.getJSONObject(i).getString("region_id"));
					cv.put(DBOpenHelper.COLUMN_GAS_CITY_ID, rows.getJSONObject(i).getString("city_id"));
					cv.put(DBOpenHelper.COLUMN_GAS_ADDRESS, rows.getJSONObject(i).getString("address"));
					cv.put(DBOpenHelper.COLUMN_GAS_QUALITY, rows.getJSONObject(i).getString("quality"));
					// The JSON keys x and y go into the latitude and longitude columns; the
					// favourite column is never set here, so new rows hold NULL in it.
					cv.put(DBOpenHelper.COLUMN_GAS_LAT, rows.getJSONObject(i).getString("x"));
					cv.put(DBOpenHelper.COLUMN_GAS_LON, rows.getJSONObject(i).getString("y"));
					cv.put(DBOpenHelper.COLUMN_GAS_ZOOM, rows.getJSONObject(i).getString("zoom"));
					cv.put(DBOpenHelper.COLUMN_GAS_IM_SAMALL, rows.getJSONObject(i).getString("image_small"));
					cv.put(DBOpenHelper.COLUMN_GAS_IM_BIG, rows.getJSONObject(i).getString("image_big"));

				} catch (JSONException e) {e.printStackTrace(); continue;}
				// Reached only when every getString for this row succeeded. Example: for three
				// objects where the second lacks zoom, rows one and three are inserted and one
				// stack trace is printed.
				db.insert(DBOpenHelper.TABLE_GAS, null, cv);
			}
			// Marks the batch for commit; endTransaction then writes all inserts together instead
			// of each insert running in its own implicit transaction.
			db.setTransactionSuccessful();
			db.endTransaction();
			break;
		case 2:
			// clear the table first
				db.delete(DBOpenHelper.TABLE_REGIONS,null,null);
				cv.clear();
				db.beginTransaction();
				for(int i = 0; i < rows.length(); i++){
					try {
						cv.put(DBOpenHelper.COLUMN_ID, rows.getJSONObject(i).getString("id"));
						cv.put(DBOpenHelper.COLUMN_GAS_TITLE, rows.getJSONObject(i).getString("title"));
					} catch (JSONException e) {e.printStackTrace(); continue;}
					db.insert(DBOpenHelper.TABLE_REGIONS, null, cv);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			break;
		case 3:
			// clear the table first
				db.delete(DBOpenHelper.TABLE_CITIES,null,null);
				cv.clear();
				db.beginTransaction();
				for(int i = 0; i < rows.length(); i++){
					try {
						cv.put(DBOpenHelper.COLUMN_ID, rows.getJSONObject(i).getString("id"));
						cv.put(DBOpenHelper.COLUMN_GAS_TITLE, rows.getJSONObject(i).getString("title"));
						cv.put(DBOpenHelper.COLUMN_GAS_REGION_ID, rows.getJSONObject(i).getString("region_id"));
					} catch (JSONException e) {e.printStackTrace(); continue;}
					db.insert(DBOpenHelper.TABLE_CITIES, null, cv);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			break;
		case 4:
				// clear the table first
					db.delete(DBOpenHelper.TABLE_BRANDS,null,null);
					cv.clear();
					db.beginTransaction();
					for(int i = 0; i < rows.length(); i++){
						try {
							cv.put(DBOpenHelper.COLUMN_ID, rows.getJSONObject(i).getString("id"));
							cv.put(DBOpenHelper.COLUMN_GAS_TITLE, rows.getJSONObject(i).getString("title"));
							cv.put(DBOpenHelper.COLUMN_GAS_IM_SAMALL, rows.getJSONObject(i).getString("image_small"));
							cv.put(DBOpenHelper.COLUMN_GAS_IM_BIG, rows.getJSONObject(i).getString("image_big"));
						} catch (JSONException e) {e.printStackTrace(); continue;}
						db.insert(DBOpenHelper.TABLE_BRANDS, null, cv);
					}
					db.setTransactionSuccessful();
					db.endTransaction();
			break;
		case 5:
			// clear the table first
				db.delete(DBOpenHelper.TABLE_REIT_REG,null,null);
				cv.clear();
				db.beginTransaction();
				for(int i = 0; i < rows.length(); i++){
					try {
						// Rating rows carry no _id; a row is identified only by its brand and
						// region.
						cv.put(DBOpenHelper.COLUMN_GAS_BRAND_ID, rows.getJSONObject(i).getString("brand_id"));
						cv.put(DBOpenHelper.COLUMN_GAS_REGION_ID, rows.getJSONObject(i).getString("region_id"));
						cv.put(VOTES, rows.getJSONObject(i).getString(VOTES));
					} catch (JSONException e) {e.printStackTrace(); continue;}
					db.insert(DBOpenHelper.TABLE_REIT_REG, null, cv);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			break;
		case 6:
				// clear the table first
					db.delete(DBOpenHelper.TABLE_REIT_NAT,null,null);
					cv.clear();
					db.beginTransaction();
					for(int i = 0; i < rows.length(); i++){
						try {
							cv.put(DBOpenHelper.COLUMN_GAS_BRAND_ID, rows.getJSONObject(i).getString("brand_id"));
							// National ratings keep only a brand and its votes, with no region.
							cv.put(VOTES, rows.getJSONObject(i).getString(VOTES));
						} catch (JSONException e) {e.printStackTrace(); continue;}
						db.insert(DBOpenHelper.TABLE_REIT_NAT, null, cv);
					}
					db.setTransactionSuccessful();
					db.endTransaction();
			break;
		}
		// Closing here means the constructor leaves nothing open, so refreshing another table
		// needs a new DBPutter.
		DBHelper.close();
		db.close();
	}
	
}
