/*
 * Stateless static formatters. Distance formatting reads the unit setting and the default locale's
 * decimal symbols on every call. The currency helpers fall back to USD or to the raw code instead
 * of throwing, and getPriceLevelLabel builds on them to produce an HTML label.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

/**
 * Distances in the user's units, currencies, phone numbers, weekday labels and price levels.
 */
public class UnitHelper {

    private static final double METERS_PER_MILE = 1609.344;
    private static final double FEET_PER_METER = 3.2808399;
    /** Below this many miles a distance is given in feet. */
    private static final double MILES_SHOWN_AS_FEET = 0.1;
    private static final int PRICE_LEVEL_MAX = 4;

    private UnitHelper() {
    }

    /**
     * A distance in the units of the user's setting (PreferenceHelper.isMetricUnit): metres below
     * 1 km, km with one decimal below 10 km and whole km above; feet below 0.1 mi, miles with one
     * decimal below 10 mi and whole miles above. An unknown (negative or not a number) distance
     * gives "".
     */
    public static String getFormattedDistance(Context ctx, double meters) {
        // Infinity is rejected too, so every non-finite input gives "".
        if (meters < 0 || Double.isNaN(meters) || Double.isInfinite(meters)) {
            return "";
        }
        final boolean metric = PreferenceHelper.getInstance(ctx).isMetricUnit();
        final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        if (metric) {
            // 999.6 m rounds to "1000 m", which is still below the km switch.
            if (meters < 1000) {
                return Math.round(meters) + " m";
            }
            final double km = meters / 1000.0;
            // The pattern picks the decimals: 2345 m gives "2.3 km", 12345 m gives "12 km", and
            // 9960 m gives "10.0 km" because the test uses the unrounded 9.96. The locale symbols
            // set the decimal mark, for example "2,3 km".
            return new DecimalFormat(km < 10 ? "0.0" : "0", symbols).format(km) + " km";
        } else {
            final double miles = meters / METERS_PER_MILE;
            // 0.1 mi is 160.9344 m, so 150 m is shown as 492 ft (150 x 3.2808399 = 492.1).
            if (miles < MILES_SHOWN_AS_FEET) {
                return Math.round(meters * FEET_PER_METER) + " ft";
            }
            // For example, 5000 m is 3.107 mi and is shown as "3.1 mi".
            return new DecimalFormat(miles < 10 ? "0.0" : "0", symbols).format(miles) + " mi";
        }
    }

    /**
     * The currency of the locale's country, USD when the locale names no (known) country.
     */
    public static String getCurrencyCode(Locale locale) {
        try {
            // Currency.getInstance(Locale) throws for a locale without a valid country and returns
            // null for a country with no currency; both cases end in USD.
            final Currency currency = Currency.getInstance(locale);
            if (currency != null) {
                return currency.getCurrencyCode();
            }
        } catch (IllegalArgumentException e) {
            // no country in the locale
        }
        return "USD";
    }

    /**
     * The symbol of the currency as written in the user's locale (e.g. "€"; "US$" for USD outside
     * the US), the code itself when the code is unknown.
     */
    public static String getCurrencySymbol(String currencyCode) {
        try {
            // A null code throws NullPointerException and an unknown code throws
            // IllegalArgumentException; both end in the fallback below.
            return Currency.getInstance(currencyCode).getSymbol(Locale.getDefault());
        } catch (IllegalArgumentException | NullPointerException e) {
            return currencyCode != null ? currencyCode : "";
        }
    }

    public static String getUSDCurrencySymbol() {
        // The symbol as written in the US locale, "$".
        return Currency.getInstance("USD").getSymbol(Locale.US);
    }

    /**
     * The phone number formatted by the conventions of the place's country; the number as given
     * when it cannot be formatted.
     */
    public static String formattedPhoneNumber(String phone, String countryCode) {
        if (phone == null || countryCode == null) {
            return phone;
        }
        // Upper-casing with Locale.US keeps the country code independent of the device language,
        // since a Turkish locale would change the case of "i".
        final String formatted = PhoneNumberUtils.formatNumber(phone, countryCode.toUpperCase(Locale.US));
        return formatted != null ? formatted : phone;
    }

    /**
     * The weekday's name in the user's language, 1 = Monday ... 7 = Sunday, for the row that shows
     * up to maxSlots opening times of that day beside it (the name itself is one line whatever
     * maxSlots is).
     */
    public static String formattedOpeningHoursDay(int day, int maxSlots) {
        // Only the weekday field of the current date is changed. Day 1 gives 1 % 7 + 1 = 2
        // (Monday) and day 7 gives 0 + 1 = 1 (Sunday).
        final Calendar calendar = Calendar.getInstance();
        // Calendar counts SUNDAY = 1 ... SATURDAY = 7
        calendar.set(Calendar.DAY_OF_WEEK, day % 7 + 1);
        // The full weekday name in the default locale, for example "Monday" in English.
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    /**
     * A price level 1..4 as four currency symbols, the unreached ones in light grey (HTML), like
     * the POI screens; "" for levels out of range.
     */
    public static String getPriceLevelLabel(int priceLevel) {
        if (priceLevel < 1 || priceLevel > PRICE_LEVEL_MAX) {
            return "";
        }
        // The symbol of the currency of the default locale's country.
        String currency = getCurrencySymbol(getCurrencyCode(Locale.getDefault()));
        // multi-character symbols would make the label too wide
        if (currency.length() > 1) {
            // Falls back to the US-locale dollar sign, "$".
            currency = getUSDCurrencySymbol();
        }
        final StringBuilder label = new StringBuilder();
        for (int i = 0; i < priceLevel; i++) {
            label.append(currency);
        }
        // For example, level 2 gives two symbols followed by a grey font tag around the other two,
        // while level 4 gets no font tag at all.
        if (priceLevel < PRICE_LEVEL_MAX) {
            label.append("<font color=#EAEAEA>");
            for (int i = priceLevel; i < PRICE_LEVEL_MAX; i++) {
                label.append(currency);
            }
            label.append("</font>");
        }
        return label.toString();
    }
}
