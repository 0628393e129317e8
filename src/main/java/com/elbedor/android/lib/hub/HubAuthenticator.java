/*
 * Account authenticator for the hub account type. addAccount creates or recovers one fixed-name
 * account and enables automatic and periodic sync for the hub and events authorities. getAuthToken
 * returns a cached token or fetches new tokens through Volley, blocking the calling thread.
 * storeTokenResponse saves the fetched tokens and user id in AccountManager, so later
 * peekAuthToken calls find them. Errors go back as AccountManager error codes in the result
 * Bundle, while property editing, labels, credential updates and feature queries throw
 * UnsupportedOperationException.
 */
package com.elbedor.android.lib.hub;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.requests.TokenRequest;
import com.elbedor.android.lib.hub.responses.TokenResponse;

class HubAuthenticator extends AbstractAccountAuthenticator {
    private AccountManager accountManager = null;
    private RequestQueue requestQueue = null;

    /**
     * One request queue and AccountManager are created from the given context and reused for every
     * call on this authenticator.
     */
    HubAuthenticator(Context context) {
        super(context);
        Logger.v("HubAuthenticator.ctor");

        this.requestQueue = Volley.newRequestQueue(context);
        this.accountManager = AccountManager.get(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String s) {
        Logger.v("HubAuthenticator.editProperties");
        throw new UnsupportedOperationException();
    }

    /**
     * Both authorities get automatic sync and a periodic sync every 43,200 seconds (60 × 60 × 12)
     * with empty extras. Calling this again with the same account and extras replaces that
     * periodic sync rather than adding a second one, so the repeat call in addAccount is harmless.
     */
    static void setBackgroundSyncPolicy(Account account) {
        Logger.i("HubAuthenticator.setBackgroundSyncPolicy", "setting sync preferences");

        String[] authorities = {HubContract.getContentAuthority(), EventsContract.getContentAuthority()};
        for (String authority : authorities) {
            ContentResolver.setSyncAutomatically(account, authority, true);
            ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, 60L * 60L * 12L); // polling interval 12 hrs
            ContentResolver.setIsSyncable(account, authority, 1);
        }
    }

    /**
     * The account name is fixed, so a repeat call sees addAccountExplicitly return false and falls
     * back to the first existing account of the type. Error codes: 1001 when no account exists,
     * 1003 when listing accounts is denied, and 1002 for any other throwable.
     */
    @Override // TODO: is response of any interest?
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String s1, String[] strings, Bundle bundle) throws NetworkErrorException {
        Logger.v("HubAuthenticator.addAccount", "accountType = " + accountType);

        Bundle result = null;

        Account account;
        try {
            account = new Account("Elbedor Hub", accountType);
            setBackgroundSyncPolicy(account);

            // No password or user data is set here; getAuthToken later stores the tokens and user
            // id.
            if (accountManager.addAccountExplicitly(account, null, null)) {
                result = new Bundle();

                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);

                Logger.i("HubAuthenticator.addAccount", "successfully added account '" + account.name + "' of type " + accountType);
            } else {
                Logger.w("HubAuthenticator.addAccount", "addAccountExplicitly returned false, trying to get account from system");

                try {
                    Account[] accounts = accountManager.getAccountsByType(accountType);
                    int accountsCount = accounts.length;
                    if (accountsCount >= 1) {
                        account = accounts[0];
                        setBackgroundSyncPolicy(account);
                        result = new Bundle();

                        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);

                        Logger.i("HubAuthenticator.addAccount", "addAccountExplicitly returned false, but we successfully read account '" + account.name + "' of type " + accountType);
                    } else {
                        Exception e = new Exception("addAccountExplicitly returned false and no account present");
                        Crashlytics.logException(e);
                        result = new Bundle();

                        result.putInt(AccountManager.KEY_ERROR_CODE, 1001);
                        result.putString(AccountManager.KEY_ERROR_MESSAGE, e.getMessage());
                    }
                } catch (SecurityException e) {
                    Logger.w("HubAuthenticator.addAccount", "getAccountsByType failed", e);
                    Crashlytics.logException(e);
                    result = new Bundle();

                    result.putInt(AccountManager.KEY_ERROR_CODE, 1003);
                    result.putString(AccountManager.KEY_ERROR_MESSAGE, "getAccountsByType failed: " + e.getMessage());
                }
            }
        } catch (Throwable t) {
            Logger.w("HubAuthenticator.addAccount", "addAccountExplicitly or getAccountsByType failed", t);
            Crashlytics.logException(t);
            result = new Bundle();

            result.putInt(AccountManager.KEY_ERROR_CODE, 1002);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "addAccountExplicitly or getAccountsByType failed: " + t.getMessage());
        }


        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        Logger.v("HubAuthenticator.confirmCredentials");
        return null;
    }

    /**
     * Synchronized, so only one token fetch runs at a time and a waiting caller finds the tokens
     * the first caller stored. A missing token triggers a request with the stored refresh token,
     * or with null when the refresh token itself is asked for. Only the types accessToken and
     * refreshToken can be filled from a fetch; any other uncached type ends with error code -1.
     */
    @Override
    public synchronized Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        Logger.v("HubAuthenticator.getAuthToken", "response=" + response + ", account=" + account + ", authTokenType=" + authTokenType + ", options=" + options);

        String accessToken = this.accountManager.peekAuthToken(account, authTokenType);

        if (TextUtils.isEmpty(accessToken)) {
            boolean getAccessToken = "accessToken".equals(authTokenType);
            boolean getRefreshToken = "refreshToken".equals(authTokenType);

            try {
                String refreshToken = getRefreshToken ? null : this.accountManager.peekAuthToken(account, "refreshToken");
                RequestFuture<TokenResponse> future = RequestFuture.newFuture();
                this.requestQueue.add(new TokenRequest(refreshToken, future, future));

                // The retry loop ends only on completion or an exception from get; an
                // ExecutionException falls through to the outer catch.
                while (true) {
                    try {
                        TokenResponse tokenResponse = future.get(); // This will block
                        if (tokenResponse != null) {
                            HubAuthenticator.storeTokenResponse(this.accountManager, account, tokenResponse);

                            if (getAccessToken) accessToken = tokenResponse.getAccessToken();
                            else if (getRefreshToken) accessToken = tokenResponse.getRefreshToken();

                            Logger.i("HubAuthenticator.getAuthToken", "got hub user id: " + tokenResponse.getUserId());
                        }
                        break;
                    } catch (InterruptedException e) {
                        // interrupted while waiting, wait again
                    }
                }
            } catch (Exception e) {
                // Walking to the innermost cause lets a VolleyError wrapped by the future still
                // report its HTTP status code in the log.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                if (cause instanceof VolleyError && ((VolleyError) cause).networkResponse != null) {
                    Logger.e("HubAuthenticator.getAuthToken failed with response code " + ((VolleyError) cause).networkResponse.statusCode, e);
                } else {
                    Logger.e("HubAuthenticator.getAuthToken", e);
                }
            }
        }

        Bundle result = new Bundle();

        // Every failed fetch reaches this branch with an empty token, since the exceptions above
        // are only logged.
        if (TextUtils.isEmpty(accessToken)) {
            result.putInt(AccountManager.KEY_ERROR_CODE, -1);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "An Error occurred while contacting the Hub");
        } else {
            // A null account falls back to the fixed name and account type.
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account != null ? account.name : "Elbedor Hub");
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account != null ? account.type : "com.elbedor.android.hub");
            result.putString(AccountManager.KEY_AUTHTOKEN, accessToken);
        }

        return result;
    }

    /**
     * Each non-null field overwrites its stored value, and null fields keep the old one, so a
     * response without a new refresh token leaves the previous one usable.
     */
    static void storeTokenResponse(AccountManager accountManager, Account account, TokenResponse tokenResponse) {
        String _accessToken = tokenResponse.getAccessToken();
        String _refreshToken = tokenResponse.getRefreshToken();
        Long _userId = tokenResponse.getUserId();

        if (_accessToken != null)
            accountManager.setAuthToken(account, "accessToken", _accessToken);
        if (_refreshToken != null)
            accountManager.setAuthToken(account, "refreshToken", _refreshToken);
        if (_userId != null)
            accountManager.setUserData(account, "userId", _userId.toString());
    }

    @Override
    public String getAuthTokenLabel(String s) {
        Logger.v("HubAuthenticator.getAuthTokenLabel");
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String s1, Bundle bundle) throws NetworkErrorException {
        Logger.v("HubAuthenticator.updateCredentials");
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] strings) throws NetworkErrorException {
        Logger.v("HubAuthenticator.hasFeatures");
        throw new UnsupportedOperationException();
    }
}
