package ru.dordevia.bytrain.v2.data;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.dordevia.lifetools.data.AbstractData;

public abstract class Train extends AbstractData {

	private static final String SPACE = " ";
	private static final String SHORT_SEPARATOR = "-";
	private static final String SEPARATOR = " - ";
	private static final String POINTS = "..";

	public static final Comparator<Train> DEP_COMPARATOR = new Comparator<Train>() {
		@Override
		public int compare(Train t1, Train t2) {
			// Departure strings are compared as text, so this gives time order only when hours
			// have the same number of digits.
			return t1.getTime().getDep().compareTo(t2.getTime().getDep());
		}
	};

	/**
	 * Words that are joined with the following word in short station names.
	 */
	private static final String[] EXCEPTIONS = { "санкт", "с" };

	protected String type;

	/**
	 * The full train title. Used instead of the short name when there is enough width.
	 */
	protected String name;

	protected Date selectedDate;
	protected String number;

	protected boolean isOnlineRegistration;
	protected boolean withSeats;
	protected boolean isSuburban;
	protected TrainTime trainTime;

	/** URL for finding train route */
	protected String urlRoute;

	/** Contains prices and count of free seats for different cabin types. */
	private List<CabinType> cabinTypes = new ArrayList<CabinType>();

	protected Pattern digit = Pattern.compile("\\d+");
	protected Matcher matcher;

	protected Train() {
		super();
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them, so any change must be made
	 * in both places together.
	 */
	protected Train(Parcel data) {
		type = data.readString();
		name = data.readString();
		selectedDate = new Date(data.readLong());
		number = data.readString();
		isOnlineRegistration = data.readInt() == 1;
		withSeats = data.readInt() == 1;
		isSuburban = data.readInt() == 1;
		trainTime = data.readParcelable(TrainTime.class.getClassLoader());
		urlRoute = data.readString();
		cabinTypes = readList(data, CabinType.CREATOR);
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(name);
		dest.writeLong(selectedDate.toLong());
		dest.writeString(number);
		dest.writeInt(isOnlineRegistration ? 1 : 0);
		dest.writeInt(withSeats ? 1 : 0);
		dest.writeInt(isSuburban ? 1 : 0);
		dest.writeParcelable(trainTime, flags);
		dest.writeString(urlRoute);
		writeList(dest, cabinTypes);
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return Shortened name (<b>A</b> - <b>B</b>) if the name contains the separator, otherwise
	 *         the full name.
	 */
	public String getShortName() {
		String result;
		// split takes a regex, but " - " has no special characters. Only the first two parts are
		// used, so any later stations are dropped.
		if (name.indexOf(SEPARATOR) != -1) {
			StringBuilder shortName = new StringBuilder();
			String[] nameSplit = name.split(SEPARATOR);
			shortName.append(getShortNamePart(nameSplit, 0));
			shortName.append(getShortNamePart(nameSplit, 1));
			result = shortName.toString();
		} else {
			result = name;
		}
		return result;
	}

	/**
	 * Get short <i>departure</i> or <i>arrival</i> station name.
	 */
	private StringBuilder getShortNamePart(String[] str, int index) {
		StringBuilder shortName = new StringBuilder();
		// Splits on spaces and hyphens as well, so a hyphenated station name gives one token per
		// word.
		StringTokenizer nameTok = new StringTokenizer(str[index], " -");
		if (index == 0) {
			Pattern digit = Pattern.compile("\\d+");
			Matcher matcher = digit.matcher(str[0]);
			if (matcher.find()) {
				// The leading number is kept only if the first run of digits starts the part. For
				// example, "6 Minsk Pass - Brest Central" becomes "6 Minsk.. - Brest..".
				if (str[0].startsWith(matcher.group())) {// keep a leading number before the station name
					shortName.append(nameTok.nextToken());
					shortName.append(SPACE);
				}
			}
		}
		String stationName = nameTok.nextToken();
		shortName.append(stationName);
		for (String exception : EXCEPTIONS) {
			if (stationName.equals(exception)) {
				shortName.append(SHORT_SEPARATOR);
				// An exceptional word must be followed by another token, otherwise nextToken
				// throws NoSuchElementException.
				shortName.append(nameTok.nextToken());
				break; // only for one exceptional word in short name
			}
		}
		// ".." marks that words after the station name were dropped.
		if (nameTok.hasMoreTokens()) {
			shortName.append(POINTS);
		}
		if (index == 0) {
			shortName.append(SEPARATOR);
		}
		return shortName;
	}

	/**
	 * Get date and time of train departure on selected day. For this date is saved in the beginning
	 * of the day. So we simply add departure time to it to get desired time.
	 */
	public long getDepTimeInMillis() {
		return getSelectedDate().toLong() + getTime().getDepTime();
	}

	/**
	 * Get date and time of train arrival: departure date and time plus the travel time.
	 */
	public long getArrTimeInMillis() {
		// The travel time is in "H:MM" form. For example, "2:15" is 135 minutes, so 8100000 ms are
		// added. The 60L keeps the product in long arithmetic.
		return getDepTimeInMillis() + stringTimeToMinutes(getTime().getToGo()) * 60L * 1000L;
	}

	/**
	 * The input must hold a colon with digits on both sides, otherwise this throws. Hours are not
	 * limited to 23.
	 */
	public static int stringTimeToMinutes(String time) {
		String[] args = time.split(":");
		int hours = Integer.valueOf(args[0]);
		int minutes = Integer.valueOf(args[1]);
		return hours * 60 + minutes;
	}

	public boolean isOnlineRegistration() {
		return isOnlineRegistration;
	}

	public boolean withSeats() {
		return withSeats;
	}

	public boolean isSuburban() {
		return isSuburban;
	}

	public List<CabinType> getCabinTypes() {
		return cabinTypes;
	}

	/**
	 * Returns null when no cabin type matches; if several match, the first one wins.
	 */
	public CabinType getCabinTypeByType(String type) {
		CabinType result = null;
		for (CabinType cabinType : cabinTypes) {
			if (cabinType.getType().equals(type)) {
				result = cabinType;
				break;
			}
		}
		return result;
	}

	public void addCabinType(CabinType cabinType) {
		cabinTypes.add(cabinType);
	}

	public Date getSelectedDate() {
		return selectedDate;
	}

	public TrainTime getTime() {
		return trainTime;
	}

	public String getType() {
		return type;
	}

	public String getUrlRoute() {
		return urlRoute;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if ((o != null) && (o instanceof Train)) {
			Train t = (Train) o;
			return eqString().equals(t.eqString());
		}
		return false;
	}

	// hashCode accelerators
	private int hashCode = -1;
	private String eqString = null;

	@Override
	public int hashCode() {
		// -1 means "not computed yet". The cached value assumes selectedDate, number and name do
		// not change after the first call.
		if (hashCode == -1) {
			hashCode = eqString().hashCode();
		}
		return hashCode;
	}

	private String eqString() {
		if (eqString == null) {
			// Identity is the selected date plus the number, falling back to the name when number
			// is null.
			eqString = selectedDate.toString() + (number != null ? number : name);
		}
		return eqString;
	}

	/**
	 * @return <b>true</b> if departure time <i>left</i> to current time.
	 */
	public boolean isLeft() {
		boolean isLeft;
		long currentTime = System.currentTimeMillis();
		// Same sum as getDepTimeInMillis: the selected date is stored at the start of the day.
		long depTime = selectedDate.toLong() + trainTime.getDepTime();
		isLeft = currentTime > depTime;
		return isLeft;
	}

	/**
	 * Sort cabins of each cabin type.
	 */
	public void sortCabins() {
		for (CabinType cabinType : cabinTypes) {
			cabinType.sortCabins();
		}
	}

	/**
	 * @return <b>true</b> if any cabin type has a non-empty price list.
	 */
	public boolean isCabinsLoaded() {
		boolean result = false;
		// An empty list gives false.
		if (!cabinTypes.isEmpty()) {
			for (int i = 0; i < cabinTypes.size(); i++) {
				if (!cabinTypes.get(i).getPricesList().isEmpty()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

}
