/*
 * Calls the authenticator on the calling thread before returning, so the returned future is
 * already done and getResult() never waits, unlike the device's AccountManager, which answers
 * later through the system service; a callback is still posted to the handler, or to the main
 * looper.
 */
package com.elbedor.android.host;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the device's account manager service, on top of Robolectric's shadow: the authenticators
 * the manifest declares (a service with the android.accounts.AccountAuthenticator action and its
 * account-authenticator XML) are known (addAuthenticator), and addAccount and getAuthToken reach them as
 * the system would: a cached token is answered from the store, otherwise the authenticator's answer is
 * stored and returned; an error code above 0 makes getResult() throw AuthenticatorException.
 */
@Implements(AccountManager.class)
public class ShadowHostAccountManager extends ShadowAccountManager {

    private static Map<String, AbstractAccountAuthenticator> authenticators;
    /** The Application they belong to: Robolectric keeps static state between tests but gives each a new one. */
    private static Application discoveredFor;

    /** Finds and binds the authenticators the manifest declares (once per test). */
    static void discover() {
        synchronized (ShadowHostAccountManager.class) {
            Application app = RuntimeEnvironment.getApplication();
            if (authenticators == null || discoveredFor != app) {
                discoveredFor = app;
                authenticators = new HashMap<>();
                Intent intent = new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName());
                for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
                    String type = HostSync.readAttribute(info, "android.accounts.AccountAuthenticator", "account-authenticator", "accountType");
                    if (type != null) {
                        authenticators.put(type, (AbstractAccountAuthenticator) HostSync.outerOf(HostSync.bind(info, intent)));
                    }
                }
            }
        }
    }

    private AbstractAccountAuthenticator authenticator(String accountType) {
        discover();
        AbstractAccountAuthenticator authenticator = authenticators.get(accountType);
        if (authenticator != null) {
            addAuthenticator(accountType);
        }
        return authenticator;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                                                      Bundle addAccountOptions, Activity activity,
                                                      AccountManagerCallback<Bundle> callback, Handler handler) {
        AbstractAccountAuthenticator authenticator = authenticator(accountType);
        if (authenticator == null) {
            return super.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity, callback, handler);
        }
        Bundle result;
        Exception error = null;
        try {
            // The authenticator gets null where the system passes an AccountAuthenticatorResponse,
            // so only an answer returned as a Bundle reaches the caller.
            result = authenticator.addAccount(null, accountType, authTokenType, requiredFeatures,
                    addAccountOptions != null ? addAccountOptions : new Bundle());
        } catch (Exception e) {
            result = null;
            error = e;
        }
        return answer(result, error, callback, handler);
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity,
                                                        AccountManagerCallback<Bundle> callback, Handler handler) {
        // The activity is dropped, so a KEY_INTENT result comes back in the bundle; the real
        // AccountManager would start it from the activity.
        return getAuthToken(account, authTokenType, options, false, callback, handler);
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, boolean notifyAuthFailure,
                                                        AccountManagerCallback<Bundle> callback, Handler handler) {
        AbstractAccountAuthenticator authenticator = account == null ? null : authenticator(account.type);
        if (authenticator == null) {
            return super.getAuthToken(account, authTokenType, options, notifyAuthFailure, callback, handler);
        }
        String cached = peekAuthToken(account, authTokenType);
        Bundle result;
        Exception error = null;
        if (!TextUtils.isEmpty(cached)) {
            result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, cached);
        } else {
            try {
                result = authenticator.getAuthToken(null, account, authTokenType, options != null ? options : new Bundle());
                if (result != null && !TextUtils.isEmpty(result.getString(AccountManager.KEY_AUTHTOKEN))) {
                    setAuthToken(account, authTokenType, result.getString(AccountManager.KEY_AUTHTOKEN));
                }
            } catch (Exception e) {
                result = null;
                error = e;
            }
        }
        return answer(result, error, callback, handler);
    }

    private static AccountManagerFuture<Bundle> answer(Bundle result, Exception error, final AccountManagerCallback<Bundle> callback, Handler handler) {
        if (error == null && result == null) {
            error = new AuthenticatorException("null bundle returned");
        } else if (error == null && result.getInt(AccountManager.KEY_ERROR_CODE, -1) > 0) {
            // Every error code above 0 becomes an AuthenticatorException; the real AccountManager
            // maps canceled, network and bad-argument codes to OperationCanceledException,
            // IOException and IllegalArgumentException.
            error = new AuthenticatorException(result.getString(AccountManager.KEY_ERROR_MESSAGE));
        }
        final DoneFuture future = new DoneFuture(result, error);
        if (callback != null) {
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    callback.run(future);
                }
            });
        }
        return future;
    }

    /** An answer that is already there. */
    private static final class DoneFuture implements AccountManagerFuture<Bundle> {
        private final Bundle result;
        private final Exception error;

        DoneFuture(Bundle result, Exception error) {
            this.result = result;
            this.error = error;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Bundle getResult() throws AuthenticatorException {
            if (error instanceof AuthenticatorException) {
                throw (AuthenticatorException) error;
            }
            if (error != null) {
                throw new AuthenticatorException(error);
            }
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
            return getResult();
        }
    }
}
