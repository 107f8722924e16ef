/*
 * Supplies one shared SQLiteOpenHelper for the app's database file. init stores a context, and
 * getInstance lazily builds the helper with it. Android then calls onCreate for a new file, or
 * onUpgrade when the stored version is below DB_VERSION. init has to run before the first
 * getInstance call, since the helper is built with whatever context is stored at that moment.
 */
package com.lanvavex.shoppingguide.Utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB_Init extends SQLiteOpenHelper {
    private static DB_Init instance = null;

    private static final String DB_NAME = "SG_DATABASE.db";

    /**
     * Raising this makes existing databases run onUpgrade with their old version, so each bump
     * needs a matching case for the previous number.
     */
    private static final int DB_VERSION = 4;

    private static Context mContext;

    public static void init(Context mcontext) {
        mContext = mcontext;
    }

    private DB_Init(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * synchronized so that concurrent first calls build only one helper; later init calls do not
     * affect an instance already built.
     */
    public static synchronized DB_Init getInstance() {
        if (instance == null) {
            instance = new DB_Init(mContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DB_Create.createUserInfoTable(db);
        DB_Create.createBindedCompanyInfoTable(db);
        DB_Create.createBindlessCompanyInfoTable(db);
        DB_Create.createSelectedCompanyInfoTable(db);
        DB_Create.createCustomerInfoTable(db);
        DB_Create.createCustomerLevelInfoTable(db);
        DB_Create.createDrainingCustomerInfoTable(db);
        DB_Create.createPrevisitingCustomerInfoTable(db);
        DB_Create.createCommonInfoTable(db);
        DB_Create.createCustomerDetailTable(db);
        DB_Create.createCustomerGroupInfoTable(db);
        DB_Create.createCustomerGroupMemberTable(db);
        DB_Create.createChatMessageTable(db);
        DB_Create.createRecentChatTable(db);
        DB_Create.createShortMessageTable(db);
        DB_Create.createPresaleTable(db);
        DB_Create.createSaleOrderTable(db);
        DB_Create.createTempChatTable(db);
        DB_Create.createCertificationTable(db);
        DB_Create.createLastLoginTable(db);
        DB_Create.createDeptCustomerInfoTable(db);
        DB_Create.createNewCustomerInfoTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 逐级升级，各分支有意贯穿执行
        switch (oldVersion){
            case 1 :
                DB_Update.addCustomerInfoColumn(db, "CustomerInfo", "type");
            case 2 :
                DB_Update.addCustomerInfoColumn( db, "ChatMessage", "msgcode");
            case 3 :
                DB_Update.addCustomerInfoColumn( db, "CustomerInfo", "label");
            default:break;
        }
    }

}
