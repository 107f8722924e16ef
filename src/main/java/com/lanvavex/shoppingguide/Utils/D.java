package com.lanvavex.shoppingguide.Utils;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lanvavex.shoppingguide_new.NewApp;
import com.lanvavex.shoppingguide_new.bean.BaseInfo;
import com.ta.util.http.RequestParams;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocketFactory;

/**
 * 数据处理: the server's replies, request fields, dates, prices and pinyin.
 */
public class D {

    // 消息队列(GiftSend)的访问密钥
    private static final String MNS_ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
    private static final String MNS_ACCESS_KEY_SECRET = "YOUR_ACCESS_KEY_SECRET";

    /**
     * The value of key in a JSON object text, as sent (string values stay URL-encoded; callers
     * wrap D.decode). "" for an empty or null value, nested objects and arrays as their JSON text,
     * "ERROR" when the key is absent or the text is not a JSON object.
     */
    public static String getSingleKey(String json, String key) {
        JsonElement value;
        try {
            value = new JsonParser().parse(json).getAsJsonObject().get(key);
        } catch (RuntimeException e) {
            return "ERROR";
        }
        if (value == null) {
            return "ERROR";
        } else if (value.isJsonNull()) {
            return "";
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /**
     * For a push message whose field holds a whole message text: the value decoded, so it is
     * stored like the decoded MsgText of the chat history.
     */
    public static String getSingleKeyFuck(String json, String key) {
        return decode(getSingleKey(json, key));
    }

    /**
     * The server sends every string value URL-encoded (UTF-8). Text that cannot be decoded is
     * returned unchanged.
     */
    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * The base fields of every request (the same plc* fields the new API's interceptor sends);
     * callers add deptcode, clientcode, clientoperaterid and their own fields.
     */
    public static RequestParams getCommonParams(Context context) {
        BaseInfo info = ((NewApp) context.getApplicationContext()).getBaseInfo();
        RequestParams params = new RequestParams();
        params.put("plcsysaotkey", info.getPlcsysaotkey());
        params.put("plctimestamp", info.getPlctimestamp());
        params.put("plcmhnmsg", info.getPlcmhnmsg());
        params.put("plcusermsg", info.getPlcusermsg());
        params.put("plcsysversion", info.getPlcsysversion());
        return params;
    }

    public static SSLSocketFactory getSSLSocketFactory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /**
     * scale: 0 keeps fen (2 decimals), 1 jiao (1 decimal), 2 whole yuan; roundingType: 0 rounds
     * half up, 1 drops the rest, 2 rounds up.
     */
    public static double priceFormat(int scale, int roundingType, double value) {
        int mode = roundingType == 1 ? BigDecimal.ROUND_DOWN
                : roundingType == 2 ? BigDecimal.ROUND_UP : BigDecimal.ROUND_HALF_UP;
        return BigDecimal.valueOf(value).setScale(2 - scale, mode).doubleValue();
    }

    public static int dp2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Drops one trailing separator, e.g. ("A|B|", "|") gives "A|B".
     */
    public static String endFix(String s, String suffix) {
        return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }

    // 例如 "1"/"0"
    public static String boolFix(boolean b) {
        return b ? "1" : "0";
    }

    /**
     * null when the text does not match the pattern.
     */
    public static Date stringToDate(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String parseDateFormat(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static boolean isToday(Date date) {
        return parseDateFormat(date, "yyyyMMdd").equals(parseDateFormat(new Date(), "yyyyMMdd"));
    }

    // 周一为一周的第一天
    public static Date getFirstDayOfWeek(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int day = c.get(Calendar.DAY_OF_WEEK);
        c.add(Calendar.DATE, day == Calendar.SUNDAY ? -6 : Calendar.MONDAY - day);
        return c.getTime();
    }

    public static Date getLastDayOfWeek(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(getFirstDayOfWeek(date));
        c.add(Calendar.DATE, 6);
        return c.getTime();
    }

    /**
     * Week 1 is the week (Monday to Sunday) holding 1 January, as in getWeeks.
     */
    public static int getWeekOfYear(Date date) {
        Calendar jan1 = Calendar.getInstance();
        jan1.setTime(date);
        jan1.set(jan1.get(Calendar.YEAR), Calendar.JANUARY, 1);
        long days = Math.round((getFirstDayOfWeek(date).getTime()
                - getFirstDayOfWeek(jan1.getTime()).getTime()) / 86400000.0);
        return (int) (days / 7) + 1;
    }

    /**
     * Every week of the year: "index" (from 1), "begin" (Monday) and "end" (Sunday).
     */
    public static List<Map<String, Object>> getWeeks(int year) {
        List<Map<String, Object>> weeks = new ArrayList<>();
        Calendar begin = Calendar.getInstance();
        begin.clear();
        begin.set(year, Calendar.JANUARY, 1);
        begin.setTime(getFirstDayOfWeek(begin.getTime()));
        for (int index = 1; begin.get(Calendar.YEAR) <= year; index++) {
            Calendar end = (Calendar) begin.clone();
            end.add(Calendar.DATE, 6);
            Map<String, Object> week = new HashMap<>();
            week.put("index", index);
            week.put("begin", begin.clone());
            week.put("end", end);
            weeks.add(week);
            begin.add(Calendar.DATE, 7);
        }
        return weeks;
    }

    /**
     * The first day of each month of the year.
     */
    public static ArrayList<Calendar> getMonths(int year) {
        ArrayList<Calendar> months = new ArrayList<>();
        for (int month = Calendar.JANUARY; month <= Calendar.DECEMBER; month++) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, month, 1);
            months.add(c);
        }
        return months;
    }

    /**
     * This month first, as "yyyy年MM月".
     */
    public static ArrayList<String> getLast12Months() {
        ArrayList<String> months = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 12; i++) {
            months.add(new SimpleDateFormat("yyyy年MM月").format(c.getTime()));
            c.add(Calendar.MONTH, -1);
        }
        return months;
    }

    /**
     * mode 0: hours and minutes (the chat window left); mode 1: a HH:mm:ss count-down.
     */
    public static String getDuration(int seconds, int mode) {
        int h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        return mode == 0 ? h + "小时" + m + "分" : String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public static void delFile(String path) {
        new File(path).delete();
    }

    /**
     * The text of an asset, "" when it cannot be read.
     */
    public static String getFromAssets(Context context, String path) {
        try {
            InputStream in = context.getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    // HTTP Date 头 (GMT)
    public static String getDateHeader() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /**
     * The queue's signature: HMAC-SHA1 over the method, the (empty) Content-MD5, the content type,
     * the date, the x-mns-version header and the resource, as GiftSend sends them.
     */
    public static String getAuthorizationHeader(String method, String date, String source) {
        String text = method + "\n\ntext/xml\n" + date + "\nx-mns-version:2015-06-06\n" + source;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(MNS_ACCESS_KEY_SECRET.getBytes("UTF-8"), "HmacSHA1"));
            return "MNS " + MNS_ACCESS_KEY_ID + ":"
                    + Base64.encodeToString(mac.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // 全拼, 例如 "张三" -> "zhangsan"
    public static String getAllPinyin(String text) {
        return pinyin(text, false);
    }

    // 首字母, 例如 "未填写" -> "wtx"
    public static String getFirstPinyin(String text) {
        return pinyin(text, true);
    }

    /**
     * Characters without a reading (letters, digits) are kept as they are.
     */
    private static String pinyin(String text, boolean initials) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder py = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // the format above is a valid one
            }
            if (readings == null || readings.length == 0) {
                py.append(c);
            } else {
                py.append(initials ? readings[0].substring(0, 1) : readings[0]);
            }
        }
        return py.toString();
    }
}
