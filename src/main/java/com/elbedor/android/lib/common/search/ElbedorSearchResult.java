/*
 * Describes the result of a search that can be passed as a Parcelable: whether the search ran
 * online, whether this is the last page, the places found, the query behind them, and a callable
 * for fetching the next page.
 */
package com.elbedor.android.lib.common.search;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.elbedor.android.lib.common.search.callables.SearchCallable;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.List;

public interface ElbedorSearchResult extends Parcelable {

    public boolean isOnlineSearch();

    public boolean isLastPage();

    @NonNull
    public List<Place> restoreResults() throws Exception;

    public List<Place> getSearchResults();

    public SearchCallable getNextSearchCallable();

    public ElbedorSearchQuery getSearchQuery();

}
