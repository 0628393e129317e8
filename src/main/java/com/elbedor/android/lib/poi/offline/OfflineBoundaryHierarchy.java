/*
 * Builds a short area text for a place from an offline boundary record. The constructor copies
 * eleven boundary names, a fallback text and a map id. getBoundaryDescription prefers the
 * downloaded map's localized name when the boundary id is 0; otherwise it joins the two
 * highest-index non-empty names, and failing that it uses the fallback. The object travels through
 * a Parcel, so the writer and the private Parcel constructor must handle fields in one fixed
 * order.
 */
package com.elbedor.android.lib.poi.offline;

import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.BoundaryHierarchy;
import com.elbedor.android.lib.poi.entities.offlinealgolia.BoundaryIndexable;

public class OfflineBoundaryHierarchy implements BoundaryHierarchy {

    /**
     * Index 0 holds boundary_1 and index 10 holds boundary_11; both parcel loops rely on this
     * count.
     */
    private static final int NUM_BOUNDARIES = 11;

    private int boundary_id;
    private String[] boundaryNames = new String[NUM_BOUNDARIES];
    private String boundary_empty;
    private int mapId;

    public OfflineBoundaryHierarchy(BoundaryIndexable boundaryIndexable, int mapId) {
        this.boundary_id = boundaryIndexable.getBoundary_id();

        this.boundaryNames[0] = boundaryIndexable.getBoundary_1();
        this.boundaryNames[1] = boundaryIndexable.getBoundary_2();
        this.boundaryNames[2] = boundaryIndexable.getBoundary_3();
        this.boundaryNames[3] = boundaryIndexable.getBoundary_4();
        this.boundaryNames[4] = boundaryIndexable.getBoundary_5();
        this.boundaryNames[5] = boundaryIndexable.getBoundary_6();
        this.boundaryNames[6] = boundaryIndexable.getBoundary_7();
        this.boundaryNames[7] = boundaryIndexable.getBoundary_8();
        this.boundaryNames[8] = boundaryIndexable.getBoundary_9();
        this.boundaryNames[9] = boundaryIndexable.getBoundary_10();
        this.boundaryNames[10] = boundaryIndexable.getBoundary_11();

        this.boundary_empty = boundaryIndexable.getBoundary_empty();

        this.mapId = mapId;
    }

    @Override
    public String getBoundaryDescription() {
        String description = "";

        // If MapManager has no renderable map for mapId, the method does not return here and falls
        // through to the name scan.
        if (this.boundary_id == 0) {
            DownloadedMap downloadedMap = MapManager.getInstance().getRenderableDownloadedMap(this.mapId);
            if (downloadedMap != null) {
                return downloadedMap.getNameLocalized();
            }
        }
        // Joins up to two of the most specific non-empty boundary names.
        int found = 0;
        // Walks from index 10 down to 0. With non-empty names only at indices 2, 7 and 9, it gives
        // "name9, name7" and stops before index 2.
        for (int i = NUM_BOUNDARIES - 1; i >= 0; i--) {
            String boundaryName = this.boundaryNames[i];
            if (boundaryName != null && boundaryName.length() != 0) {
                if (found == 0) {
                    description = boundaryName;
                } else {
                    description += ", " + boundaryName;
                }
                found++;
            }
            if (found >= 2) {
                break;
            }
        }
        // The fallback may itself be null, in which case the method returns null rather than "".
        if (found == 0) {
            description = this.boundary_empty;
        }
        return description;
    }

    /**
     * Must read in exactly the order writeToParcel writes: id, eleven names, fallback, map id. Any
     * mismatch shifts every later value.
     */
    private OfflineBoundaryHierarchy(Parcel parcel) {
        this.boundary_id = parcel.readInt();
        for (int i = 0; i < NUM_BOUNDARIES; ++i) {
            this.boundaryNames[i] = ParcelHelper.readStringFromParcel(parcel);
        }
        this.boundary_empty = ParcelHelper.readStringFromParcel(parcel);
        this.mapId = parcel.readInt();
    }

    /**
     * Typed on the interface, so readers that expect a BoundaryHierarchy get an
     * OfflineBoundaryHierarchy back.
     */
    public static final Parcelable.Creator<BoundaryHierarchy> CREATOR = new Parcelable.Creator<BoundaryHierarchy>() {
        @Override
        public BoundaryHierarchy createFromParcel(Parcel source) {
            return new OfflineBoundaryHierarchy(source);
        }

        @Override
        public BoundaryHierarchy[] newArray(int size) {
            return new BoundaryHierarchy[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.boundary_id);
        // Names go through ParcelHelper, which pairs with readStringFromParcel in the Parcel
        // constructor.
        for (int i = 0; i < NUM_BOUNDARIES; ++i) {
            ParcelHelper.writeStringToParcel(dest, this.boundaryNames[i]);
        }
        ParcelHelper.writeStringToParcel(dest, this.boundary_empty);
        dest.writeInt(this.mapId);
    }
}
