package com.elbedor.android.lib;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps itself for {@link #get()} and, before anything else runs
 * (content providers are created after attachBaseContext and before onCreate), reads the host
 * app's build settings and the runtime facts that the rest of the code relies on: every
 * ElbedorBuildConfig getter waits until ElbedorBuildConfig.init() has run.
 */
public class CityMaps2GoApplication extends Application {

    private static final String TAG = "CityMaps2GoApplication";

    private static CityMaps2GoApplication instance;

    public static CityMaps2GoApplication get() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        try {
            ElbedorBuildConfig.init();
        } catch (RuntimeException e) {
            // No app BuildConfig: the getters are released and answer their defaults.
            Logger.e(TAG, e);
        }
        ElbedorRuntimeHelper.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
