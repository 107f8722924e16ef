package com.lanvavex.shoppingguide.Utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvavex.shoppingguide_new.bean.UserInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DB_Get {

    public static boolean isEmpty(String tablename){
        return getCount(tablename) == 0;
    }

    public static int getCount(String tablename){
        try {
            DB_Init s = DB_Init.getInstance();
            SQLiteDatabase d = s.getWritableDatabase();
            Cursor c = d.query(tablename, null, null, null, null, null, null);
            int num = c.getCount();
            c.close();
            return num;
        }catch (Exception e){
            return 0;
        }
    }

    public static int getCount(String tablename,String style,String[] placeholder){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = d.rawQuery("SELECT * FROM "+tablename+" WHERE "+style,placeholder);
        int num = c.getCount();
        c.close();

        return num;
    }

    public static String getValue(String tableName,String code){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = null;
        try {
            c = d.query(tableName,null,null,null,null,null,null);
            c.moveToFirst();

            String value = c.getString(c.getColumnIndex(code));
            c.close();

            return value;
        }catch (Exception e){
            if (c != null){
                c.close();
            }
            return "";
        }
    }

    public static String getValue(String tableName,String code,int position){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = null;
        try {
            c = d.query(tableName,null,null,null,null,null,null);
            c.moveToPosition(position);

            String value = c.getString(c.getColumnIndex(code));
            c.close();

            return value;
        }catch (Exception e){
            if (c != null){
                c.close();
            }
            return "";
        }
    }

    public static String getValue(String tableName,String vipId,String style,String[] placeholder){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = null;
        try {
            c = d.rawQuery("SELECT * FROM " + tableName + " WHERE " + style, placeholder);
            c.moveToFirst();

            String value = c.getString(c.getColumnIndex(vipId));
            c.close();

            return value;
        }catch (Exception e){
            if (c != null){
                c.close();
            }
            return "";
        }
    }

    public static String getValue(String tableName,String code,String style,String[] placeholder,int position){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = d.rawQuery("SELECT * FROM "+tableName+" WHERE "+style,placeholder);
        c.moveToPosition(position);

        String value = c.getString(c.getColumnIndex(code));
        c.close();

        return value;
    }

    public static List<Map<String, Object>> getCustomerLevelItems(){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = d.query("CustomerLevelInfo",null,null,null,null,null,null);
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i<c.getCount(); i++){
            Map<String, Object> item = new HashMap<>();
            c.moveToPosition(i);
            item.put("paraname",c.getString(c.getColumnIndex("paraname")));
            items.add(item);
        }
        c.close();
        return items;
    }

    public static List<Map<String, Object>> getCustomerGroupItems(){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = d.query("CustomerGroupInfo",null,null,null,null,null,null);
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i<c.getCount(); i++){
            Map<String, Object> item = new HashMap<>();
            c.moveToPosition(i);
            item.put("GroupName",c.getString(c.getColumnIndex("GroupName")));
            item.put("num",c.getString(c.getColumnIndex("num")));
            items.add(item);
        }
        c.close();
        return items;
    }

    public static List<Map<String, Object>> getCustomerGroupMember(String groupname){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = d.rawQuery("SELECT * FROM CustomerGroupMember WHERE GroupName = ?",new String[]{groupname});
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i<c.getCount(); i++){
            Map<String, Object> item = new HashMap<>();
            c.moveToPosition(i);
            item.put("vipcode",c.getString(c.getColumnIndex("VipCode")));
            item.put("vipcardid",c.getString(c.getColumnIndex("VipCardID")));
            item.put("img",c.getString(c.getColumnIndex("Img")));
            item.put("username",c.getString(c.getColumnIndex("UserName")));
            items.add(item);
        }
        c.close();
        return items;
    }

    public static String getCustomerState(String wxuser,int lastvisit,int maxdate){
        if (wxuser != null && wxuser.equals("")){
            return "NOTBINDED";
        }else {
            long dur = System.currentTimeMillis()/1000 - lastvisit;
            if (dur < 60*60*24*2){
                return D.getDuration(172800 + lastvisit - (int)(System.currentTimeMillis()/1000),0);
            }else {
                if ((maxdate+"").equals(new SimpleDateFormat("yyyyMMdd").format(new Date()))){
                    return "CANSENDZERO";
                }else {
                    return "CANSENDONCE";
                }
            }
        }
    }

    private static List<Map<String, Object>> getFavCustomerItems(String level, final int type){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c;
        String tablename = "";
        if (type == 0){
            tablename = "CustomerInfo";
        }else if (type == 1){
            tablename = "DrainingCustomerInfo";
        }else if (type == 2){
            tablename = "PrevisitingCustomerInfo";
        }else if (type == 3){
            tablename = "NewCustomerInfo";
        }
        if (level.equals("All")){
            c = d.rawQuery("SELECT * FROM " + tablename + " WHERE StarTag = ?", new String[]{"1"});
        }else {
            c = d.rawQuery("SELECT * FROM " + tablename + " WHERE StarTag = ? AND gradename = ?", new String[]{"1", level});
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i<c.getCount(); i++){
            Map<String, Object> item = new HashMap<>();
            c.moveToPosition(i);
            item.put("customerAvatar",c.getString(c.getColumnIndex("Img")));
            item.put("customerName",c.getString(c.getColumnIndex("UserName")));
            item.put("customerPy",c.getString(c.getColumnIndex("py")));
            item.put("customerGroup","★ 星标会员");
            item.put("showIndex",0);
            item.put("customerID",c.getString(c.getColumnIndex("VipCardID")));
            item.put("customerLevel",c.getString(c.getColumnIndex("gradename")));
            item.put("vipcode",c.getString(c.getColumnIndex("vipcode")));
            item.put("state",getCustomerState(c.getString(c.getColumnIndex("wxuser")),c.getInt(c.getColumnIndex("LastvisitDate")),c.getInt(c.getColumnIndex("maxdate"))));
            item.put("wxuser",c.getString(c.getColumnIndex("wxuser")));
            item.put("LastvisitDate",c.getInt(c.getColumnIndex("LastvisitDate")));
            item.put("message",c.getString(c.getColumnIndex("message")));
            item.put("maxdate",c.getInt(c.getColumnIndex("maxdate")));
            item.put("wxappid",c.getInt(c.getColumnIndex("wxappid")));
            item.put("movephoneflag",c.getInt(c.getColumnIndex("movephoneflag")));
            if (tablename.equals("CustomerInfo")){
                item.put("type",c.getString(c.getColumnIndex("type")));
                items.add(item);
            }else if (tablename.equals("PrevisitingCustomerInfo") || tablename.equals("DrainingCustomerInfo") || tablename.equals("NewCustomerInfo")){
                items.add(item);
            }
        }
        if (!items.isEmpty()){
            try {
                Collections.sort(items, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> maps, Map<String, Object> t1) {
                        String py0 = (String) maps.get("customerPy");
                        String py1 = (String) t1.get("customerPy");
                        if (py0 == null || py1 == null){
                            return py0 == null ? (py1 == null ? 0 : 1) : -1;
                        }else if (py0.equals(py1)){
                            return 0;
                        }else {
                            //数字后置
                            if (Character.isDigit(py0.charAt(0)) || Character.isDigit(py1.charAt(0))){
                                return py1.compareTo(py0);
                            }else {
                                return py0.compareTo(py1);
                            }
                        }
                    }
                });
            }catch (Exception e){

            }
        }
        c.close();
        return items;
    }

    private static List<Map<String, Object>> getDeptFavCustomerItems(String level){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c;
        String tablename = "DeptCustomerInfo";
        if (level.equals("All")){
            c = d.rawQuery("SELECT * FROM " + tablename + " WHERE StarTag = ?", new String[]{"1"});
        }else {
            c = d.rawQuery("SELECT * FROM " + tablename + " WHERE StarTag = ? AND gradename = ?", new String[]{"1", level});
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i<c.getCount(); i++){
            Map<String, Object> item = new HashMap<>();
            c.moveToPosition(i);
            item.put("customerAvatar",c.getString(c.getColumnIndex("Img")));
            item.put("customerName",c.getString(c.getColumnIndex("UserName")));
            item.put("customerPy",c.getString(c.getColumnIndex("py")));
            item.put("customerGroup","★ 星标会员");
            item.put("showIndex",0);
            item.put("customerID",c.getString(c.getColumnIndex("VipCardID")));
            item.put("customerLevel",c.getString(c.getColumnIndex("gradename")));
            item.put("vipcode",c.getString(c.getColumnIndex("vipcode")));
            item.put("state",getCustomerState(c.getString(c.getColumnIndex("wxuser")),c.getInt(c.getColumnIndex("LastvisitDate")),c.getInt(c.getColumnIndex("maxdate"))));
            item.put("wxuser",c.getString(c.getColumnIndex("wxuser")));
            item.put("LastvisitDate",c.getInt(c.getColumnIndex("LastvisitDate")));
            item.put("message",c.getString(c.getColumnIndex("message")));
            item.put("maxdate",c.getInt(c.getColumnIndex("maxdate")));
            item.put("wxappid",c.getInt(c.getColumnIndex("wxappid")));
            item.put("movephoneflag",c.getInt(c.getColumnIndex("movephoneflag")));
            item.put("operaterid",c.getString(c.getColumnIndex("operaterid")));
            item.put("operatername",c.getString(c.getColumnIndex("operatername")));
            items.add(item);
        }
        if (!items.isEmpty()){
            try {
                Collections.sort(items, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> maps, Map<String, Object> t1) {
                        String py0 = (String) maps.get("customerPy");
                        String py1 = (String) t1.get("customerPy");
                        if (py0 == null || py1 == null){
                            return py0 == null ? (py1 == null ? 0 : 1) : -1;
                        }else if (py0.equals(py1)){
                            return 0;
                        }else {
                            //数字后置
                            if (Character.isDigit(py0.charAt(0)) || Character.isDigit(py1.charAt(0))){
                                return py1.compareTo(py0);
                            }else {
                                return py0.compareTo(py1);
                            }
                        }
                    }
                });
            }catch (Exception e){

            }
        }
        c.close();
        return items;
    }

    public static List<Map<String, Object>> getCustomerItems(String level){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c;
        List<Map<String, Object>> items = new ArrayList<>();
        List<Map<String, Object>> favItems = new ArrayList<>();
        if (level.equals("All") || level.equals("Normal") || level.equals("Nofav")){
            c = d.query("CustomerInfo",null,null,null,null,null,null);
        }else {
            c = d.rawQuery("SELECT * FROM CustomerInfo WHERE gradename = ?",new String[]{level});
        }
        for (int i = 0; i<c.getCount(); i++){
            Map<String, Object> item = new HashMap<>();
            c.moveToPosition(i);
            item.put("customerAvatar",c.getString(c.getColumnIndex("Img")));
            item.put("customerName",c.getString(c.getColumnIndex("UserName")));
            item.put("customerPy",c.getString(c.getColumnIndex("py")));
            if (c.getColumnIndex("label") != -1){
                item.put("label",c.getString(c.getColumnIndex("label")));
            }
            item.put("customerGroup",getCustomerGroup(c.getString(c.getColumnIndex("UserName")),c.getString(c.getColumnIndex("py"))));
            item.put("showIndex",0);
            item.put("customerID",c.getString(c.getColumnIndex("VipCardID")));
            item.put("customerLevel",c.getString(c.getColumnIndex("gradename")));
            item.put("vipcode",c.getString(c.getColumnIndex("vipcode")));
            item.put("state",getCustomerState(c.getString(c.getColumnIndex("wxuser")),c.getInt(c.getColumnIndex("LastvisitDate")),c.getInt(c.getColumnIndex("maxdate"))));
            item.put("wxuser",c.getString(c.getColumnIndex("wxuser")));
            item.put("LastvisitDate",c.getInt(c.getColumnIndex("LastvisitDate")));
            item.put("message",c.getString(c.getColumnIndex("message")));
            item.put("maxdate",c.getInt(c.getColumnIndex("maxdate")));
            item.put("wxappid",c.getInt(c.getColumnIndex("wxappid")));
            item.put("movephoneflag",c.getInt(c.getColumnIndex("movephoneflag")));
            item.put("type",c.getString(c.getColumnIndex("type")));
            item.put("StarTag",c.getString(c.getColumnIndex("StarTag")));
            if (item.get("StarTag").equals("0")){
                items.add(item);
            }else {
                item.put("customerGroup","★ 星标会员");
                favItems.add(item);
            }
        }
        if (!items.isEmpty()){
            try {
                Collections.sort(items, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> maps, Map<String, Object> t1) {
                        String py0 = (String) maps.get("customerPy");
                        String py1 = (String) t1.get("customerPy");
                        if (py0 == null || py1 == null){
                            return py0 == null ? (py1 == null ? 0 : 1) : -1;
                        }else if (py0.equals(py1)){
                            return 0;
                        }else {
                            //数字后置
                            if (Character.isDigit(py0.charAt(0)) || Character.isDigit(py1.charAt(0))){
                                return py1.compareTo(py0);
                            }else {
                                return py0.compareTo(py1);
                            }
                        }
                    }
                });
            }catch (Exception e){

            }
        }
        c.close();
        switch (level){
            case "All":
                items.addAll(0,favItems);
                break;
            case "Normal":
                items.addAll(0,favItems);
                break;
            case "Nofav":
                break;
            default:
                items.addAll(0,favItems);
                break;
        }
        if (level.equals("All") && items.size() == 0){
            items.add(0,getBlankItem());
        }
        return items;
    }

    private static String getCustomerGroup(String name, String py){
        if (name != null && !name.isEmpty() && Character.isDigit(name.charAt(0))){
            return "#";
        }else if (py != null && !py.isEmpty()){
            return py.substring(0,1).toUpperCase();
        }
        return "#";
    }

    private static Map<String, Object> getBlankItem(){
        Map<String, Object> item = new HashMap<>();
        item.put("customerAvatar","");
        item.put("customerName","");
        item.put("customerPy","");
        item.put("customerGroup", "@");
        item.put("showIndex",8);
        item.put("customerID","BLANK");
        item.put("customerLevel","");
        item.put("vipcode","BLANK");
        item.put("state","NOTBINDED");
        item.put("wxuser","");
        item.put("LastvisitDate","");
        item.put("message","");
        item.put("maxdate","");
        item.put("wxappid","");
        item.put("movephoneflag",0);
        return item;
    }

    public static List<Map<String, Object>> getCustomerItems(String source, String level, String keyword, String type){
        List<Map<String, Object>> items;
        if (keyword == null || keyword.equals("")){
            if (type.equals("ALL")){
                items = getCustomerItems(level);
                return items;
            }else if (type.equals("DRAINING")){
                items = getDraingCustomerItems(level);
                return items;
            }else if (type.equals("PREVISITING")){
                items = getPrevisitingItems(level);
                return items;
            }else if (type.equals("DEPT")){
                items = getDeptItems(level);
                return items;
            }
        }
        keyword = "%"+keyword+"%";
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c;
        items = new ArrayList<>();
        if (level.equals("All") || level.equals("Normal")){
            String sql = "SELECT * FROM "+source+" WHERE UserName LIKE ? OR TelPhone LIKE ? OR VipCardID LIKE ?";
            c = d.rawQuery(sql,new String[]{keyword,keyword,keyword});
        }else {
            String sql = "SELECT * FROM "+source+" WHERE gradename = ? AND (UserName LIKE ? OR TelPhone LIKE ? OR VipCardID LIKE ?)";
            c = d.rawQuery(sql,new String[]{level,keyword,keyword,keyword});
        }
        for (int i = 0; i<c.getCount(); i++){
            Map<String, Object> item = new HashMap<>();
            c.moveToPosition(i);
            item.put("customerAvatar",c.getString(c.getColumnIndex("Img")));
            item.put("customerName",c.getString(c.getColumnIndex("UserName")));
            item.put("customerPy",c.getString(c.getColumnIndex("py")));
            try {
                item.put("customerGroup",getCustomerGroup(c.getString(c.getColumnIndex("UserName")),c.getString(c.getColumnIndex("py"))));
                item.put("showIndex",0);
                item.put("customerID",c.getString(c.getColumnIndex("VipCardID")));
                item.put("customerLevel",c.getString(c.getColumnIndex("gradename")));
                item.put("vipcode",c.getString(c.getColumnIndex("vipcode")));
                item.put("state",getCustomerState(c.getString(c.getColumnIndex("wxuser")),c.getInt(c.getColumnIndex("LastvisitDate")),c.getInt(c.getColumnIndex("maxdate"))));
                item.put("wxuser",c.getString(c.getColumnIndex("wxuser")));
                item.put("LastvisitDate",c.getInt(c.getColumnIndex("LastvisitDate")));
                item.put("message",c.getString(c.getColumnIndex("message")));
                item.put("maxdate",c.getInt(c.getColumnIndex("maxdate")));
                item.put("wxappid",c.getInt(c.getColumnIndex("wxappid")));
                item.put("movephoneflag",c.getInt(c.getColumnIndex("movephoneflag")));
                if (source.equals("DeptCustomerInfo")){
                    item.put("operaterid",c.getString(c.getColumnIndex("operaterid")));
                    item.put("operatername",c.getString(c.getColumnIndex("operatername")));
                    items.add(item);
                }else if (source.equals("CustomerInfo")){
                    item.put("type",c.getString(c.getColumnIndex("type")));
                    items.add(item);
                }else if (source.equals("DrainingCustomerInfo") || source.equals("PrevisitingCustomerInfo") || source.equals("NewCustomerInfo")){
                    items.add(item);
                }
            }catch (Exception e){

            }
        }
        if (!items.isEmpty()){
            try {
                Collections.sort(items, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> maps, Map<String, Object> t1) {
                        String py0 = (String) maps.get("customerPy");
                        String py1 = (String) t1.get("customerPy");
                        if (py0 == null || py1 == null){
                            return py0 == null ? (py1 == null ? 0 : 1) : -1;
                        }else if (py0.equals(py1)){
                            return 0;
                        }else {
                            //数字后置
                            if (Character.isDigit(py0.charAt(0)) || Character.isDigit(py1.charAt(0))){
                                return py1.compareTo(py0);
                            }else {
                                return py0.compareTo(py1);
                            }
                        }
                    }
                });
            }catch (Exception e){

            }
        }
        c.close();
        return items;
    }

    public static List<Map<String,Object>> getCustomerItems(CharSequence except){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        List<Map<String,Object>> items = new ArrayList<>();
        Cursor c = d.rawQuery("SELECT * FROM CustomerInfo WHERE vipcode NOT IN (" + except + ")", null);
        for (int i = 0; i<c.getCount(); i++){
            Map<String, Object> item = new HashMap<>();
            c.moveToPosition(i);
            item.put("customerAvatar",c.getString(c.getColumnIndex("Img")));
            item.put("customerName",c.getString(c.getColumnIndex("UserName")));
            item.put("customerPy",c.getString(c.getColumnIndex("py")));
            try {
                if (Character.isDigit(c.getString(c.getColumnIndex("UserName")).charAt(0))){
                    item.put("customerGroup", "#");
                }else {
                    item.put("customerGroup",c.getString(c.getColumnIndex("py")).substring(0,1).toUpperCase());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            item.put("showIndex",0);
            item.put("customerID",c.getString(c.getColumnIndex("VipCardID")));
            item.put("customerLevel",c.getString(c.getColumnIndex("gradename")));
            item.put("vipcode",c.getString(c.getColumnIndex("vipcode")));
            item.put("state",getCustomerState(c.getString(c.getColumnIndex("wxuser")),c.getInt(c.getColumnIndex("LastvisitDate")),c.getInt(c.getColumnIndex("maxdate"))));
            item.put("wxuser",c.getString(c.getColumnIndex("wxuser")));
            item.put("LastvisitDate",c.getInt(c.getColumnIndex("LastvisitDate")));
            item.put("message",c.getString(c.getColumnIndex("message")));
            item.put("maxdate",c.getInt(c.getColumnIndex("maxdate")));
            item.put("wxappid",c.getInt(c.getColumnIndex("wxappid")));
            item.put("movephoneflag",c.getInt(c.getColumnIndex("movephoneflag")));
            item.put("type",c.getString(c.getColumnIndex("type")));
            items.add(item);
        }
        if (!items.isEmpty()){
            try {
                Collections.sort(items, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> maps, Map<String, Object> t1) {
                        String py0 = (String) maps.get("customerPy");
                        String py1 = (String) t1.get("customerPy");
                        if (py0 == null || py1 == null){
                            return py0 == null ? (py1 == null ? 0 : 1) : -1;
                        }else if (py0.equals(py1)){
                            return 0;
                        }else {
                            //数字后置
                            if (Character.isDigit(py0.charAt(0)) || Character.isDigit(py1.charAt(0))){
                                return py1.compareTo(py0);
                            }else {
                                return py0.compareTo(py1);
                            }
                        }
                    }
                });
            }catch (Exception e){

            }
        }
        c.close();
        return items;
    }

    public static List<Map<String, Object>> getNewItems(String level){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c;
        List<Map<String, Object>> items = new ArrayList<>();
        if (level.equals("All") || level.equals("Normal")){
            c = d.query("NewCustomerInfo",null,"StarTag IS NULL OR StarTag != ?",new String[]{"1"},null,null,null);
        }else {
            c = d.rawQuery("SELECT * FROM NewCustomerInfo WHERE gradename = ? AND (StarTag IS NULL OR StarTag != ?)",new String[]{level,"1"});
        }
        for (int i = 0; i<c.getCount(); i++){
            Map<String, Object> item = new HashMap<>();
            c.moveToPosition(i);
            item.put("customerAvatar",c.getString(c.getColumnIndex("Img")));
            item.put("customerName",c.getString(c.getColumnIndex("UserName")));
            item.put("customerPy",c.getString(c.getColumnIndex("py")));
            item.put("customerGroup",getCustomerGroup(c.getString(c.getColumnIndex("UserName")),c.getString(c.getColumnIndex("py"))));
            item.put("showIndex",0);
            item.put("customerID",c.getString(c.getColumnIndex("VipCardID")));
            item.put("customerLevel",c.getString(c.getColumnIndex("gradename")));
            item.put("vipcode",c.getString(c.getColumnIndex("vipcode")));
            item.put("state",getCustomerState(c.getString(c.getColumnIndex("wxuser")),c.getInt(c.getColumnIndex("LastvisitDate")),c.getInt(c.getColumnIndex("maxdate"))));
            item.put("wxuser",c.getString(c.getColumnIndex("wxuser")));
            item.put("LastvisitDate",c.getInt(c.getColumnIndex("LastvisitDate")));
            item.put("message",c.getString(c.getColumnIndex("message")));
            item.put("maxdate",c.getInt(c.getColumnIndex("maxdate")));
            item.put("wxappid",c.getInt(c.getColumnIndex("wxappid")));
            item.put("movephoneflag",c.getInt(c.getColumnIndex("movephoneflag")));
            items.add(item);
        }
        if (!items.isEmpty()){
            try {
                Collections.sort(items, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> maps, Map<String, Object> t1) {
                        String py0 = (String) maps.get("customerPy");
                        String py1 = (String) t1.get("customerPy");
                        if (py0 == null || py1 == null){
                            return py0 == null ? (py1 == null ? 0 : 1) : -1;
                        }else if (py0.equals(py1)){
                            return 0;
                        }else {
                            //数字后置
                            if (Character.isDigit(py0.charAt(0)) || Character.isDigit(py1.charAt(0))){
                                return py1.compareTo(py0);
                            }else {
                                return py0.compareTo(py1);
                            }
                        }
                    }
                });
            }catch (Exception e){

            }
        }
        switch (level){
            case "Normal":
                items.addAll(0,getFavCustomerItems("All",3));
                break;
            default:
                items.addAll(0,getFavCustomerItems(level,3));
                break;
        }
        c.close();
        return items;
    }

    public static List<Map<String, Object>> getDraingCustomerItems(String level){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c;
        List<Map<String, Object>> items = new ArrayList<>();
        if (level.equals("All") || level.equals("Normal")){
            c = d.query("DrainingCustomerInfo",null,"StarTag IS NULL OR StarTag != ?",new String[]{"1"},null,null,null);
        }else {
            c = d.rawQuery("SELECT * FROM DrainingCustomerInfo WHERE gradename = ? AND (StarTag IS NULL OR StarTag != ?)",new String[]{level,"1"});
        }
        for (int i = 0; i<c.getCount(); i++){
            Map<String, Object> item = new HashMap<>();
            c.moveToPosition(i);
            item.put("customerAvatar",c.getString(c.getColumnIndex("Img")));
            item.put("customerName",c.getString(c.getColumnIndex("UserName")));
            item.put("customerPy",c.getString(c.getColumnIndex("py")));
            item.put("customerGroup",getCustomerGroup(c.getString(c.getColumnIndex("UserName")),c.getString(c.getColumnIndex("py"))));
            item.put("showIndex",0);
            item.put("customerID",c.getString(c.getColumnIndex("VipCardID")));
            item.put("customerLevel",c.getString(c.getColumnIndex("gradename")));
            item.put("vipcode",c.getString(c.getColumnIndex("vipcode")));
            item.put("state",getCustomerState(c.getString(c.getColumnIndex("wxuser")),c.getInt(c.getColumnIndex("LastvisitDate")),c.getInt(c.getColumnIndex("maxdate"))));
            item.put("wxuser",c.getString(c.getColumnIndex("wxuser")));
            item.put("LastvisitDate",c.getInt(c.getColumnIndex("LastvisitDate")));
            item.put("message",c.getString(c.getColumnIndex("message")));
            item.put("maxdate",c.getInt(c.getColumnIndex("maxdate")));
            item.put("wxappid",c.getInt(c.getColumnIndex("wxappid")));
            item.put("movephoneflag",c.getInt(c.getColumnIndex("movephoneflag")));
            items.add(item);
        }
        if (!items.isEmpty()){
            try {
                Collections.sort(items, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> maps, Map<String, Object> t1) {
                        String py0 = (String) maps.get("customerPy");
                        String py1 = (String) t1.get("customerPy");
                        if (py0 == null || py1 == null){
                            return py0 == null ? (py1 == null ? 0 : 1) : -1;
                        }else if (py0.equals(py1)){
                            return 0;
                        }else {
                            //数字后置
                            if (Character.isDigit(py0.charAt(0)) || Character.isDigit(py1.charAt(0))){
                                return py1.compareTo(py0);
                            }else {
                                return py0.compareTo(py1);
                            }
                        }
                    }
                });
            }catch (Exception e){

            }
        }
        switch (level){
            case "Normal":
                items.addAll(0,getFavCustomerItems("All",1));
                break;
            default:
                items.addAll(0,getFavCustomerItems(level,1));
                break;
        }
        c.close();
        return items;
    }

    public static List<Map<String, Object>> getPrevisitingItems(String level){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c;
        List<Map<String, Object>> items = new ArrayList<>();
        if (level.equals("All") || level.equals("Normal")){
            c = d.query("PrevisitingCustomerInfo",null,"StarTag IS NULL OR StarTag != ?",new String[]{"1"},null,null,null);
        }else {
            c = d.rawQuery("SELECT * FROM PrevisitingCustomerInfo WHERE gradename = ? AND (StarTag IS NULL OR StarTag != ?)",new String[]{level,"1"});
        }
        for (int i = 0; i<c.getCount(); i++){
            Map<String, Object> item = new HashMap<>();
            c.moveToPosition(i);
            item.put("customerAvatar",c.getString(c.getColumnIndex("Img")));
            item.put("customerName",c.getString(c.getColumnIndex("UserName")));
            item.put("customerPy",c.getString(c.getColumnIndex("py")));
            item.put("customerGroup",getCustomerGroup(c.getString(c.getColumnIndex("UserName")),c.getString(c.getColumnIndex("py"))));
            item.put("showIndex",0);
            item.put("customerID",c.getString(c.getColumnIndex("VipCardID")));
            item.put("customerLevel",c.getString(c.getColumnIndex("gradename")));
            item.put("vipcode",c.getString(c.getColumnIndex("vipcode")));
            item.put("state",getCustomerState(c.getString(c.getColumnIndex("wxuser")),c.getInt(c.getColumnIndex("LastvisitDate")),c.getInt(c.getColumnIndex("maxdate"))));
            item.put("wxuser",c.getString(c.getColumnIndex("wxuser")));
            item.put("LastvisitDate",c.getInt(c.getColumnIndex("LastvisitDate")));
            item.put("message",c.getString(c.getColumnIndex("message")));
            item.put("maxdate",c.getInt(c.getColumnIndex("maxdate")));
            item.put("wxappid",c.getInt(c.getColumnIndex("wxappid")));
            item.put("movephoneflag",c.getInt(c.getColumnIndex("movephoneflag")));
            items.add(item);
        }
        if (!items.isEmpty()){
            try {
                Collections.sort(items, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> maps, Map<String, Object> t1) {
                        String py0 = (String) maps.get("customerPy");
                        String py1 = (String) t1.get("customerPy");
                        if (py0 == null || py1 == null){
                            return py0 == null ? (py1 == null ? 0 : 1) : -1;
                        }else if (py0.equals(py1)){
                            return 0;
                        }else {
                            //数字后置
                            if (Character.isDigit(py0.charAt(0)) || Character.isDigit(py1.charAt(0))){
                                return py1.compareTo(py0);
                            }else {
                                return py0.compareTo(py1);
                            }
                        }
                    }
                });
            }catch (Exception e){

            }
        }
        switch (level){
            case "Normal":
                items.addAll(0,getFavCustomerItems("All",2));
                break;
            default:
                items.addAll(0,getFavCustomerItems(level,2));
                break;
        }
        c.close();
        return items;
    }

    public static List<Map<String, Object>> getDeptItems(String level){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c;
        List<Map<String, Object>> items = new ArrayList<>();
        if (level.equals("All") || level.equals("Normal")){
            c = d.query("DeptCustomerInfo",null,"StarTag IS NULL OR StarTag != ?",new String[]{"1"},null,null,null);
        }else {
            c = d.rawQuery("SELECT * FROM DeptCustomerInfo WHERE gradename = ? AND (StarTag IS NULL OR StarTag != ?)",new String[]{level,"1"});
        }
        for (int i = 0; i<c.getCount(); i++){
            Map<String, Object> item = new HashMap<>();
            c.moveToPosition(i);
            item.put("customerAvatar",c.getString(c.getColumnIndex("Img")));
            item.put("customerName",c.getString(c.getColumnIndex("UserName")));
            item.put("customerPy",c.getString(c.getColumnIndex("py")));
            item.put("customerGroup",getCustomerGroup(c.getString(c.getColumnIndex("UserName")),c.getString(c.getColumnIndex("py"))));
            item.put("showIndex",0);
            item.put("customerID",c.getString(c.getColumnIndex("VipCardID")));
            item.put("customerLevel",c.getString(c.getColumnIndex("gradename")));
            item.put("vipcode",c.getString(c.getColumnIndex("vipcode")));
            item.put("state",getCustomerState(c.getString(c.getColumnIndex("wxuser")),c.getInt(c.getColumnIndex("LastvisitDate")),c.getInt(c.getColumnIndex("maxdate"))));
            item.put("wxuser",c.getString(c.getColumnIndex("wxuser")));
            item.put("LastvisitDate",c.getInt(c.getColumnIndex("LastvisitDate")));
            item.put("message",c.getString(c.getColumnIndex("message")));
            item.put("maxdate",c.getInt(c.getColumnIndex("maxdate")));
            item.put("wxappid",c.getInt(c.getColumnIndex("wxappid")));
            item.put("movephoneflag",c.getInt(c.getColumnIndex("movephoneflag")));
            item.put("operaterid",c.getString(c.getColumnIndex("operaterid")));
            item.put("operatername",c.getString(c.getColumnIndex("operatername")));
            items.add(item);
        }
        if (!items.isEmpty()){
            try {
                Collections.sort(items, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> maps, Map<String, Object> t1) {
                        String py0 = (String) maps.get("customerPy");
                        String py1 = (String) t1.get("customerPy");
                        if (py0 == null || py1 == null){
                            return py0 == null ? (py1 == null ? 0 : 1) : -1;
                        }else if (py0.equals(py1)){
                            return 0;
                        }else {
                            //数字后置
                            if (Character.isDigit(py0.charAt(0)) || Character.isDigit(py1.charAt(0))){
                                return py1.compareTo(py0);
                            }else {
                                return py0.compareTo(py1);
                            }
                        }
                    }
                });
            }catch (Exception e){

            }
        }
        switch (level){
            case "Normal":
                items.addAll(0,getDeptFavCustomerItems("All"));
                break;
            default:
                items.addAll(0,getDeptFavCustomerItems(level));
                break;
        }
        c.close();
        return items;
    }

    public static List<Map<String,String>> getBindCompanyItems(String type){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = null;
        List<Map<String,String>> items = new ArrayList<>();
        switch (type){
            case "Binded":
                c = d.query("BindedCompanyInfo",null,null,null,null,null,null);
                break;
            case "Bindless":
                c = d.query("BindlessCompanyInfo",null,null,null,null,null,null);
                break;
        }
        for (int i = 0; i<c.getCount(); i++){
            Map<String,String> item = new HashMap<>();
            c.moveToPosition(i);
            item.put("avatar",c.getString(c.getColumnIndex("ClientImgUrl")));
            item.put("companyname",c.getString(c.getColumnIndex("ClientName")));
            item.put("deptname",c.getString(c.getColumnIndex("deptname")));
            items.add(item);
        }
        c.close();
        return items;
    }

    public static String getOldestSendTime(Context context, String my, String user){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = d.rawQuery("SELECT * FROM ChatMessage WHERE (messagefrom = ? AND messageto = ?) OR (messagefrom = ? AND messageto = ?) ORDER BY sendtime ASC",new String[]{my,user,user,my});
        String sendtime;
        if (c.getCount() == 0){
            sendtime = "";
            c.close();
        }else {
            c.moveToFirst();
            sendtime = c.getString(c.getColumnIndex("sendtime"));
            c.close();
        }

        return sendtime;
    }

    public static String getOldestSendTime(String my, String user){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = d.rawQuery("SELECT * FROM ChatMessage WHERE (messagefrom = ? AND messageto = ?) OR (messagefrom = ? AND messageto = ?) ORDER BY sendtime ASC",new String[]{my,user,user,my});
        String sendtime;
        if (c == null || c.getCount() == 0){
            sendtime = "";
            if (c != null){
                c.close();
            }
        }else {
            c.moveToFirst();
            sendtime = c.getString(c.getColumnIndex("sendtime"));
            c.close();
        }

        return sendtime;
    }

    public static List<Map<String, Object>> getChatMessage(String my, String user){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = d.rawQuery("SELECT * FROM ChatMessage WHERE (messagefrom = ? AND messageto = ?) OR (messagefrom = ? AND messageto = ?) ORDER BY sendtime ASC",new String[]{my,user,user,my});
        List<Map<String,Object>> message = new ArrayList<>();
        for (int i = 0; i<c.getCount(); i++){
            Map<String,Object> item = new HashMap<>();
            c.moveToPosition(i);
            item.put("messagefrom",c.getString(c.getColumnIndex("messagefrom")));
            item.put("messageto",c.getString(c.getColumnIndex("messageto")));
            item.put("content",c.getString(c.getColumnIndex("content")));
            item.put("sendtime",c.getString(c.getColumnIndex("sendtime")));
            item.put("sendresult",c.getString(c.getColumnIndex("sendresult")));
            message.add(item);
        }
        c.close();
        return message;
    }

    public static List<Map<String,Object>> getRecentChat(String deptcode,String clientcode){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = d.rawQuery("SELECT * FROM RecentChat WHERE deptcode = ? AND clientcode = ? ORDER BY recenttime DESC",new String[]{deptcode,clientcode});
        List<Map<String,Object>> list = new ArrayList<>();
        for (int i = 0; i<c.getCount(); i++){
            Map<String, Object> item = new HashMap<>();
            c.moveToPosition(i);
            item.put("vipcode",c.getString(c.getColumnIndex("vipcode")));
            item.put("recentmessage",c.getString(c.getColumnIndex("recentmessage")));
            item.put("recenttime",c.getString(c.getColumnIndex("recenttime")));
            item.put("unreadnum",c.getString(c.getColumnIndex("unreadnum")));
            item.put("top",c.getString(c.getColumnIndex("top")));
            item.put("deptcode",c.getString(c.getColumnIndex("deptcode")));
            item.put("clientcode",c.getString(c.getColumnIndex("clientcode")));
            item.put("type",c.getString(c.getColumnIndex("type")));
            item.put("sendresult",c.getString(c.getColumnIndex("sendresult")));
            if (c.getString(c.getColumnIndex("top")) != null && c.getString(c.getColumnIndex("top")).equals("1")){
                list.add(0,item);
            }else if (getCount("CustomerInfo","vipcode = ?",new String[]{c.getString(c.getColumnIndex("vipcode"))}) != 0 || c.getString(c.getColumnIndex("vipcode")).equals("S001") || c.getString(c.getColumnIndex("vipcode")).equals("S002")){
                list.add(item);
            }

        }
        c.close();
        list.addAll(getTempChat());
        return list;
    }

    private static List<Map<String,Object>> getTempChat(){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = d.rawQuery("SELECT * FROM TempChat ORDER BY recenttime DESC",null);
        List<Map<String,Object>> list = new ArrayList<>();
        for (int i = 0; i<c.getCount(); i++){
            Map<String, Object> item = new HashMap<>();
            c.moveToPosition(i);
            item.put("vipcode",c.getString(c.getColumnIndex("vipcode")));
            item.put("recentmessage",c.getString(c.getColumnIndex("recentmessage")));
            item.put("recenttime",c.getString(c.getColumnIndex("recenttime")));
            item.put("unreadnum",c.getString(c.getColumnIndex("unreadnum")));
            item.put("top",c.getString(c.getColumnIndex("top")));
            item.put("deptcode",c.getString(c.getColumnIndex("deptcode")));
            item.put("clientcode",c.getString(c.getColumnIndex("clientcode")));
            item.put("type",c.getString(c.getColumnIndex("type")));
            list.add(item);
        }
        c.close();
        return list;
    }

    public static ArrayList<String> getShortMessage(){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = d.rawQuery("SELECT * FROM ShortMessage",null);
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i<c.getCount(); i++){
            c.moveToPosition(i);
            list.add(c.getString(c.getColumnIndex("content")));
        }
        c.close();
        return list;
    }

    public static int getUnreadCompanyNoticeNum(String clientcode){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        int unumm;
        Cursor c = null;
        try {
            c = d.rawQuery("SELECT * FROM RecentChat WHERE vipcode = ? AND clientcode = ?",new String[]{"S001",clientcode});
            c.moveToFirst();

            unumm = c.getInt(c.getColumnIndex("unreadnum"));

            c.close();
        }catch (Exception e){
            if (c != null){
                c.close();
            }
            unumm = 0;
        }
        return unumm;
    }

    public static int getUnreadHelperNoticeNum(String clientcode){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        int unumm;
        Cursor c = null;
        try {
            c = d.rawQuery("SELECT * FROM RecentChat WHERE vipcode = ? AND clientcode = ?",new String[]{"S002",clientcode});
            c.moveToFirst();

            unumm = c.getInt(c.getColumnIndex("unreadnum"));

            c.close();
        }catch (Exception e){
            if (c != null){
                c.close();
            }
            unumm = 0;
        }
        return unumm;
    }

    public static int getUnreadMessageNum(String deptcode,String clientcode){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = d.rawQuery("SELECT * FROM RecentChat WHERE deptcode = ? AND clientcode = ?",new String[]{deptcode,clientcode});
        int unumm = 0;
        try {
            for (int i = 0; i<c.getCount(); i++){
                c.moveToPosition(i);
                unumm = unumm + c.getInt(c.getColumnIndex("unreadnum"));
            }
            c.close();
            return unumm + getTempMessageNum();
        }catch (Exception e){
            return getTempMessageNum();
        }

    }

    private static int getTempMessageNum(){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = d.query("TempChat",null,null,null,null,null,null);
        int unumm = 0;
        try {
            for (int i = 0; i<c.getCount(); i++){
                c.moveToPosition(i);
                unumm = unumm + c.getInt(c.getColumnIndex("unreadnum"));
            }
            c.close();
            return unumm;
        }catch (Exception e){
            return 0;
        }
    }

    public static List<Map<String,String>> getPresaleList(String deptcode){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = d.rawQuery("SELECT * FROM PresaleList WHERE id = ?",new String[]{deptcode});
        List<Map<String,String>> list = new ArrayList<>();
        try {
            for (int i = 0; i<c.getCount(); i++){
                Map<String,String> item = new HashMap<>();
                c.moveToPosition(i);
                item.put("orderinfo",c.getString(c.getColumnIndex("orderinfo")));
                item.put("guideinfo",c.getString(c.getColumnIndex("guideinfo")));
                item.put("productinfo",c.getString(c.getColumnIndex("productinfo")));
                item.put("time",c.getString(c.getColumnIndex("time")));
                item.put("id",c.getString(c.getColumnIndex("id")));
                list.add(item);
            }
            c.close();
        }catch (Exception e){
            return Collections.emptyList();
        }
        return list;
    }

    public static List<Map<String,String>> getSaleOrderSavedList(){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getWritableDatabase();
        Cursor c = d.query("SaleOrderSavedList",null,null,null,null,null,null);
        List<Map<String,String>> list = new ArrayList<>();
        try {
            for (int i = 0; i<c.getCount(); i++){
                Map<String,String> item = new HashMap<>();
                c.moveToPosition(i);
                item.put("orderinfo",c.getString(c.getColumnIndex("orderinfo")));
                item.put("guideinfo",c.getString(c.getColumnIndex("guideinfo")));
                item.put("productinfo",c.getString(c.getColumnIndex("productinfo")));
                item.put("time",c.getString(c.getColumnIndex("time")));
                list.add(item);
            }
            c.close();
        }catch (Exception e){
            return Collections.emptyList();
        }
        return list;
    }

    public static ArrayList<Map<String,String>> getSavedOrder(int today){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getReadableDatabase();
        Cursor c = d.query("SaleOrderSavedList",null,null,null,null,null,null);
        ArrayList<Map<String,String>> data = new ArrayList<>();
        for (int i = 0; i<c.getCount(); i++){
            c.moveToPosition(i);
            String time = c.getString(c.getColumnIndex("time"));
            int time0 = Integer.parseInt(time.substring(0,10).replace("-",""));
            if (time0 < today){
                Map<String,String> item = new HashMap<>();
                JsonArray guides = (JsonArray) new JsonParser().parse(c.getString(c.getColumnIndex("guideinfo")));
                String guide = "";
                for (JsonElement element : guides){
                    guide = guide + element.getAsJsonObject().get("code").getAsString() + ",";
                }
                JsonArray data_ = (JsonArray) new JsonParser().parse(c.getString(c.getColumnIndex("productinfo")));
                String list = "";
                for (JsonElement element : data_){
                    list = list +
                            element.getAsJsonObject().get("code").getAsString()+"|"+
                            element.getAsJsonObject().get("warecode").getAsString()+"|"+
                            element.getAsJsonObject().get("colorcode").getAsString()+"|"+
                            element.getAsJsonObject().get("size").getAsString()+"|"+
                            element.getAsJsonObject().get("amount").getAsString()+"|"+
                            element.getAsJsonObject().get("retailprice").getAsString()+"|"+
                            element.getAsJsonObject().get("cashprice").getAsString()+"|"+
                            (guide.isEmpty() ? "" : guide.substring(0,guide.length()-1))+"{|}";
                }
                JsonObject orderinfo = (JsonObject) new JsonParser().parse(c.getString(c.getColumnIndex("orderinfo")));
                item.put("vipcardid",orderinfo.get("vipid").getAsString());
                item.put("time",time);
                item.put("data",list.substring(0,list.length()-3));
                data.add(item);
            }
        }
        c.close();
        return data;
    }

    public static UserInfo getUserInfo(){
        DB_Init s = DB_Init.getInstance();
        SQLiteDatabase d = s.getReadableDatabase();
        d.close();
        return null;
    }
}
