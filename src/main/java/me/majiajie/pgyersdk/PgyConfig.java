package me.majiajie.pgyersdk;

import android.app.Application;

import com.pgyersdk.crash.PgyCrashManager;

/**
 * 蒲公英SDK的相关配置类
 */

public class PgyConfig {

    /**
     * <p>
     * 注册蒲公英崩溃捕获模块
     * </p>
     *
     * @param application Application
     */
    public static void register(Application application) {
        // Takes the Application rather than an Activity, so register once at app startup.
        PgyCrashManager.register(application);
    }

    /**
     * <p>
     * 注销崩溃捕获器
     * </p>
     */
    public static void unregister() {
        // Stops crash capture started by register.
        PgyCrashManager.unregister();
    }

}
