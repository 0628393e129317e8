/*
 * Carries one tip, filled by Gson through its @Expose fields, and passes it between Android
 * components as a Parcelable. The private constructor reads the fields in exactly the order that
 * writeToParcel writes them.
 */
package com.elbedor.android.lib.hub.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.common.helpers.ParcelHelper;

import java.util.Date;

public class HubTip implements Parcelable {

    @Expose private String id;
    @Expose private String text;
    @Expose private String language;
    @Expose private Integer likesCount;
    @Expose private String url;
    @Expose private Date createdOn;
    @Expose private String userName;
    @Expose private String userPhotoUrl;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getLanguage() {
        return language;
    }

    public Integer getLikesCount() {
        return likesCount;
    }

    public String getUrl() {
        return url;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhotoUrl() {
        return userPhotoUrl;
    }

    /**
     * Must stay in step with writeToParcel: adding or reordering a field on one side without the
     * other shifts every later value.
     */
    private HubTip(Parcel p) {
        this.id = ParcelHelper.readStringFromParcel(p);
        this.text = ParcelHelper.readStringFromParcel(p);
        this.language = ParcelHelper.readStringFromParcel(p);
        this.likesCount = ParcelHelper.readIntFromParcel(p);
        this.url = ParcelHelper.readStringFromParcel(p);
        // createdOn travels as epoch milliseconds. A null read back gives a null date, matching
        // the null written for a missing date.
        Long millis = ParcelHelper.readLongFromParcel(p);
        this.createdOn = millis != null ? new Date(millis) : null;
        this.userName = ParcelHelper.readStringFromParcel(p);
        this.userPhotoUrl = ParcelHelper.readStringFromParcel(p);
    }

    public static final Parcelable.Creator<HubTip> CREATOR = new Parcelable.Creator<HubTip>() {

        @Override
        public HubTip createFromParcel(Parcel p) {
            return new HubTip(p);
        }

        @Override
        public HubTip[] newArray(int size) {
            return new HubTip[size];
        }
    };

    @Override
    public int describeContents() {
        // No field is a file descriptor or other special object, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        ParcelHelper.writeStringToParcel(dest, this.id);
        ParcelHelper.writeStringToParcel(dest, this.text);
        ParcelHelper.writeStringToParcel(dest, this.language);
        ParcelHelper.writeIntToParcel(dest, this.likesCount);
        ParcelHelper.writeStringToParcel(dest, this.url);
        ParcelHelper.writeLongToParcel(dest, this.createdOn != null ? this.createdOn.getTime() : null);
        ParcelHelper.writeStringToParcel(dest, this.userName);
        ParcelHelper.writeStringToParcel(dest, this.userPhotoUrl);
    }
}
