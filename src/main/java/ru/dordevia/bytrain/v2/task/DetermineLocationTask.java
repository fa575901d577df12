/*
 * Guesses a station from the last network-provider location. The point is reverse-geocoded to at
 * most two addresses, and each locality is looked up in station strings from default shared
 * preferences, keyed by the city's first two letters in upper case. An exact name match is tried
 * first, then a looser pattern that also requires the country. The first hit becomes a Station. No
 * location, no match or a geocoder IOException yields null.
 */
package ru.dordevia.bytrain.v2.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.data.Station;

public class DetermineLocationTask extends AbstractServiceTask<Station> {

	@Override
	protected Document getResponse() throws Exception {
		return null;
	}

	@Override
	protected Station processResponse(Document response) throws Exception {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Geocoder geocoder = new Geocoder(context, RUSSIAN_LOCALE);
		try {
			if (location != null) {
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				List<Address> places = geocoder.getFromLocation(latitude, longitude, 2);
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				for (Address place : places) {
					String city = place.getLocality();
					if (city != null) {
						city = city.toLowerCase(RUSSIAN_LOCALE);
						String country = place.getCountryName() == null ? "" : place.getCountryName().toLowerCase(RUSSIAN_LOCALE);
						Log.d("Location", city + ", " + country);
						String stationsPref = prefs.getString(city.substring(0, 2).toUpperCase(RUSSIAN_LOCALE), null);
						if (stationsPref != null) {
							// The exact match needs an entry opening with the lowercased city and
							// '|'. For example, in "{abc|1}{abd|2}" the city "abd" gives start 7
							// and end 14, so the entry is "{abd|2}".
							int start = stationsPref.indexOf("{" + city + "|"), end;
							if (-1 != start) {
								end = stationsPref.indexOf('}', start) + 1;
								String stationStr = stationsPref.substring(start, end); 
								return new Station(stationStr);
							} else {
								// The looser pattern takes the city, then a space, underscore or
								// hyphen and more name text, then '|', the country, and anything
								// up to the closing brace.
								StringBuilder builder = new StringBuilder("[{]");
								builder.append(city).append("[ _-][^|]*[|]");
								builder.append(country).append("[^}]*[}]");
								Pattern inexactStationPattern = Pattern.compile(builder.toString());
								Matcher m = inexactStationPattern.matcher(stationsPref);
								if (m.find()) {
									return new Station(m.group(0));
								}
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// A geocoder failure is only logged, so the task ends with a null station rather than
			// an error.
			Log.w("Location", "Exception", e);
		}
		return null;
	}
	
}
