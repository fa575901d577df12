/*
 * Holds one stop on a train's schedule: station name, departure, arrival and stop times, and
 * distance, all kept as strings. It is passed between Android components as a Parcelable.
 */
package ru.dordevia.bytrain.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import ru.dordevia.lifetools.data.AbstractData;

public class Route extends AbstractData{
    private String station;
    private String timeDep;
    private String timeArr;
    private String timeStay;
    private String distance;

    /**
     * The name argument is stored as the station.
     */
    public Route(String name, String timeDep, String timeArr, String timeStay, String distance) {
        this.station = name;
        this.timeDep = timeDep;
        this.timeArr = timeArr;
        this.timeStay = timeStay;
        this.distance = distance;
    }

    /**
     * Calls the AbstractData parcel constructor first, then reads the five strings in the same
     * order writeToParcel writes them.
     */
    private Route(Parcel parcel) {
        super(parcel);
        station = parcel.readString();
        timeDep = parcel.readString();
        timeArr = parcel.readString();
        timeStay = parcel.readString();
        distance = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(station);
        parcel.writeString(timeDep);
        parcel.writeString(timeArr);
        parcel.writeString(timeStay);
        parcel.writeString(distance);
    }

    public String getStation() {
        return station;
    }

    public String getTimeDep() {
        return timeDep;
    }

    public String getTimeArr() {
        return timeArr;
    }

    public String getTimeStay() {
        return timeStay;
    }

    public String getDistance() {
        return distance;
    }

    public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>() {

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }

        @Override
        public Route createFromParcel(Parcel parcel) {
            return new Route(parcel);
        }
    };
}
