/*
 * Keeps the song list in one SQLite table that the screens read in full with getAllData and change
 * row by row, matching rows by the cloud's file id. All columns are text and no column is a key,
 * so rows are told apart only by the id value.
 */
package com.obnetra.mohsenlorestani;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The songs table: one row a file from the cloud, with its downloaded and favourite flags as the
 * text "0" or "1". Rows come back in insertion order, so the screens share positions in the list.
 */
public class MyData extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "songs.db";
    public static final String TABLE_USER = "myUser_list";

    public MyData(Context context) {
        // Version 1; raising it runs onUpgrade, which drops the table and so every downloaded and
        // favourite flag.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No primary key or unique constraint: inserting an existing id adds a second row, and
        // updateDB and delete then change every row with that id.
        db.execSQL("CREATE TABLE " + TABLE_USER + " (id TEXT, title TEXT, link TEXT, thumb TEXT,"
                + " description TEXT, isdownloaded TEXT, fav TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        onCreate(db);
    }

    public ArrayList<Sample> getAllData() {
        ArrayList<Sample> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, title, link, thumb, description, isdownloaded, fav FROM "
                + TABLE_USER + " ORDER BY rowid", null);
        // Column indexes 0 to 6 follow the SELECT order, which is the argument order of the Sample
        // constructor; reordering one without the other mixes up the fields.
        while (cursor.moveToNext()) {
            list.add(new Sample(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6)));
        }
        cursor.close();
        return list;
    }

    /**
     * A new row is no favourite: fav starts at "0".
     */
    public void insertData(String id, String title, String link, String thumb, String desc, String isdownloaded) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", title);
        values.put("link", link);
        values.put("thumb", thumb);
        values.put("description", desc);
        values.put("isdownloaded", isdownloaded);
        values.put("fav", "0");
        getWritableDatabase().insert(TABLE_USER, null, values);
    }

    /**
     * Leaves fav untouched, so refreshing a song's details from the cloud keeps the user's
     * favourite mark.
     */
    public void updateDB(String title, String link, String thumb, String desc, String isdownloaded, String id) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("link", link);
        values.put("thumb", thumb);
        values.put("description", desc);
        values.put("isdownloaded", isdownloaded);
        getWritableDatabase().update(TABLE_USER, values, "id = ?", new String[]{id});
    }

    /**
     * Changes only the favourite flag; callers pass "0" or "1".
     */
    public void updateDB(String fav, String id) {
        ContentValues values = new ContentValues();
        values.put("fav", fav);
        getWritableDatabase().update(TABLE_USER, values, "id = ?", new String[]{id});
    }

    public void delete(String id) {
        getWritableDatabase().delete(TABLE_USER, "id = ?", new String[]{id});
    }
}
