/*
 * Runs an app's manifest sync adapters inside Robolectric tests, keyed by account and authority.
 * requestSync and localChange record each request in a per-key State under the class lock:
 * requestSync does so at once, and localChange through a timer thread that waits out the delay.
 * The first request for an idle key starts one daemon thread, which takes pending extras until
 * none remain and then clears active. A request that arrives while that thread runs only replaces
 * or keeps the pending Bundle, so requests arriving together are merged into one run. Listeners
 * are always called outside the lock, from a list copied while holding it. Every public entry
 * first calls checkApp, so state from an earlier test's Application is dropped. awaitIdle polls
 * that state while idling the main looper, because adapter threads may post to it.
 */
package com.elbedor.android.host;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the device's sync manager, which Robolectric lacks: ContentResolver.requestSync (through
 * ShadowHostContentResolver) runs the sync adapter the manifest declares for the authority (a service with
 * the android.content.SyncAdapter action and its sync-adapter XML), on a worker thread as the system would,
 * and reports pending/active to the status listeners. It runs only while enabled (the start and the tests
 * that sync enable it); otherwise a request is only recorded, as in plain Robolectric. As the sync process
 * would, it runs no adapter before the app's launch init has succeeded. As the device's sync manager does, it
 * waits a moment ({@link #LOCAL_SYNC_DELAY_MS}) before the upload sync a local change asks for, and each change
 * made meanwhile joins that sync and lets it wait its moment again (up to a few moments), so writes in several
 * batches go up whole.
 * <p>
 * Volley answers arrive on the main looper: a test waits with {@link #awaitIdle(long)} or runs blocking app
 * calls with {@link #offMain(Callable)}, both of which idle the main looper meanwhile.
 */
public final class HostSync {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /** How long the sync manager waits after a local change before it starts the upload. */
    static final long LOCAL_SYNC_DELAY_MS = 1000;

    private static final class Key {
        final Account account;
        final String authority;

        Key(Account account, String authority) {
            this.account = account;
            this.authority = authority;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).account.equals(account) && ((Key) o).authority.equals(authority);
        }

        @Override
        public int hashCode() {
            return account.hashCode() * 31 + authority.hashCode();
        }
    }

    private static final class State {
        Bundle pending;
        boolean active;
        /** An upload for a local change waits for its moment. */
        boolean localDue;
        /** When it starts: a moment after the last change, at the latest some moments after the first. */
        long localAt;
        long localLatest;
    }

    private static Application app;
    private static boolean enabled;
    /** Adapter threads not yet done (their last status report included). */
    private static int running;
    private static final Map<Key, State> states = new HashMap<>();
    private static final Map<Object, Integer> listeners = new HashMap<>();
    private static Map<String, AbstractThreadedSyncAdapter> adapters;
    private static Map<String, String> accountTypes;
    private static final List<Throwable> failures = new ArrayList<>();

    private HostSync() {
    }

    /** Lets requestSync run the sync adapters (off by default); call on the main thread. */
    public static void enable(boolean on) {
        synchronized (HostSync.class) {
            checkApp();
            enabled = on;
            if (on) {
                adapters();
            }
        }
        if (on) {
            ShadowHostAccountManager.discover();
        }
    }

    public static synchronized boolean isEnabled() {
        checkApp();
        return enabled;
    }

    /** Robolectric keeps static state between tests but gives each a new Application: a new one starts afresh. */
    private static synchronized void checkApp() {
        Application current = RuntimeEnvironment.getApplication();
        if (current == app) {
            return;
        }
        app = current;
        enabled = false;
        running = 0;
        states.clear();
        listeners.clear();
        adapters = null;
        accountTypes = null;
        failures.clear();
    }

    // ---------------------------------------------------------------- status, as ContentResolver answers it

    static synchronized Object addStatusChangeListener(int mask, SyncStatusObserver observer) {
        checkApp();
        listeners.put(observer, mask);
        return observer;
    }

    static synchronized void removeStatusChangeListener(Object handle) {
        checkApp();
        listeners.remove(handle);
    }

    static synchronized boolean isSyncPending(Account account, String authority) {
        checkApp();
        State state = states.get(new Key(account, authority));
        return state != null && (state.pending != null || state.localDue);
    }

    static synchronized boolean isSyncActive(Account account, String authority) {
        checkApp();
        State state = states.get(new Key(account, authority));
        return state != null && state.active;
    }

    private static void notifyListeners(int which) {
        List<SyncStatusObserver> targets = new ArrayList<>();
        synchronized (HostSync.class) {
            for (Map.Entry<Object, Integer> listener : listeners.entrySet()) {
                if ((listener.getValue() & which) != 0) {
                    targets.add((SyncStatusObserver) listener.getKey());
                }
            }
        }
        for (SyncStatusObserver target : targets) {
            target.onStatusChanged(which);
        }
    }

    // ---------------------------------------------------------------- running the adapters

    /** A requested sync: queued for the adapter of the authority, run on a worker thread. */
    static void requestSync(final Account account, final String authority, Bundle extras) {
        final AbstractThreadedSyncAdapter adapter;
        final Key key = new Key(account, authority);
        boolean start;
        synchronized (HostSync.class) {
            checkApp();
            if (!enabled || account == null) {
                return;
            }
            adapter = adapters().get(authority);
            if (adapter == null) {
                return;
            }
            start = queue(key, extras);
        }
        notifyListeners(ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
        if (start) {
            startAdapter(adapter, key);
        }
    }

    /** Makes the request pending; whether an adapter thread must start for it (call holding the lock). */
    private static boolean queue(Key key, Bundle extras) {
        State state = state(key);
        Bundle copy = new Bundle(extras != null ? extras : Bundle.EMPTY);
        // a full sync asked for while an upload-only one waits makes the waiting one full
        if (state.pending == null || !copy.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false)) {
            state.pending = copy;
        }
        boolean start = !state.active;
        if (start) {
            state.active = true;
            running++;
        }
        return start;
    }

    private static State state(Key key) {
        State state = states.get(key);
        if (state == null) {
            state = new State();
            states.put(key, state);
        }
        return state;
    }

    private static void startAdapter(final AbstractThreadedSyncAdapter adapter, final Key key) {
        final Application owner = app;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runSyncs(adapter, key, owner);
            }
        }, "SyncAdapterThread-" + key.authority);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A change the app notified with syncToNetwork: an upload sync of the authority, after the sync
     * manager's moment, for each account of the adapter's type that syncs automatically.
     */
    static void localChange(String authority) {
        String accountType;
        synchronized (HostSync.class) {
            checkApp();
            if (!enabled || adapters().get(authority) == null) {
                return;
            }
            accountType = accountTypes.get(authority);
        }
        for (Account account : android.accounts.AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(accountType)) {
            if (ContentResolver.getIsSyncable(account, authority) > 0 && ContentResolver.getSyncAutomatically(account, authority)) {
                scheduleLocalSync(new Key(account, authority));
            }
        }
    }

    /** The upload for local changes starts a moment after the last of them; the changes until then join it. */
    private static void scheduleLocalSync(final Key key) {
        final Application owner;
        synchronized (HostSync.class) {
            State state = state(key);
            long now = System.currentTimeMillis();
            // Unlike the device's sync manager, this delay is one fixed value; there is no backoff
            // and no sync interval. Example: changes at 0 ms and at 800 ms set localAt to 1000 and
            // then to 1800. Changes every 500 ms keep pushing it back, but never past localLatest,
            // which is 5000 ms after the first change.
            state.localAt = Math.min(now + LOCAL_SYNC_DELAY_MS, state.localDue ? state.localLatest : Long.MAX_VALUE);
            if (state.localDue) {
                return;
            }
            state.localDue = true;
            state.localLatest = now + 5 * LOCAL_SYNC_DELAY_MS;
            owner = app;
        }
        notifyListeners(ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
        Thread timer = new Thread(new Runnable() {
            @Override
            public void run() {
                AbstractThreadedSyncAdapter adapter;
                boolean start;
                while (true) {
                    long wait;
                    synchronized (HostSync.class) {
                        // a later test's Application drops this one's waiting syncs
                        checkApp();
                        State state = states.get(key);
                        if (owner != app || state == null || !state.localDue) {
                            return;
                        }
                        wait = state.localAt - System.currentTimeMillis();
                        if (wait <= 0) {
                            state.localDue = false;
                            adapter = adapters().get(key.authority);
                            Bundle extras = new Bundle();
                            extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
                            start = enabled && queue(key, extras);
                            break;
                        }
                    }
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                notifyListeners(ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
                if (start) {
                    startAdapter(adapter, key);
                }
            }
        }, "HostSync local change");
        timer.setDaemon(true);
        timer.start();
    }

    private static void runSyncs(AbstractThreadedSyncAdapter adapter, Key key, Application owner) {
        while (true) {
            Bundle extras;
            synchronized (HostSync.class) {
                // a thread of an earlier test's Application takes none of the current one's requests
                State state = owner == app ? states.get(key) : null;
                if (state == null || state.pending == null) {
                    if (state != null) {
                        state.active = false;
                    }
                    break;
                }
                extras = state.pending;
                state.pending = null;
            }
            notifyListeners(ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
            notifyListeners(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
            try {
                if (appInitSucceeded()) {
                    ContentProviderClient provider = RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(key.authority);
                    try {
                        // onPerformSync is called directly on this thread. Android normally goes
                        // through the adapter's startSync, which starts the adapter's own sync
                        // thread. So onSyncCanceled is never called here. The SyncResult is also
                        // thrown away, so its errors never cause a retry with backoff as they
                        // would on a device; a failure only shows up through the Throwable
                        // recorded below.
                        adapter.onPerformSync(key.account, extras, key.authority, provider, new SyncResult());
                    } finally {
                        if (provider != null) {
                            provider.close();
                        }
                    }
                } else {
                    System.err.println("HostSync: app init failed, no sync of " + key.authority);
                }
            } catch (Throwable t) {
                synchronized (HostSync.class) {
                    failures.add(t);
                }
                t.printStackTrace();
            }
        }
        notifyListeners(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        synchronized (HostSync.class) {
            if (owner == app) {
                running--;
            }
        }
    }

    /** The sync process runs the app's launch init first; an adapter runs only after it succeeded. */
    private static boolean appInitSucceeded() throws Exception {
        Class<?> init = Class.forName("com.elbedor.android.lib.ElbedorAppLaunchInit");
        Class<?> listener = Class.forName("com.elbedor.android.lib.ElbedorAppLaunchInit$AppLaunchInitListener");
        Boolean result;
        // A null result means the launch init has not finished yet, so this polls every 10 ms with
        // a null listener. There is no time limit, so an init that never ends blocks this adapter
        // thread.
        while ((result = (Boolean) init.getMethod("init", listener).invoke(null, (Object) null)) == null) {
            Thread.sleep(10);
        }
        return result;
    }

    /** The sync adapters the manifest declares, by authority, each from its bound service. */
    private static Map<String, AbstractThreadedSyncAdapter> adapters() {
        if (adapters == null) {
            adapters = new HashMap<>();
            accountTypes = new HashMap<>();
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
            for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
                String authority = readAttribute(info, "android.content.SyncAdapter", "sync-adapter", "contentAuthority");
                if (authority != null) {
                    accountTypes.put(authority, readAttribute(info, "android.content.SyncAdapter", "sync-adapter", "accountType"));
                    adapters.put(authority, (AbstractThreadedSyncAdapter) outerOf(bind(info, intent)));
                }
            }
        }
        return adapters;
    }

    /** Reads one attribute of the root element of the XML a service's meta-data names. */
    static String readAttribute(ResolveInfo info, String metaDataName, String element, String attribute) {
        Bundle metaData = info.serviceInfo.metaData;
        if (metaData == null || metaData.getInt(metaDataName) == 0) {
            return null;
        }
        try {
            XmlResourceParser parser = RuntimeEnvironment.getApplication().getResources().getXml(metaData.getInt(metaDataName));
            try {
                int event;
                while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG && element.equals(parser.getName())) {
                        return parser.getAttributeValue(ANDROID_NS, attribute);
                    }
                }
            } finally {
                parser.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the " + metaDataName + " XML of " + info.serviceInfo.name, e);
        }
        return null;
    }

    /** Creates the service as the system would (on the main thread) and binds it. */
    static IBinder bind(final ResolveInfo info, final Intent intent) {
        return onMain(new Callable<IBinder>() {
            @Override
            @SuppressWarnings("unchecked")
            public IBinder call() throws Exception {
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
                Intent bindIntent = new Intent(intent).setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
                Service service = Robolectric.buildService(serviceClass, bindIntent).create().get();
                return service.onBind(bindIntent);
            }
        });
    }

    /** Runs the call on the main thread: directly there, else posted and waited for (the main looper must be idled meanwhile). */
    static <T> T onMain(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
        try {
            return task.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException("the main thread did not run the call", e);
        }
    }

    /**
     * The object behind a framework binder of this process (the sync adapter behind its ISyncAdapter, the
     * authenticator behind its transport): in one process a binder call reaches it directly.
     */
    static Object outerOf(IBinder binder) {
        try {
            // This reads the synthetic outer-instance field of an inner binder class, which only
            // works when the binder returned by onBind is such an inner class.
            Field outer = binder.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            return outer.get(binder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("not a framework binder: " + binder, e);
        }
    }

    // ---------------------------------------------------------------- waiting in a test or the start

    /**
     * Idles the main looper until no sync is pending or active (call on the main thread); throws the first
     * failure an adapter threw.
     */
    public static void awaitIdle(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (HostSync.class) {
                checkApp();
                if (!failures.isEmpty()) {
                    throw new AssertionError("sync adapter failed", failures.get(0));
                }
                boolean busy = running > 0;
                for (State state : states.values()) {
                    busy |= state.active || state.pending != null || state.localDue;
                }
                if (!busy) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("sync still running after " + timeoutMs + " ms");
            }
            sleep();
        }
    }

    /** Runs a blocking call of the app on a worker thread while the main looper idles, and returns its result. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Thread thread = new Thread(task, "HostSync.offMain");
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 120000;
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("call still running after 120 s");
            }
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
        try {
            return task.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }
}
