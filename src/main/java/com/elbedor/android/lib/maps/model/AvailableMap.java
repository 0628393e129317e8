/*
 * Holds one row of the available-maps data read from a Cursor: an id, names in five languages (en,
 * de, fr, es, it), a state and a category, the map ZIP file name with per-language map sizes, and
 * per-language wiki article values and wiki sizes. The constructor copies the columns it uses
 * once. The ...Localized methods ask DeviceHelper for the current UI language on every call and
 * pick the matching field, so their results follow a language change without rebuilding the
 * object. getSizeHelper bundles the localized map and wiki sizes for formatting, and the URL
 * methods append file names to a base address passed through ServerHelper.url. equals, hashCode
 * and toString cover every field.
 */
package com.elbedor.android.lib.maps.model;

import android.database.Cursor;
import android.net.Uri;

import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.maps.AvailableMapsContract;

public class AvailableMap {
    
    private int id;
    private String nameEn;
    private String nameDe;
    private String nameFr;
    private String nameEs;
    private String nameIt;
    
    /**
     * Boxed, unlike categoryId, so a row without a state keeps null here instead of 0.
     */
    private Integer stateId;
    private int categoryId;
    private String downloadZipFilename;
    /**
     * Map sizes per language, read without a null check; getSizeHelper hands the localized one to
     * AvailableMapSizeHelper, which treats it as a byte count.
     */
    private long downloadSizeEn;
    private long downloadSizeDe;
    private long downloadSizeFr;
    private long downloadSizeEs;
    private long downloadSizeIt;
    
    /**
     * Per-language wiki article values; each stays null when its column is null, and
     * getWikiArticleLocalized passes that null on unchanged.
     */
    private Integer wikiArticleEn;
    private Integer wikiArticleDe;
    private Integer wikiArticleFr;
    private Integer wikiArticleEs;
    private Integer wikiArticleIt;
    /**
     * Per-language wiki sizes, boxed so that a null column stays null here;
     * getWikiDownloadSizeLocalized turns a missing value into 0.
     */
    private Long wikiDownloadSizeEn;
    private Long wikiDownloadSizeDe;
    private Long wikiDownloadSizeFr;
    private Long wikiDownloadSizeEs;
    private Long wikiDownloadSizeIt;
    
    /**
     * For working with the downloaded file sizes.
     */
    public static class AvailableMapSizeHelper {
        /**
         * Both sizes are fixed at construction; every getter only reads them, sums them or formats
         * them.
         */
        private long mapSizeByte;
        private long wikiSizeByte;
        
        /**
         * Takes the sizes as given; getSizeHelper passes a wiki size that is already 0 when the
         * localized value is missing.
         */
        public AvailableMapSizeHelper(long mapSize, long wikiSize) {
            this.mapSizeByte = mapSize;
            this.wikiSizeByte = wikiSize;
        }
        
        public long getMapSizeByte() {
            return mapSizeByte;
        }
        
        public long getWikiSizeByte() {
            return wikiSizeByte;
        }
        
        /**
         * Example: a map size of 1000 and a wiki size of 250 give 1250.
         */
        public long getTotalSizeByte() {
            return mapSizeByte + wikiSizeByte;
        }

        public String getMapSizeMB() {
            return StringHelper.formatFileSize(mapSizeByte);
        }
        
        /**
         * Formats the same sum as getTotalSizeByte, so with a wiki size of 0 this yields the same
         * text as getMapSizeMB.
         */
        public String getTotalSizeMB() {
            return StringHelper.formatFileSize(mapSizeByte + wikiSizeByte);
        }
    }
    
    /**
     * Reads the current row by the column indexes in
     * AvailableMapsContract.AvailableMaps.Projection, so the cursor must come from a query with
     * that projection and be positioned on a row. A column checked with isNull leaves its field
     * null when empty. The id, categoryId and the five map sizes are read straight into
     * primitives.
     */
    public AvailableMap(Cursor cursor) {
        // columns 6, 15 and 21 are not read
        id = cursor.getInt(AvailableMapsContract.AvailableMaps.Projection.ID);
        if (!cursor.isNull(AvailableMapsContract.AvailableMaps.Projection.NAME_EN)) nameEn = cursor.getString(AvailableMapsContract.AvailableMaps.Projection.NAME_EN);
        if (!cursor.isNull(AvailableMapsContract.AvailableMaps.Projection.NAME_DE)) nameDe = cursor.getString(AvailableMapsContract.AvailableMaps.Projection.NAME_DE);
        if (!cursor.isNull(AvailableMapsContract.AvailableMaps.Projection.NAME_FR)) nameFr = cursor.getString(AvailableMapsContract.AvailableMaps.Projection.NAME_FR);
        if (!cursor.isNull(AvailableMapsContract.AvailableMaps.Projection.NAME_ES)) nameEs = cursor.getString(AvailableMapsContract.AvailableMaps.Projection.NAME_ES);
        if (!cursor.isNull(AvailableMapsContract.AvailableMaps.Projection.NAME_IT)) nameIt = cursor.getString(AvailableMapsContract.AvailableMaps.Projection.NAME_IT);
        // stateId is set only for a non-null column, so a missing state reads back as null through
        // getStateId.
        if (!cursor.isNull(AvailableMapsContract.AvailableMaps.Projection.STATE_ID)) stateId = cursor.getInt(AvailableMapsContract.AvailableMaps.Projection.STATE_ID);
        categoryId = cursor.getInt(AvailableMapsContract.AvailableMaps.Projection.CATEGORY_ID);
        if (!cursor.isNull(AvailableMapsContract.AvailableMaps.Projection.DOWNLOAD_ZIP_FILENAME)) downloadZipFilename = cursor.getString(AvailableMapsContract.AvailableMaps.Projection.DOWNLOAD_ZIP_FILENAME);
        // No isNull check here: these primitive sizes take whatever getLong returns for the
        // column.
        downloadSizeEn = cursor.getLong(AvailableMapsContract.AvailableMaps.Projection.DOWNLOAD_SIZE_EN);
        downloadSizeDe = cursor.getLong(AvailableMapsContract.AvailableMaps.Projection.DOWNLOAD_SIZE_DE);
        downloadSizeFr = cursor.getLong(AvailableMapsContract.AvailableMaps.Projection.DOWNLOAD_SIZE_FR);
        downloadSizeEs = cursor.getLong(AvailableMapsContract.AvailableMaps.Projection.DOWNLOAD_SIZE_ES);
        downloadSizeIt = cursor.getLong(AvailableMapsContract.AvailableMaps.Projection.DOWNLOAD_SIZE_IT);
        // Each wiki column is checked on its own, so one language can have a value while another
        // stays null.
        if (!cursor.isNull(AvailableMapsContract.AvailableMaps.Projection.WIKI_ARTICLE_EN)) wikiArticleEn = cursor.getInt(AvailableMapsContract.AvailableMaps.Projection.WIKI_ARTICLE_EN);
        if (!cursor.isNull(AvailableMapsContract.AvailableMaps.Projection.WIKI_ARTICLE_DE)) wikiArticleDe = cursor.getInt(AvailableMapsContract.AvailableMaps.Projection.WIKI_ARTICLE_DE);
        if (!cursor.isNull(AvailableMapsContract.AvailableMaps.Projection.WIKI_ARTICLE_FR)) wikiArticleFr = cursor.getInt(AvailableMapsContract.AvailableMaps.Projection.WIKI_ARTICLE_FR);
        if (!cursor.isNull(AvailableMapsContract.AvailableMaps.Projection.WIKI_ARTICLE_ES)) wikiArticleEs = cursor.getInt(AvailableMapsContract.AvailableMaps.Projection.WIKI_ARTICLE_ES);
        if (!cursor.isNull(AvailableMapsContract.AvailableMaps.Projection.WIKI_ARTICLE_IT)) wikiArticleIt = cursor.getInt(AvailableMapsContract.AvailableMaps.Projection.WIKI_ARTICLE_IT);
        if (!cursor.isNull(AvailableMapsContract.AvailableMaps.Projection.WIKI_DOWNLOAD_SIZE_EN)) wikiDownloadSizeEn = cursor.getLong(AvailableMapsContract.AvailableMaps.Projection.WIKI_DOWNLOAD_SIZE_EN);
        if (!cursor.isNull(AvailableMapsContract.AvailableMaps.Projection.WIKI_DOWNLOAD_SIZE_DE)) wikiDownloadSizeDe = cursor.getLong(AvailableMapsContract.AvailableMaps.Projection.WIKI_DOWNLOAD_SIZE_DE);
        if (!cursor.isNull(AvailableMapsContract.AvailableMaps.Projection.WIKI_DOWNLOAD_SIZE_FR)) wikiDownloadSizeFr = cursor.getLong(AvailableMapsContract.AvailableMaps.Projection.WIKI_DOWNLOAD_SIZE_FR);
        if (!cursor.isNull(AvailableMapsContract.AvailableMaps.Projection.WIKI_DOWNLOAD_SIZE_ES)) wikiDownloadSizeEs = cursor.getLong(AvailableMapsContract.AvailableMaps.Projection.WIKI_DOWNLOAD_SIZE_ES);
        if (!cursor.isNull(AvailableMapsContract.AvailableMaps.Projection.WIKI_DOWNLOAD_SIZE_IT)) wikiDownloadSizeIt = cursor.getLong(AvailableMapsContract.AvailableMaps.Projection.WIKI_DOWNLOAD_SIZE_IT);
    }
    
    
    public int getId() {
        return id;
    }
    
    public String getNameEn() {
        return nameEn;
    }
    
    public String getNameDe() {
        return nameDe;
    }
    
    public String getNameFr() {
        return nameFr;
    }
    
    public String getNameIt() {
        return nameIt;
    }

    public String getNameEs() {
        return nameEs;
    }
    
    /**
     * Picks the name for the current UI language code. Example: with UI language "de" and a null
     * nameDe, the switch sets null and the fallback below returns nameEn. With a code outside the
     * five, no case matches and nameEn is returned too. The code must not be null, since a switch
     * on a null String throws NullPointerException.
     */
    public String getNameLocalized() {
        String name = null;
        
        // get the name in the corresponding language
        final String lang = DeviceHelper.getCurrentLanguage().getUiLang();
        switch (lang) {
            case "en": name = nameEn; break;
            case "de": name = nameDe; break;
            case "fr": name = nameFr; break;
            case "es": name = nameEs; break;
            case "it": name = nameIt; break;
        }
        
        // Covers both an unmatched language and a missing localized name; the result is still null
        // when nameEn is null.
        if (name == null) name = nameEn; // fallback
        return name;
    }

    /**
     * Null when the row had no state.
     */
    public Integer getStateId() {
        return stateId;
    }

    public int getCategoryId() {
        return categoryId;
    }
    
    /**
     * Null when its column was null; getMapDownloadUrl appends it as is.
     */
    public String getDownloadZipFilename() {
        return downloadZipFilename;
    }
    
    /**
     * Returns the filename of the Wiki ZIP file for the current UI language.
     */
    public String getWikiZipFilenameLocalized() {
        // Built from the id and the UI language read at call time. Example: id 42 with UI language
        // "it" gives "wikipedia_42_it.zip".
        return "wikipedia" + "_"
                + id + "_"
                + DeviceHelper.getCurrentLanguage().getUiLang() + ".zip";
    }

    /**
     * Uri.Builder.appendPath encodes downloadZipFilename and appends it as a single path segment
     * after the base address returned by ServerHelper.url.
     */
    public String getMapDownloadUrl() {
        return Uri.parse(com.elbedor.android.lib.common.helpers.ServerHelper.url("http://download2.maps.example/v5_android/"))
                .buildUpon().appendPath(downloadZipFilename).build().toString();
    }
    
    /**
     * Returns the full URL to download the Wiki ZIP file for the current UI language.
     */
    public String getWikiDownloadUrlLocalized() {
        // Same construction as getMapDownloadUrl, but with the wiki base address and the name from
        // getWikiZipFilenameLocalized, so the URL also depends on the current UI language.
        return Uri.parse(com.elbedor.android.lib.common.helpers.ServerHelper.url("http://downloadwiki.maps.example/"))
                .buildUpon().appendPath(getWikiZipFilenameLocalized()).build().toString();
    }

    public long getDownloadSizeEn() {
        return downloadSizeEn;
    }

    public long getDownloadSizeDe() {
        return downloadSizeDe;
    }

    public long getDownloadSizeFr() {
        return downloadSizeFr;
    }

    public long getDownloadSizeEs() {
        return downloadSizeEs;
    }

    public long getDownloadSizeIt() {
        return downloadSizeIt;
    }

    /**
     * Returns the map size for the current UI language. For a code outside the five, size keeps
     * its initial 0; there is no English fallback of the kind getNameLocalized has.
     */
    public long getDownloadSizeLocalized() {
        long size = 0;

        // get the size in the corresponding language
        final String lang = DeviceHelper.getCurrentLanguage().getUiLang();
        switch (lang) {
            case "en": size = getDownloadSizeEn(); break;
            case "de": size = getDownloadSizeDe(); break;
            case "fr": size = getDownloadSizeFr(); break;
            case "es": size = getDownloadSizeEs(); break;
            case "it": size = getDownloadSizeIt(); break;
        }

        return size;
    }

    public Integer getWikiArticleEn() {
        return wikiArticleEn;
    }

    public Integer getWikiArticleDe() {
        return wikiArticleDe;
    }

    public Integer getWikiArticleFr() {
        return wikiArticleFr;
    }

    public Integer getWikiArticleEs() {
        return wikiArticleEs;
    }

    public Integer getWikiArticleIt() {
        return wikiArticleIt;
    }

    /**
     * Returns the Wiki article value for the current language set in the app.
     */
    public Integer getWikiArticleLocalized() {
        // Stays null when no case matches or the matching column was null, so callers must handle
        // a null return.
        Integer articleCount = null;
        
        // get the value in the corresponding language
        final String lang = DeviceHelper.getCurrentLanguage().getUiLang();
        switch (lang) {
            case "en": articleCount = getWikiArticleEn(); break;
            case "de": articleCount = getWikiArticleDe(); break;
            case "fr": articleCount = getWikiArticleFr(); break;
            case "es": articleCount = getWikiArticleEs(); break;
            case "it": articleCount = getWikiArticleIt(); break;
        }
        
        return articleCount;
    }

    public Long getWikiDownloadSizeEn() {
        return wikiDownloadSizeEn;
    }

    public Long getWikiDownloadSizeDe() {
        return wikiDownloadSizeDe;
    }

    public Long getWikiDownloadSizeFr() {
        return wikiDownloadSizeFr;
    }

    public Long getWikiDownloadSizeEs() {
        return wikiDownloadSizeEs;
    }

    public Long getWikiDownloadSizeIt() {
        return wikiDownloadSizeIt;
    }

    /**
     * The Long is unboxed only at the end, so a missing column or an unmatched language yields 0
     * instead of null. Example: UI language "fr" with wikiDownloadSizeFr null returns 0.
     */
    public long getWikiDownloadSizeLocalized() {
        Long size = null;

        // get the size in the corresponding language
        final String lang = DeviceHelper.getCurrentLanguage().getUiLang();
        switch (lang) {
            case "en": size = getWikiDownloadSizeEn(); break;
            case "de": size = getWikiDownloadSizeDe(); break;
            case "fr": size = getWikiDownloadSizeFr(); break;
            case "es": size = getWikiDownloadSizeEs(); break;
            case "it": size = getWikiDownloadSizeIt(); break;
        }

        return size != null ? size : 0;
    }

    /**
     * Returns a helper to ease reading file sizes.
     */
    public AvailableMapSizeHelper getSizeHelper() {
        // Both sizes are taken for the same UI language at the moment of the call; the returned
        // helper does not change if the language changes later.
        return new AvailableMapSizeHelper(getDownloadSizeLocalized(), getWikiDownloadSizeLocalized());
    }
    
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;

        if ((object == null) || getClass() != object.getClass())
            return false;

        AvailableMap that = (AvailableMap) object;

        if (id != that.id) return false;
        if (categoryId != that.categoryId) return false;
        if (Float.compare(that.downloadSizeEn, downloadSizeEn) != 0)
            return false;
        if (Float.compare(that.downloadSizeDe, downloadSizeDe) != 0)
            return false;
        if (Float.compare(that.downloadSizeFr, downloadSizeFr) != 0)
            return false;
        if (Float.compare(that.downloadSizeEs, downloadSizeEs) != 0)
            return false;
        if (Float.compare(that.downloadSizeIt, downloadSizeIt) != 0)
            return false;
        if (nameEn != null ? !nameEn.equals(that.nameEn) : that.nameEn != null)
            return false;
        if (nameDe != null ? !nameDe.equals(that.nameDe) : that.nameDe != null)
            return false;
        if (nameFr != null ? !nameFr.equals(that.nameFr) : that.nameFr != null)
            return false;
        if (nameIt != null ? !nameIt.equals(that.nameIt) : that.nameIt != null)
            return false;
        if (nameEs != null ? !nameEs.equals(that.nameEs) : that.nameEs != null)
            return false;
        if (stateId != null ? !stateId.equals(that.stateId)
                : that.stateId != null)
            return false;
        if (downloadZipFilename != null ? !downloadZipFilename.equals(that.downloadZipFilename) : that.downloadZipFilename != null)
            return false;
        if (wikiArticleEn != null ? !wikiArticleEn.equals(that.wikiArticleEn) : that.wikiArticleEn != null) return false;
        if (wikiArticleDe != null ? !wikiArticleDe.equals(that.wikiArticleDe) : that.wikiArticleDe != null) return false;
        if (wikiArticleFr != null ? !wikiArticleFr.equals(that.wikiArticleFr) : that.wikiArticleFr != null) return false;
        if (wikiArticleEs != null ? !wikiArticleEs.equals(that.wikiArticleEs) : that.wikiArticleEs != null) return false;
        if (wikiArticleIt != null ? !wikiArticleIt.equals(that.wikiArticleIt) : that.wikiArticleIt != null) return false;
        if (wikiDownloadSizeEn != null ? !wikiDownloadSizeEn.equals(that.wikiDownloadSizeEn) : that.wikiDownloadSizeEn != null) return false;
        if (wikiDownloadSizeDe != null ? !wikiDownloadSizeDe.equals(that.wikiDownloadSizeDe) : that.wikiDownloadSizeDe != null) return false;
        if (wikiDownloadSizeFr != null ? !wikiDownloadSizeFr.equals(that.wikiDownloadSizeFr) : that.wikiDownloadSizeFr != null) return false;
        if (wikiDownloadSizeEs != null ? !wikiDownloadSizeEs.equals(that.wikiDownloadSizeEs) : that.wikiDownloadSizeEs != null) return false;
        return wikiDownloadSizeIt != null ? wikiDownloadSizeIt.equals(that.wikiDownloadSizeIt) : that.wikiDownloadSizeIt == null;

    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals in a 31-multiplier chain, with a null field
        // contributing 0; int overflow wraps around.
        int result = id;
        result = 31 * result + (nameEn != null ? nameEn.hashCode() : 0);
        result = 31 * result + (nameDe != null ? nameDe.hashCode() : 0);
        result = 31 * result + (nameFr != null ? nameFr.hashCode() : 0);
        result = 31 * result + (nameIt != null ? nameIt.hashCode() : 0);
        result = 31 * result + (nameEs != null ? nameEs.hashCode() : 0);
        result = 31 * result + (stateId != null ? stateId.hashCode() : 0);
        result = 31 * result + categoryId;
        result = 31 * result + (downloadZipFilename != null ? downloadZipFilename.hashCode() : 0);
        result = 31 * result + (downloadSizeEn != +0.0f ? Float.floatToIntBits(downloadSizeEn) : 0);
        result = 31 * result + (downloadSizeDe != +0.0f ? Float.floatToIntBits(downloadSizeDe) : 0);
        result = 31 * result + (downloadSizeFr != +0.0f ? Float.floatToIntBits(downloadSizeFr) : 0);
        result = 31 * result + (downloadSizeEs != +0.0f ? Float.floatToIntBits(downloadSizeEs) : 0);
        result = 31 * result + (downloadSizeIt != +0.0f ? Float.floatToIntBits(downloadSizeIt) : 0);
        result = 31 * result + (wikiArticleEn != null ? wikiArticleEn.hashCode() : 0);
        result = 31 * result + (wikiArticleDe != null ? wikiArticleDe.hashCode() : 0);
        result = 31 * result + (wikiArticleFr != null ? wikiArticleFr.hashCode() : 0);
        result = 31 * result + (wikiArticleEs != null ? wikiArticleEs.hashCode() : 0);
        result = 31 * result + (wikiArticleIt != null ? wikiArticleIt.hashCode() : 0);
        result = 31 * result + (wikiDownloadSizeEn != null ? wikiDownloadSizeEn.hashCode() : 0);
        result = 31 * result + (wikiDownloadSizeDe != null ? wikiDownloadSizeDe.hashCode() : 0);
        result = 31 * result + (wikiDownloadSizeFr != null ? wikiDownloadSizeFr.hashCode() : 0);
        result = 31 * result + (wikiDownloadSizeEs != null ? wikiDownloadSizeEs.hashCode() : 0);
        result = 31 * result + (wikiDownloadSizeIt != null ? wikiDownloadSizeIt.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Lists every field, with string fields in single quotes; a null field prints as null.
        return "AvailableMap{" +
                "id=" + id +
                ", nameEn='" + nameEn + '\'' +
                ", nameDe='" + nameDe + '\'' +
                ", nameFr='" + nameFr + '\'' +
                ", nameIt='" + nameIt + '\'' +
                ", nameEs='" + nameEs + '\'' +
                ", stateId=" + stateId +
                ", categoryId=" + categoryId +
                ", downloadZipFilename='" + downloadZipFilename + '\'' +
                ", downloadSizeEn=" + downloadSizeEn +
                ", downloadSizeDe=" + downloadSizeDe +
                ", downloadSizeFr=" + downloadSizeFr +
                ", downloadSizeEs=" + downloadSizeEs +
                ", downloadSizeIt=" + downloadSizeIt +
                ", wikiArticleEn=" + wikiArticleEn +
                ", wikiArticleDe=" + wikiArticleDe +
                ", wikiArticleFr=" + wikiArticleFr +
                ", wikiArticleEs=" + wikiArticleEs +
                ", wikiArticleIt=" + wikiArticleIt +
                ", wikiDownloadSizeEn=" + wikiDownloadSizeEn +
                ", wikiDownloadSizeDe=" + wikiDownloadSizeDe +
                ", wikiDownloadSizeFr=" + wikiDownloadSizeFr +
                ", wikiDownloadSizeEs=" + wikiDownloadSizeEs +
                ", wikiDownloadSizeIt=" + wikiDownloadSizeIt +
                '}';
    }

}
