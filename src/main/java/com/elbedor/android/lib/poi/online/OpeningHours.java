/*
 * Holds a place's weekly opening hours as a list of days, each with a list of open intervals
 * counted in minutes from midnight, and passes them between components as Parcelables. Each list
 * is written as its size followed by its elements through ParcelHelper, and the reading
 * constructors consume the same order. So writeToParcel and the Parcel constructor of each class
 * must change together. Fields carry Gson's @Expose annotation, and the only constructors shown
 * read from a Parcel.
 */
package com.elbedor.android.lib.poi.online;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.common.helpers.ParcelHelper;

import java.util.ArrayList;
import java.util.List;

public class OpeningHours implements Parcelable {
    public static class OpeningHoursPerDay implements Parcelable {
        /**
         * Start and end of one interval in minutes from midnight, as the hour conversions below
         * show; values past 1440 reach into the next day.
         */
        @Expose
        private int from;
        @Expose
        private int to;
        @Expose
        private String comment;

        protected OpeningHoursPerDay(Parcel in) {
            from = in.readInt();
            to = in.readInt();
            comment = ParcelHelper.readStringFromParcel(in);
        }

        public int getFrom() {
            return from;
        }

        public int getTo() {
            return to;
        }

        public String getComment() {
            return comment;
        }

        @Override
        public String toString() {
            return "OpeningHoursPerDay [from=" + from + ", to=" + to + ", comment=" + comment + "]";
        }

        /**
         * True only for the exact interval 0 to 1440, a full 24 hours in minutes; an interval from
         * 0 to 1439 does not count.
         */
        public boolean isTwentyFourHours() {
            return from == 0 && to == 1440;
        }

        /**
         * Formats minutes as HH:MM, and hours above 24 wrap back by one day: 1530 gives hour 25,
         * wrapped to 1, so "01:30", while exactly 1440 gives hour 24 and stays "24:00".
         */
        public String getReadableHourFrom() {
            int h = from / 60;
            int m = from % 60;
            if (h > 24) {
                h = h - 24;
            }
            return String.format("%02d:%02d", h, m);
        }

        /**
         * Same conversion applied to the end minute, so a close at 1500 shows as "01:00".
         */
        public String getReadableHourTo() {
            int h = to / 60;
            int m = to % 60;
            if (h > 24) {
                h = h - 24;
            }
            return String.format("%02d:%02d", h, m);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order here must match the Parcel constructor: from, then to, then comment.
         */
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(from);
            parcel.writeInt(to);
            ParcelHelper.writeStringToParcel(parcel, comment);
        }

        public static final Parcelable.Creator<OpeningHoursPerDay> CREATOR = new Parcelable.Creator<OpeningHoursPerDay>() {
            public OpeningHoursPerDay createFromParcel(Parcel in) {
                return new OpeningHoursPerDay(in);
            }
            public OpeningHoursPerDay[] newArray(int size) {
                return new OpeningHoursPerDay[size];
            }
        };
    }

    public static class DayOfWeek implements Parcelable {
        @Expose
        private int day;
        @Expose
        private List<OpeningHoursPerDay> open;

        /**
         * Reads the interval count first and then that many intervals, mirroring writeToParcel;
         * the list is sized up front from that count.
         */
        protected DayOfWeek(Parcel in) {
            day = in.readInt();
            int size = in.readInt();
            open = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                open.add(ParcelHelper.readParcelableFromParcel(in, OpeningHoursPerDay.class.getClassLoader()));
            }
        }

        public int getDay() {
            return day;
        }
        public List<OpeningHoursPerDay> getOpen() {
            return open;
        }

        @Override
        public String toString() {
            return "DayOfWeek [day=" + day + ", open=" + open + "]";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the size before the items so the reader knows how many to read back; open must be
         * non-null here, since its size is taken directly.
         */
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(day);
            parcel.writeInt(open.size());
            for (OpeningHoursPerDay ohpd : open) {
                ParcelHelper.writeParcelableToParcel(parcel, ohpd, i);
            }
        }

        public static final Parcelable.Creator<DayOfWeek> CREATOR = new Parcelable.Creator<DayOfWeek>() {
            public DayOfWeek createFromParcel(Parcel in) {
                return new DayOfWeek(in);
            }
            public DayOfWeek[] newArray(int size) {
                return new DayOfWeek[size];
            }
        };
    }

    @Expose
    private List<DayOfWeek> days;

    /**
     * Same count-then-items layout as DayOfWeek, one level up, with each item read as a DayOfWeek
     * using its own class loader.
     */
    protected OpeningHours(Parcel in) {
        int size = in.readInt();
        days = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            days.add(ParcelHelper.readParcelableFromParcel(in, DayOfWeek.class.getClassLoader()));
        }
    }

    public List<DayOfWeek> getDays() {
        return days;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The day count goes first, matching the read in the Parcel constructor; days must be
        // non-null when this runs.
        parcel.writeInt(days.size());
        for (DayOfWeek dow : days) {
            ParcelHelper.writeParcelableToParcel(parcel, dow, i);
        }
    }

    public static final Parcelable.Creator<OpeningHours> CREATOR = new Parcelable.Creator<OpeningHours>() {
        public OpeningHours createFromParcel(Parcel in) {
            return new OpeningHours(in);
        }
        public OpeningHours[] newArray(int size) {
            return new OpeningHours[size];
        }
    };
}
