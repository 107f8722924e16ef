/* Stand-in for the OkGo network library (com.lzy.okgo), not served by the registry: the app only calls
   init at start-up and sends no request through it, so there is nothing to set up. */
package com.lzy.okgo;

import android.app.Application;

public class OkGo {

    public static void init(Application app) {
    }
}
