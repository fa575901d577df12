/*
 * Describes one timetable search: departure station, arrival station and the chosen date. All
 * three are parceled as nested Parcelables, each read back with its own class loader. Two searches
 * are equal when both stations match by Station.equals, which compares codes, and both dates give
 * the same toString.
 */
package ru.dordevia.bytrain.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import ru.dordevia.lifetools.data.AbstractData;

public class SearchRoute extends AbstractData {
	
	private Station fromStation;
	private Station toStation;
	private Date selectedDate;

	public SearchRoute(Station fromStation, Station toStation, Date selectedDate) {
		this.fromStation = fromStation;
		this.toStation = toStation;
		this.selectedDate = selectedDate;
	}
	
	private SearchRoute(Parcel parcel) {
		// The read order must match writeToParcel: from, to, then date.
		fromStation = parcel.readParcelable(Station.class.getClassLoader());
		toStation = parcel.readParcelable(Station.class.getClassLoader());
		selectedDate = parcel.readParcelable(Date.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeParcelable(fromStation, flags);
		parcel.writeParcelable(toStation, flags);
		parcel.writeParcelable(selectedDate, flags);
	}
	
	public static final Parcelable.Creator<SearchRoute> CREATOR = new Parcelable.Creator<SearchRoute>() {
		
		@Override
		public SearchRoute createFromParcel(Parcel parcel) {
			return new SearchRoute(parcel);
		}
		
		@Override
		public SearchRoute[] newArray(int size) {
			return new SearchRoute[size];
		}
	};
	
	public Station getFromStation() {
		return fromStation;
	}
	
	public Station getToStation() {
		return toStation;
	}
	
	public Date getSelectedDate() {
		return selectedDate;
	}
	
	@Override
	public boolean equals(Object object) {
		if (object instanceof SearchRoute) {
			SearchRoute searchRoute = (SearchRoute) object;
			// Dates are compared by their text form rather than by Date.equals.
			if (fromStation.equals(searchRoute.getFromStation()) && toStation.equals(searchRoute.getToStation())
					&& selectedDate.toString().equals(searchRoute.getSelectedDate().toString()))
				return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Combines the station codes, which are the values Station.equals compares, with the
		// date's hash.
		return fromStation.getCode().hashCode() ^ toStation.getCode().hashCode() ^ selectedDate.hashCode();
	}
	
	@Override
	public String toString() {
		// Produces "from - to date", for example "минск - брест " followed by the date's text.
		return new StringBuilder(String.valueOf(fromStation.getName())).append(" - ").append(toStation.getName()).append(" ").append(selectedDate).toString();
	}
}
