/*
 * Holds one static method per table, each running a CREATE TABLE statement on the database passed
 * in; DB_Init.onCreate calls all of them when the database file is first created. Columns carry no
 * declared types, so SQLite stores each value with the type it was written with. Each method
 * swallows any exception, so a failed or repeated creation goes unreported. Column names here are
 * the keys passed to readers such as DB_Get.getValue, so a rename has to be matched wherever the
 * name is used.
 */
package com.lanvavex.shoppingguide.Utils;

import android.database.sqlite.SQLiteDatabase;

public class DB_Create {
    //create userinfo table

    /***
     * 创建用户信息表
     * @param db
     */
    public static void createUserInfoTable(SQLiteDatabase db)
    {
        // A plain CREATE TABLE without IF NOT EXISTS raises an error when the table already
        // exists; the catch below hides that error.
        String sql = "CREATE TABLE UserInfo(OperaterID, UseID, Name, NikeName, Sex, Age, PersonSign, MobileTel, Province, City, Area, Address, Postcode, Remark, Status, dgClass, Email, Position, ID, Card, BankAccount, EntryDate, Domicile, Stat, InputDate, GH, WeixinOpenid, QQ, ChangDate, OperaterUrl, UrgencyContact, UrgencyContactTel)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    /***
     * 创建绑定的公司信息表
     * @param db
     */
    public static void createBindedCompanyInfoTable(SQLiteDatabase db)
    {
        // BindedCompanyInfo, BindlessCompanyInfo and SelectedCompanyInfo share this exact column
        // list, and a column added to one is not added to the others. WaitApproveFg reads
        // ClienCode, DeptCode and ClientOperaterID from SelectedCompanyInfo under these exact
        // spellings.
        String sql = "CREATE TABLE BindedCompanyInfo(ClienCode, ClientName, ClientKey, ClientSecret, ClientImgUrl, Tel, LinkMan, ClientOperaterID, OperaterID, Name, Job, JobName, DeptCode, Flag, Movephone, deptname, WebShopUrl)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    /***
     * 创建未绑定的公司信息表
     * @param db
     */
    public static void createBindlessCompanyInfoTable(SQLiteDatabase db)
    {
        String sql = "CREATE TABLE BindlessCompanyInfo(ClienCode, ClientName, ClientKey, ClientSecret, ClientImgUrl, Tel, LinkMan, ClientOperaterID, OperaterID, Name, Job, JobName, DeptCode, Flag, Movephone, deptname, WebShopUrl)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    /***
     * 创建选中的公司信息表
     * @param db
     */
    public static void createSelectedCompanyInfoTable(SQLiteDatabase db)
    {
        String sql = "CREATE TABLE SelectedCompanyInfo(ClienCode, ClientName, ClientKey, ClientSecret, ClientImgUrl, Tel, LinkMan, ClientOperaterID, OperaterID, Name, Job, JobName, DeptCode, Flag, Movephone, deptname, WebShopUrl)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    /***
     * 创建顾客等级信息表
     * @param db
     */
    public static void createCustomerLevelInfoTable(SQLiteDatabase db)
    {
        String sql = "CREATE TABLE CustomerLevelInfo(Para, paraname)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    /***
     * 创建顾客信息表
     * @param db
     */
    public static void createCustomerInfoTable(SQLiteDatabase db)
    {
        // The type and label columns exist here for fresh installs, and DB_Init.onUpgrade adds the
        // same two columns to older databases. A new column therefore needs both a change here and
        // an upgrade step.
        String sql = "CREATE TABLE CustomerInfo(GroupPX, vipcode, UserName, age, Img, Sex, Province, City, Area, address, newBirthDay, TelPhone, PostCode, Email, VipCardID, grade, gradename, VipAge, ExperienceVal, Experience, ExpGrade, py, StarTag, wxuser, LastvisitDate, ChatOnLineFalg, maxdate, wxappid, movephoneflag, message, type, label)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    /**
     * 创建未执行顾客信息表
     * @param db
     */
    public static void createNewCustomerInfoTable(SQLiteDatabase db)
    {
        // Same columns as CustomerInfo minus type and label, and the upgrade path does not add
        // those two here either.
        String sql = "CREATE TABLE NewCustomerInfo(GroupPX, vipcode, UserName, age, Img, Sex, Province, City, Area, address, newBirthDay, TelPhone, PostCode, Email, VipCardID, grade, gradename, VipAge, ExperienceVal, Experience, ExpGrade, py, StarTag, wxuser, LastvisitDate, ChatOnLineFalg, maxdate, wxappid, movephoneflag, message)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    /***
     * 创建流失顾客信息表
     * @param db
     */
    public static void createDrainingCustomerInfoTable(SQLiteDatabase db)
    {
        String sql = "CREATE TABLE DrainingCustomerInfo(GroupPX, vipcode, UserName, age, Img, Sex, Province, City, Area, address, newBirthDay, TelPhone, PostCode, Email, VipCardID, grade, gradename, VipAge, ExperienceVal, Experience, ExpGrade, py, StarTag, wxuser, LastvisitDate, ChatOnLineFalg, maxdate, wxappid, movephoneflag, message)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    /**
     * 创建待执行顾客信息表
     * @param db
     */
    public static void createPrevisitingCustomerInfoTable(SQLiteDatabase db)
    {
        String sql = "CREATE TABLE PrevisitingCustomerInfo(GroupPX, vipcode, UserName, age, Img, Sex, Province, City, Area, address, newBirthDay, TelPhone, PostCode, Email, VipCardID, grade, gradename, VipAge, ExperienceVal, Experience, ExpGrade, py, StarTag, wxuser, LastvisitDate, ChatOnLineFalg, maxdate, wxappid, movephoneflag, message)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    /**
     * 创建部门顾客信息表
     * @param db
     */
    public static void createDeptCustomerInfoTable(SQLiteDatabase db)
    {
        // Extends the customer column list with operaterid and operatername.
        String sql = "CREATE TABLE DeptCustomerInfo(GroupPX, vipcode, UserName, age, Img, Sex, Province, City, Area, address, newBirthDay, TelPhone, PostCode, Email, VipCardID, grade, gradename, VipAge, ExperienceVal, Experience, ExpGrade, py, StarTag, wxuser, LastvisitDate, ChatOnLineFalg, maxdate, wxappid, movephoneflag, message, operaterid, operatername)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    /***
     * 创建常规信息表
     * @param db
     */
    public static void createCommonInfoTable(SQLiteDatabase db)
    {
        // The DeviceMAC column here is what A.getDeviceMac returns.
        String sql = "CREATE TABLE CommonInfo(WebShopUrl, MyShopUrl, MyPayrollUrl, SalesGuideUrl, LatestVersion, DownloadUrl, DownloadPath, isFirstLaunch, Longitude, Latitude, Address, DeviceMAC)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    public static void createCustomerDetailTable(SQLiteDatabase db)
    {
        String sql = "CREATE TABLE CustomerDetail(name, vipcardid, vipcode, nickname, viptype, personsign, sex, ConStar, birthday, jf, fl, stock, poscount, body, contacttel, homeaddr, job, deliveraddr1, deleveraddr2, Grade, gradename, ExperienceVal, Experience, ExpGrade, Remark, StarTag, BDFlag, Img)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    public static void createCustomerGroupInfoTable(SQLiteDatabase db)
    {
        // CustomerGroupMember also carries GroupName, which is the only column the two tables
        // share.
        String sql = "CREATE TABLE CustomerGroupInfo(GroupName, num)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    public static void createCustomerGroupMemberTable(SQLiteDatabase db)
    {
        String sql = "CREATE TABLE CustomerGroupMember(GroupName, VipCode, UserName, VipCardID, Img, py, GroupPX, StarTag)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    /***
     * 创建聊天信息表
     * @param db
     */
    public static void createChatMessageTable(SQLiteDatabase db)
    {
        // msgcode is also added by DB_Init.onUpgrade for databases older than version 3.
        // DB_Clear.deleteChatMessage filters on messagefrom and messageto.
        String sql = "CREATE TABLE ChatMessage(messagefrom, messageto, content, sendtime, type, readstate, deptcode, clientcode, sendresult,msgcode)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    /***
     * 创建最近聊天信息表
     * @param db
     */
    public static void createRecentChatTable(SQLiteDatabase db)
    {
        // TempChat, created below, has the same columns except sendresult.
        String sql = "CREATE TABLE RecentChat(vipcode, recentmessage, recenttime, unreadnum, top, type, deptcode, clientcode, sendresult)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    /***
     * 创建临时聊天表
     * @param db
     */
    public static void createTempChatTable(SQLiteDatabase db)
    {
        String sql = "CREATE TABLE TempChat(vipcode, recentmessage, recenttime, unreadnum, top, type, deptcode, clientcode)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    /***
     * 创建短信文案表
     * @param db
     */
    public static void createShortMessageTable(SQLiteDatabase db)
    {
        String sql = "CREATE TABLE ShortMessage(content)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    public static void createPresaleTable(SQLiteDatabase db)
    {
        // PresaleList has an id column that SaleOrderSavedList lacks; otherwise the two tables
        // share their columns.
        String sql = "CREATE TABLE PresaleList(orderinfo, guideinfo, productinfo, time, id)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    public static void createSaleOrderTable(SQLiteDatabase db)
    {
        String sql = "CREATE TABLE SaleOrderSavedList(orderinfo, guideinfo, productinfo, time)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    public static void createCertificationTable(SQLiteDatabase db)
    {
        String sql = "CREATE TABLE Certification(arg, value, lastcheck, codeurl)";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }

    public static void createLastLoginTable(SQLiteDatabase db)
    {
        String sql = "CREATE TABLE LastLogin(UserName, Password )";
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
        }
    }
}
