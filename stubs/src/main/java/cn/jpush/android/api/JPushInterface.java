/* Stand-in for the JPush push-service SDK (cn.jpush.android.api), not served by the registry: the push
   service is an outside service, so nothing here goes on the network and the settings change nothing;
   only the alias is kept. Messages reach Main.MessageReceiver as a broadcast with the text under
   EXTRA_MESSAGE. */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

    private static String sAlias;

    public static void setDebugMode(boolean debugMode) {
    }

    public static void setStatisticsEnable(boolean enable) {
    }

    public static void init(Context context) {
    }

    public static void setPushTime(Context context, Set<Integer> weekDays, int startHour, int endHour) {
    }

    // The alias is kept and reported set (result 0) to the callback, if one is given.
    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        sAlias = alias;
        if (callback != null) {
            callback.gotResult(0, alias, null);
        }
    }
}
