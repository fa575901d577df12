package ru.dordevia.bytrain.v2;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.dordevia.bytrain.v2.activity.MainActivity;
import ru.dordevia.bytrain.v2.adapter.StationAdapter;
import ru.dordevia.bytrain.v2.data.Station;
import ru.dordevia.bytrain.v2.fragment.ScheduleFragment;
import ru.dordevia.bytrain.v2.service.BackgroundService;

/**
 * What the Android host does for the app under Robolectric: runs the bound service and the main looper.
 */
public final class Host {

	/**
	 * Only static helpers.
	 */
	private Host() {
	}

	/** Starts the stand-in sites (stubs/standin) in this JVM. */
	public static void startStandIn() {
		// The checked exception becomes an AssertionError so callers need no throws clause.
		try {
			standin.StandIn.start();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Creates BackgroundService and lets bindService hand it out, as the system does. */
	public static BackgroundService bindService() {
		// Each call creates a new service and registers what its onBind returns for the next
		// bindService.
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), BackgroundService.class), service.onBind(intent));
		return service;
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	public static void idleUntil(BooleanSupplier condition) {
		// The 20 s limit is wall-clock time, not looper time. The condition is checked after every
		// idle, and the 20 ms sleeps give background threads time to post.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for the app");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the screen draw a frame (a view's animation starts when it is drawn). */
	public static void frame() {
		// Moves the looper clock on 50 ms, running whatever falls due within it.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app that startApp started: a test ends it through this when it has finished, as the system does. */
	public static org.robolectric.android.controller.ActivityController<MainActivity> app;

	/** Starts the app on a railway that was chosen on an earlier run, with the stand-in sites. */
	public static MainActivity startApp(String provider) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("ru.dordevia.byTrain.v2.pref.selected.provider.name", provider).commit();
		// A fixed ANDROID_ID keeps values derived from it the same on every run; AccountTest
		// checks the login hint built from it.
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "5f3a9c1e2b7d4a60");
		startStandIn();
		bindService();
		// setup takes the activity through create, start and resume.
		app = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = app.get();
		idleUntil(() -> "initialized".equals(prefs.getString("stations", null)));
		return activity;
	}

	/** Fills the search form with stations from the station list and searches; returns the schedule when the search ends. */
	public static ScheduleFragment search(MainActivity activity, String from, String to, boolean withoutSeats, boolean suburban) {
		// One day ahead means tomorrow.
		return search(activity, from, to, withoutSeats, suburban, 1);
	}

	/** The same on the day that is some days from today (picked in the form's date dialog). */
	public static ScheduleFragment search(MainActivity activity, String from, String to, boolean withoutSeats, boolean suburban, int days) {
		activity.findViewById(R.id.date).performClick();
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		java.time.LocalDate date = java.time.LocalDate.now().plusDays(days);
		// DatePickerDialog months start at zero, so March is passed as 2.
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// The date is applied before the stations are set.
		idle();
		setStation(activity, R.id.from, from);
		setStation(activity, R.id.to, to);
		((CheckBox) activity.findViewById(R.id.search_empty)).setChecked(withoutSeats);
		((CheckBox) activity.findViewById(R.id.search_suburban)).setChecked(suburban);
		activity.findViewById(R.id.search).performClick();
		idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.fragments_container) instanceof ScheduleFragment);
		ScheduleFragment schedule = (ScheduleFragment) activity.getFragmentManager().findFragmentById(R.id.fragments_container);
		ListView list = (ListView) schedule.getView().findViewById(R.id.list);
		TextView empty = (TextView) schedule.getView().findViewById(android.R.id.empty);
		// A search is over when SearchListener counts none running and the list has rows or the
		// empty line has text, which covers a search that finds nothing.
		idleUntil(() -> SearchListener.getInstance().getSearchCount() == 0 && (list.getCount() > 0 || empty.length() > 0));
		return schedule;
	}

	private static void setStation(MainActivity activity, int fieldId, String name) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Stations are stored under their first two letters in upper case, so "минск-пассажирский"
		// is under "МИ". A name shorter than two characters throws.
		String stations = prefs.getString(name.substring(0, 2).toUpperCase(), "");
		// The name goes into the pattern as it is, so it must contain no regex special characters.
		// The first record starting with it is used.
		Matcher matcher = Pattern.compile("\\{" + name + "\\|[^}]*\\}").matcher(stations);
		if (!matcher.find()) {
			throw new AssertionError("no station " + name);
		}
		((StationAdapter) ((AutoCompleteTextView) activity.findViewById(fieldId)).getAdapter()).setStation(Station.valueOf(matcher.group()));
	}

	/** The messages a fragment shows in its message list. */
	public static java.util.List<String> messages(android.app.Fragment fragment) {
		ListView list = (ListView) fragment.getView().findViewById(R.id.messages);
		java.util.List<String> messages = new java.util.ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			messages.add(list.getItemAtPosition(i).toString());
		}
		return messages;
	}

	/** The device loses its network. */
	public static void disconnect() {
		// There is no active network and no Wi-Fi or mobile info, and this lasts for the rest of
		// the test.
		android.net.ConnectivityManager manager = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		shadowOf(manager).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, null);
		shadowOf(manager).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, null);
	}
}
