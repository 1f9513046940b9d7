/*
 * Stores accounts in the SQLite database union_user.db, in table user with name as the primary key
 * and a pass column. saveUserInfo deletes any row for the name before inserting, so each name
 * occurs once and the latest save sits last in rowid order. checkUserInfo returns rows in rowid
 * order, oldest save first, and UserManager relies on that to find the latest account.
 */
package com.brivovex.sdk.union.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本机保存过的账号（表user：name、pass）
 */
public class PersonService extends SQLiteOpenHelper {

    public PersonService(Context context) {
        // Opens version 1 of the database. onCreate creates the table the first time the database
        // is opened.
        super(context, "union_user.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (name TEXT PRIMARY KEY, pass TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 保存账号，已有的账号移到最后（最近一次）
     */
    public void saveUserInfo(String name, String pass) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting first avoids a primary-key conflict on insert and gives the re-saved row a
        // rowid after all the others. Example: rows a(1) and b(2); saving a again leaves b(2) and
        // a(3).
        db.delete("user", "name = ?", new String[]{name});
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("pass", pass);
        db.insert("user", null, values);
    }

    /**
     * 查询账号，按保存的先后排列
     */
    public List<Map<String, Object>> checkUserInfo(String table, String selection, String[] selectionArgs) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // The table and filter come from the caller, but the columns are fixed to name and pass,
        // so the table must have both. Ordering by rowid gives save order.
        Cursor cursor = getReadableDatabase().query(table, new String[]{"name", "pass"},
                selection, selectionArgs, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("name", cursor.getString(0));
                map.put("pass", cursor.getString(1));
                list.add(map);
            }
        } finally {
            // Closed in finally, so the cursor is released even if a read throws.
            cursor.close();
        }
        return list;
    }
}
