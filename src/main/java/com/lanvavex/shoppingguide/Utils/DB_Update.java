/*
 * Writes data into the app's local SQLite tables through the database from
 * DB_Init.getInstance().getWritableDatabase(). The data comes either as Gson arrays and objects or
 * as single values from callers. Most methods start a new background thread and return at once, so
 * callers cannot tell when a write has landed, and two calls have no guaranteed order between
 * them. updateCustomerGroupMember, updateRecentChat, updateUnreadNum, updateCustomerFav,
 * addCustomerInfoColumn and the two-argument customer update run on the caller's thread instead.
 * Field values are read from each element's JSON text with D.getSingleKey or from JsonObject
 * getters, some passed through D.decode first. The threaded customer-list updates share the static
 * isDoing flag, so a second one that starts while another runs does nothing.
 */
package com.lanvavex.shoppingguide.Utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.Main.UpdateListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class DB_Update {

    /**
     * Set while a threaded customer-list update runs. It is read and written only inside the
     * synchronized start and finish methods, which lock on the DB_Update class, so the
     * check-and-set is atomic across threads.
     */
    private static boolean isDoing = false;

    /**
     * Returns true and claims the flag only when no update holds it. On a false return the caller
     * must skip its work and must not call finishCustomerUpdate, or it would release another
     * thread's claim.
     */
    private static synchronized boolean startCustomerUpdate()
    {
        if (isDoing) return false;
        isDoing = true;
        return true;
    }

    /**
     * Must run after every successful startCustomerUpdate, including when an exception is thrown;
     * otherwise every later threaded customer update is refused while the class stays loaded.
     */
    private static synchronized void finishCustomerUpdate()
    {
        isDoing = false;
    }

    /**
     * Adds dbcolumn as a varchar column to tableName only when checkColumnExists does not find it.
     * tableName and dbcolumn are concatenated straight into the SQL, so they must be plain
     * identifiers.
     */
    public static void addCustomerInfoColumn(SQLiteDatabase sqLiteDatabase ,String tableName, String dbcolumn) {
        String sql = "";
        boolean b = checkColumnExists(sqLiteDatabase, tableName, dbcolumn);
        if (!b) {
            sql = "ALTER TABLE " + tableName + " ADD " + dbcolumn + " varchar";
        }
        // Any exception from execSQL is printed and swallowed, so the caller gets no sign of
        // whether the column was added.
        try {
            sqLiteDatabase.execSQL(sql); //执行sql
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * A table that does not exist makes rawQuery throw, which leaves result false, so a missing
     * table reads the same as a missing column.
     */
    private static boolean checkColumnExists(SQLiteDatabase db, String tableName, String columnName)
    {
        boolean result = false ;
        Cursor cursor = null ;

        try{
            // 只查询表结构，不取数据
            cursor = db . rawQuery( "SELECT * FROM " + tableName + " LIMIT 0", null );

            // getColumnIndex returns -1 for an absent name. For example, with columns (vipcode,
            // Sex), looking up Sex gives 1 and true, while looking up Label gives -1 and false.
            result = null != cursor && cursor.getColumnIndex(columnName) != -1 ;
        }catch (Exception e){
            // 查询失败时返回当前结果
        }finally{
            // Closed in finally so the cursor is released even when the query or the lookup
            // throws.
            if(null != cursor && !cursor.isClosed()){
                cursor.close() ;
            }
        }

        return result ;
    }


    /**
     * 更新数据值
     * @param table 要更新的表
     * @param key 要更新的关键字
     * @param value 更新成什么值
     */
    public static void updateValue(String table,String key,String value)
    {
        // Runs on a new thread and returns at once. With no where clause, a non-empty table gets
        // key set on every one of its rows.
        new Thread()
        {
            @Override
            public void run()
            {
                DB_Init init = DB_Init.getInstance();
                SQLiteDatabase db = init.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put(key,value);
                // DB_Get.isEmpty decides between insert and update; the check and the write are
                // separate calls with no transaction around them.
                if(DB_Get.isEmpty(table)){db.insert(table,null,cv);}
                else{db.update(table, cv, null, null);}
            }
        }.start();
    }

    /**
     * 异步更新数据值
     * @param table 要更新的表
     * @param key 要更新的关键字
     * @param value 更新成什么值
     * @param whereClause 条件语句
     * @param whereArgs 条件语句的参数
     */
    public static void updateValue(String table, String key, String value, String whereClause, String[] whereArgs)
    {
        // Same as the three-argument form, except that an update touches only the rows matching
        // whereClause and whereArgs. When the table is empty, the where clause is ignored and a
        // new row with only key set is inserted.
        new Thread()
        {
            @Override
            public void run()
            {
                DB_Init init = DB_Init.getInstance();
                SQLiteDatabase db = init.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put(key,value);
                if(DB_Get.isEmpty(table)){db.insert(table,null,cv);}
                else{db.update(table, cv, whereClause, whereArgs);}
            }
        }.start();
    }

    /**
     * 异步更新数据值
     * @param table 要更新的表
     * @param key 要更新的关键字
     * @param value 更新成什么值
     * @param whereClause 条件语句
     * @param whereArgs 条件语句的参数
     * @param insert 是否要插入
     */
    public static void updateValue(String table, String key, String value, String whereClause, String[] whereArgs, boolean insert)
    {
        // The insert flag only decides whether an empty table may get a new row. With insert
        // false, an empty table, or a where clause matching nothing, leaves the database
        // unchanged.
        new Thread()
        {
            @Override
            public void run()
            {
                DB_Init init = DB_Init.getInstance();
                SQLiteDatabase db = init.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put(key,value);
                if(insert)
                {
                    if(DB_Get.isEmpty(table)){db.insert(table,null,cv);}
                    else{db.update(table, cv, whereClause, whereArgs);}
                }
                else
                {
                    db.update(table, cv, whereClause, whereArgs);
                }
            }
        }.start();
    }

    /**
     * 更新数据值
     * @param table 要更新的表
     * @param values 一个ContentValues对象
     */
    public static void updateValue(String table, ContentValues values) {
        // Writes the whole ContentValues at once. It is inserted as the first row when
        // DB_Get.isEmpty reports the table empty, and otherwise applied to every row, because the
        // where clause is null.
        new Thread()
        {

            @Override
            public void run() {
                DB_Init init = DB_Init.getInstance();
                SQLiteDatabase db = init.getWritableDatabase();
                if (DB_Get.isEmpty(table)) {
                    db.insert(table, null, values);
                } else {
                    db.update(table, values, null, null);
                }
            }
        }.start();
    }

    /**
     * Unlike the other overloads, this checks the rows that match whereClause, not the table as a
     * whole. A table with other rows therefore still gets an insert when none of them match.
     */
    public static void updateValue(final String table, final ContentValues values, final String whereClause, final String[] whereArgs)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                DB_Init init = DB_Init.getInstance();
                SQLiteDatabase db = init.getWritableDatabase();

                // whereClause is concatenated after WHERE and whereArgs fill its ? placeholders,
                // so the same clause and arguments serve both this count query and the update
                // below.
                Cursor c = db.rawQuery("SELECT * FROM " + table + " WHERE " + whereClause, whereArgs);
                if(c.getCount() == 0)
                {
                    // The inserted row holds only what values contains; the where clause's columns
                    // are not filled from whereArgs, so values must include them if the row should
                    // match on the next call.
                    db.insert(table, null, values);
                }
                else
                {
                    db.update(table, values, whereClause, whereArgs);
                }

                c.close();

            }
        }.start();
    }


    /**
     * 更新用户信息
     * @param array 用户信息Json对象
     */
    public static void updateUserInfo(final JsonArray array)
    {
        // Only the first element of array is used. An empty array makes get(0) throw on the
        // background thread, and nothing is written.
        new Thread()
        {
            @Override
            public void run()
            {
                DB_Init init = DB_Init.getInstance();
                SQLiteDatabase db = init.getWritableDatabase();
                ContentValues cv = new ContentValues();
                // Every [ and ] in the element's JSON text is removed, and D.getSingleKey reads
                // each field from the result, so a value containing brackets is stored without
                // them.
                String temp = array.get(0).toString().replace("[", "").replace("]", "");
                cv.put("OperaterID", D.getSingleKey(temp, "OperaterID"));
                cv.put("UseID", D.getSingleKey(temp, "UseID"));
                cv.put("Name", D.getSingleKey(temp, "Name"));
                cv.put("NikeName", D.getSingleKey(temp, "NikeName"));
                cv.put("Sex", D.getSingleKey(temp, "Sex"));
                cv.put("Age", D.getSingleKey(temp, "Age"));
                cv.put("PersonSign", D.getSingleKey(temp, "PersonSign"));
                cv.put("MobileTel", D.getSingleKey(temp, "MobileTel"));
                cv.put("Province", D.getSingleKey(temp, "Province"));
                cv.put("City", D.getSingleKey(temp, "City"));
                cv.put("Area", D.getSingleKey(temp, "Area"));
                cv.put("Address", D.getSingleKey(temp, "Address"));
                cv.put("Postcode", D.getSingleKey(temp, "Postcode"));
                cv.put("Remark", D.getSingleKey(temp, "Remark"));
                cv.put("Status", D.getSingleKey(temp, "Status"));
                cv.put("dgClass", D.getSingleKey(temp, "dgClass"));
                cv.put("Email", D.getSingleKey(temp, "Email"));
                cv.put("Position", D.getSingleKey(temp, "Position"));
                cv.put("ID", D.getSingleKey(temp, "ID"));
                cv.put("Card", D.getSingleKey(temp, "Card"));
                cv.put("BankAccount", D.getSingleKey(temp, "BankAccount"));
                cv.put("EntryDate", D.getSingleKey(temp, "EntryDate"));
                cv.put("Domicile", D.getSingleKey(temp, "Domicile"));
                cv.put("Stat", D.getSingleKey(temp, "Stat"));
                cv.put("InputDate", D.getSingleKey(temp, "InputDate"));
                cv.put("GH", D.getSingleKey(temp, "GH"));
                cv.put("WeixinOpenid", D.getSingleKey(temp, "WeixinOpenid"));
                cv.put("QQ", D.getSingleKey(temp, "QQ"));
                cv.put("ChangDate", D.getSingleKey(temp, "ChangDate"));
                cv.put("OperaterUrl", D.getSingleKey(temp, "OperaterUrl"));
                cv.put("UrgencyContact", D.getSingleKey(temp, "UrgencyContact"));
                cv.put("UrgencyContactTel", D.getSingleKey(temp, "UrgencyContactTel"));
                // The first call inserts a row; later calls overwrite every existing UserInfo row
                // with the new values.
                if(DB_Get.isEmpty("UserInfo")) {db.insert("UserInfo", null, cv);}
                else{db.update("UserInfo", cv, null, null);}
            }
        }.start();
    }

    /**
     * 更新已绑定企业信息
     * @param array 企业信息json对象
     */
    public static void updateBindedCompanyInfo(final JsonArray array)
    {
        // Replaces the table contents. The clear runs first even when array is null, so a null
        // array leaves BindedCompanyInfo empty.
        new Thread()
        {
            @Override
            public void run()
            {
                DB_Init init = DB_Init.getInstance();
                // The table is cleared before the writable handle is taken, and each row is then
                // inserted on its own with no transaction, so a reader can see a partly filled
                // table while the loop runs.
                DB_Clear.clearTable("BindedCompanyInfo");
                SQLiteDatabase db = init.getWritableDatabase();
                if(array != null)
                {
                    for(int i = 0;i < array.size();i++)
                    {
                        String temp = array.get(i).toString().replace("[", "").replace("]", "");
                        ContentValues cv = new ContentValues();
                        cv.put("ClienCode", D.getSingleKey(temp, "ClienCode"));
                        cv.put("ClientName", D.getSingleKey(temp, "ClientName"));
                        cv.put("ClientKey", D.getSingleKey(temp, "ClientKey"));
                        cv.put("ClientSecret", D.getSingleKey(temp, "ClientSecret"));
                        cv.put("ClientImgUrl", D.getSingleKey(temp, "ClientImgUrl"));
                        cv.put("Tel", D.getSingleKey(temp, "Tel"));
                        cv.put("LinkMan", D.getSingleKey(temp, "LinkMan"));
                        cv.put("ClientOperaterID", D.getSingleKey(temp, "ClientOperaterID"));
                        cv.put("OperaterID", D.getSingleKey(temp, "OperaterID"));
                        cv.put("Name", D.getSingleKey(temp, "Name"));
                        cv.put("Job", D.getSingleKey(temp, "Job"));
                        cv.put("JobName", D.getSingleKey(temp, "JobName"));
                        cv.put("DeptCode", D.getSingleKey(temp, "DeptCode"));
                        cv.put("Flag", D.getSingleKey(temp, "Flag"));
                        cv.put("Movephone", D.getSingleKey(temp, "Movephone"));
                        // Handles two key spellings. When the lowercase deptname lookup gives the
                        // string ERROR, the value found under DeptName is stored in the deptname
                        // column instead.
                        if(D.getSingleKey(temp, "deptname").equals("ERROR"))
                        {
                            cv.put("deptname", D.getSingleKey(temp, "DeptName"));
                        }
                        else
                        {
                            cv.put("deptname", D.getSingleKey(temp, "deptname"));
                        }
                        cv.put("WebShopUrl", D.getSingleKey(temp, "WebShopUrl"));
                        db.insert("BindedCompanyInfo", null, cv);
                    }
                }

            }
        }.start();
    }

    /**
     * 更新未绑定企业信息
     * @param array 未绑定企业信息Json对象
     */
    public static void updateBindlessCompanyInfo(final JsonArray array)
    {
        // Same steps and the same columns as updateBindedCompanyInfo, written to
        // BindlessCompanyInfo instead; a column change in one of them needs making in the other as
        // well.
        new Thread()
        {
            @Override
            public void run()
            {
                DB_Init init = DB_Init.getInstance();
                DB_Clear.clearTable("BindlessCompanyInfo");
                SQLiteDatabase db = init.getWritableDatabase();
                if(array != null)
                {
                    for(int i = 0;i < array.size();i++)
                    {
                        String temp = array.get(i).toString().replace("[", "").replace("]", "");
                        ContentValues cv = new ContentValues();
                        cv.put("ClienCode", D.getSingleKey(temp, "ClienCode"));
                        cv.put("ClientName", D.getSingleKey(temp, "ClientName"));
                        cv.put("ClientKey", D.getSingleKey(temp, "ClientKey"));
                        cv.put("ClientSecret", D.getSingleKey(temp, "ClientSecret"));
                        cv.put("ClientImgUrl", D.getSingleKey(temp, "ClientImgUrl"));
                        cv.put("Tel", D.getSingleKey(temp, "Tel"));
                        cv.put("LinkMan", D.getSingleKey(temp, "LinkMan"));
                        cv.put("ClientOperaterID", D.getSingleKey(temp, "ClientOperaterID"));
                        cv.put("OperaterID", D.getSingleKey(temp, "OperaterID"));
                        cv.put("Name", D.getSingleKey(temp, "Name"));
                        cv.put("Job", D.getSingleKey(temp, "Job"));
                        cv.put("JobName", D.getSingleKey(temp, "JobName"));
                        cv.put("DeptCode", D.getSingleKey(temp, "DeptCode"));
                        cv.put("Flag", D.getSingleKey(temp, "Flag"));
                        cv.put("Movephone", D.getSingleKey(temp, "Movephone"));
                        if(D.getSingleKey(temp, "deptname").equals("ERROR"))
                        {
                            cv.put("deptname", D.getSingleKey(temp, "DeptName"));
                        }
                        else
                        {
                            cv.put("deptname", D.getSingleKey(temp, "deptname"));
                        }
                        cv.put("WebShopUrl", D.getSingleKey(temp, "WebShopUrl"));
                        db.insert("BindlessCompanyInfo", null, cv);
                    }
                }

            }
        }.start();
    }

    /**
     * 更新客户列表，同步，完成后回调
     * @param array 客户列表数组
     * @param listener 完成回调
     */
    public static void updateCustomerInfo(JsonArray array, UpdateListener listener)
    {
        // Runs synchronously on the caller's thread. A null or empty array leaves the table
        // untouched.
        if(array != null &&  array.size() > 0) {
            // The table is cleared inside the transaction, so if any row throws, for example when
            // a key is missing from the JSON object, the clear is rolled back and the earlier rows
            // are kept.
            DB_Init init = DB_Init.getInstance();
            SQLiteDatabase db = init.getWritableDatabase();
            SQLiteStatement stat = null;

            try {
                // 32 columns and 32 placeholders. The bind indexes below follow this column order,
                // so a column added here needs a matching ? and a bindString at the same position.
                String sql = "INSERT INTO CustomerInfo (GroupPX, vipcode," +
                        "UserName,age,Img,Sex,Province,City,Area,address,newBirthDay,TelPhone," +
                        "PostCode,Email,VipCardID, grade, gradename, VipAge, ExperienceVal, Experience, ExpGrade, py, StarTag, wxuser," +
                        "  LastvisitDate,  message,  ChatOnLineFalg,   maxdate , wxappid , movephoneflag,  type, label) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?)";

                // Compiled once and reused for every row; each executeInsert uses the values bound
                // since the previous one.
                stat = db.compileStatement(sql);

                db.beginTransaction();
                db.delete("CustomerInfo", null, null);
                for (JsonElement json : array)
                {
                    JsonObject asJsonObject = json.getAsJsonObject();

                    // Elements whose decoded vipcode is empty are skipped. Duplicate vipcodes are
                    // not filtered here, so each occurrence in array reaches executeInsert.
                    String vipcode = D.decode(asJsonObject.get("vipcode").getAsString());
                    if (!TextUtils.isEmpty(vipcode))
                    {
                        String userName = D.decode(asJsonObject.get("UserName").getAsString());

                        // A blank decoded UserName stores fixed placeholder strings for both
                        // GroupPX and the name. Otherwise GroupPX is decoded from the JSON and the
                        // name is stored as decoded.
                        stat.bindString(1, TextUtils.isEmpty(userName) ? "wtx" : D.decode(asJsonObject.get("GroupPX").getAsString()));
                        stat.bindString(2, vipcode);
                        stat.bindString(3, TextUtils.isEmpty(userName) ? "未填写" : userName);
                        stat.bindString(4, asJsonObject.get("age").getAsString());
                        stat.bindString(5, asJsonObject.get("Img").getAsString());
                        stat.bindString(6, D.decode(asJsonObject.get("Sex").getAsString()));
                        stat.bindString(7, asJsonObject.get("Province").getAsString());
                        stat.bindString(8, asJsonObject.get("City").getAsString());
                        stat.bindString(9, asJsonObject.get("Area").getAsString());
                        stat.bindString(10, asJsonObject.get("address").getAsString());
                        stat.bindString(11, asJsonObject.get("newBirthDay").getAsString());
                        stat.bindString(12, asJsonObject.get("TelPhone").getAsString());
                        stat.bindString(13, asJsonObject.get("PostCode").getAsString());
                        stat.bindString(14, asJsonObject.get("Email").getAsString());
                        stat.bindString(15, asJsonObject.get("VipCardID").getAsString());
                        stat.bindString(16, asJsonObject.get("grade").getAsString());
                        stat.bindString(17, asJsonObject.get("gradename").getAsString());
                        stat.bindString(18, asJsonObject.get("VipAge").getAsString());
                        stat.bindString(19, asJsonObject.get("ExperienceVal").getAsString());
                        stat.bindString(20, asJsonObject.get("Experience").getAsString());
                        stat.bindString(21, asJsonObject.get("ExpGrade").getAsString());
                        stat.bindString(22, D.decode(asJsonObject.get("py").getAsString()));
                        stat.bindString(23, asJsonObject.get("StarTag").getAsString());
                        stat.bindString(24, asJsonObject.get("wxuser").getAsString());
                        stat.bindString(25, asJsonObject.get("LastvisitDate").getAsString());
                        stat.bindString(26, asJsonObject.get("message").getAsString());
                        stat.bindString(27, asJsonObject.get("ChatOnLineFalg").getAsString());
                        stat.bindString(28, asJsonObject.get("maxdate").getAsString());
                        stat.bindString(29, asJsonObject.get("wxappid").getAsString());
                        stat.bindString(30, asJsonObject.get("movephoneflag").getAsString());
                        stat.bindString(31, asJsonObject.get("type").getAsString());
                        stat.bindString(32, asJsonObject.get("label").getAsString());

                        // Inserts one row. Because the table was emptied inside this same
                        // transaction, the committed table holds only rows from this array.
                        stat.executeInsert();
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // stat is still null when compileStatement itself threw, hence the null check
                // before closing it.
                try {
                    if (stat != null) {
                        stat.close();
                    }
                    if (db != null) {
                        db.endTransaction();
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // onFinish runs after endTransaction, also when a row throws and the old rows are
            // kept. It is never called when the array is null or empty.
            listener.onFinish();
        }
        
    }

    /**
     * 更新客户列表，异步，有进度回调
     * @param array 客户列表数组
     * @param type 为 0 时先清空客户表
     * @param listener 进度回调
     */
    public static void updateCustomerInfo(final JsonArray array, final int type, final UpdateListener listener)
    {
        // Runs on a new thread. If another threaded customer update holds isDoing, this call
        // returns without writing and without calling either listener method.
        new Thread()
        {
            @Override
            public void run()
            {
                if(startCustomerUpdate())
                {
                    try {
                    DB_Init init = DB_Init.getInstance();
                    // A type of 0 empties the table through DB_Clear before the transaction
                    // begins, so that clear stays in effect even when the transaction later rolls
                    // back.
                    if(type == 0)
                    {
                        DB_Clear.clearTable("CustomerInfo");
                    }
                    SQLiteDatabase db = init.getWritableDatabase();
                    db.beginTransaction();
                    try {
                    // array must not be null: the for-each would throw, and the exception leaves
                    // run through the finally blocks, skipping onFinish.
                    for(JsonElement json : array)
                    {
                        JsonObject asJsonObject = json.getAsJsonObject();
                        String vipcode = D.decode(asJsonObject.get("vipcode").getAsString());
                        // A row is written only when DB_Get.getCount finds no CustomerInfo row
                        // with this vipcode, so existing customers keep their stored values. For
                        // example, with A already stored and an array of A and B, only B is
                        // inserted and onUpdate fires once.
                        if (DB_Get.getCount("CustomerInfo", "vipcode = ?", new String[]{vipcode}) == 0)
                        {
                            ContentValues cv = new ContentValues();
                            // An empty decoded vipcode passes the count check but is skipped here,
                            // so it produces neither a row nor a progress call.
                            if(!TextUtils.isEmpty(vipcode)) {
                                cv.put("GroupPX", D.decode(asJsonObject.get("GroupPX").getAsString()));
                                cv.put("vipcode", vipcode);
                                cv.put("UserName", D.decode(asJsonObject.get("UserName").getAsString()));
                                cv.put("age", asJsonObject.get("age").getAsString());
                                cv.put("Img", asJsonObject.get("Img").getAsString());
                                cv.put("Sex", D.decode(asJsonObject.get("Sex").getAsString()));
                                cv.put("Province", asJsonObject.get("Province").getAsString());
                                cv.put("City", asJsonObject.get("City").getAsString());
                                cv.put("Area", asJsonObject.get("Area").getAsString());
                                cv.put("address", asJsonObject.get("address").getAsString());
                                cv.put("newBirthDay", asJsonObject.get("newBirthDay").getAsString());
                                cv.put("TelPhone", asJsonObject.get("TelPhone").getAsString());
                                cv.put("PostCode", asJsonObject.get("PostCode").getAsString());
                                cv.put("Email", asJsonObject.get("Email").getAsString());
                                cv.put("VipCardID", asJsonObject.get("VipCardID").getAsString());
                                cv.put("grade", asJsonObject.get("grade").getAsString());
                                cv.put("gradename", asJsonObject.get("gradename").getAsString());
                                cv.put("VipAge", asJsonObject.get("VipAge").getAsString());
                                cv.put("ExperienceVal", asJsonObject.get("ExperienceVal").getAsString());
                                cv.put("Experience", asJsonObject.get("Experience").getAsString());
                                cv.put("ExpGrade", asJsonObject.get("ExpGrade").getAsString());
                                cv.put("py", D.decode(asJsonObject.get("py").getAsString()));
                                cv.put("StarTag", asJsonObject.get("StarTag").getAsString());
                                cv.put("wxuser", asJsonObject.get("wxuser").getAsString());
                                cv.put("LastvisitDate", asJsonObject.get("LastvisitDate").getAsString());
                                cv.put("message", asJsonObject.get("message").getAsString());
                                cv.put("ChatOnLineFalg", asJsonObject.get("ChatOnLineFalg").getAsString());
                                cv.put("maxdate", asJsonObject.get("maxdate").getAsString());
                                cv.put("wxappid", asJsonObject.get("wxappid").getAsString());
                                cv.put("movephoneflag", asJsonObject.get("movephoneflag").getAsString());
                                cv.put("type", asJsonObject.get("type").getAsString());
                                cv.put("label", asJsonObject.get("label").getAsString());
                                db.insert("CustomerInfo", null, cv);
                                // Called once per inserted row, on this background thread and
                                // inside the open transaction. A listener that touches views has
                                // to post to the UI thread itself.
                                listener.onUpdate();
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    } finally {
                        // isDoing is reset after the transaction has ended, even when a row throws.
                        finishCustomerUpdate();
                    }
                    // Reached only when the run finished without an exception, and after the flag
                    // has been released.
                    listener.onFinish();
                }
            }
        }.start();
    }

    /**
     * 更新客户列表，异步，无回调
     * @param array 客户列表数组
     * @param type 为 0 时先清空客户表
     */
    public static void updateCustomerInfo(final JsonArray array, final int type)
    {
        // Same as the three-argument form, but with no progress or finish callback. The caller
        // cannot learn when the write ends, or whether it was skipped because another update held
        // isDoing.
        new Thread()
        {
            @Override
            public void run()
            {
                if(startCustomerUpdate())
                {
                    try {
                    DB_Init init = DB_Init.getInstance();
                    if(type == 0)
                    {
                        DB_Clear.clearTable("CustomerInfo");
                    }
                    SQLiteDatabase db = init.getWritableDatabase();
                    db.beginTransaction();
                    try {
                    for(JsonElement json : array)
                    {
                        JsonObject asJsonObject = json.getAsJsonObject();
                        String vipcode = D.decode(asJsonObject.get("vipcode").getAsString());
                        // Shares the vipcode check and the column set with the listener version; a
                        // column change needs making in both.
                        if (DB_Get.getCount("CustomerInfo", "vipcode = ?", new String[]{vipcode}) == 0)
                        {
                            ContentValues cv = new ContentValues();
                            if(!TextUtils.isEmpty(vipcode)) {
                                cv.put("GroupPX", D.decode(asJsonObject.get("GroupPX").getAsString()));
                                cv.put("vipcode", vipcode);
                                cv.put("UserName", D.decode(asJsonObject.get("UserName").getAsString()));
                                cv.put("age", asJsonObject.get("age").getAsString());
                                cv.put("Img", asJsonObject.get("Img").getAsString());
                                cv.put("Sex", D.decode(asJsonObject.get("Sex").getAsString()));
                                cv.put("Province", asJsonObject.get("Province").getAsString());
                                cv.put("City", asJsonObject.get("City").getAsString());
                                cv.put("Area", asJsonObject.get("Area").getAsString());
                                cv.put("address", asJsonObject.get("address").getAsString());
                                cv.put("newBirthDay", asJsonObject.get("newBirthDay").getAsString());
                                cv.put("TelPhone", asJsonObject.get("TelPhone").getAsString());
                                cv.put("PostCode", asJsonObject.get("PostCode").getAsString());
                                cv.put("Email", asJsonObject.get("Email").getAsString());
                                cv.put("VipCardID", asJsonObject.get("VipCardID").getAsString());
                                cv.put("grade", asJsonObject.get("grade").getAsString());
                                cv.put("gradename", asJsonObject.get("gradename").getAsString());
                                cv.put("VipAge", asJsonObject.get("VipAge").getAsString());
                                cv.put("ExperienceVal", asJsonObject.get("ExperienceVal").getAsString());
                                cv.put("Experience", asJsonObject.get("Experience").getAsString());
                                cv.put("ExpGrade", asJsonObject.get("ExpGrade").getAsString());
                                cv.put("py", D.decode(asJsonObject.get("py").getAsString()));
                                cv.put("StarTag", asJsonObject.get("StarTag").getAsString());
                                cv.put("wxuser", asJsonObject.get("wxuser").getAsString());
                                cv.put("LastvisitDate", asJsonObject.get("LastvisitDate").getAsString());
                                cv.put("message", asJsonObject.get("message").getAsString());
                                cv.put("ChatOnLineFalg", asJsonObject.get("ChatOnLineFalg").getAsString());
                                cv.put("maxdate", asJsonObject.get("maxdate").getAsString());
                                cv.put("wxappid", asJsonObject.get("wxappid").getAsString());
                                cv.put("movephoneflag", asJsonObject.get("movephoneflag").getAsString());
                                cv.put("type", asJsonObject.get("type").getAsString());
                                cv.put("label", asJsonObject.get("label").getAsString());
                                db.insert("CustomerInfo", null, cv);
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    } finally {
                        finishCustomerUpdate();
                    }
                }
            }
        }.start();
    }

    /**
     * 更新自定义分组
     * @param array 自定义分组
     */
    public static void updateCustomerGroupInfo(final JsonArray array)
    {
        // Clears CustomerGroupInfo, then inserts one row per named group from array. The clear
        // runs even for a null or empty array, which leaves the table empty.
        new Thread()
        {
            @Override
            public void run()
            {
                DB_Init init = DB_Init.getInstance();
                DB_Clear.clearTable("CustomerGroupInfo");
                SQLiteDatabase db = init.getWritableDatabase();
                if(array != null && array.size() > 0)
                {
                    for(int i = 0;i < array.size();i++)
                    {
                        String temp = array.get(i).toString().replace("[", "").replace("]", "");
                        ContentValues cv = new ContentValues();
                        // Names that are empty or made only of spaces are skipped. For example, "
                        // " becomes "" once spaces are removed and is not stored, while " A " is
                        // stored with its spaces kept.
                        if(!D.getSingleKey(temp, "GroupName").replace(" ", "").equals(""))
                        {
                            cv.put("GroupName", D.getSingleKey(temp, "GroupName"));
                            cv.put("num", D.getSingleKey(temp, "num"));
                            db.insert("CustomerGroupInfo", null, cv);
                        }
                    }
                }

            }
        }.start();
    }

    /**
     * 更新客户分组信息
     * @param array 客户信息数组
     */
    public static void updateCustomerGroupMember(final JsonArray array)
    {
        // Runs on the caller's thread with no transaction, so each delete and insert below commits
        // on its own.
        DB_Init init = DB_Init.getInstance();
        SQLiteDatabase db = init.getWritableDatabase();
        if(array != null && array.size() > 0)
        {
            for(int i = 0;i < array.size();i++)
            {
                String temp = array.get(i).toString().replace("[", "").replace("]", "");
                // GroupName is decoded with D.decode before use, so the group delete and the
                // duplicate check compare decoded names. VipCode, UserName and VipCardID are
                // stored as read.
                String groupname = D.decode(D.getSingleKey(temp, "GroupName"));
                String vipcardid = D.getSingleKey(temp, "VipCardID");
                ContentValues cv = new ContentValues();
                cv.put("GroupName", groupname);
                cv.put("VipCode", D.getSingleKey(temp, "VipCode"));
                cv.put("UserName", D.getSingleKey(temp, "UserName"));
                cv.put("VipCardID", vipcardid);
                cv.put("Img", D.getSingleKey(temp, "Img"));
                cv.put("py", D.decode(D.getSingleKey(temp, "py")));
                cv.put("GroupPX", D.decode(D.getSingleKey(temp, "GroupPX")));
                cv.put("StarTag", D.getSingleKey(temp, "StarTag"));
                String[] value = {groupname,vipcardid};
                // The array is the group's whole member list, so the first member clears the
                // group's old rows and members taken out of the group go too.
                if(i == 0)
                    db.delete("CustomerGroupMember", "GroupName = ?", new String[]{groupname});
                // After the clear at i == 0, this finds a row only when an earlier element had the
                // same group and VipCardID, or when the element names a group other than the first
                // one's, which was not cleared. For example, members X, Y, X of group G leave two
                // rows: Y, and X from the third element.
                Cursor c = db.rawQuery("SELECT * FROM CustomerGroupMember WHERE GroupName = ? AND VipCardID = ?", value);
                if(c.getCount() == 0)
                {
                    db.insert("CustomerGroupMember", null, cv);
                }
                else
                {
                    // When the pair already exists, only that member's row is deleted before this
                    // member is inserted.
                    db.delete("CustomerGroupMember", "GroupName = ? AND VipCardID = ?", value);
                    db.insert("CustomerGroupMember",null,cv);
                }
                c.close();
            }
        }



    }

    /**
     * 更新最近聊天列表
     * @param vipcode vipcode,用于作为关键字
     * @param recentmessage 最近消息
     * @param recenttime 最近消息的时间
     * @param unreadnum 未读消息数
     * @param deptcode 部门代码
     * @param type 类型（未使用，固定写入 2）
     * @param clientcode 企业代码
     */
    public static void updateRecentChat(String vipcode, String recentmessage, String recenttime, String unreadnum, String deptcode, int type, String clientcode)
    {
        // Upserts the RecentChat row keyed by vipcode on the caller's thread, then asks
        // IndexActivity to refresh its unread display.
        DB_Init init = DB_Init.getInstance();
        SQLiteDatabase db = init.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("vipcode", vipcode);
        cv.put("recentmessage", recentmessage);
        cv.put("recenttime", recenttime);
        cv.put("unreadnum", unreadnum);
        cv.put("deptcode", deptcode);
        cv.put("clientcode",clientcode);
        cv.put("type", 2);
        // Existence is checked by vipcode alone, so one row per vipcode is kept, and every field,
        // including deptcode and clientcode, is overwritten with this call's values.
        Cursor c = db.rawQuery("SELECT * FROM RecentChat WHERE vipcode = ?",new String[]{vipcode});
        if(c.getCount()==0)
        {
            db.insert("RecentChat", null, cv);
        }
        else
        {
            db.update("RecentChat",cv,"vipcode = ?",new String[]{vipcode});
        }
        c.close();
        // The null check lets this method also run when no IndexActivity instance is held;
        // showUnread runs on whichever thread called this method.
        if(IndexActivity.instance != null)
        {
            IndexActivity.instance.showUnread();
        }

    }

    /**
     * 将该用户的消息标记为已读，并把未读消息数清零
     * @param vipcode 用户id
     */
    public static void updateUnreadNum(String vipcode)
    {
        // Two separate updates with no transaction. ChatMessage rows whose messagefrom equals
        // vipcode are marked read, then the RecentChat counter is set to the string 0, matching
        // how updateRecentChat stores unreadnum as text.
        DB_Init init = DB_Init.getInstance();
        SQLiteDatabase db = init.getWritableDatabase();
        ContentValues value1 = new ContentValues();
        value1.put("readstate", "read");
        ContentValues value2 = new ContentValues();
        value2.put("unreadnum", "0");
        db.update("ChatMessage", value1, "messagefrom = ?", new String[]{vipcode});
        db.update("RecentChat", value2, "vipcode = ?", new String[]{vipcode});
    }

    /**
     * 更新客户星标
     * @param vipcode 用户id
     * @param starTag 星标信息
     */
    public static void updateCustomerFav(String vipcode,String starTag)
    {
        // Writes the same StarTag to the three tables that hold a row per vipcode. A table with no
        // matching row is left unchanged, since update adds no rows.
        DB_Init init = DB_Init.getInstance();
        SQLiteDatabase db = init.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("StarTag", starTag);
        db.update("CustomerDetail", values, "vipcode = ?", new String[]{vipcode});
        db.update("CustomerInfo", values, "vipcode = ?", new String[]{vipcode});
        db.update("DeptCustomerInfo", values, "vipcode = ?", new String[]{vipcode});
    }

}
