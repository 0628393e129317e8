/*
 * Wraps an ordered list of boundaries as a BoundaryHierarchy and builds a short text description
 * from the end of the list. It parcels the list as a count followed by each element, and the
 * parcel constructor reads it back in that same form.
 */
package com.elbedor.android.lib.poi.online;

import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.poi.BoundaryHierarchy;

import java.util.ArrayList;
import java.util.List;

public class OnlineBoundaryHierarchy implements BoundaryHierarchy {

    private List<OnlineBoundary> boundaries;

    public OnlineBoundaryHierarchy(List<OnlineBoundary> boundaries) {
        // Keeps the caller's list itself, so later changes to that list show in this hierarchy.
        this.boundaries = boundaries;
    }

    /**
     * Copies the varargs into a new list sized to their count.
     */
    public OnlineBoundaryHierarchy(OnlineBoundary ... boundaries) {
        this.boundaries = new ArrayList<OnlineBoundary>(boundaries.length);
        for (OnlineBoundary onlineBoundary : boundaries) {
            this.boundaries.add(onlineBoundary);
        }
    }

    private OnlineBoundaryHierarchy(Parcel parcel) {
        // Reads the count that writeToParcel writes first, then reads that many boundaries.
        final int numBoundaries = parcel.readInt();
        boundaries = new ArrayList<>(numBoundaries);
        for (int i = 0; i < numBoundaries; i++) {
            boundaries.add(ParcelHelper.<OnlineBoundary>readParcelableFromParcel(parcel, OnlineBoundary.class.getClassLoader()));
        }
    }

    /**
     * Joins the names of at most the last two boundaries with a localized name, last one first.
     */
    @Override
    public String getBoundaryDescription() {
        // For boundaries [country, region, city] with all names set, the result is "city, region".
        // Null entries and null or empty names are skipped and do not count toward the two. An
        // empty list gives an empty string.
        String name = "";
        int found = 0;
        for (int i = boundaries.size() - 1; i >= 0 && found < 2; --i) {
            final OnlineBoundary b = boundaries.get(i);
            final String part = b != null ? b.getLocalizedName() : null;
            if (part != null && part.length() != 0) {
                if (found == 0) {
                    name = part;
                } else {
                    name += ", " + part;
                }
                ++found;
            }
        }
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(boundaries.size());
        for (OnlineBoundary b : boundaries) {
            ParcelHelper.writeParcelableToParcel(dest, b, flags);
        }
    }

    /**
     * The creator is typed to the interface so callers can unparcel a BoundaryHierarchy, but it
     * always builds this class.
     */
    public static final Parcelable.Creator<BoundaryHierarchy> CREATOR = new Parcelable.Creator<BoundaryHierarchy>() {

        @Override
        public BoundaryHierarchy[] newArray(int size) {
            return new BoundaryHierarchy[size];
        }

        @Override
        public BoundaryHierarchy createFromParcel(Parcel source) {
            return new OnlineBoundaryHierarchy(source);
        }
    };
}
