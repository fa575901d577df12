/*
 * Represents a railway station by name, country, railway and numeric code, with the three strings
 * lowercased in RUSSIAN_LOCALE. Identity rests on the code alone: equals compares codes and
 * hashCode returns the code. Besides Parcel, a station round-trips as text: toStringForm writes
 * {name|country|railway|code}, and valueOf parses it back, returning null on failure.
 */
package ru.dordevia.bytrain.v2.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.lifetools.data.AbstractData;

public class Station extends AbstractData implements Constants {
	private static final String SPLITTER = "|";

	private String name;
	private String country;
	private String railway;
	private Integer code;

	/**
	 * Filled lazily by toString and also parceled, so a computed value travels with the object. It
	 * is null until first use.
	 */
	private String displayName = null;

	public Station(String name, String country, String railway, String code) {
		this.name = name.toLowerCase(RUSSIAN_LOCALE);
		this.country = country.toLowerCase(RUSSIAN_LOCALE);
		this.railway = railway.toLowerCase(RUSSIAN_LOCALE);
		// Integer.valueOf throws NumberFormatException when the code is not numeric.
		this.code = Integer.valueOf(code);
	}

	private Station(Parcel parcel) {
		super(parcel);
		name = parcel.readString();
		displayName = parcel.readString();
		country = parcel.readString();
		railway = parcel.readString();
		code = parcel.readInt();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(name);
		parcel.writeString(displayName);
		parcel.writeString(country);
		parcel.writeString(railway);
		parcel.writeInt(code);
	}

	// Parses the form produced by toStringForm(): {name|country|railway|code}
	public Station(String stringForm) {
		// Drops the first and last characters (the braces) and splits on the pipe.
		// "{минск|беларусь|бч|123}" gives code 123. "{a|b|c|}" gives only three parts, because
		// split drops trailing empty strings, so split[3] throws, and valueOf catches it.
		String[] split = stringForm.substring(1, stringForm.length() - 1).split("\\|");
		name = split[0].toLowerCase(RUSSIAN_LOCALE);
		country = split[1].toLowerCase(RUSSIAN_LOCALE);
		railway = split[2].toLowerCase(RUSSIAN_LOCALE);
		try {
			code = Integer.valueOf(split[3]);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public static Station valueOf(String stringForm) {
		// A string shorter than 3 characters cannot hold braces and content. A parse error of any
		// kind also ends in null.
		if (stringForm != null && stringForm.length() >= 3) {
			try {
				return new Station(stringForm);
			} catch (Exception e) {
				Log.e("Station", "valueOf", e);
			}
		}
		return null;
	}

	@Override
	public String toString() {
		if (displayName == null)
			displayName = new StringBuilder(name).toString().trim();
		return displayName;
	}

	public String toStringForm() {
		return new StringBuilder("{").append(name).append(SPLITTER).append(country).append(SPLITTER).append(railway).append(SPLITTER).append(code).append("}")
				.toString();
	}

	public static final Parcelable.Creator<Station> CREATOR = new Parcelable.Creator<Station>() {

		@Override
		public Station[] newArray(int size) {
			return new Station[size];
		}

		@Override
		public Station createFromParcel(Parcel parcel) {
			return new Station(parcel);
		}
	};

	public String getName() {
		return name;
	}

	public String getCode() {
		return code.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Station && this.code.equals(((Station) o).code);
	}

	@Override
	public int hashCode() {
		return this.code;
	}

	public String getLocation() {
		// An empty railway gives just the country; otherwise the result is "country. railway", for
		// example "беларусь. бч".
		return "".equals(railway) ? country : new StringBuilder(String.valueOf(country)).append(". ").append(railway).toString();
	}

}
