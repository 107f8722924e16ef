/* Stand-in for the JPush push-service SDK (cn.jpush.android.api), not served by the registry: the
   result callback of JPushInterface.setAlias. */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int responseCode, String alias, Set<String> tags);
}
