/*
 * Stores saved map locations in one SQLite table, locations, and maps each row to and from a
 * RadarModel with a name, a LatLng, a color and visible and target flags. Each read and write
 * method opens its own database handle and closes it in a finally block, so no connection stays
 * open between calls. Rows are matched by the model's id, which addLocation fills in from the
 * insert, so update and delete expect that id to be set.
 */
package com.rennenia.gpsdata.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.rennenia.gpsdata.models.RadarModel;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "GpsData.db";
	public static final int DATABASE_VERSION = 1;

	/**
	 * Coordinates are put as doubles into columns declared INTEGER; SQLite's INTEGER affinity
	 * keeps a value with a fractional part as REAL, which is why getLocations reads them back with
	 * getDouble.
	 */
	private final String SQL_CREATE_ENTRIES = "CREATE TABLE "
			+ "locations" + " ("
			+ "_id" + " INTEGER PRIMARY KEY,"
			+ "name" + " TEXT,"
			+ "latitude" + " INTEGER,"
			+ "longitude" + " INTEGER,"
			+ "color" + " INTEGER,"
			+ "is_visible" + " INTEGER,"
			+ "is_target" + " INTEGER)";

	private final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS "
			+ "locations";

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL(SQL_CREATE_ENTRIES);
	}

	/**
	 * Any version change drops the table and recreates it empty, so all saved locations are lost;
	 * onDowngrade takes the same path.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		sqLiteDatabase.execSQL(SQL_DELETE_ENTRIES);
		onCreate(sqLiteDatabase);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

	public void addLocation(RadarModel radarModel) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("name",
				radarModel.getName());
		values.put("latitude",
				radarModel.getLocation().latitude);
		values.put("longitude",
				radarModel.getLocation().longitude);
		values.put("color",
				radarModel.getColor());
		values.put("is_visible",
				radarModel.isVisible() ? 1 : 0);
        values.put("is_target",
                radarModel.isTarget() ? 1 : 0);

		try {
			// insert returns the new row id, or -1 if the row could not be inserted, and that
			// value is written onto the model in either case.
			long id = db.insert("locations", null,
					values);
			radarModel.setId((int) id);
		} finally {
			db.close();
		}
	}

	public boolean updateLocation(RadarModel radarModel) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("name",
				radarModel.getName());
		values.put("latitude",
				radarModel.getLocation().latitude);
		values.put("longitude",
				radarModel.getLocation().longitude);
		values.put("color",
				radarModel.getColor());
		values.put("is_visible",
				radarModel.isVisible() ? 1 : 0);
		values.put("is_target",
				radarModel.isTarget() ? 1 : 0);

		// Matches the row whose _id equals the model's id, passed as a bound argument in text
		// form.
		String selection = "_id" + " LIKE ?";
		String[] selectionArgs = { "" + radarModel.getId() };

		try {
			int count = db.update("locations",
					values, selection, selectionArgs);

			Log.d("GpsData", "Update location: " + count);

			// True only when at least one row changed; a model whose id matches no row leaves the
			// table as it is and gives false.
			if (count > 0) {
				return true;
			}

		} finally {
			db.close();
		}
		return false;
	}

	/**
	 * Writes only the is_target flag of each model, all through one handle that is closed after
	 * the loop; other columns stay unchanged and ids with no row are passed over without notice.
	 */
	public void updateTargetLocations(List<RadarModel> models) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			for (RadarModel radarModel : models) {
				ContentValues values = new ContentValues();
				values.put("is_target",
						radarModel.isTarget() ? 1 : 0);

				String selection = "_id" + " LIKE ?";
				String[] selectionArgs = { "" + radarModel.getId() };

				db.update("locations", values,
						selection, selectionArgs);
			}
		} finally {
			db.close();
		}
	}

	/**
	 * Reads every row into a fresh list; any exception is printed and the rows read so far are
	 * returned, so a read that fails at the start gives an empty list rather than an exception.
	 */
	public List<RadarModel> getLocations() {
		List<RadarModel> results = new ArrayList<>();
		try {
			SQLiteDatabase db = this.getReadableDatabase();

			String[] projection = { "_id",
					"name",
					"latitude",
					"longitude",
					"color",
					"is_visible",
					"is_target" };

			Cursor cursor = db.query("locations",
					projection, null, null, null, null, null);

			try {
				while (cursor.moveToNext()) {
					long _id = cursor
							.getLong(cursor
									.getColumnIndex("_id"));
					String name = cursor
							.getString(cursor
									.getColumnIndex("name"));
					double latitude = cursor
							.getDouble(cursor
									.getColumnIndex("latitude"));
					double longitude = cursor
							.getDouble(cursor
									.getColumnIndex("longitude"));
					int color = cursor
							.getInt(cursor
									.getColumnIndex("color"));
					// Flags were stored as 1 or 0, so any other stored value reads back as false.
					boolean isVisible = cursor
							.getInt(cursor
									.getColumnIndex("is_visible")) == 1;
					boolean isTarget = cursor
							.getInt(cursor
									.getColumnIndex("is_target")) == 1;

					RadarModel radarModel = new RadarModel((int) _id, name,
							new LatLng(latitude, longitude), color, isVisible,
							isTarget);
					results.add(radarModel);
				}
			} finally {
				cursor.close();
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	public void deleteLocation(RadarModel radarModel) {
		SQLiteDatabase db = this.getWritableDatabase();
		String selection = "_id" + " LIKE ?";
		String[] selectionArgs = { "" + radarModel.getId() };

		try {
			db.delete("locations", selection,
					selectionArgs);
		} finally {
			db.close();
		}
	}
}
