/*
 * Gathers device facts into one JSON payload for a caller-supplied callback. The constructor
 * starts GpuLoader, which places a GL view in the activity and hands this collector to the
 * renderer as its callback. collectStats then takes the GPU properties, builds a data object of
 * build, version, web, CPU, GPU, memory, display, telephony, storage and sensor sections, wraps it
 * with an info block under the keys info and data, and passes it on.
 */
package com.talnodor.android.beacon.detector.DeviceAtlas;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DataCollector extends GpuCallback {

    private static final String TAG = DataCollector.class.getName();

    private static final String VERSION_NUM = "0.1";

    // Keys for our JSON payload
    public static final String INFO = "info";
    public static final String DATA = "data";

    // Camel-cased sub-payloads
    private static final String BUILD = "build";
    private static final String BUILD_VERSION = "buildVersion";
    private static final String WEB = "web";
    private static final String CPU = "cpu";
    private static final String GPU = "gpu";
    private static final String MEMORY = "memory";
    private static final String DISPLAY = "display";
    private static final String TELEPHONY = "telephony";
    private static final String STORAGE = "storage";
    private static final String SENSORS = "sensors";

    private static final String VERSION = "version";
    private static final String DATE = "date";
    private static final String SOURCE = "source";

    /**
     * Activity that supplies the app label and the context for the sections that need one.
     */
    private Activity appContext;
    /**
     * May be null, in which case the payload is built and then dropped.
     */
    private HandleDataCallback callback;

    public DataCollector(Activity activity) {
        this(activity, null);
    }

    public DataCollector(Activity activity, HandleDataCallback callback) {

        Log.i(TAG, "DataCollector");

        this.appContext = activity;
        this.callback = callback;

        // GPU details come from a GL context, so the full collection happens later in collectStats
        // rather than in this constructor.
        GpuLoader gpuLoader = new GpuLoader();
        gpuLoader.load(activity, this);
    }

    @Override
    protected void collectStats(GpuProperties gpuProps) {
        // Any Throwable from one section aborts the whole payload: it is logged and the callback
        // is not called.
        try {
            JSONObject data = new JSONObject();
            data.put(BUILD, getBuildProperties());
            data.put(BUILD_VERSION, getBuildVersionProperties());
            data.put(WEB, WebProperties.getProperties(this.appContext));
            data.put(CPU, CpuProperties.getProperties());
            data.put(GPU, gpuProps.getProperties());
            data.put(MEMORY, MemoryProperties.getProperties());
            data.put(DISPLAY, DisplayProperties.getProperties(this.appContext));
            data.put(TELEPHONY, TelephonyProperties.getProperties(this.appContext));
            data.put(STORAGE, StorageProperties.getProperties());
            data.put(SENSORS, SensorProperties.getProperties(this.appContext));

            JSONObject all = new JSONObject();
            all.put(INFO, getInfo());
            all.put(DATA, data);

            if (callback != null) {
                callback.handleData(all);
            }

        } catch (Throwable ex) {
            Log.d(TAG, ex.toString());
        }
    }

    /**
     * Info block: the fixed version 0.1, the current time formatted in UTC by DATE_FORMAT, and the
     * application's label.
     */
    private JSONObject getInfo() throws JSONException {
        JSONObject info = new JSONObject();
        info.put(VERSION, VERSION_NUM);
        info.put(DATE, DATE_FORMAT.format(new Date()));
        info.put(SOURCE, getAppName());
        return info;
    }

    private String getAppName() {
        return this.appContext.getApplicationInfo().loadLabel(this.appContext.getPackageManager()).toString();
    }

    @SuppressWarnings({"UnusedDeclaration"})
    private JSONObject getBuildProperties() throws JSONException {
        final Field[] fields = Build.class.getDeclaredFields();
        return getPropertiesFromFields(fields, null);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    private JSONObject getBuildVersionProperties() throws JSONException {
        final Field[] fields = Build.VERSION.class.getDeclaredFields();

        Set<String> exclude = new HashSet<String>();
        exclude.add("SDK"); // exclude fields that are rehashed in build
        return getPropertiesFromFields(fields, exclude);
    }

    /**
     * Turns each field of the class into a camel-cased key with its value as a string; names in
     * exclude are matched before camel-casing, and fields that cannot be accessed are logged and
     * left out.
     */
    private JSONObject getPropertiesFromFields(final Field[] fields, Set<String> exclude) throws JSONException {
        final JSONObject props = new JSONObject();
        for (Field field : fields) {
            String key = field.getName();
            if (exclude != null && exclude.contains(key)) continue;
            try {
                key = StrUtil.toCamelCase(field.getName()); // convert to camel case
                // For static fields Field.get ignores its object argument, so the value read is
                // the class-level constant.
                String value = StrUtil.asString(field.get(key));
                props.put(key, value);
            } catch (IllegalAccessException e) {
                Log.d(TAG, "*** Can't access: " + key);
            }
        }
        return props;
    }

    /**
     * Minute precision with a numeric zone offset; the static block below fixes the zone to UTC,
     * so the offset is +0000.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

}
