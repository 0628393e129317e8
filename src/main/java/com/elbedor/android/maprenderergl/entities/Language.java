/*
 * Subclass of the shared Language type, so the renderer gets its own type. getSystemLanguage
 * copies the device's locale and language into it.
 */
package com.elbedor.android.maprenderergl.entities;

import com.elbedor.android.lib.common.helpers.DeviceHelper;

/**
 * Language the renderer labels maps and wiki links in; toString() is the code handed to it.
 */
public class Language extends com.elbedor.android.lib.common.Language {

    /**
     * English with no locale; EN_STR comes from the superclass.
     */
    public static final Language EN = new Language(null, EN_STR);

    public Language(String locale, String lang) {
        super(locale, lang);
    }

    /**
     * The language of the device's current locale.
     */
    public static Language getSystemLanguage() {
        com.elbedor.android.lib.common.Language current = DeviceHelper.getCurrentLanguage();
        return new Language(current.getLocale(), current.getLang());
    }
}
