/*
 * Creates the authenticator when the service is created and returns its binder to every client
 * that binds, so all binds share one instance.
 */
package com.elbedor.android.lib.hub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the hub account authenticator (account type com.elbedor.android.hub).
 */
public class HubAuthenticatorService extends Service {
    private HubAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new HubAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
