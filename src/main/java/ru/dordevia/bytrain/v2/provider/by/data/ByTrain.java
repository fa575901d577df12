package ru.dordevia.bytrain.v2.provider.by.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.bytrain.v2.data.Date;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.data.TrainTime;

public class ByTrain extends Train implements Constants {
	
	public static final Parcelable.Creator<Train> CREATOR = new Parcelable.Creator<Train>() {
		@Override
		public Train[] newArray(int size) {
			return new ByTrain[size];
		}

		@Override
		public Train createFromParcel(Parcel source) {
			return new ByTrain(source);
		}
		
	};
	
	private static final String[] DUPLICATES = {
		"брест-центр",
		"орша-центр"
	};
	
	public ByTrain(String type, String name, Date selectedDate, TrainTime trainTime, String urlRoute, boolean withSeats, boolean isOnlineRegistration) {
		this.type = type;
		isSuburban = "rle".equals(type) || "cl".equals(type);
		this.name = simplify(name);
		this.selectedDate = selectedDate;
		this.isOnlineRegistration = isOnlineRegistration;
		this.withSeats = withSeats;
		this.trainTime = trainTime;
		this.urlRoute = urlRoute;
		matcher = digit.matcher(name);
		if (matcher.find())	number = matcher.group();
	}

	public ByTrain(String type, String name, String number, Date selectedDate, TrainTime trainTime, String urlRoute, boolean withSeats, boolean isOnlineRegistration) {
		this(type, name, selectedDate, trainTime, urlRoute, withSeats, isOnlineRegistration);
		this.number = number;
	}
	
	private ByTrain(Parcel parcel) {
		super(parcel);
	}
	
	private String simplify(String name) {
		String s = name.replaceAll(" пас(с)?($| )", " \u0002").trim();
		if (isSuburban) for (String duplicate : DUPLICATES) {
			int first = s.indexOf(duplicate), last = s.lastIndexOf(duplicate);//TODO: duplicates can be more then two.
			if (first != last) {
				Pattern correctNamePattern = Pattern.compile("\\([^\\(\\)]+\\)");
				Matcher m = correctNamePattern.matcher(s);
				if (m.find(first)) {
					String temp = m.group();
					String correctName = temp.substring(1, temp.length() - 1);
					s = s.replace(duplicate + "." + temp, correctName);
				}
				break;
			}
		}
		return s;
	}
}
