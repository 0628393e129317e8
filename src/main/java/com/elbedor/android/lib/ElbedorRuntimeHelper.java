/*
 * Captures process and device facts once at startup and serves them from static fields.
 * init(Context) finds the current process name by matching this pid in the running-process list,
 * then reads the app label, the default display's metrics and the English app name. The getters
 * just return the stored values, so before init() or after a failure in it they return null or 0.
 * isMainProcess() also depends on ElbedorBuildConfig and blocks until that class's init() has run.
 */
package com.elbedor.android.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

public class ElbedorRuntimeHelper {

    private static String processName = null;
    private static String appName = null;
    private static String appNameEnglish = null;
    private static float deviceDensity = 0.0f;
    private static int deviceDpi = 0;
    private static int deviceDisplayWidth = 0;
    private static int deviceDisplayHeight = 0;


    public static void init(Context ctx) {
        // One try covers all steps, so an exception in an early step skips the later ones and
        // leaves their fields at their defaults.
        try {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // If no entry has this pid, processName stays null and isMainProcess() returns false.
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo.pid == pid) {
                    processName = processInfo.processName;
                    break;
                }
            }

            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo appInfo = ctx.getApplicationInfo();
            appName = pm.getApplicationLabel(appInfo).toString();

            DisplayMetrics metrics = new DisplayMetrics();

            // getRealMetrics, available from API 17, reports the full display size including
            // system decoration areas. Older versions fall back to getMetrics, which may report a
            // smaller usable area.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
            } else {
                ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            }
            deviceDensity = metrics.density;
            deviceDpi = metrics.densityDpi;
            deviceDisplayWidth = metrics.widthPixels;
            deviceDisplayHeight = metrics.heightPixels;

            Resources resources = ctx.getResources();
            Configuration conf = resources.getConfiguration();
            // Temporarily switches the shared Resources configuration to English to resolve
            // app_name, then restores the saved locale so the rest of the app keeps the user's
            // language.
            Locale savedLocale = conf.locale;
            conf.locale = Locale.ENGLISH;
            resources.updateConfiguration(conf, null);
            appNameEnglish = resources.getString(R.string.app_name);
            conf.locale = savedLocale;
            resources.updateConfiguration(conf, null);

        } catch (Throwable t) {
            Logger.e("ElbedorRuntimeHelper.init", t);
        }
    }

    public static String getProcessName() {
        return processName;
    }

    /**
     * Only true when the process name equals the application id. Secondary processes carry a
     * ":suffix" and so do not match, and this also blocks until ElbedorBuildConfig.init() has run.
     */
    public static boolean isMainProcess() {
        return ElbedorBuildConfig.getApplicationId().equals(processName);
    }

    public static String getAppName() {
        return appName;
    }

    public static String getAppNameEnglish() {
        return appNameEnglish;
    }

    public static float getDeviceDensity() {
        return deviceDensity;
    }

    public static int getDeviceDpi() {
        return deviceDpi;
    }

    public static int getDeviceDisplayWidth() {
        return deviceDisplayWidth;
    }

    public static int getDeviceDisplayHeight() {
        return deviceDisplayHeight;
    }
}
