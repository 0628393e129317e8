/*
 * Holds one boundary read through Gson: an id, an optional level, a default name and names in five
 * languages. It is passed between components as a Parcelable. The parcel constructor reads fields
 * in exactly the order writeToParcel writes them, so the two must change together.
 * getLocalizedName picks the name for the current UI language and keeps it.
 */
package com.elbedor.android.lib.poi.online;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.ParcelHelper;

public class OnlineBoundary implements Parcelable {

    @Expose
    private int boundary_id;

    @Expose
    private Integer level;

    @Expose
    private String name;

    @Expose
    private String name_en;

    @Expose
    private String name_de;

    @Expose
    private String name_fr;

    @Expose
    private String name_es;

    @Expose
    private String name_it;

    /**
     * localizedName has no Expose mark and is not written to the parcel, so it is worked out again
     * after unparcelling.
     */
    private String localizedName = null;

    /**
     * Reached only through CREATOR within this code.
     */
    private OnlineBoundary(Parcel parcel) {
        boundary_id = parcel.readInt();
        // level is a nullable Integer, so it is read through the helper rather than with readInt.
        level = ParcelHelper.readIntFromParcel(parcel);
        name = ParcelHelper.readStringFromParcel(parcel);
        name_en = ParcelHelper.readStringFromParcel(parcel);
        name_de = ParcelHelper.readStringFromParcel(parcel);
        name_fr = ParcelHelper.readStringFromParcel(parcel);
        name_es = ParcelHelper.readStringFromParcel(parcel);
        name_it = ParcelHelper.readStringFromParcel(parcel);
    }

    public int getBoundary_id() {
        return boundary_id;
    }

    public Integer getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public String getName_en() {
        return name_en;
    }

    public String getName_de() {
        return name_de;
    }

    public String getName_fr() {
        return name_fr;
    }

    public String getName_es() {
        return name_es;
    }

    public String getName_it() {
        return name_it;
    }

    public String getLocalizedName() {
        // Picks the field that matches the UI language code. A language outside the five cases, or
        // a null field for a matching language, falls back to name, while an empty candidate
        // string is kept as it is. The choice is stored, so the language is read only while
        // localizedName is null. If name is also null, the lookup runs again on the next call.
        if (localizedName == null) {
            String localizedCandidate = null;
            switch (DeviceHelper.getCurrentUILanguageConstant().getUiLang()) {
                case "en":
                    localizedCandidate = name_en;
                    break;
                case "de":
                    localizedCandidate = name_de;
                    break;
                case "fr":
                    localizedCandidate = name_fr;
                    break;
                case "es":
                    localizedCandidate = name_es;
                    break;
                case "it":
                    localizedCandidate = name_it;
                    break;
            }
            if (localizedCandidate != null) {
                localizedName = localizedCandidate;
            } else {
                localizedName = name;
            }
        }
        return localizedName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in the parcel constructor.
        dest.writeInt(boundary_id);
        ParcelHelper.writeIntToParcel(dest, level);
        ParcelHelper.writeStringToParcel(dest, name);
        ParcelHelper.writeStringToParcel(dest, name_en);
        ParcelHelper.writeStringToParcel(dest, name_de);
        ParcelHelper.writeStringToParcel(dest, name_fr);
        ParcelHelper.writeStringToParcel(dest, name_es);
        ParcelHelper.writeStringToParcel(dest, name_it);
    }

    public static final Parcelable.Creator<OnlineBoundary> CREATOR = new Parcelable.Creator<OnlineBoundary>() {

        @Override
        public OnlineBoundary[] newArray(int size) {
            return new OnlineBoundary[size];
        }

        @Override
        public OnlineBoundary createFromParcel(Parcel source) {
            return new OnlineBoundary(source);
        }
    };
}
