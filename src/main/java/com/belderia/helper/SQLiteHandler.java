/*
 * Manages one SQLite database of three tables, each with an automatic integer id. The tables are
 * created the first time the database is opened, and a raised version number drops and recreates
 * them all, losing stored data. addUser appends user rows and getUserDetails reads back only the
 * first. deleteUser and deleteProfile each empty a whole table. addRoute clears the route table
 * before inserting, and getRoute reads the first row it finds.
 */
package com.belderia.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * Local store: the signed-in user (uid, name, token), the profile and the route being recorded.
 */
public class SQLiteHandler extends SQLiteOpenHelper {
    /**
     * Raising this makes onUpgrade drop and recreate every table.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "belderia";

    private static final String TABLE_USER = "user";
    private static final String TABLE_PROFILE = "profile";
    private static final String TABLE_ROUTE = "route";

    public SQLiteHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the database file does not exist yet, on the first getReadableDatabase or
     * getWritableDatabase call, not in the constructor.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_USER + " (id INTEGER PRIMARY KEY, uid TEXT, name TEXT, token TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_PROFILE + " (id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_ROUTE + " (id INTEGER PRIMARY KEY, route_id INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades keep no data: IF EXISTS lets the drops succeed even for a table that is
        // missing.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROFILE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROUTE);
        onCreate(db);
    }

    public void addUser(String uid, String name, String token) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("name", name);
        values.put("token", token);
        getWritableDatabase().insert(TABLE_USER, null, values);
    }

    /**
     * Returns the stored user as "uid", "name" and "token"; empty when nobody is signed in.
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT uid, name, token FROM " + TABLE_USER, null);
        // Only the first row is read. With no rows the map stays empty, so get("token") returns
        // null.
        if (cursor.moveToFirst()) {
            user.put("uid", cursor.getString(0));
            user.put("name", cursor.getString(1));
            user.put("token", cursor.getString(2));
        }
        // Closed before returning, since the map already holds copies of the column strings.
        cursor.close();
        return user;
    }

    public void deleteUser() {
        getWritableDatabase().delete(TABLE_USER, null, null);
    }

    public void deleteProfile() {
        getWritableDatabase().delete(TABLE_PROFILE, null, null);
    }

    /**
     * Keeps only the route being recorded now.
     */
    public void addRoute(int routeId) {
        SQLiteDatabase db = getWritableDatabase();
        // Emptying the table first means, for example, that addRoute(1) then addRoute(2) leaves a
        // single row holding 2.
        db.delete(TABLE_ROUTE, null, null);
        ContentValues values = new ContentValues();
        values.put("route_id", routeId);
        db.insert(TABLE_ROUTE, null, values);
    }

    /**
     * The stored route id, or 0 when no route has been started.
     */
    public int getRoute() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT route_id FROM " + TABLE_ROUTE, null);
        // moveToFirst is false on an empty table, which yields the 0.
        int routeId = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return routeId;
    }
}
