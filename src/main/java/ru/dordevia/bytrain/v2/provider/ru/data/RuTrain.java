/*
 * Builds a train from one JSON timetable entry and serialises it as a Parcelable. The constructor
 * derives a display name from the route and number and normalises travel time to hh:mm. It then
 * either gives suburban trains two fixed cabin types or builds one cabin type per CABIN_TYPES
 * entry from the cars list. The raw number string stays available through getNumber, while the
 * inherited number may be cut down to its digit match. CabinsTask later fills those cabin types
 * with prices.
 */
package ru.dordevia.bytrain.v2.provider.ru.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.bytrain.v2.data.CabinType;
import ru.dordevia.bytrain.v2.data.Date;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.data.TrainTime;

public class RuTrain extends Train implements Constants {

	public static final Parcelable.Creator<Train> CREATOR = new Parcelable.Creator<Train>() {
		@Override
		public Train[] newArray(int size) {
			return new RuTrain[size];
		}

		@Override
		public Train createFromParcel(Parcel source) {
			return new RuTrain(source);
		}
	};
	/**
	 * Captures the digits after any leading zeros; replacing the whole match, trailing non-space
	 * characters included, with that group turns 012A into 12.
	 */
	private static final Pattern NAME_PATTERN = Pattern.compile("0*([0-9]+)[^ ]*");
	private String routeFrom;
	private String routeTo;
	private String trDate;
	private String trTime;
	private String oldNumber;
	private String brand;
	private boolean isEntire;

	public RuTrain(JSONObject json, String urlRoute) throws JSONException, ParseException {
		isSuburban = json.getInt("type") == 1;
		routeFrom = json.getString("route0");
		routeTo = json.getString("route1");
		trDate = json.getString("trDate0");
		trTime = json.getString("trTime0");
		oldNumber = json.getString("number");
		number = json.getString("number2");
		isEntire = json.getBoolean("bEntire");
		name = new StringBuilder(routeFrom).append(" - ").append(routeTo).toString().toLowerCase(RUSSIAN_LOCALE);
		if (!isSuburban) {
			Matcher m = NAME_PATTERN.matcher(number);
			if (m.find()) {
				// For a non-suburban train with number2 012A and route A - B, the name becomes 12
				// a - b.
				name = new StringBuilder(m.replaceFirst(m.group(1))).append(" ").append(name).toString();
			}
		}
		// SimpleDateFormat uses the default locale and throws ParseException if date0 is not in
		// dd.MM.yyyy form.
		selectedDate = new Date(new SimpleDateFormat("dd.MM.yyyy").parse(json.getString("date0")).getTime());
		String timeInWay = json.getString("timeInWay");
		// A value without a colon is a count of minutes and is padded into hh:mm. For example, 125
		// gives 2 hours and 5 minutes, so 02:05. Hours above 99 just get more digits, and
		// non-numeric text throws NumberFormatException.
		if (!timeInWay.contains(":")) {
			int timeInWayMinutes = Integer.valueOf(timeInWay);
			StringBuilder timeToGo = new StringBuilder();
			int hours = timeInWayMinutes / 60;
			if (hours <= 9)
				timeToGo.append("0");
			timeToGo.append(hours).append(":");
			int minutes = timeInWayMinutes - hours * 60;
			if (minutes <= 9)
				timeToGo.append("0");
			timeToGo.append(minutes);
			timeInWay = timeToGo.toString();
		}
		trainTime = new TrainTime(json.getString("time0"), json.getString("time1"), json.getString("date1"),
				timeInWay);
		if (isSuburban) {
			this.type = "rle";
			withSeats = true;
			isOnlineRegistration = false;
			addCabinType(CabinType.EMPTY);
			addCabinType(CabinType.RLE);
		} else {
			this.type = "irle";
			// Replaces number with the first match of the inherited digit pattern, after the name
			// has already used the full value.
			matcher = digit.matcher(number);
			if (matcher.find()) {
				number = matcher.group();
			}
			JSONArray seats = json.getJSONArray("cars");
			int seatsLength = seats.length();
			// An empty cars list leaves the train without any cabin types.
			withSeats = seatsLength != 0;
			isOnlineRegistration = json.getBoolean("elReg");
			if (withSeats) {
				List<CabinType> cabinTypes = new ArrayList<CabinType>(seatsLength);
				for (int i = 0; i < seatsLength; i++) {
					cabinTypes.add(new CabinType(seats.getJSONObject(i)));
				}
				// Orders cabin types by CABIN_TYPES rather than by the JSON and adds an empty
				// placeholder for each type the server did not list, so every CABIN_TYPES entry
				// gets exactly one. Cars whose type is outside CABIN_TYPES are dropped.
				for (int i = 0; i < CABIN_TYPES.size(); i++) {
					String type = CABIN_TYPES.get(i);
					CabinType cabinType = getCabinType(cabinTypes, type);
					if (cabinType == null) {
						cabinType = new CabinType(type, "", "");
					}
					addCabinType(cabinType);
				}
			}
		}
		this.urlRoute = urlRoute;
		// optString gives an empty string when brand is absent.
		brand = json.optString("brand");
	}

	/**
	 * Must read in the same order as writeToParcel, after the superclass fields.
	 */
	private RuTrain(Parcel parcel) {
		super(parcel);
		routeFrom = parcel.readString();
		routeTo = parcel.readString();
		trDate = parcel.readString();
		trTime = parcel.readString();
		oldNumber = parcel.readString();
		brand = parcel.readString();
		isEntire = parcel.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeString(routeFrom);
		parcel.writeString(routeTo);
		parcel.writeString(trDate);
		parcel.writeString(trTime);
		parcel.writeString(oldNumber);
		parcel.writeString(brand);
		parcel.writeInt(isEntire ? 1 : 0);
	}

	public String getRouteFrom() {
		return routeFrom;
	}

	public String getRouteTo() {
		return routeTo;
	}

	public String getTrDate() {
		return trDate;
	}

	public String getTrTime() {
		return trTime;
	}

	/**
	 * Returns the raw number field, not the possibly shortened inherited number that getNewNumber
	 * exposes.
	 */
	@Override
	public String getNumber() {
		return oldNumber;
	}

	public String getNewNumber() {
		return number;
	}

	public boolean isEntire() {
		return isEntire;
	}

	public String getBrand() {
		return brand;
	}

	/**
	 * Linear search that returns the first cabin type whose type is equal, or null when none
	 * matches.
	 */
	private CabinType getCabinType(List<CabinType> cabins, String type) {
		CabinType cabinType = null;
		for (CabinType tmp : cabins) {
			if (tmp.getType().equals(type)) {
				cabinType = tmp;
				break;
			}
		}
		return cabinType;
	}
}
