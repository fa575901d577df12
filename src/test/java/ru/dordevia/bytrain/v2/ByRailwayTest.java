/*
 * Exercises the Belarusian railway under Robolectric: the schedule with trains that have seats,
 * all trains or suburban trains, a refresh while the site fails, train details with route and
 * calendar, the cabins carousel, and the alarm that refreshes the site session. trains, open and
 * cabins read the app's screens as a user would and are reused by AccountTest. describe flattens a
 * class into one line so a test can check prices and wagon numbers with a prefix or a pattern.
 */
package ru.dordevia.bytrain.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ru.dordevia.bytrain.v2.activity.MainActivity;
import ru.dordevia.bytrain.v2.adapter.CarouselAdapter;
import ru.dordevia.bytrain.v2.adapter.TrainAdapter;
import ru.dordevia.bytrain.v2.data.Cabin;
import ru.dordevia.bytrain.v2.data.CabinPrice;
import ru.dordevia.bytrain.v2.data.CabinType;
import ru.dordevia.bytrain.v2.data.Route;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.fragment.CabinsFragment;
import ru.dordevia.bytrain.v2.fragment.RouteDialogFragment;
import ru.dordevia.bytrain.v2.fragment.RouteFragment;
import ru.dordevia.bytrain.v2.fragment.ScheduleFragment;
import ru.dordevia.bytrain.v2.fragment.TrainDetailsFragment;
import ru.dordevia.bytrain.v2.provider.by.ByProvider;
import ru.dordevia.lifetools.carousel.ui.Carousel;
import standin.RwBy;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ByRailwayTest {

	/**
	 * Reads every adapter position, not only rows on screen, in the order the list shows them.
	 */
	static List<Train> trains(ScheduleFragment schedule) {
		ListView list = (ListView) schedule.getView().findViewById(R.id.list);
		List<Train> trains = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			trains.add((Train) list.getItemAtPosition(i));
		}
		return trains;
	}

	/**
	 * Clicks each row whose number matches; with no match nothing is clicked and the wait below
	 * fails after Host.idleUntil's 20-second limit.
	 */
	static TrainDetailsFragment open(MainActivity activity, ScheduleFragment schedule, String number) {
		ListView list = (ListView) schedule.getView().findViewById(R.id.list);
		List<Train> trains = trains(schedule);
		for (int i = 0; i < trains.size(); i++) {
			if (number.equals(trains.get(i).getNumber())) {
				// The position doubles as the row id, and no view is passed.
				list.performItemClick(null, i, i);
			}
		}
		Host.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.fragments_container) instanceof TrainDetailsFragment);
		return (TrainDetailsFragment) activity.getFragmentManager().findFragmentById(R.id.fragments_container);
	}

	static List<CabinType> cabins(MainActivity activity) {
		CabinsFragment cabins = (CabinsFragment) activity.getFragmentManager().findFragmentById(R.id.frame_container);
		// The carousel is the first child of the fragment's root view.
		CarouselAdapter adapter = (CarouselAdapter) ((Carousel) ((android.view.ViewGroup) cabins.getView()).getChildAt(0)).getAdapter();
		// The adapter fills in the background, so its count is read only after it reports the data
		// loaded.
		Host.idleUntil(() -> adapter.isDataLoaded());
		List<CabinType> types = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			types.add(adapter.getItem(i));
		}
		return types;
	}

	/**
	 * Builds "type price: number/seats ..." with each wagon under its price; a class with wagon 05
	 * at 26.40 and wagon 06 at 31.20 gives "Купейный 26.40: 05/n 31.20: 06/m".
	 */
	static String describe(CabinType type) {
		StringBuilder text = new StringBuilder(type.getType());
		for (CabinPrice price : type.getPricesList()) {
			text.append(" ").append(price.getPrice()).append(":");
			for (Cabin cabin : price.getCabins()) {
				text.append(" ").append(cabin.getNumber()).append("/").append(cabin.getTotalSeatsCount());
			}
		}
		return text.toString();
	}

	@Test
	public void searchListsTrainsWithSeatsSortedWithClassesAndPrices() {
		MainActivity activity = Host.startApp("BELARUS");
		ScheduleFragment schedule = Host.search(activity, "минск-пассажирский", "брест-центральный", false, false);
		List<Train> trains = trains(schedule);
		assertEquals(2, trains.size());
		assertEquals("701", trains.get(0).getNumber());
		assertEquals("06:40", trains.get(0).getTime().getDep());
		assertEquals("10:05", trains.get(0).getTime().getArr());
		// Travel time is arrival minus departure: 06:40 to 10:05 is 3:25.
		assertEquals("3:25", trains.get(0).getTime().getToGo());
		assertTrue(trains.get(0).isOnlineRegistration());
		assertEquals("607", trains.get(1).getNumber());
		CabinType kupe = trains.get(1).getCabinTypeByType("Купейный");
		// sorted keeps the check independent of the order in which getPricesStr lists the two
		// prices.
		assertEquals("26.40\n31.20", sorted(kupe.getPricesStr()));
		// The coupé class is fourth in the train's class list.
		assertEquals(3, trains.get(1).getCabinTypes().indexOf(kupe));
		// a train's row drawn on its own by the adapter's static decorator has its classes
		View row = activity.getLayoutInflater().inflate(R.layout.item_schedule, null);
		TrainAdapter.decorateView(row, trains.get(1));
		assertEquals(trains.get(1).getName(), ((TextView) row.findViewById(R.id.name)).getText().toString());
		// One view per class that is not empty.
		assertEquals(trains.get(1).getCabinTypes().stream().filter(t -> !t.isEmpty()).count(),
				((android.view.ViewGroup) row.findViewById(R.id.classes)).getChildCount());
		// The second progress indicator is hidden once the search has ended.
		assertEquals(View.INVISIBLE, schedule.getView().findViewById(R.id.progress2).getVisibility());

		// Back returns to the form; searching with trains without seats adds a third train, 95,
		// listed first and without seats.
		activity.onBackPressed();
		ScheduleFragment all = Host.search(activity, "минск-пассажирский", "брест-центральный", true, false);
		assertEquals(3, trains(all).size());
		assertEquals("95", trains(all).get(0).getNumber());
		assertEquals("01:05", trains(all).get(0).getTime().getDep());
		assertFalse(trains(all).get(0).withSeats());
	}

	/**
	 * Splits on newlines, sorts in natural order through the null comparator and joins again:
	 * "31.20\n26.40" becomes "26.40\n31.20".
	 */
	private static String sorted(String lines) {
		List<String> list = new ArrayList<>(List.of(lines.split("\n")));
		list.sort(null);
		return String.join("\n", list);
	}

	@Test
	public void routeWithoutTrainsShowsNotFound() {
		MainActivity activity = Host.startApp("BELARUS");
		ScheduleFragment schedule = Host.search(activity, "гродно", "витебск", false, false);
		assertEquals(0, trains(schedule).size());
		// The empty view shows the not-found text, and the message list joins the site-message
		// prefix and that text with one space.
		assertEquals(activity.getString(R.string.error_not_found),
				((TextView) schedule.getView().findViewById(android.R.id.empty)).getText().toString());
		assertTrue(schedule.getAllMessages().contains(activity.getString(R.string.error_train_search_site_message) + " "
				+ activity.getString(R.string.error_not_found)));
	}

	@Test
	public void suburbanTrainsJoinTheList() {
		MainActivity activity = Host.startApp("BELARUS");
		// The last flag adds suburban trains among the others: suburban 6601 is second, with a
		// 2:40 trip, and the third train is not suburban.
		ScheduleFragment schedule = Host.search(activity, "минск-пассажирский", "барановичи-полесские", false, true);
		List<Train> trains = trains(schedule);
		assertEquals(3, trains.size());
		assertEquals("6601", trains.get(1).getNumber());
		assertTrue(trains.get(1).isSuburban());
		assertEquals("02:40", trains.get(1).getTime().getToGo());
		assertFalse(trains.get(2).isSuburban());
	}

	@Test
	public void refreshKeepsTrainsWhenTheSiteFails() {
		MainActivity activity = Host.startApp("BELARUS");
		ScheduleFragment schedule = Host.search(activity, "минск-пассажирский", "брест-центральный", false, false);
		RwBy site = StandIn.site("poezd.rw.by");
		site.failing = true;
		try {
			// Advances the main looper's clock by 90 seconds so the schedule's timed refresh runs
			// against the failing site.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
			Host.idleUntil(() -> schedule.getAllMessages().contains(activity.getString(R.string.error_train_search)));
			// The two trains from the first load stay listed beside the error.
			assertEquals(2, trains(schedule).size());
		} finally {
			// Restores the site even when an assertion fails.
			site.failing = false;
		}
	}

	@Test
	public void trainDetailsShowRouteCabinsAndCalendar() {
		MainActivity activity = Host.startApp("BELARUS");
		ScheduleFragment schedule = Host.search(activity, "минск-пассажирский", "брест-центральный", false, false);
		TrainDetailsFragment details = open(activity, schedule, "701");
		List<CabinType> types = cabins(activity);
		// One class, seated at 24.50, whose first wagon is 01.
		assertEquals(1, types.size());
		assertTrue(describe(types.get(0)).startsWith("Сидячий 24.50: 01/"));

		// Menu items are handed straight to the fragment's handler, not through a menu.
		details.onOptionsItemSelected(new RoboMenuItem(R.id.route));
		// Lets the fragment transaction commit before the route is looked up by its tag.
		Host.idle();
		RouteFragment route = (RouteFragment) activity.getFragmentManager().findFragmentByTag(RouteFragment.TAG);
		ListView stops = (ListView) route.getView().findViewById(R.id.list);
		// The stops load asynchronously; of three, the second is checked.
		Host.idleUntil(() -> stops.getCount() == 3);
		assertEquals("Барановичи-полесские", ((Route) stops.getItemAtPosition(1)).getStation());
		assertNotNull(activity.getFragmentManager().findFragmentByTag(RouteDialogFragment.TAG));

		details.onOptionsItemSelected(new RoboMenuItem(R.id.calendar));
		// The calendar item starts an edit intent, which the shadow activity catches instead of
		// opening an app.
		Intent calendar = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertTrue(calendar.getStringExtra(CalendarContract.Events.TITLE).contains("брест"));
		// The event begins at 06:40 tomorrow, the day Host.search picks, turned through the system
		// zone into epoch milliseconds.
		assertEquals(java.time.LocalDate.now().plusDays(1).atTime(6, 40).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli(),
				calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
	}

	@Test
	public void suburbanTrainDetailsShowItsRoute() {
		MainActivity activity = Host.startApp("BELARUS");
		ScheduleFragment schedule = Host.search(activity, "минск-пассажирский", "барановичи-полесские", false, true);
		open(activity, schedule, "6601");
		// For a suburban train the detail frame holds the route at once instead of a cabins
		// carousel.
		Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.frame_container);
		assertTrue(fragment instanceof RouteFragment);
		ListView stops = (ListView) fragment.getView().findViewById(R.id.list);
		Host.idleUntil(() -> stops.getCount() == 2);
		assertEquals("Барановичи-полесские", ((Route) stops.getItemAtPosition(1)).getStation());
	}

	@Test
	public void cabinsOfAnotherTrainAfterWalkingTheSiteBack() {
		MainActivity activity = Host.startApp("BELARUS");
		ScheduleFragment schedule = Host.search(activity, "минск-пассажирский", "брест-центральный", false, false);
		open(activity, schedule, "701");
		cabins(activity);
		// After train 701's cabins the provider is on the cabins document; going back and opening
		// 607 must then give 607's two classes, not 701's.
		assertSame(ByProvider.DocName.CABINS, ByProvider.getInstance().getDocName());

		activity.onBackPressed();
		Host.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.fragments_container) instanceof ScheduleFragment);
		open(activity, schedule, "607");
		List<CabinType> types = cabins(activity);
		assertEquals(2, types.size());
		assertTrue(describe(types.get(0)).startsWith("Плацкартный 17.80: 03/"));
		// Coupé lists wagon 05 at 26.40 and 06 at 31.20, with seat counts matched by \d+.
		assertTrue(describe(types.get(1)).matches("Купейный 26.40: 05/\\d+ 31.20: 06/\\d+"));
	}

	@Test
	public void trainWithoutSeatsShowsItsMessage() {
		MainActivity activity = Host.startApp("BELARUS");
		ScheduleFragment schedule = Host.search(activity, "минск-пассажирский", "брест-центральный", true, false);
		open(activity, schedule, "95");
		CabinsFragment cabins = (CabinsFragment) activity.getFragmentManager().findFragmentById(R.id.frame_container);
		// Train 95, listed only when trains without seats are searched, leaves only the buy-button
		// error in the cabins fragment's message list.
		assertEquals(List.of(activity.getString(R.string.error_button_buy)), Host.messages(cabins));
	}

	@Test
	public void alarmRefreshesTheSiteSessionWhileCabinsAreShown() throws Exception {
		MainActivity activity = Host.startApp("BELARUS");
		ScheduleFragment schedule = Host.search(activity, "минск-пассажирский", "брест-центральный", false, false);
		open(activity, schedule, "701");
		cabins(activity);
		RwBy site = StandIn.site("poezd.rw.by");
		RwBy.Session session = site.session(ByProvider.getInstance().getCookies().get("JSESSIONID"));
		// The site's session tracks which page it last served.
		assertEquals("cabins", session.page);

		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Firing the alarm's PendingIntent directly runs one refresh.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		// The session counts refreshes, and the provider stays on the cabins document afterwards.
		Host.idleUntil(() -> session.refreshes == 1);
		assertSame(ByProvider.DocName.CABINS, ByProvider.getInstance().getDocName());
	}
}
