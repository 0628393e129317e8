/*
 * Base search task that is also its own result, holding the query, a content resolver, one page of
 * places and a last-page flag. call() tries an OnlineSearchCallable first and falls back to an
 * OfflineSearchCallable on any exception. Only the query and the flag survive parcelling, so
 * restoreResults rebuilds the places by rerunning pages from 0 up to the page recorded in the
 * query. The paging and mode methods are meant for subclasses and throw on this base class.
 */
package com.elbedor.android.lib.common.search.callables;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SearchCallable implements Callable<ElbedorSearchResult>, ElbedorSearchResult  {
    public static final Parcelable.Creator<SearchCallable> CREATOR = new Parcelable.Creator<SearchCallable>() {
        @Override
        public SearchCallable createFromParcel(Parcel in) {
            return new SearchCallable(in);
        }

        @Override
        public SearchCallable[] newArray(int size) {
            return new SearchCallable[size];
        }
    };

    /**
     * Null until a call() fills it; never written to a parcel.
     */
    List<Place> results;

    boolean isLastPage;

    ElbedorSearchQuery query;

    ContentResolver cr;

    /**
     * Must read in the same order writeToParcel writes: the flag as an int, then the query; the
     * resolver is taken from the application.
     */
    SearchCallable(Parcel parcel) {
        isLastPage = parcel.readInt()==1;
        query = (ElbedorSearchQuery) ParcelHelper.readParcelableFromParcel(parcel, ElbedorSearchQuery.class.getClassLoader());
        cr = CityMaps2GoApplication.get().getContentResolver();
    }
    public SearchCallable(ElbedorSearchQuery query, ContentResolver cr) {
        this.query = query;
        this.cr = cr;
    }

    @Override
    public ElbedorSearchQuery getSearchQuery() {
        return this.query;
    }

    @Override
    public List<Place> getSearchResults() {
        return results;
    }

    @Override
    public boolean isLastPage() {
        return this.isLastPage;
    }

    @Override
    public SearchCallable getNextSearchCallable() {
        throw new RuntimeException("getNextSearchCallable is not valid for a generic SearchCallable");
    }

    @Override
    public boolean isOnlineSearch() {
        throw new RuntimeException("isOnlineSearch is not valid for a generic SearchCallable");
    }

    @Override
    @NonNull
    public List<Place> restoreResults() throws Exception {
        // Only subclasses can restore, because the loop depends on getNextSearchCallable, which
        // throws here.
        if (this.getClass().equals(SearchCallable.class)) {
            throw new RuntimeException("restoreResults is not valid for a generic SearchCallable");
        }

        // With a stored page offset of 3, pages 0 to 3 are run, which takes four calls; without an
        // offset only page 0 runs.
        int mostRecentPage = 0;
        if (null != this.query.getPageOffset()) {
            mostRecentPage = this.query.getPageOffset().intValue();
        }

        List<Place> allResults = new ArrayList<>();

        // Resets this callable's own query so the first call starts at page 0.
        this.query.setPageOffset(0);

        SearchCallable currentCallable = this;
        while (true) {
            ElbedorSearchResult currentResult = currentCallable.call();
            allResults.addAll(currentResult.getSearchResults());
            // If an earlier page is last, the rebuild stops there, because getNextSearchCallable
            // returns null after the last page.
            if (currentCallable.getSearchQuery().getPageOffset().intValue() == mostRecentPage
                    || currentResult.isLastPage()) {
                // Copies the state of the final page run into this object so it reports the same
                // page, flag and results as before parcelling.
                this.isLastPage = currentCallable.isLastPage;
                this.results = currentCallable.results;
                this.query = currentCallable.query;
                break;
            } else {
                currentCallable = currentResult.getNextSearchCallable();
            }
        }

        return allResults;
    }

    @Override
    public ElbedorSearchResult call() throws Exception {
        ElbedorSearchResult result;
        try {
            // Any failure online, including a timeout or a missing location, is logged and
            // answered by the offline search instead.
            result = new OnlineSearchCallable(query, cr).call();
        } catch (Exception e) {
            Logger.w("SearchCallable.call", "online search failed", e);
            result = new OfflineSearchCallable(query, cr).call();
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.isLastPage?1:0);
        ParcelHelper.writeParcelableToParcel(dest, this.query, flags);
    }
}
