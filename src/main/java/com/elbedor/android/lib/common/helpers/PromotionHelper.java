/*
 * Redeems promotions and unlocks the PRO product in three ways: voucher codes checked against a
 * server, a carrier whitelist matched against the SIM, and startup checks for a fixed time window
 * or for certain installed packages. The public redeem methods wrap the work in AsyncTask
 * subclasses that all run on one static single-thread executor, so redemptions run one at a time
 * in the order submitted. Each doInBackground builds a RedeemResponse, and onPostExecute hands it
 * to the receiver on the main thread. The startup check runs on the caller's thread, unlocks PRO,
 * shows a dialog and may build a share intent filtered to the configured social apps.
 */
package com.elbedor.android.lib.common.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.redeem.DialogRedeemResponse;
import com.elbedor.android.lib.common.redeem.RedeemResponse;
import com.elbedor.android.lib.common.redeem.RedeemResponseReceiver;
import com.elbedor.android.lib.common.redeem.RedeemResult;
import com.elbedor.android.lib.common.redeem.WebViewRedeemResponse;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.common.util.ContextualPredicate;
import com.elbedor.android.lib.common.util.ContextualRunnable;
import com.elbedor.android.lib.common.util.SocialMedium;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.RedeemVoucherRequest;
import com.elbedor.android.lib.hub.responses.RedeemVoucherResponse;

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionHelper {
    /**
     * The status codes are ordered so callers can compare with >=: the TYF status lies inside the
     * active window, so it also counts as active.
     */
    private static final int PT0_NO_ACTIVE_PROMO = 0;
    private static final int PT0_ACTIVE_PROMO = 1;
    private static final int PT0_ACTIVE_PROMO_TYF = 2;

    /**
     * The outer window bounds are built in the device's default time zone and the TYF bounds in
     * UTC, so the outer window shifts with the device zone while the TYF part does not.
     */
    private static final Calendar PT0_START;
    private static final Calendar PT0_END;
    private static final Calendar PT0_TYF_START;
    private static final Calendar PT0_TYF_END;

    /**
     * A single worker thread keeps redeem tasks strictly sequential, so two redemptions never hit
     * the network or the preferences at the same time.
     */
    private static final ExecutorService executor;

    static {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        PT0_START = new GregorianCalendar();
        // clear() resets every field, including milliseconds, so the later set() gives an exact
        // instant; otherwise the milliseconds of construction time would remain.
        PT0_START.clear();
        PT0_END = new GregorianCalendar();
        PT0_END.clear();

        PT0_TYF_START = new GregorianCalendar(utc);
        PT0_TYF_START.clear();
        PT0_TYF_END = new GregorianCalendar(utc);
        PT0_TYF_END.clear();

        PT0_START.set(2016, Calendar.NOVEMBER, 25, 00, 00, 00);
        PT0_END.set(2016, Calendar.NOVEMBER, 28, 00, 00, 00);

        PT0_TYF_START.set(2016, Calendar.NOVEMBER, 25, 12, 00, 00);
        PT0_TYF_END.set(2016, Calendar.NOVEMBER, 27, 12, 00, 00);

        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Defaults to respondOnFail true, so the receiver is also told about failed or unchecked
     * codes.
     */
    public static void redeemCode(Context ctx, RedeemResponseReceiver responseReceiver, String code) {
        redeemCode(ctx, responseReceiver, true, code);
    }

    public static void redeemCode(Context ctx, RedeemResponseReceiver responseReceiver, boolean respondOnFail, String code) {
        // executeOnExecutor with the shared executor is used instead of execute(), so the
        // single-thread ordering holds no matter what the platform's default AsyncTask executor
        // is.
        new RedeemCodeTask(ctx, responseReceiver, respondOnFail, code).executeOnExecutor(executor);
    }

    /**
     * The SIM task always passes respondOnFail false, so the receiver hears only about a
     * successful unlock and failures stay silent.
     */
    public static void redeemSim(Context ctx, RedeemResponseReceiver responseReceiver) {
        new RedeemSimTask(ctx, responseReceiver).executeOnExecutor(executor);
    }

    private static abstract class RedeemTask extends AsyncTask<Void, Void, RedeemResponse> {
        final boolean respondOnFail;
        final RedeemResponseReceiver responseReceiver;
        protected final Context ctx;

        private RedeemTask(Context ctx, RedeemResponseReceiver responseReceiver, boolean respondOnFail) {
            this.ctx = ctx;
            this.responseReceiver = responseReceiver;
            this.respondOnFail = respondOnFail;
        }

        /**
         * Runs on the main thread. A null receiver drops the result; with respondOnFail false only
         * REDEEM_OK is forwarded. redeemResponse is dereferenced, which works because both
         * background methods always return a non-null response.
         */
        @Override
        protected void onPostExecute(RedeemResponse redeemResponse) {
            if (this.responseReceiver != null) {
                if (this.respondOnFail || redeemResponse.getResult() == RedeemResult.REDEEM_OK) {
                    this.responseReceiver.onRedeemResponseReceived(redeemResponse);
                }
            }
        }
    }

    private static class RedeemCodeTask extends RedeemTask {
        private final String code;

        private RedeemCodeTask(Context ctx, RedeemResponseReceiver responseReceiver, boolean respondOnFail, String code) {
            super(ctx, responseReceiver, respondOnFail);
            this.code = code;
        }

        @Override
        protected RedeemResponse doInBackground(Void... params) {
            return consumeRedeemCode(this.ctx, code);
        }
    }

    private static class RedeemSimTask extends RedeemTask {
        private RedeemSimTask(Context ctx, RedeemResponseReceiver responseReceiver) {
            super(ctx, responseReceiver, false);
        }

        @Override
        protected RedeemResponse doInBackground(Void... params) {
            return redeemSimPromotion(this.ctx);
        }
    }

    /**
     * Blocks on future.get(), so it must run off the main thread, as the executor tasks do. It
     * normalises the code, sends one voucher request, maps the outcome to a RedeemResult, and
     * builds a failure dialog when no success response was made.
     */
    private static RedeemResponse consumeRedeemCode(Context ctx, String code) {
        Logger.v("PromotionHelper.consumeRedeemCode(" + ctx + ", " + code + ")");

        // Stays REDEEM_UNCKECKED for a null code, an interrupt, a non-Volley error, or an HTTP
        // status outside the mapped ones, which leads to the could-not-check message.
        RedeemResult result = RedeemResult.REDEEM_UNCKECKED;
        RedeemResponse response = null;

        String localyticsRedeemCodeType = null;

        // Locale.US keeps the lowercase form the same on every device locale; without it, some
        // locales map letters differently and the server could see a different code.
        code = (code == null) ? null : code.toLowerCase(Locale.US).trim();

        if(code != null) {
            // The future acts as both success listener and error listener, so get() either returns
            // the parsed response or throws an ExecutionException that wraps the request error.
            RequestFuture<RedeemVoucherResponse> future = RequestFuture.newFuture();
            RedeemVoucherRequest req = new RedeemVoucherRequest(code, future, future);
            ElbedorHub.getInstance().query(req);

            try {
                RedeemVoucherResponse voucherResponse = future.get();

                // A URL takes precedence over a message. Both success responses carry a runnable
                // that asks the hub to sync and a predicate that always returns false.
                if (!StringHelper.isEmpty(voucherResponse.getUrl())) {
                    result = RedeemResult.REDEEM_OK;
                    response = new WebViewRedeemResponse(result, new ContextualRunnable() {
                        @Override
                        public void run(Context ctx) {
                            ElbedorHub.getInstance().requestSync();
                        }
                    }, new ContextualPredicate() {
                        @Override
                        public boolean evaluate(Context ctx) {
                            return false;
                        }
                    }, ctx.getString(R.string.redeem_successful_webview_title), voucherResponse.getUrl());
                } else if (!StringHelper.isEmpty(voucherResponse.getMsg())) {
                    result = RedeemResult.REDEEM_OK;
                    response = new DialogRedeemResponse(result, new ContextualRunnable() {
                        @Override
                        public void run(Context ctx) {
                            ElbedorHub.getInstance().requestSync();
                        }
                    }, new ContextualPredicate() {
                        @Override
                        public boolean evaluate(Context ctx) {
                            return false;
                        }
                    }, ctx.getString(R.string.redeem_congrats), voucherResponse.getMsg(), ctx.getString(R.string.thanks), null, null, null, null, null);
                } else {
                    // A response with neither a URL nor a message counts as invalid, even though
                    // the request itself succeeded.
                    result = RedeemResult.REDEEM_INVALID;
                }
                // The type is kept only for the success tracking event below.
                localyticsRedeemCodeType = voucherResponse.getType();
            } catch (InterruptedException e) {
                Logger.e("PromotionHelper.redeem", "Couldn't redeem '" + code + "'", e);
            } catch (ExecutionException e) {
                // Maps the HTTP status: 404 gives INVALID, 409 gives INVALID_REUSE, 410 gives
                // INVALID_EXPIRED. For example, a 409 reply ends as a dialog with the reuse
                // message. Errors with no network response keep REDEEM_UNCKECKED.
                Throwable cause = e.getCause();
                if (cause instanceof VolleyError) {
                    VolleyError vError = (VolleyError) cause;
                    if (vError.networkResponse != null) {
                        switch (vError.networkResponse.statusCode) {
                            case 404:
                                result = RedeemResult.REDEEM_INVALID;
                                break;
                            case 409:
                                result = RedeemResult.REDEEM_INVALID_REUSE;
                                break;
                            case 410:
                                result = RedeemResult.REDEEM_INVALID_EXPIRED;
                                break;
                        }
                    }
                }
                Logger.e("PromotionHelper.redeem", "Couldn't redeem '" + code + "'", e);
            }
        }
        // Every path that did not build a success response ends here with a simple OK dialog.
        // Results without a case, such as INVALID_OBSOLETE, leave the message null.
        if(response == null) {
            String message = null;

            switch (result) {
                case REDEEM_UNCKECKED: {
                    message = ctx.getString(R.string.redeem_could_not_check);
                    break;
                }
                case REDEEM_OK:
                // REDEEM_OK, INVALID_OWN and INVALID share the generic invalid text.
                case REDEEM_INVALID_OWN:
                case REDEEM_INVALID: {
                    message = ctx.getString(R.string.redeem_invalid);
                    break;
                }
                case REDEEM_INVALID_EXPIRED: {
                    message = ctx.getString(R.string.redeem_expired);
                    break;
                }
                case REDEEM_INVALID_REUSE: {
                    message = ctx.getString(R.string.redeem_invalid_reuse);
                    break;
                }
            }
            response = new DialogRedeemResponse(result, null, null, null, message, ctx.getString(R.string.ok), null, null, null, null, null);
        }

        // Success is tracked with the normalised code, i.e. lowercased and trimmed, not the raw
        // input.
        if(response.getResult() == RedeemResult.REDEEM_OK) {
            TrackingManager.getInstance().tagEvent("Redeem_successful",
                    "redeem_code", code,
                    "redeem_code_type", localyticsRedeemCodeType);
        }

        return response;
    }

    /**
     * Downloads a JSON array of carrier rules, matches the SIM's MCC, MNC and carrier name against
     * it, and on the first match returns a response whose runnable grants temporary PRO until six
     * months after the first app start. It blocks on network I/O, so it runs on the executor.
     */
    private static RedeemResponse redeemSimPromotion(final Context ctx) {
        Logger.v("MapProvider.redeemSimPromotion");
        // Starts as REDEEM_INVALID: no download, no SIM data, no matching rule or a JSON error all
        // end as a plain INVALID response with no action.
        RedeemResult result = RedeemResult.REDEEM_INVALID;
        RedeemResponse response = null;
        final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(ctx);
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ctx);

        String ltvJsonString = null;
        if(!StringHelper.isEmpty(ServerHelper.url("https://download.example/CMTGSIMWhiteList-Android.json"))) {
            try {
                ltvJsonString = FileHelper.getUrlContentAsString(new URL(ServerHelper.url("https://download.example/CMTGSIMWhiteList-Android.json")));
                // Empty content is treated like a failed download.
                if(StringHelper.isEmpty(ltvJsonString)) {
                    ltvJsonString = null;
                }
            } catch (IOException e) {
                Logger.e("LTVPlayIap.doInBackground", "Could not download ltv json", e);
            }
        }

        // Marks the promotion as done so later calls count as obsolete. It runs at once in the
        // expired and obsolete branches, and only inside the unlock runnable on success.
        final ContextualRunnable avoidReuseRunnable = new ContextualRunnable() {
            @Override
            public void run(Context ctx) {
                PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(ctx);
                preferenceHelper.setSimPromotionDone(true);
            }
        };

        if(ltvJsonString != null) {
            try {
                String sim_mcc = DeviceHelper.getMCC(ctx);
                String sim_mnc = DeviceHelper.getMNC(ctx);
                String sim_cn = DeviceHelper.getCarrierName(ctx);
                // Goes on if at least one SIM value is known; each rule then requires only the
                // values for the keys it contains.
                if(sim_mcc != null || sim_mnc != null || sim_cn != null) {
                    Calendar cal = new GregorianCalendar();
                    // The unlock ends six calendar months after the stored first app start;
                    // Calendar.add clamps the day when the target month is shorter.
                    cal.setTimeInMillis(preferenceHelper.getFirstAppstart());
                    cal.add(Calendar.MONTH, 6);
                    final long unlockEndMillis = cal.getTimeInMillis();
                    // Once that end has passed, the result is INVALID_EXPIRED and the promotion is
                    // marked done so it is not tried again.
                    if(System.currentTimeMillis() < unlockEndMillis) {
                        // The predicate is checked here and is also handed to the success response
                        // together with the unlock runnable. It reads the captured
                        // preferenceHelper, not its ctx argument.
                        final ContextualPredicate isObsoletePredicate = new ContextualPredicate() {
                            @Override
                            public boolean evaluate(Context ctx) {
                                return preferenceHelper.isSimPromotionDone() || AppFeatureManager.getInstance().hasProductPro();
                            }
                        };
                        if(!isObsoletePredicate.evaluate(ctx)) {
                            // Rules are tried in array order and the first match wins, because of
                            // the break after building the response.
                            JSONArray ltvArr = new JSONArray(ltvJsonString);
                            for (int i = 0; i < ltvArr.length(); i++) {
                                JSONObject ltvTypeObj = ltvArr.getJSONObject(i);

                                //match mcc
                                if(ltvTypeObj.has("mcc")) {
                                    // mcc is one string compared exactly; a rule with mcc is
                                    // skipped when the SIM mcc is null or empty.
                                    if(StringHelper.isEmpty(sim_mcc) || !sim_mcc.equals(ltvTypeObj.getString("mcc"))) {
                                        continue;
                                    }
                                }

                                //match mnc
                                if(ltvTypeObj.has("mnc")) {
                                    // mnc is an array; a rule such as
                                    // {"mcc":"100","mnc":["01","02"]} matches a SIM with mcc 100
                                    // and mnc 02.
                                    if(!jsonArrayContains(ltvTypeObj.getJSONArray("mnc"), sim_mnc)) {
                                        continue;
                                    }
                                }

                                //match carrier name
                                if(ltvTypeObj.has("carrierNames")) {
                                    if(!jsonArrayContains(ltvTypeObj.getJSONArray("carrierNames"), sim_cn)) {
                                        continue;
                                    }
                                }

                                // Marks the promotion done and then unlocks temporary PRO; the end
                                // time is divided by 1000 because unlockTemporaryPro takes seconds
                                // here, so the remaining milliseconds are dropped.
                                ContextualRunnable unlockRunnable = new ContextualRunnable() {
                                    @Override
                                    public void run(Context ctx) {
                                        avoidReuseRunnable.run(ctx);
                                        ElbedorProduct.unlockTemporaryPro(localBroadcastManager, unlockEndMillis / 1000);
                                    }
                                };

                                // With a promoText the success is shown as a dialog; without one a
                                // plain RedeemResponse carries only the runnable and the
                                // predicate.
                                String promoText = ltvTypeObj.optString("promoText", null);
                                if(promoText != null) {
                                    result = RedeemResult.REDEEM_OK;
                                    response = new DialogRedeemResponse(result, unlockRunnable, isObsoletePredicate, ctx.getString(R.string.redeem_congrats), promoText, ctx.getString(R.string.ok), null, null, null, null, null);
                                } else {
                                    result = RedeemResult.REDEEM_OK;
                                    response = new RedeemResponse(result, unlockRunnable, isObsoletePredicate);
                                }
                                break;
                            }
                        } else {
                            // Already done or already owning PRO gives INVALID_OBSOLETE; marking
                            // done again keeps the flag set.
                            result = RedeemResult.REDEEM_INVALID_OBSOLETE;
                            avoidReuseRunnable.run(ctx);
                        }
                    } else {
                        result = RedeemResult.REDEEM_INVALID_EXPIRED;
                        avoidReuseRunnable.run(ctx);
                    }
                }
            } catch (Exception e) {
                // JSON errors end here; result keeps the last value it was given and response may
                // still be null.
                Logger.e("PromotionHelper.redeemSimPromotion", e);
            }
        }

        // Guarantees a non-null response, which onPostExecute relies on.
        if(response == null) {
            response = new RedeemResponse(result, null, null);
        }
        return response;
    }

    /**
     * Linear scan with exact, case-sensitive equality. A null or empty value never matches, so a
     * rule that lists a key the SIM cannot supply is skipped. A JSONException from getString goes
     * to the caller's catch.
     */
    private static boolean jsonArrayContains(JSONArray arr, String val) throws JSONException {
        if(!StringHelper.isEmpty(val)) {
            for (int j = 0; j < arr.length(); j++) {
                if(val.equals(arr.getString(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Redeems a stored campaign code with respondOnFail false, so the receiver sees only success;
     * a null stored code does nothing.
     */
    public static void processCampaginPromotion(Activity activity, RedeemResponseReceiver responseReceiver) {
        String redeemCode = PreferenceHelper.getInstance(activity).getCampaignRedeemCode();
        if (redeemCode != null) {
            redeemCode(activity, responseReceiver, false, redeemCode);
        }
    }

    /**
     * after() and before() are strict, so an instant exactly on a boundary counts as outside. The
     * TYF check is reached only inside the outer window.
     */
    private static int getPt0Status(Calendar now) {
        if(now.after(PromotionHelper.PT0_START) && now.before(PromotionHelper.PT0_END)) {
            if(now.after(PT0_TYF_START) && now.before(PT0_TYF_END)) {
                return PT0_ACTIVE_PROMO_TYF;
            }
            return PT0_ACTIVE_PROMO;
        }

        return PT0_NO_ACTIVE_PROMO;
    }

    /**
     * Returns true when it has unlocked PRO and shown a dialog, false when neither promotion
     * applies. Building an AlertDialog needs an Activity context on the UI thread. The time-window
     * promotion is checked first; the installed-package check runs only if it did not apply.
     */
    public static boolean processHardCodedStartupPromotion(Context activity) {
        GregorianCalendar now = new GregorianCalendar();
        final AppFeatureManager appFeatureManager = AppFeatureManager.getInstance();
        final ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();

        final int pt0Status = getPt0Status(now);

        // PT0: unlock PRO during the promotion window, offering a share button during the TYF part of it
        if(!appFeatureManager.hasProductPro() && pt0Status >= PT0_ACTIVE_PROMO) {
            // PRO is unlocked before the dialog, so it stays unlocked even if the user dismisses
            // the dialog.
            ElbedorProduct.PRO.unlock(LocalBroadcastManager.getInstance(activity));

            // Uses the store price when the IAP handler exists and knows it, otherwise a fixed
            // fallback price string; the price is inserted into the message or share text.
            String price = iapHandler != null ? iapHandler.getPrice(ElbedorProduct.PRO) : null;
            if(price == null) {
                price = "\u20ac5.99";
            }

            final String finalPrice = price;
            final TrackingManager trackingManager = TrackingManager.getInstance();

            // TYF branch: the share button builds a share intent; when no installed app matches a
            // configured medium the intent is null and nothing is launched.
            if(pt0Status >= PT0_ACTIVE_PROMO_TYF) {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.redeem_congrats)
                        .setMessage(R.string.pt0_tyf_popup_msg)
                        .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackingManager.tagEvent("PT0_tell_a_friend_first_app_start_popup_button_clicked", "which_button", "invite");
                                Intent intent = createTyfIntent(activity, finalPrice, Const.socialMedia);
                                if(intent != null) {
                                    activity.startActivity(intent);
                                }
                            }
                        }).setNegativeButton(R.string.nothanks, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackingManager.tagEvent("PT0_tell_a_friend_first_app_start_popup_button_clicked", "which_button", "cancel");
                            }
                        }).create();
                dialog.show();
            } else {
                // Outside the TYF part, the dialog only confirms the unlock, with the price
                // formatted into the message.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.redeem_congrats)
                        .setMessage(activity.getString(R.string.redeem_unlock_all_ok, price))
                        .setPositiveButton(R.string.thanks, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackingManager.tagEvent("PT0_tell_a_friend_first_app_start_popup_button_clicked", "which_button", "only_unlock_thanks");
                            }
                        }).create();
                dialog.show();
            }
            // Logged once for either dialog variant.
            trackingManager.tagEvent("PT0_tell_a_friend_first_app_start_popup_shown");
            return true;
        }

        // Second unlock path, used only when the window promotion did not apply and PRO is still
        // missing.
        if(!appFeatureManager.hasProductPro() && isAppturboUnlockable(activity)) {
            ElbedorProduct.PRO.unlock(LocalBroadcastManager.getInstance(activity));
            TrackingManager.getInstance().tagEvent("Redeem_successful", "redeem_code_type", "appturbo_app_present");

            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.redeem_congrats)
                    .setMessage(activity.getString(R.string.redeem_unlock_appturbo_ok))
                    .setPositiveButton(R.string.thanks, null)
                    .create();
            dialog.show();
            return true;
        }

        return false;
    }

    /**
     * Applies only to the "play" store flavor. It first compares installed package names
     * case-insensitively with a fixed list, then checks whether any activity handles a custom URI
     * scheme; either one makes it true.
     */
    private static boolean isAppturboUnlockable(Context context) {
        if(!"play".equals(ElbedorBuildConfig.getFlavorStore())) {
            return false;
        }

        // Check if other AppTurbo apps are installed
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equalsIgnoreCase("com.appturbo.appturboCA2015") ||
                    packageInfo.packageName.equalsIgnoreCase("com.appturbo.appoftheday2015") ||
                    packageInfo.packageName.equalsIgnoreCase("com.appturbo.appofthenight") ||
                    packageInfo.packageName.equalsIgnoreCase("com.appturbo.gameoftheday")) {
                return true;
            }
        }

        // Check if an appturbo:// intent can be handled
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("appturbo://check"));
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones
        // startActivity could reach.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Finds every activity that handles a plain-text ACTION_SEND and keeps those whose package
     * name contains any search term of a configured medium. It builds one explicit intent per
     * match and returns null, that intent alone, or a chooser.
     */
    private static Intent createTyfIntent(Context context, String price, SocialMedium[] socialMedia) {
        String subject = context.getString(R.string.pt0_tyf_share_msg_subject);
        PackageManager pm = context.getPackageManager();
        // Create the share intent
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Get the resolvers (apps) that can handle the intent
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);

        List<LabeledIntent> intentList = new LinkedList<>();

        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the current resolver
            ResolveInfo ri = resInfo.get(i);

            // Extract the package name
            String packageName = ri.activityInfo.packageName;

            // Matching is by substring, and one resolver may match several media, giving several
            // intents for the same app with different texts.
            for (SocialMedium medium : socialMedia) {
                boolean found = false;
                for (String searchTerm : medium.packagenames) {
                    if(packageName.contains(searchTerm)) {
                        found = true;
                        break;
                    }
                }
                if(found) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    // The explicit component makes each intent open exactly that activity; its
                    // MIME type comes from the medium and may differ from the text/plain used in
                    // the query.
                    intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    intent.setType(medium.type);
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    // The medium's message resource is formatted with the price and the medium's
                    // URL.
                    String msg = context.getString(medium.msg, price, medium.url);
                    CharSequence html = msg;
                    // Media flagged as html get their text converted to styled spans; the others
                    // get the plain string.
                    if (medium.html) {
                        html = Html.fromHtml(msg);
                    }
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, html);
                    // LabeledIntent gives the chooser the app's label and icon for this entry.
                    intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                }
            }
        }

        Intent openInChooser = null;

        int numIntents = intentList.size();
        // Zero intents give null; one is returned directly without a chooser; with three, the
        // third becomes EXTRA_INTENT and the first two become initial intents.
        if(numIntents == 1) {
            openInChooser = intentList.get(0);
        } else if (numIntents > 1) {
            // Create a chooser from the last intent, offering the others as initial intents
            openInChooser = new Intent(Intent.ACTION_CHOOSER);
            openInChooser.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.pt0_tyf_app_chooser_text));

            openInChooser.putExtra(Intent.EXTRA_INTENT, intentList.get(numIntents - 1));

            LabeledIntent[] extraIntents = intentList.subList(0, numIntents - 1).toArray(new LabeledIntent[numIntents - 1]);
            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        }

        return openInChooser;
    }
}
