/*
 * Parcelable value holding one recommendation: two ids, an author name, a picture number, a date
 * as a long, a message and a float rating. It is set once through the public constructor or
 * rebuilt from a Parcel by CREATOR. writeToParcel and the Parcel constructor must handle the seven
 * fields in the same order and with the same types, or a parcel read back gets shifted values.
 */
package com.elbedor.android.lib.poi;

import android.os.Parcel;
import android.os.Parcelable;

public class Recommendation implements Parcelable {

    public static final Creator<Recommendation> CREATOR = new Creator<Recommendation>() {
        @Override
        public Recommendation createFromParcel (final Parcel in) {
            return new Recommendation(in);
        }

        @Override
        public Recommendation[] newArray (final int size) {
            return new Recommendation[size];
        }
    };

    private long recommendation_id;
    private long author_hub_id;
    private String author_name;
    private int author_picture;
    private long date;
    private String message;
    private float rating;

    /**
     * date is a boxed Long unboxed into the long field, so passing null throws
     * NullPointerException.
     */
    public Recommendation(long recommendation_id, long author_hub_id, String author_name, int author_picture, Long date, String message, float rating) {
        this.recommendation_id = recommendation_id;
        this.author_hub_id = author_hub_id;
        this.author_name = author_name;
        this.author_picture = author_picture;
        this.date = date;
        this.message = message;
        this.rating = rating;
    }

    public long getRecommendation_id() {
        return recommendation_id;
    }

    public long getAuthor_hub_id() {
        return author_hub_id;
    }

    public String getAuthor_name() {
        return author_name;
    }

    public int getAuthor_picture() {
        return author_picture;
    }

    public long getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public float getRating() {
        return rating;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: two longs, a string, an
     * int, a long, a string, a float.
     */
    protected Recommendation (final Parcel in) {
        recommendation_id = in.readLong();
        author_hub_id = in.readLong();
        author_name = in.readString();
        author_picture = in.readInt();
        date = in.readLong();
        message = in.readString();
        rating = in.readFloat();
    }

    @Override
    public int describeContents () {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel (final Parcel dest, final int flags) {
        dest.writeLong(recommendation_id);
        dest.writeLong(author_hub_id);
        dest.writeString(author_name);
        dest.writeInt(author_picture);
        dest.writeLong(date);
        dest.writeString(message);
        dest.writeFloat(rating);
    }
}
