/*
 * Reads the app's own version name from PackageManager, giving null when the package lookup throws
 * NameNotFoundException.
 */
package com.zalrevio.core.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用包信息工具
 */
public class PackageUtils {

    /**
     * 应用版本名，读取失败时为 null
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
