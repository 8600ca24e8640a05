/*
 * Stores GPS points in one SQLite table, locations, in GpsData.db, with methods to insert, delete,
 * update, bulk-update target flags and read all rows. Each method opens its own database handle
 * and closes it in finally. Any version change drops and recreates the table, which discards every
 * stored point.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import timeToFirstFix.GpsPoint;

public class LocationDatabase extends SQLiteOpenHelper {
    private final String createTableSql;
    private final String dropTableSql;

    public LocationDatabase(Context context) {
        // The schema version is 1, and a different stored version sends control to onUpgrade or
        // onDowngrade.
        super(context, "GpsData.db", null, 1);
        createTableSql = "CREATE TABLE locations (_id INTEGER PRIMARY KEY,name TEXT,latitude INTEGER,longitude INTEGER,color INTEGER,is_visible INTEGER,is_target INTEGER)";
        dropTableSql = "DROP TABLE IF EXISTS locations";
    }

    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL(createTableSql);
    }

    @Override
    public void onDowngrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
        // Downgrade reuses the upgrade path, so moving in either direction rebuilds an empty
        // table.
        onUpgrade(sQLiteDatabase, i, i2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
        sQLiteDatabase.execSQL(dropTableSql);
        onCreate(sQLiteDatabase);
    }

    public void insertLocation(GpsPoint gpsPoint) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", gpsPoint.getName());
        // The latitude and longitude columns are declared INTEGER, but under SQLite affinity
        // fractional doubles are kept as REAL, so getDouble reads back the exact coordinates.
        contentValues.put("latitude", gpsPoint.getLatLng().latitude);
        contentValues.put("longitude", gpsPoint.getLatLng().longitude);
        contentValues.put("color", gpsPoint.getColor());
        contentValues.put("is_visible", gpsPoint.isVisible() ? 1 : 0);
        contentValues.put("is_target", gpsPoint.isTarget() ? 1 : 0);
        try {
            // insert returns the new row id, or -1 if it fails, and the cast to int stores that
            // value on the point for later delete and update calls.
            gpsPoint.setId((int) writableDatabase.insert("locations", null, contentValues));
        } finally {
            writableDatabase.close();
        }
    }

    public void deleteLocation(GpsPoint gpsPoint) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        try {
            // The id is bound as text with no wildcards, so point id 7 becomes "7" and matches
            // only the row whose _id is 7.
            writableDatabase.delete("locations", "_id LIKE ?", new String[]{"" + gpsPoint.getId()});
        } finally {
            writableDatabase.close();
        }
    }

    /**
     * Returns the points read so far, or an empty list if opening or querying fails, because the
     * exception is only printed.
     */
    public List getAllLocations() {
        ArrayList locations = new ArrayList();
        try {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            Cursor cursor = readableDatabase.query("locations", new String[]{"_id", "name", "latitude", "longitude", "color", "is_visible", "is_target"}, null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    // A flag is true only when its stored value equals 1, which matches the 1 or 0
                    // written by insert and update.
                    locations.add(new GpsPoint((int) cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("name")), new LatLng(cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude"))), cursor.getInt(cursor.getColumnIndex("color")), cursor.getInt(cursor.getColumnIndex("is_visible")) == 1, cursor.getInt(cursor.getColumnIndex("is_target")) == 1));
                }
            } finally {
                cursor.close();
                readableDatabase.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locations;
    }

    public boolean updateLocation(GpsPoint gpsPoint) {
        int updatedRows;
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", gpsPoint.getName());
        contentValues.put("latitude", gpsPoint.getLatLng().latitude);
        contentValues.put("longitude", gpsPoint.getLatLng().longitude);
        contentValues.put("color", gpsPoint.getColor());
        contentValues.put("is_visible", gpsPoint.isVisible() ? 1 : 0);
        contentValues.put("is_target", gpsPoint.isTarget() ? 1 : 0);
        try {
            updatedRows = writableDatabase.update("locations", contentValues, "_id LIKE ?", new String[]{"" + gpsPoint.getId()});
            Log.d("GpsData", "Update location: " + updatedRows);
        } finally {
            writableDatabase.close();
        }
        // update returns the number of rows it matched, so an id with no row gives 0 and the
        // method returns false.
        return updatedRows > 0;
    }

    /**
     * Writes only is_target for each point and uses one handle for the whole list. Points whose id
     * has no row change nothing.
     */
    public void updateTargetFlags(List<GpsPoint> list) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        try {
            for (GpsPoint point : list) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("is_target", point.isTarget() ? 1 : 0);
                writableDatabase.update("locations", contentValues, "_id LIKE ?", new String[]{"" + point.getId()});
            }
        } finally {
            writableDatabase.close();
        }
    }
}
