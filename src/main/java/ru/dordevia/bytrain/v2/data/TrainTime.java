/*
 * Holds a train's departure and arrival times as "H:MM" strings, plus its arrival date and travel
 * time. It writes to and reads from a Parcel in a fixed field order. The time getters split the
 * strings on the colon, so a time without a colon or with non-numeric parts throws.
 */
package ru.dordevia.bytrain.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import ru.dordevia.lifetools.data.AbstractData;

public class TrainTime extends AbstractData {

	private static final String EMPTY = "";

	// TrainTime data

	private String dep;
	private String arr;
	private String arrDate;
	private String toGo;

	/**
	 * Rebuilds an instance through the Parcel constructor, which reads the four strings in the
	 * same order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<TrainTime> CREATOR = new Parcelable.Creator<TrainTime>() {
		@Override
		public TrainTime[] newArray(int size) {
			return new TrainTime[size];
		}

		@Override
		public TrainTime createFromParcel(Parcel data) {
			return new TrainTime(data);
		}
	};

	public TrainTime(String timeDep, String timeArr, String timeArrDate, String timeToGo) {
		dep = timeDep;
		arr = timeArr;
		arrDate = timeArrDate;
		toGo = timeToGo;
	}

	public TrainTime(Parcel data) {
		dep = data.readString();
		arr = data.readString();
		arrDate = data.readString();
		toGo = data.readString();
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(dep);
		dest.writeString(arr);
		dest.writeString(arrDate);
		dest.writeString(toGo);
	}

	public String getDep() {
		return dep;
	}

	public String getDepHours() {
		return dep.split(":")[0];
	}

	/**
	 * The leading colon is for display, and getDepTime removes it with substring(1): "5:17" gives
	 * "5" and ":17".
	 */
	public String getDepMinutes() {
		return ":" + dep.split(":")[1];
	}

	public String getArr() {
		return arr;
	}

	public String getArrHours() {
		return arr.split(":")[0];
	}

	public String getArrMinutes() {
		return ":" + arr.split(":")[1];
	}

	public String getArrDate() {
		return arrDate;
	}
	
	public void clearArrDate() {
		// The date is set to an empty string, not null, and TrainDecorator hides the arrival date
		// in both cases.
		arrDate = EMPTY;
	}

	public String getToGo() {
		return toGo;
	}

	/**
	 * @return Departure time of day in milliseconds (eg <b>5:17</b> -> <b>19020000</b>).
	 */
	public long getDepTime() {
		return timeToMillis(getDepHours(), getDepMinutes().substring(1));
	}

	/**
	 * @return Arrival time of day in milliseconds (eg <b>9:30</b> -> <b>34200000</b>).
	 * @see TrainTime#getDepTime()
	 */
	public long getArrTime() {
		return timeToMillis(getArrHours(), getArrMinutes().substring(1));
	}

	/**
	 * The arithmetic is in int; for a time of day it stays in range, since 23:59 gives 1439
	 * minutes, or 86340000 ms.
	 */
	private long timeToMillis(String hoursStr, String minutesStr) {
		int hours = Integer.valueOf(hoursStr);
		int minutes = Integer.valueOf(minutesStr);
		return (hours * 60 + minutes) * 60 * 1000;
	}
}
