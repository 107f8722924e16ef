/* Stand-in for the Pgyer crash-report SDK (com.pgyersdk.crash), not served by the registry: an outside
   crash-collection service, so registering collects and sends nothing. */
package com.pgyersdk.crash;

import android.app.Application;

public class PgyCrashManager {

    public static void register(Application application) {
    }

    public static void unregister() {
    }
}
