/*
 * Deletes rows from local tables through the shared DB_Init helper.
 */
package com.lanvavex.shoppingguide.Utils;

import android.database.sqlite.SQLiteDatabase;

public class DB_Clear {

    public static void clearTable(String tableName) {
        DB_Init DBHelper = DB_Init.getInstance();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // The table name is concatenated into the SQL. Errors such as an unknown table are
        // swallowed, so such a call fails silently.
        String sql = "DELETE FROM " + tableName;
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    public static void deleteRecord(String tableName,String whereClause,String[] whereArgs){
        DB_Init DBHelper = DB_Init.getInstance();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        db.delete(tableName, whereClause, whereArgs);
    }

    public static void deleteChatMessage(String vipcode){
        DB_Init DBHelper = DB_Init.getInstance();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // Removes every message sent by or to the given vipcode.
        db.delete("ChatMessage", "messagefrom = ? OR messageto = ?", new String[]{vipcode,vipcode});
    }
}
