/*
 * Static helpers that gather device and app details: the stored MAC, telephony ID, nearby Wi-Fi
 * BSSIDs, OS and model strings, a timestamp, and the version name and code. They also offer a
 * one-time first-launch check, soft-keyboard show and hide, and image loader setup. The class
 * keeps no state of its own beyond the version fallback; the first-launch check stores its flag
 * through S, and the MAC comes from the CommonInfo table through DB_Get.
 */
package com.lanvavex.shoppingguide.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

// 设备信息相关辅助方法
public class A {

    /**
     * Returned by getCurrentVersion when the package lookup throws.
     */
    private static final String defVersion = "1.6.0";

    //渐变入场动画
    private static Animation enter(){
        // Half-second fade from transparent to opaque; fillAfter keeps the final alpha after the
        // animation ends.
        Animation mEnterAnimation = new AlphaAnimation(0f, 1f);
        mEnterAnimation.setDuration(500);
        mEnterAnimation.setFillAfter(true);
        return mEnterAnimation;
    }

    //渐变出场动画
    private static Animation exit(){
        // Mirror of enter, fading from opaque to transparent over 500 ms and holding the end
        // state.
        Animation mExitAnimation = new AlphaAnimation(1f, 0f);
        mExitAnimation.setDuration(500);
        mExitAnimation.setFillAfter(true);
        return mExitAnimation;
    }

    //获取设备MAC地址
    public static String getDeviceMac() {
        // Reads the value kept in the DeviceMAC column of CommonInfo rather than asking the
        // hardware.
        return DB_Get.getValue("CommonInfo","DeviceMAC",0);
    }
    //获取设备唯一标识符
    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    //获取wifi MAC地址
    public static JsonArray getWiFiMac(Context context) {
        JsonArray bssid = new JsonArray();
        WifiManager wm;
        // Above API 23 the typed getSystemService(Class) overload is used; lower levels use the
        // string key and a cast.
        if(Build.VERSION.SDK_INT>23){
            wm = context.getApplicationContext().getSystemService(WifiManager.class);
        }else{
            wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        List<ScanResult> wifiList = wm.getScanResults();
        // Each non-null scan result adds one {"mac": BSSID} object. The connected network's BSSID
        // is appended afterwards, so it can appear twice. Example: three scan results while
        // connected gives four entries.
        for (int i = 0; i < wifiList.size(); i++) {
            JsonObject object = new JsonObject();
            ScanResult scanResult = wifiList.get(i);
            if (scanResult != null) {
                object.addProperty("mac", scanResult.BSSID);
                bssid.add(object);
            }
        }
        WifiInfo wifiInfo = wm.getConnectionInfo();
        if (wifiInfo.getBSSID() != null) {
            JsonObject object = new JsonObject();
            object.addProperty("mac", wifiInfo.getBSSID());
            bssid.add(object);
        }
        return bssid;
    }

    //获取当前系统版本
    public static String getSystemVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    //获取当前设备型号
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    //获取当前时间戳
    public static String getTime() {
        // Milliseconds since the epoch, returned as a decimal string.
        return System.currentTimeMillis()+"";
    }

    //获取当前版本名称
    public static String getCurrentVersion(Context context){
        String curVer = defVersion;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            curVer = pi.versionName;
        } catch (Exception e) {
        }
        return curVer;
    }

    //获取当前版本号
    public static int getCurentCode(Context context){
        // Fallback version code used when the package lookup throws.
        int code = 62;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            code = pi.versionCode;
        } catch (Exception e) {
        }
        return code;
    }


    //第一次启动
    public static boolean isFirstLaunch(Context context){
        // The flag defaults to true when absent. The first call stores false under the same key,
        // so later calls return false while that stored value remains.
        boolean isFirstLaunch = (Boolean)S.get(context, "FirstLaunch", true);
        if(isFirstLaunch){
            S.put(context,"FirstLaunch",false);
            return true;
        }
        return false;
    }

    //显示键盘
    public static void showKeyboard(View v){
        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }

    //隐藏键盘
    public static void hideKeyboard(View v){
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the window token of the given view, so the view has to be
        // attached to a window for this to work.
        imm.hideSoftInputFromWindow(v.getWindowToken() ,0);
    }
    //imageloader init
    public static void imageLoaderInit(Context context) {

        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(context);
        ImageLoader.getInstance().init(configuration);
    }
}
