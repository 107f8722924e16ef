/*
 * Collects UI and parsing helpers: a single reusable Toast, non-cancelable dialog builders, a
 * lookup of the selected company's codes, and Gson wrappers that rebuild generic types. The JSON
 * helpers pass a constructed parameterized Type to Gson because the T in ResponseRetData<T> is
 * erased at runtime, and Gson needs it to create elements of the right class.
 */
package com.lanvavex.shoppingguide.Utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.lanvavex.shoppingguide.Community.customer.ParameterizedTypeImpl;
import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.List;

@SuppressWarnings("UnnecessaryLocalVariable")
public class T {

    /**
     * A compile-time switch for both toast methods; set to false, they show nothing.
     */
    private static final boolean isShow = true;

    /**
     * One Toast is shared, so a new message replaces the current text instead of queuing. Duration
     * is set on each call, so each method shows its own duration.
     */
    private static Toast mToast = null;
    public static void showShort(Context context, CharSequence message) {
        if (isShow) {
            if (mToast == null) {
                // The Toast keeps the context from the first call; later calls reuse it and ignore
                // their own context.
                mToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            } else {
                mToast.setText(message);
                mToast.setDuration(Toast.LENGTH_SHORT);
            }
            mToast.show();
        }
    }

    public static void showLong(Context context, CharSequence message) {
        if (isShow) {
            if (mToast == null) {
                mToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            } else {
                mToast.setText(message);
                mToast.setDuration(Toast.LENGTH_LONG);
            }
            mToast.show();
        }
    }

    public static AlertDialog.Builder showDialog(Context context,String msg){
        // Only the message is set and cancelling with back or outside taps is turned off; the
        // caller adds the buttons and shows the dialog.
        AlertDialog.Builder tradeDialog = new AlertDialog.Builder(context).setCancelable(false).setMessage(msg);
        return tradeDialog;
    }

    public static AlertDialog.Builder showDialog(Context context,int msg){
        AlertDialog.Builder tradeDialog = new AlertDialog.Builder(context).setCancelable(false).setMessage(msg);
        return tradeDialog;
    }

    public static String[] getdeptCommon(String[] p){
        // Fills indexes 0 to 2 of the passed array in place and returns that same array, so p
        // needs at least three slots or ArrayIndexOutOfBoundsException is thrown.
        p[0] = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        p[1] = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        p[2] = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        return p;
    }


    /**
     * @desc 解析含有返回结果的json串
     * @param <T>
     */

    public static <T> ResponseRetData<T> fromJsonObject(String reader, Class<T> clazz) {
        Type type = new ParameterizedTypeImpl(ResponseRetData.class, new Class[] { clazz });
        Gson gson = new Gson();
        return gson.fromJson(reader, type);
    }

    public static <T> ResponseRetData<List<T>> fromJsonArray(String reader, Class<T> clazz) {
        Type listType = new ParameterizedTypeImpl(List.class, new Class[] { clazz });
        // List<clazz> is nested inside ResponseRetData, so the result is a
        // ResponseRetData<List<T>> whose list elements are built as clazz.
        Type type = new ParameterizedTypeImpl(ResponseRetData.class, new Type[] { listType });
        Gson gson = new Gson();
        return gson.fromJson(reader, type);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        Gson gson = new Gson();
        return gson.fromJson(json, classOfT);
    }

}
