/*
 * Wraps a collection of events for Gson to serialize under the key "ev" as a request body.
 */
package com.elbedor.android.lib.hub.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class HubEventRequestBody {

    @Expose @SerializedName("ev") private Collection<HubEvent> events;

    public HubEventRequestBody(final Collection<HubEvent> events) {
        this.events = events;
    }
}
