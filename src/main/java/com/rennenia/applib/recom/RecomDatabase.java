/*
 * Reads and writes the recommendation tables, opening a fresh helper in each static method and
 * closing it before returning, so the methods share no state and can be called in any order.
 * loadApps builds one RecomApp per stored app and fills its concepts map with phrase-to-relevance
 * pairs. getUserPackages lists the package names that getUserConceptWeights then sums per phrase,
 * and insertRows bulk-fills any table.
 */
package com.rennenia.applib.recom;

import locationManager.DatabaseHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class RecomDatabase {

    /**
     * Runs one extra concept query per app. A phrase that repeats for one app keeps the relevance
     * of the last row read, because put replaces the earlier value. An empty ExaAppPackages gives
     * an empty list.
     */
    public static List loadApps(Context context) {
        Cursor cursorConcepts;
        o2.a_2 dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List result = new LinkedList();
        Cursor cursor = db.rawQuery("SELECT AppId FROM ExaAppPackages;", null);
        // Placing the cursor before the first row lets the first moveToNext land on row zero.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            RecomApp app = new RecomApp(cursor.getInt(0));
            cursorConcepts = db.rawQuery("SELECT Phrase, Relevance FROM ExaAppConcepts WHERE AppId=" + app.appId, null);
            cursorConcepts.moveToPosition(-1);
            while (cursorConcepts.moveToNext()) {
                app.concepts.put(cursorConcepts.getString(0), cursorConcepts.getFloat(1));
            }
            cursorConcepts.close();
            result.add(app);
        }
        cursor.close();
        dbHelper.close();
        return result;
    }

    public static int getMaxAppId(Context context) {
        o2.a_2 dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int result = 0;
        Cursor cursor = db.rawQuery("SELECT MAX(AppId) FROM ExaAppPackages;", null);
        cursor.moveToFirst();
        // The count check keeps getInt from reading a cursor that has no row; in that case 0 is
        // returned.
        if (cursor.getCount() > 0) {
            result = cursor.getInt(0);
        }
        cursor.close();
        dbHelper.close();
        db.close();
        return result;
    }

    /**
     * The caller must pass an id that exists, since getString runs whether or not moveToFirst
     * found a row.
     */
    public static String getAppPackage(Context context, int appId) {
        o2.a_2 dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "SELECT AppPackage FROM ExaAppPackages WHERE AppId=" + appId + ";";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        String result = cursor.getString(0);
        cursor.close();
        dbHelper.close();
        return result;
    }

    /**
     * Example: package A has (map, 0.5) and package B has (map, 0.25) and (gps, 1.0), so the
     * result maps map to 0.75 and gps to 1.0. An empty list gives an empty map.
     */
    public static HashMap getUserConceptWeights(Context context, List packages) {
        o2.a_2 dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        HashMap result = new HashMap();
        Iterator iterator = packages.iterator();
        while (iterator.hasNext()) {
            String userPckg = (String)iterator.next();
            Cursor cursor = db.rawQuery("SELECT Phrase, Relevance FROM UserConcepts WHERE AppPackage=?", new String[]{String.valueOf(userPckg)});
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Float cnt = (Float)result.get(cursor.getString(0));
                // The first time a phrase is seen, its total starts from that row; later rows add
                // to it.
                if (cnt == null) {
                    cnt = cursor.getFloat(1);
                } else {
                    cnt = cnt + cursor.getFloat(1);
                }
                result.put(cursor.getString(0), cnt);
            }
            cursor.close();
        }
        dbHelper.close();
        return result;
    }

    /**
     * A null array opens no database. Each row is inserted separately, so a row that fails does
     * not stop the others.
     */
    public static void insertRows(Context context, String tableName, ContentValues[] rows) {
        if (rows != null) {
            o2.a_2 dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (ContentValues cv : rows) {
                db.insert(tableName, null, cv);
            }
            dbHelper.close();
        }
    }

    public static List getUserPackages(Context context) {
        o2.a_2 dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // GROUP BY returns each package once, however many concept rows it has.
        String sql = "SELECT AppPackage FROM UserConcepts GROUP BY AppPackage";
        Cursor cursor = db.rawQuery(sql, null);
        List list = new LinkedList();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        dbHelper.close();
        return list;
    }

}
