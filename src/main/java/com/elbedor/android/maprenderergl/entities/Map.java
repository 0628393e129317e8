/*
 * Immutable bundle passed to the renderer. Every field is final and set once in the constructor,
 * and the nested LanguageStyle and Style types hold the label mode and the stylesheet details.
 */
package com.elbedor.android.maprenderergl.entities;

import java.io.File;

/**
 * A map file handed to the renderer, with the label style and the stylesheet it was made for.
 */
public class Map {

    /**
     * How names are labelled: in the local language only, or in the local and the user's language.
     */
    public enum LanguageStyle {
        /**
         * The int codes are stored explicitly, so getStyle keeps returning 0 and 1 even if the
         * constants are reordered, unlike ordinal().
         */
        LOCAL(0),
        BOTH(1);

        private final int style;

        LanguageStyle(int style) {
            this.style = style;
        }

        public int getStyle() {
            return style;
        }
    }

    /**
     * The stylesheet the map file was built for.
     */
    public static class Style {

        private final String name;
        /**
         * Stored as given; this class sets no unit for it.
         */
        private final long createdAt;

        public Style(String name, long createdAt) {
            this.name = name;
            this.createdAt = createdAt;
        }

        public String getName() {
            return name;
        }

        public long getCreatedAt() {
            return createdAt;
        }
    }

    private final int mapID;
    private final File ulmbin;
    private final LanguageStyle languageStyle;
    private final Style style;

    /**
     * No argument is checked, so a null file or style is kept and returned by its getter.
     */
    public Map(int mapID, File ulmbin, LanguageStyle languageStyle, Style style) {
        this.mapID = mapID;
        this.ulmbin = ulmbin;
        this.languageStyle = languageStyle;
        this.style = style;
    }

    public int getMapID() {
        return mapID;
    }

    public File getUlmbin() {
        return ulmbin;
    }

    public LanguageStyle getLanguageStyle() {
        return languageStyle;
    }

    public Style getStyle() {
        return style;
    }
}
