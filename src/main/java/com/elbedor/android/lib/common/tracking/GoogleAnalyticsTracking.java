/*
 * Wraps one static Google Analytics Tracker behind static methods that build hits and hand them to
 * it: screen views, events, exceptions, and a transaction plus item pair for a purchase. init must
 * run first, because until it sets the tracker every hit and field is silently dropped. A nested
 * parser condenses an exception into one description string by walking to the root cause and
 * trimming leading frames from outside the app's packages.
 */
package com.elbedor.android.lib.common.tracking;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;

import java.util.Map;

public class GoogleAnalyticsTracking {

    private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";

    //---------- static assistants ----------
    private static Tracker tracker = null;

    public static void init(Context context) {
        final GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        tracker = analytics.newTracker("UA-00000000-0");

        final Resources resources = context.getResources();
        // The dry-run flag comes from a boolean resource; while it is on, the analytics library
        // does not dispatch hits.
        analytics.setDryRun(resources.getBoolean(R.bool.ga_isDryRun));
    }

    /**
     * A field set here stays on the tracker and applies to every later hit.
     */
    public synchronized static void set(String field, String value) {
        if (tracker != null) {
            tracker.set(field, value);
        }
    }

    /**
     * Every hit-building method ends here, and the null check drops hits made before init.
     */
    private synchronized static void send(Map<String, String> args) {
        if (tracker != null) {
            tracker.send(args);
        }
    }

    public static void screenView(String screenName) {
        screenView(screenName, null);
    }

    public synchronized static void screenView(String screenName, Uri uri) {
        if (tracker != null) {
            // The screen name is stored on the tracker, so later events and other hits also carry
            // it.
            tracker.setScreenName(screenName);
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
            if (uri != null) {
                Logger.d("extracting campaign from uri: " + uri.toString());
                // A utm_source parameter means the URI holds campaign parameters, so the library
                // parses the full URL; otherwise the authority becomes a referral source, e.g.
                // authority X without utm_source gives &cm=referral and &cs=X.
                if (uri.getQueryParameter(CAMPAIGN_SOURCE_PARAM) != null) {
                    builder.setCampaignParamsFromUrl(uri.toString());
                } else if (uri.getAuthority() != null) {
                    builder.set("&cm", "referral");
                    builder.set("&cs", uri.getAuthority());
                }
            }
            // With a null uri, or one with neither utm_source nor authority, a plain screen view
            // is sent.
            send(builder.build());
        }
    }

    /**
     * exposes tracker.send("eventCategory", "eventAction", "eventLabel", eventValue);
     */
    public static void event(String category, String action, String label, long value) {
        send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    public static void exception(Throwable exception, boolean fatal) {
        final ElbedorExceptionParser parser = new ElbedorExceptionParser();
        // The description uses the calling thread's name, not necessarily the thread that threw.
        final String exDescription = parser.getDescription(Thread.currentThread().getName(), exception);
        exception(exDescription, fatal);
    }

    public static void exception(String description, boolean fatal) {
        send(new HitBuilders.ExceptionBuilder()
                .setDescription(description)
                .setFatal(fatal)
                .build());
    }

    private static void transaction(String transactionId, String affiliation, double revenue, double tax, double shipping, String currencyCode) {
        send(new HitBuilders.TransactionBuilder()
                .setTransactionId(transactionId)
                .setAffiliation(affiliation)
                .setRevenue(revenue)
                .setTax(tax)
                .setShipping(shipping)
                .setCurrencyCode(currencyCode)
                .build());
    }

    private static void item(String transactionId, String name, String sku, String category, double price, long quantity, String currencyCode) {
        send(new HitBuilders.ItemBuilder()
                .setTransactionId(transactionId)
                .setName(name)
                .setSku(sku)
                .setCategory(category)
                .setPrice(price)
                .setQuantity(quantity)
                .setCurrencyCode(currencyCode)
                .build());
    }

    /**
     * A combination of transaction and one item at a time.
     */
    public static void simplePurchase(String transactionId, String transactionAffiliation,
                                      String itemName, String itemSku, String itemCategory,
                                      double itemPrice, long itemQuantity, double taxFactor,
                                      double shipping, String currencyCode) {


        // Tax is charged on revenue including shipping: price 10.0, quantity 2 and shipping 5.0
        // give revenue 25.0; a taxFactor of 0.2 then gives tax 5.0.
        final double totalRevenue = itemPrice * itemQuantity + shipping;
        final double tax = totalRevenue * taxFactor;

        // The transaction and its single item are sent as two hits that are linked by the same
        // transactionId.
        transaction(transactionId, transactionAffiliation, totalRevenue, tax, shipping, currencyCode);
        item(transactionId, itemName, itemSku, itemCategory, itemPrice, itemQuantity, currencyCode);
    }

    private static class ElbedorExceptionParser implements ExceptionParser {

        @Override
        public String getDescription(String threadName, Throwable t) {
            String ret = "";
            if (t != null) {
                // Following the cause chain means only the deepest cause is described.
                while (t.getCause() != null) {
                    t = t.getCause();
                }
                final StackTraceElement[] ste = t.getStackTrace();
                // A root cause with no frames yields an empty description, not even its class
                // name.
                if (ste.length < 1) {
                    return ret;
                }
                int start = 0;
                // Skips leading framework frames up to the first frame whose class name contains
                // "elbedor"; if none matches, every frame is kept.
                while (start < ste.length && !ste[start].getClassName().contains("elbedor")) {
                    start++;
                }
                if (start == ste.length) {
                    start = 0; // fallback to whole stacktrace
                }
                // The header has the form SimpleName[message]{thread}, and the message may print
                // as null.
                ret = t.getClass().getSimpleName() + "[" + t.getLocalizedMessage() + "]" + "{" + threadName + "}";
                for (int i = start; i < ste.length; i++) {
                    // Each frame is appended as (class:method|file:line), with the
                    // "com.elbedor.android." prefix shortened, e.g. com.elbedor.android.lib.Foo
                    // becomes ...lib.Foo.
                    ret += "(" + ste[i].getClassName().replaceAll("com\\.elbedor\\.android\\.", "...") + ":" + ste[i].getMethodName() + "|" + ste[i].getFileName() + ":" + ste[i].getLineNumber() + ")";
                }
            }
            // A null throwable also yields the empty string.
            return ret;
        }
    }
}
