/*
 * Writes rows into the app's SQLite tables through the DB_Init singleton helper. Every method
 * opens a writable database, performs its insert and closes the database before returning, so no
 * connection is held between calls. The generic overloads take a table name and either one
 * column/value pair or a prepared ContentValues, while the others write to fixed tables. Both
 * chat-message methods first query ChatMessage for a row with the same msgcode, sender and
 * receiver, and insert only when none exists. The array version also returns the rows it added.
 */
package com.lanvavex.shoppingguide.Utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DB_Insert {

    /**
     * 存入单个数据
     * @param type type
     * @param key key
     * @param value value
     */
    public static void insertValue(String type, String key, String value){
        DB_Init helper = DB_Init.getInstance();//创建数据库辅助类
        SQLiteDatabase db = helper.getWritableDatabase();//获取写入数据库
        ContentValues cv = new ContentValues();
        // The row has only this one column set; every other column of the table gets its default
        // or NULL.
        cv.put(key,value);
        db.insert(type, null, cv);
        db.close();
    }


    /**
     * 存入单个数据
     * @param type type
     * @param values values
     */
    public static void insertValue(String type, ContentValues values){
        DB_Init helper = DB_Init.getInstance();//创建数据库辅助类
        SQLiteDatabase db = helper.getWritableDatabase();//获取写入数据库
        db.insert(type, null, values);
        db.close();
    }

    /**
     * 存入单条短信息
     *
     * @param msg msg
     */
    public static void insertValue(String msg) {
        DB_Init helper = DB_Init.getInstance();//创建数据库辅助类
        SQLiteDatabase db = helper.getWritableDatabase();//获取写入数据库
        ContentValues cv = new ContentValues();
        cv.put("content", msg);
        db.insert("ShortMessage", null, cv);
        db.close();
    }

    /**
     * 存入单个数据（分组成员）
     *
     * @param values values
     */
    public static void insertValue(ContentValues values) {
        DB_Init helper = DB_Init.getInstance();//创建数据库辅助类
        SQLiteDatabase db = helper.getWritableDatabase();//获取写入数据库
        // The table is fixed as CustomerGroupMember whatever keys values holds, so the caller must
        // supply that table's column names.
        db.insert("CustomerGroupMember", null, values);
        db.close();
    }


    /**
     * 存入单个数据
     *
     * @param messagefrom , messageto, content,sendtime,type,readstate,deptcode,clientcode
     */
    public static void insertChatMessage(String messagefrom, String messageto, String content, String sendtime,
                                         String type, String readstate, String deptcode, String clientcode,
                                         String msgcode) {
        DB_Init helper = DB_Init.getInstance();//创建数据库辅助类
        SQLiteDatabase db = helper.getWritableDatabase();//获取写入数据库
        // Only the msgcode column is fetched, because the query is used just to test whether a
        // matching row already exists.
        Cursor c = db.query("ChatMessage",
                new String[]{"msgcode"},
                "msgcode = ? AND messagefrom = ? AND messageto = ?",
                new String[]{msgcode, messagefrom, messageto},
                null, null, null);
        // A msgcode of "-1" bypasses the duplicate check and is always inserted, so several rows
        // may share it; any other code is inserted only when the query found no match.
        if ("-1".equals(msgcode) || c == null || !c.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("messagefrom", messagefrom);
            cv.put("messageto", messageto);
            cv.put("content", content);
            cv.put("sendtime", sendtime);
            cv.put("type", type);
            cv.put("readstate", readstate);
            cv.put("deptcode", deptcode);
            cv.put("clientcode", clientcode);
            cv.put("msgcode", msgcode);
            db.insert("ChatMessage", null, cv);
        }
        if (c != null) {
            c.close();
        }
        db.close();
    }

    public static List<Map<String, Object>> insertChatMessage(JsonArray msgarr, String deptcode, String clientcode) {
        DB_Init helper = DB_Init.getInstance();//创建数据库辅助类
        SQLiteDatabase db = helper.getWritableDatabase();//获取写入数据库
        List<Map<String, Object>> templist = new ArrayList<>();
        if (msgarr != null) {
            for (int i = 0; i < msgarr.size(); i++) {
                // Every '[' and ']' character is removed from the element's JSON text before its
                // fields are read by key.
                String temp = msgarr.get(i).toString().replace("[", "").replace("]", "");
                // The UnsupportedEncodingException can only come from URLDecoder.decode, after
                // D.decode has already reassigned msgcode, so on that path msgcode keeps the
                // D.decode result rather than "ERROR".
                String msgcode = "ERROR";
                try {
                    msgcode = D.getSingleKey(temp, "id");
                    msgcode = D.decode(msgcode);
                    msgcode = URLDecoder.decode(msgcode, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String messagefrom = D.getSingleKey(temp, "FromUserId");
                messagefrom = D.decode(messagefrom);
                String messageto = D.getSingleKey(temp, "ToUserId");
                messageto = D.decode(messageto);
                String content = D.getSingleKey(temp, "MsgText");
                content = D.decode(content);
                Cursor c = db.query("ChatMessage",
                        new String[]{"msgcode"},
                        "msgcode = ? AND messagefrom = ? AND messageto = ?",
                        new String[]{msgcode, messagefrom, messageto},
                        null, null, null);
                // Unlike the single-message method, no msgcode is exempt here: a message whose
                // code, sender and receiver already exist is skipped and left out of the returned
                // list.
                if (c == null || !c.moveToFirst()) {
                    ContentValues cv = new ContentValues();
                    cv.put("messagefrom", messagefrom);
                    cv.put("messageto", messageto);
                    cv.put("content", content);
                    cv.put("sendtime", D.decode(D.getSingleKey(temp, "Inputdate")));
                    // Rows from the array are stored with type "2" and readstate "read", whatever
                    // the source fields contain.
                    cv.put("type", "2");
                    cv.put("readstate", "read");
                    cv.put("deptcode", deptcode);
                    cv.put("clientcode", clientcode);
                    cv.put("msgcode", msgcode);
                    db.insert("ChatMessage", null, cv);
                    Map<String, Object> tempmap = new HashMap<>();
                    tempmap.put("messagefrom", messagefrom);
                    tempmap.put("messageto", messageto);
                    tempmap.put("content", content);
                    tempmap.put("sendtime", D.decode(D.getSingleKey(temp, "Inputdate")));
                    tempmap.put("type", "2");
                    templist.add(tempmap);
                }
                if (c != null) {
                    c.close();
                }
            }
        }
        if (db != null) {
            db.close();
        }
        // The list comes back in reverse array order; for example elements m1, m2, m3 with m2
        // already stored give [m3, m1]. A null array yields an empty list.
        Collections.reverse(templist);
        return templist;
    }


}
