/*
 * Blocking helper that asks the hub singleton to sync every installed app in the shared package
 * family, optionally including the calling app. All requests are issued first, one SyncFuture per
 * package. The futures are then polled in rounds, with a ten-second wait for each pending one, and
 * syncs that have started but not finished carry into the next round. The result is true unless
 * some app timed out before its sync began.
 */
package com.elbedor.android.lib.hub;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.hub.sync.SyncObserver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AllAppsSyncHelper {
    /**
     * Throws on the main thread because it blocks. With no matching packages it returns true at
     * once, and a null PackageManager gives false. After the first failed app, the remaining
     * futures are left unwaited.
     */
    public static boolean syncAllInstalledElbedorApps(@NonNull Context context, boolean includeOwn, boolean syncUpOnly) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("syncAllInstalledElbedorApps must not be called on the main thread");
        }

        boolean allSucceeded = false;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            String ownPackageName = ElbedorBuildConfig.getApplicationId();
            // Keys are collected first with null values and filled with futures below; setValue on
            // an entry is allowed during iteration because it does not change the map's structure.
            Map<String, SyncObserver.SyncFuture> elbedorApps = new HashMap<>();

            // Get list of all Elbedor apps, excluding possibly the calling app
            List<ApplicationInfo> appInfos = pm.getInstalledApplications(0);
            for (ApplicationInfo appInfo : appInfos) {
                if (appInfo.packageName.startsWith("com.elbedor.android.") && (includeOwn || !appInfo.packageName.equals(ownPackageName))) {
                    elbedorApps.put(appInfo.packageName, null);
                }
            }

            ElbedorHub hub = ElbedorHub.getInstance();
            for (Map.Entry<String, SyncObserver.SyncFuture> app : elbedorApps.entrySet()) {
                SyncObserver.SyncFuture future = new SyncObserver.SyncFuture(null);
                app.setValue(future);
                hub.requestSync(future, app.getKey(), syncUpOnly);
            }

            Map<String, SyncObserver.SyncFuture> oldRemaining = elbedorApps;
            Set<String> failedApps = new HashSet<>();
            while (!oldRemaining.isEmpty() && failedApps.isEmpty()) {
                Map<String, SyncObserver.SyncFuture> newRemaining = new HashMap<>();
                for (Map.Entry<String, SyncObserver.SyncFuture> removeable : oldRemaining.entrySet()) {
                    SyncObserver.SyncFuture future = removeable.getValue();
                    if (!future.isDone()) {
                        try {
                            // A future already done is dropped, and so is one that completes
                            // within the wait, whatever its result; only the catch branches
                            // re-queue an app.
                            future.get(10, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // An interrupt re-queues the app for another round instead of aborting
                            // the whole wait.
                            newRemaining.put(removeable.getKey(), removeable.getValue());
                        } catch (TimeoutException e) {
                            // A timeout is a failure only if the sync never began; a started sync
                            // gets another ten-second wait next round. The break ends this round,
                            // and the non-empty failure set then ends the outer loop.
                            if (future.hasSyncStarted()) {
                                newRemaining.put(removeable.getKey(), removeable.getValue());
                            } else {
                                failedApps.add(removeable.getKey());
                                break;
                            }
                        }
                    }
                }
                oldRemaining = newRemaining;
            }

            allSucceeded = failedApps.isEmpty();
        }

        return allSucceeded;
    }
}
