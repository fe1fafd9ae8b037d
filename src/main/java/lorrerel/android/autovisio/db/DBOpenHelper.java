/*
 * Defines the schema of the app's local SQLite database and exposes its table and column names as
 * constants, which DBPutter uses when writing rows. SQLiteOpenHelper calls onCreate when the
 * database file is first created and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. The upgrade drops all seven tables and rebuilds them through onCreate, so it
 * discards every stored row, favourites included. None of the tables declares a primary key or
 * unique constraint, so duplicate ids are accepted.
 */
package lorrerel.android.autovisio.db;

import lorrerel.android.autovisio.Constants;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper {

	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static String DATABASE_NAME = Constants.current_db;

	// Table Names
	public static final String TABLE_GAS = "gas";
	/**
	 * Regions, cities and brands each keep an _id and a title; the gas table stores the matching
	 * ids in its brand_id, region_id and city_id columns, with no foreign-key constraint.
	 */
	public static final String TABLE_REGIONS = "regions";
	public static final String TABLE_CITIES = "cities";
	public static final String TABLE_BRANDS = "brands";
	public static final String TABLE_REIT_REG = "ratings_get_regional";
	public static final String TABLE_REIT_NAT = "ratings_get_national";
	/**
	 * The favourite table has exactly the same columns as the gas table, so a gas row fits into it
	 * column for column.
	 */
	public static final String TABLE_FAVOURITE = "favourite";

	// Common column names
	public static final String COLUMN_ID = "_id";
	/**
	 * Several names carry a GAS prefix but are shared by other tables, for example title in
	 * regions, cities, brands and favourite.
	 */
	public static final String COLUMN_GAS_TITLE = "title";
	public static final String COLUMN_GAS_BRAND_ID = "brand_id";
	public static final String COLUMN_GAS_REGION_ID = "region_id";
	public static final String COLUMN_GAS_CITY_ID = "city_id";
	public static final String COLUMN_GAS_ADDRESS = "address";
	public static final String COLUMN_GAS_QUALITY = "quality";
	/**
	 * Coordinates are declared TEXT, so they keep the exact string received instead of being
	 * converted to a number.
	 */
	public static final String COLUMN_GAS_LAT = "latitude";
	public static final String COLUMN_GAS_LON = "longitude";
	public static final String COLUMN_GAS_ZOOM = "zoom";
	public static final String COLUMN_GAS_IM_SAMALL = "image_small";
	public static final String COLUMN_GAS_IM_BIG = "image_big";
	/**
	 * Only the gas and favourite tables have this column.
	 */
	public static final String COLUMN_GAS_FAVOURITE = "favourite";
	public static final String COLUMN_GAS_VOTES = "votes";

	// Gas table create statement
	public static final String DATABASE_CREATE_TABLE_GAS = "CREATE TABLE "
			+ TABLE_GAS + " (" + COLUMN_ID + " INTEGER, " + COLUMN_GAS_TITLE + " TEXT, "
			+ COLUMN_GAS_BRAND_ID + " INTEGER, " + COLUMN_GAS_REGION_ID + " INTEGER, " 
			+ COLUMN_GAS_CITY_ID + " INTEGER, " + COLUMN_GAS_ADDRESS + " TEXT, " 
			+ COLUMN_GAS_QUALITY + " INTEGER, "
			+ COLUMN_GAS_LAT + " TEXT, " + COLUMN_GAS_LON + " TEXT, " 
			+ COLUMN_GAS_ZOOM + " INTEGER, " + COLUMN_GAS_IM_SAMALL + " TEXT, " 
			+ COLUMN_GAS_IM_BIG + " TEXT, " 
			+ COLUMN_GAS_FAVOURITE + " INTEGER);";

	// Regions table create statement
	public static final String DATABASE_CREATE_TABLE_REGIONS = "CREATE TABLE "
			+ TABLE_REGIONS + " (" + COLUMN_ID + " INTEGER, " + COLUMN_GAS_TITLE + " TEXT);";
	
	// Cities table create statement
	public static final String DATABASE_CREATE_TABLE_CITIES = "CREATE TABLE "
			+ TABLE_CITIES + " (" + COLUMN_ID + " INTEGER, " + COLUMN_GAS_TITLE + " TEXT, "
			+ COLUMN_GAS_REGION_ID + " INTEGER);";
	
	// Brands table create statement
	public static final String DATABASE_CREATE_TABLE_BRANDS = "CREATE TABLE "
			+ TABLE_BRANDS + " (" + COLUMN_ID + " INTEGER, " + COLUMN_GAS_TITLE + " TEXT, "
			+ COLUMN_GAS_IM_SAMALL + " TEXT, " + COLUMN_GAS_IM_BIG + " TEXT);";
	
	// Reit reg table create statement
	public static final String DATABASE_CREATE_TABLE_REIT_REG = "CREATE TABLE "
			+ TABLE_REIT_REG + " (" + COLUMN_GAS_BRAND_ID + " INTEGER, " + COLUMN_GAS_REGION_ID + " INTEGER, "
			+ COLUMN_GAS_VOTES + " INTEGER);";
	
	// Reit nat table create statement
	public static final String DATABASE_CREATE_TABLE_REIT_NAT = "CREATE TABLE "
			+ TABLE_REIT_NAT + " (" + COLUMN_GAS_BRAND_ID + " INTEGER, "
			+ COLUMN_GAS_VOTES + " INTEGER);";
	
	// Favourites table create statement
	public static final String DATABASE_CREATE_TABLE_FAVOURITE = "CREATE TABLE "
			+ TABLE_FAVOURITE + " (" + COLUMN_ID + " INTEGER, " + COLUMN_GAS_TITLE + " TEXT, "
			+ COLUMN_GAS_BRAND_ID + " INTEGER, " + COLUMN_GAS_REGION_ID + " INTEGER, " 
			+ COLUMN_GAS_CITY_ID + " INTEGER, " + COLUMN_GAS_ADDRESS + " TEXT, " 
			+ COLUMN_GAS_QUALITY + " INTEGER, "
			+ COLUMN_GAS_LAT + " TEXT, " + COLUMN_GAS_LON + " TEXT, " 
			+ COLUMN_GAS_ZOOM + " INTEGER, " + COLUMN_GAS_IM_SAMALL + " TEXT, " 
			+ COLUMN_GAS_IM_BIG + " TEXT, " 
			+ COLUMN_GAS_FAVOURITE + " INTEGER);";

	/**
	 * Passes no CursorFactory, so the default cursor is used; the file name comes from
	 * Constants.current_db.
	 */
	public DBOpenHelper(Context context) {
		super(context, Constants.current_db, null, DATABASE_VERSION);
	}

	/**
	 * Runs once, the first time a readable or writable database is requested and no database file
	 * exists yet; later opens skip it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// creating required tables
		db.execSQL(DATABASE_CREATE_TABLE_GAS);
		db.execSQL(DATABASE_CREATE_TABLE_REGIONS);
		db.execSQL(DATABASE_CREATE_TABLE_CITIES);
		db.execSQL(DATABASE_CREATE_TABLE_BRANDS);
		db.execSQL(DATABASE_CREATE_TABLE_REIT_REG);
		db.execSQL(DATABASE_CREATE_TABLE_REIT_NAT);
		db.execSQL(DATABASE_CREATE_TABLE_FAVOURITE);

		Log.v("DB", "Create DB");
	}

	/**
	 * Runs only when DATABASE_VERSION is raised above the version stored in the file, for example
	 * from 1 to 2; every name dropped below must also be created again in onCreate, or that table
	 * disappears after the upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// on upgrade drop every table
		
		Log.w(DBOpenHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		
		// onCreate recreates all seven tables, so all seven go first.
		for (String table : new String[] {TABLE_GAS, TABLE_REGIONS, TABLE_CITIES, TABLE_BRANDS,
				TABLE_REIT_REG, TABLE_REIT_NAT, TABLE_FAVOURITE})
			db.execSQL("DROP TABLE IF EXISTS " + table);

		// create new tables
		onCreate(db);
	}

}
