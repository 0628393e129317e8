/*
 * Builds the hub request for full POI records. It carries the wanted unique ids as its one exposed
 * field and hands the parsed PoiDataResponse to the listener, or a failure to the error listener.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.PoiDataResponse;

import java.util.ArrayList;

/**
 * Fetches the full records of POIs by their unique ids (POST poi/data with {uniqueIds}); like the other
 * poi/* calls it needs no user tokens.
 */
public class PoiDataRequest extends ElbedorHubRequest<PoiDataResponse> {

    @Expose
    private ArrayList<Long> uniqueIds;

    public PoiDataRequest(ArrayList<Long> uniqueIds, Response.Listener<PoiDataResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "poi/data", PoiDataResponse.class, listener, errorListener, false, false, false);
        // Keeps the caller's list itself, not a copy.
        this.uniqueIds = uniqueIds;
    }
}
