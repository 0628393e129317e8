/*
 * Holds a language code, an optional locale and the code used for the user interface, which falls
 * back to English for any language without its own UI.
 */
package com.elbedor.android.lib.common;

public class Language {

    private final String locale;
    private final String lang;
    private final String uiLang;

    public static final String EN_STR = "en";
    public static final String DE_STR = "de";
    public static final String FR_STR = "fr";
    public static final String IT_STR = "it";
    public static final String ES_STR = "es";

    /**
     * The shared constants carry no locale, so getLocale returns null for them.
     */
    public static final Language EN = new Language(null, EN_STR);
    public static final Language DE = new Language(null, DE_STR);
    public static final Language FR = new Language(null, FR_STR);
    public static final Language IT = new Language(null, IT_STR);
    public static final Language ES = new Language(null, ES_STR);

    /**
     * A null lang throws NullPointerException, because a switch on a null String does. Any code
     * other than de, es, fr or it gets "en" as its UI language, so "pt" gives lang "pt" and uiLang
     * "en".
     */
    public Language(String locale, String lang) {
        this.locale = locale;
        this.lang = lang;

        switch (lang) {
            case DE_STR:
            case ES_STR:
            case FR_STR:
            case IT_STR:
                uiLang = lang;
                break;

            case EN_STR:
            default:
                uiLang = EN_STR;
                break;
        }
    }

    public String getLocale() {
        return locale;
    }

    public String getLang() {
        return lang;
    }

    public String getUiLang() {
        return uiLang;
    }

    @Deprecated
    @Override
    public String toString() {
        // Returns the raw language code, not the UI language, so "pt" prints "pt".
        return getLang();
    }
}
