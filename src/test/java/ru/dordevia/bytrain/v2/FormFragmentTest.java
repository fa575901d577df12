/*
 * Tests the Belarusian search form: station autocomplete, the checks on the two stations, the
 * recent-stations row, and filling the departure from the device location through a geocoder
 * shadow. Unlike Host.startApp, setup here only stores the provider choice and binds the service
 * before each test; start then builds the activity and waits until the station list is
 * initialized. That split lets a test add preferences of its own first, as recentStationFillsField
 * does with "mru".
 */
package ru.dordevia.bytrain.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.dordevia.bytrain.v2.activity.MainActivity;
import ru.dordevia.bytrain.v2.adapter.StationAdapter;
import ru.dordevia.bytrain.v2.fragment.FormFragment;
import ru.dordevia.bytrain.v2.fragment.ScheduleFragment;

@RunWith(RobolectricTestRunner.class)
public class FormFragmentTest {

	/**
	 * The default preferences, which the app fills and the tests read for "stations" and "mru".
	 */
	private SharedPreferences prefs;

	@Before
	public void chooseBelarus() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so the choice is in place before any activity is built.
		prefs.edit().putString("ru.dordevia.byTrain.v2.pref.selected.provider.name", "BELARUS").commit();
		// The service is bound before the activity starts.
		Host.bindService();
	}

	private MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The app sets "stations" to "initialized" once its list is ready; the fields offer no
		// stations before that.
		Host.idleUntil(() -> "initialized".equals(prefs.getString("stations", null)));
		return activity;
	}

	private static FormFragment form(MainActivity activity) {
		return (FormFragment) activity.getFragmentManager().findFragmentById(R.id.fragments_container);
	}

	private static StationAdapter typeStation(MainActivity activity, int fieldId, String letters) {
		AutoCompleteTextView field = (AutoCompleteTextView) activity.findViewById(fieldId);
		StationAdapter adapter = (StationAdapter) field.getAdapter();
		field.setText(letters);
		// Filtering is run on the adapter directly and its result awaited, since the filter
		// publishes results through the main looper.
		adapter.getFilter().filter(letters);
		Host.idleUntil(() -> adapter.getCount() > 0);
		return adapter;
	}

	@Test
	public void searchFromTypedStationsShowsScheduleAndRemembersStations() {
		MainActivity activity = start();
		StationAdapter from = typeStation(activity, R.id.from, "ми");
		// Matches for "ми" come in this order, so index 1 is минск-пассажирский.
		assertEquals("минск-восточный", from.getItem(0).toString());
		assertEquals("минск-пассажирский", from.getItem(1).toString());
		from.setStation(from.getItem(1));
		StationAdapter to = typeStation(activity, R.id.to, "бр");
		to.setStation(to.getItem(0));

		activity.findViewById(R.id.search).performClick();
		Host.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.fragments_container) instanceof ScheduleFragment);
		ScheduleFragment schedule = (ScheduleFragment) activity.getFragmentManager().findFragmentById(R.id.fragments_container);
		ListView list = (ListView) schedule.getView().findViewById(R.id.list);
		TextView empty = (TextView) schedule.getView().findViewById(android.R.id.empty);
		// The search has ended when none is running and the list has rows or the empty view has
		// text.
		Host.idleUntil(() -> SearchListener.getInstance().getSearchCount() == 0 && (list.getCount() > 0 || empty.length() > 0));
		// The recent list holds both stations in braces with fields separated by |, departure
		// first.
		assertEquals("{минск-пассажирский|беларусь|бч|2100001}{брест-центральный|беларусь|бч|2100200}", prefs.getString("mru", ""));
	}

	@Test
	public void searchNeedsTwoDifferentStations() {
		MainActivity activity = start();
		FormFragment form = form(activity);
		activity.findViewById(R.id.search).performClick();
		assertEquals(Collections.singletonList(activity.getString(R.string.specify_from)), form.getAllMessages());

		StationAdapter from = typeStation(activity, R.id.from, "ми");
		from.setStation(from.getItem(0));
		activity.findViewById(R.id.search).performClick();
		assertEquals(Collections.singletonList(activity.getString(R.string.specify_to)), form.getAllMessages());

		// The same first match for both fields gives the same station.
		StationAdapter to = typeStation(activity, R.id.to, "ми");
		to.setStation(to.getItem(0));
		activity.findViewById(R.id.search).performClick();
		assertEquals(Collections.singletonList(activity.getString(R.string.same_stations)), form.getAllMessages());
		assertTrue(form(activity) == form);
	}

	@Test
	public void recentStationFillsField() {
		// Seeded before the activity starts so the form shows it as the first recent departure.
		prefs.edit().putString("mru", "{гомель|беларусь|бч|2100100}").commit();
		MainActivity activity = start();
		Host.idle();
		android.view.ViewGroup mruFrom = (android.view.ViewGroup) activity.findViewById(R.id.mruGroupFrom);
		assertEquals("гомель", ((TextView) mruFrom.getChildAt(0)).getText().toString());
		// Tapping the recent station puts its name in the departure field.
		mruFrom.getChildAt(0).performClick();
		assertEquals("гомель", ((TextView) activity.findViewById(R.id.from)).getText().toString());
	}

	/** The device's geocoder: answers with the places a test sets. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Set by a test before the activity starts; returned as is for any coordinates and
		 * maxResults.
		 */
		static List<Address> places;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return places;
		}
	}

	@Test
	@Config(shadows = DeviceGeocoder.class)
	public void locationFillsEmptyFromField() {
		// A network location plus a geocoder answer of Минск, Беларусь makes the form fill the
		// empty departure field with минск-пассажирский.
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(53.89);
		location.setLongitude(27.55);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		Address address = new Address(new Locale("ru", "RU"));
		address.setLocality("Минск");
		address.setCountryName("Беларусь");
		DeviceGeocoder.places = List.of(address);

		MainActivity activity = start();
		TextView from = (TextView) activity.findViewById(R.id.from);
		Host.idleUntil(() -> from.length() > 0);
		assertEquals("минск-пассажирский", from.getText().toString());

		// back from the schedule the form is made anew while the service already knows the location
		Host.search(activity, "гомель", "минск-пассажирский", false, false);
		// After the schedule, back recreates the form, and the station chosen for the search stays
		// instead of the location's one.
		activity.onBackPressed();
		Host.idle();
		assertEquals("гомель", ((TextView) activity.findViewById(R.id.from)).getText().toString());
	}
}
