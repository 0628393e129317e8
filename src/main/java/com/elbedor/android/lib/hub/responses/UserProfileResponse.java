/*
 * Holds a user and a list of user properties parsed from a hub profile response, with a getter and
 * setter for each.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.entities.HubUserProperty;

import java.util.List;

public class UserProfileResponse extends ElbedorHubResponse {
    @Expose
    private HubUser user;

    /**
     * The JSON key is "features", while the Java field and its accessors are named properties.
     * Renaming the field leaves parsing unchanged; changing the annotation changes which key is
     * read.
     */
    @Expose
    @SerializedName("features")
    private List<HubUserProperty> properties;

    public HubUser getUser() {
        return user;
    }

    public void setUser(HubUser user) {
        this.user = user;
    }

    public List<HubUserProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<HubUserProperty> properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return "UserProfileResponse{" +
                "user=" + user +
                ", properties=" + properties +
                '}';
    }
}
