/*
 * Country model built from one row of a countries cursor: names in five languages, an optional ISO
 * code, an optional address layout, a rendering flag and one or two continent numbers. The
 * constructor copies each nullable column only when it isn't SQL NULL and leaves the field null
 * otherwise. The getters then apply fallbacks: getNameLocalized chooses a name by the device UI
 * language, and the address getters substitute the AddressFormat defaults. The nested
 * AddressFormat pairs a regex with a position and builds a street label whose word order depends
 * on that position.
 */
package com.elbedor.android.lib.maps.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.maps.AvailableMapsContract;

public class Country {

    private int id;
    private String nameEn;
    private String nameDe;
    private String nameFr;
    private String nameEs;
    private String nameIt;
    @Nullable private String isoCode;

    /**
     * Both stay null when the row has no value. The getters replace null with the AddressFormat
     * defaults, while equals, hashCode and toString see the raw null.
     */
    @Nullable private String addressFormat;
    @Nullable private Integer addressPosition;

    /**
     * True only when the stored integer is exactly 1; 0, 2 or any other value gives false.
     */
    private boolean languageRenderingStyleBoth;
    private int continent1;
    /**
     * Null when the row has no second value, unlike continent1, which is read with no NULL check.
     */
    @Nullable private Integer continent2;

    /**
     * Reads the row the cursor currently points at, using the column indexes in
     * AvailableMapsContract.Countries.Projection, so the query must use that projection and the
     * cursor must sit on a row. The id, the rendering flag and continent1 are read without a NULL
     * check.
     */
    public Country (final Cursor cursor) {
        id = cursor.getInt(AvailableMapsContract.Countries.Projection.ID);
        if (!cursor.isNull(AvailableMapsContract.Countries.Projection.NAME_EN)) {
            nameEn = cursor.getString(AvailableMapsContract.Countries.Projection.NAME_EN);
        }
        if (!cursor.isNull(AvailableMapsContract.Countries.Projection.NAME_DE)) {
            nameDe = cursor.getString(AvailableMapsContract.Countries.Projection.NAME_DE);
        }
        if (!cursor.isNull(AvailableMapsContract.Countries.Projection.NAME_FR)) {
            nameFr = cursor.getString(AvailableMapsContract.Countries.Projection.NAME_FR);
        }
        if (!cursor.isNull(AvailableMapsContract.Countries.Projection.NAME_ES)) {
            nameEs = cursor.getString(AvailableMapsContract.Countries.Projection.NAME_ES);
        }
        if (!cursor.isNull(AvailableMapsContract.Countries.Projection.NAME_IT)) {
            nameIt = cursor.getString(AvailableMapsContract.Countries.Projection.NAME_IT);
        }
        if (!cursor.isNull(AvailableMapsContract.Countries.Projection.ISO_CODE)) {
            isoCode = cursor.getString(AvailableMapsContract.Countries.Projection.ISO_CODE);
        }
        if (!cursor.isNull(AvailableMapsContract.Countries.Projection.ADDRESS_FORMAT)) {
            addressFormat = cursor.getString(AvailableMapsContract.Countries.Projection.ADDRESS_FORMAT);
        }
        if (!cursor.isNull(AvailableMapsContract.Countries.Projection.ADDRESS_POSITION)) {
            addressPosition = cursor.getInt(AvailableMapsContract.Countries.Projection.ADDRESS_POSITION);
        }
        languageRenderingStyleBoth = cursor.getInt(AvailableMapsContract.Countries.Projection.LANGUAGE_RENDERING_STYLE_BOTH) == 1;
        continent1 = cursor.getInt(AvailableMapsContract.Countries.Projection.CONTINENT1);
        if (!cursor.isNull(AvailableMapsContract.Countries.Projection.CONTINENT2)) {
            continent2 = cursor.getInt(AvailableMapsContract.Countries.Projection.CONTINENT2);
        }
    }

    /**
     * @return the ID of the country.
     */
    public int getId () {
        return this.id;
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
     * Picks the name for the UI language reported by DeviceHelper: "fr" returns nameFr, while "ja"
     * or any code other than the five listed matches no case. When no case matches, or the matched
     * name is null, it falls back to nameEn, so a German device showing a country with no German
     * name gets the English one. The result is null only when nameEn is null as well.
     */
    public String getNameLocalized() {
        String ret = null;
        switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
            case "en":
                ret = this.nameEn;
                break;
            case "de":
                ret = this.nameDe;
                break;
            case "fr":
                ret = this.nameFr;
                break;
            case "es":
                ret = this.nameEs;
                break;
            case "it":
                ret = this.nameIt;
                break;
        }
        if (ret == null) {
            ret = this.nameEn;
        }
        return ret;
    }

    @Nullable
    public String getIsoCode () {
        return isoCode;
    }

    /**
     * Never null: a country with no stored format gets defaultAddressRegex.
     */
    @NonNull
    public String getAddressFormat () {
        return addressFormat != null ? addressFormat : AddressFormat.defaultAddressRegex;
    }

    /**
     * Defaults to 2 when unset, which makes createLabel put the street before the house number.
     */
    public int getAddressPosition () {
        return addressPosition != null ? addressPosition : AddressFormat.defaultAddressPosition;
    }

    /**
     * Builds a new AddressFormat on every call from the defaulted values, so a country without
     * stored address data gets the same field values as defaultAddressFormat but not that
     * instance.
     */
    @NonNull
    public AddressFormat getAddressFormatObject () {
        return new AddressFormat(getAddressFormat(), getAddressPosition());
    }

    public boolean isLanguageRenderingStyleBoth () {
        return languageRenderingStyleBoth;
    }

    public int getContinent1 () {
        return continent1;
    }

    @Nullable
    public Integer getContinent2 () {
        return continent2;
    }

    /**
     * Compares every field, including the raw nullable ones. Two countries with the same id but a
     * different name are unequal, and so are one with a null addressFormat and one storing the
     * default regex explicitly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Country country = (Country) o;

        if (id != country.id) return false;
        if (languageRenderingStyleBoth != country.languageRenderingStyleBoth) return false;
        if (continent1 != country.continent1) return false;
        if (nameEn != null ? !nameEn.equals(country.nameEn) : country.nameEn != null) return false;
        if (nameDe != null ? !nameDe.equals(country.nameDe) : country.nameDe != null) return false;
        if (nameFr != null ? !nameFr.equals(country.nameFr) : country.nameFr != null) return false;
        if (nameIt != null ? !nameIt.equals(country.nameIt) : country.nameIt != null) return false;
        if (nameEs != null ? !nameEs.equals(country.nameEs) : country.nameEs != null) return false;
        if (isoCode != null ? !isoCode.equals(country.isoCode) : country.isoCode != null)
            return false;
        if (addressFormat != null ?
                !addressFormat.equals(country.addressFormat) :
                country.addressFormat != null) return false;
        if (addressPosition != null ?
                !addressPosition.equals(country.addressPosition) :
                country.addressPosition != null) return false;
        return continent2 != null ?
                continent2.equals(country.continent2) :
                country.continent2 == null;

    }

    /**
     * Combines the same fields as equals, multiplying the running value by 31 at each step and
     * using 0 for a null field, so equal countries get equal hashes; int overflow wraps around.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (nameEn != null ? nameEn.hashCode() : 0);
        result = 31 * result + (nameDe != null ? nameDe.hashCode() : 0);
        result = 31 * result + (nameFr != null ? nameFr.hashCode() : 0);
        result = 31 * result + (nameIt != null ? nameIt.hashCode() : 0);
        result = 31 * result + (nameEs != null ? nameEs.hashCode() : 0);
        result = 31 * result + (isoCode != null ? isoCode.hashCode() : 0);
        result = 31 * result + (addressFormat != null ? addressFormat.hashCode() : 0);
        result = 31 * result + (addressPosition != null ? addressPosition.hashCode() : 0);
        result = 31 * result + (languageRenderingStyleBoth ? 1 : 0);
        result = 31 * result + continent1;
        result = 31 * result + (continent2 != null ? continent2.hashCode() : 0);
        return result;
    }

    @Override
    public String toString () {
        // Prints the raw fields, so unset address values show as null rather than the defaults.
        return "Country{" +
                "id=" + id +
                ", nameEn='" + nameEn + '\'' +
                ", nameDe='" + nameDe + '\'' +
                ", nameFr='" + nameFr + '\'' +
                ", nameIt='" + nameIt + '\'' +
                ", nameEs='" + nameEs + '\'' +
                ", isoCode='" + isoCode + '\'' +
                ", addressFormat='" + addressFormat + '\'' +
                ", addressPosition=" + addressPosition +
                ", languageRenderingStyleBoth=" + languageRenderingStyleBoth +
                ", continent1=" + continent1 +
                ", continent2=" + continent2 +
                '}';
    }

    /**
     * Pairs a street-address regex with a position number. Here only whether the position equals 2
     * affects createLabel, and the regex is only stored and printed.
     */
    public static class AddressFormat {

        public static final int defaultAddressPosition = 2;
        /**
         * One or more characters, whitespace, then digits, so "Main Street 12" gives the groups
         * "Main Street" and "12".
         */
        public static final String defaultAddressRegex = "(.+)\\s+(\\d+)";
        public static final AddressFormat defaultAddressFormat = new AddressFormat(
                defaultAddressRegex,
                defaultAddressPosition
        );

        public final String addressRegex;
        public final int addressPosition;

        public AddressFormat (final String addressRegex, final int addressPosition) {
            this.addressRegex = addressRegex;
            this.addressPosition = addressPosition;
        }

        /**
         * Joins the two parts with one space. Position 2 gives streetName then houseNumber, e.g.
         * "Main Street 12", and any other position, such as 1, gives "12 Main Street". A null
         * argument is concatenated as the text "null".
         */
        public String createLabel (final String houseNumber, final String streetName) {

            final String label;

            if (addressPosition == 2) {
                label = streetName + " " + houseNumber;
            } else {
                label = houseNumber + " " + streetName;
            }

            return label;
        }

        @Override
        public String toString () {
            // Shows the position, then the regex, e.g. "[2],[(.+)\s+(\d+)]" for the default.
            return "[" + addressPosition + "],[" + addressRegex + "]";
        }

    }

}
