/*
 * Robolectric tests that run MainActivity with the provider named RUSSIA and check what it shows
 * for searches, train details, routes and cabins. Each test starts its own app with Host.startApp,
 * reaches a ScheduleFragment through Host.search, and reads trains, cabins and opened details with
 * helpers borrowed from ByRailwayTest. Views that fill in later are read only after Host.idle or
 * Host.idleUntil has waited for them.
 */
package ru.dordevia.bytrain.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.dordevia.bytrain.v2.ByRailwayTest.cabins;
import static ru.dordevia.bytrain.v2.ByRailwayTest.describe;
import static ru.dordevia.bytrain.v2.ByRailwayTest.open;
import static ru.dordevia.bytrain.v2.ByRailwayTest.trains;

import android.app.Fragment;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ru.dordevia.bytrain.v2.activity.MainActivity;
import ru.dordevia.bytrain.v2.data.CabinType;
import ru.dordevia.bytrain.v2.data.Route;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.fragment.RouteFragment;
import ru.dordevia.bytrain.v2.fragment.ScheduleFragment;
import ru.dordevia.bytrain.v2.fragment.TrainDetailsFragment;

@RunWith(RobolectricTestRunner.class)
public class RuRailwayTest {

	@Test
	public void searchPollsUntilTrainsComeWithClassesAndPrices() {
		MainActivity activity = Host.startApp("RUSSIA");
		ScheduleFragment schedule = Host.search(activity, "москва", "санкт-петербург", false, false);
		List<Train> trains = trains(schedule);
		assertEquals(1, trains.size());
		assertEquals("029А", trains.get(0).getNumber());
		assertEquals("07:10", trains.get(0).getTime().getDep());
		assertEquals("03:55", trains.get(0).getTime().getToGo());
		assertEquals("2100р", trains.get(0).getCabinTypeByType("Сидячий").getPricesStr());
		// The compartment class must be present, or the chained call would throw, yet its seat
		// count is the empty string rather than a number.
		assertEquals("", trains.get(0).getCabinTypeByType("Купейный").getSeatsCount());
	}

	@Test
	public void searchWithoutSeatsAndSuburbans() {
		MainActivity activity = Host.startApp("RUSSIA");
		ScheduleFragment withSeats = Host.search(activity, "смоленск-центральный", "орша-центральная", false, true);
		assertEquals(1, trains(withSeats).size());
		assertTrue(trains(withSeats).get(0).isSuburban());

		activity.onBackPressed();
		ScheduleFragment all = Host.search(activity, "смоленск-центральный", "орша-центральная", true, true);
		List<Train> trains = trains(all);
		assertEquals(2, trains.size());
		assertTrue(trains.get(0).isSuburban());
		assertEquals("095Б", trains.get(1).getNumber());
		assertFalse(trains.get(1).withSeats());
	}

	@Test
	public void routeTheSiteDoesNotServeShowsItsMessage() {
		MainActivity activity = Host.startApp("RUSSIA");
		ScheduleFragment schedule = Host.search(activity, "гомель", "санкт-петербург", false, false);
		assertEquals(0, trains(schedule).size());
		// With no trains listed, the schedule's messages carry the site's text saying that no
		// trains were found on the given date.
		assertTrue(schedule.getAllMessages().contains("В указанную дату поезда не найдены"));
	}

	@Test
	public void routesOfTrainAndSuburban() {
		MainActivity activity = Host.startApp("RUSSIA");
		ScheduleFragment schedule = Host.search(activity, "минск-пассажирский", "москва", false, false);
		TrainDetailsFragment details = open(activity, schedule, "001Б");
		details.onOptionsItemSelected(new RoboMenuItem(R.id.route));
		Host.idle();
		Fragment route = activity.getFragmentManager().findFragmentByTag(RouteFragment.TAG);
		ListView stops = (ListView) route.getView().findViewById(R.id.list);
		// Waits until the list holds exactly four stops before reading any, since the stops are
		// then checked by position.
		Host.idleUntil(() -> stops.getCount() == 4);
		assertEquals("22:15", ((Route) stops.getItemAtPosition(0)).getTimeDep());
		Route orsha = (Route) stops.getItemAtPosition(1);
		assertEquals("Орша-центральная", orsha.getStation());
		assertEquals("01:05", orsha.getTimeArr());

		// A null name with the inclusive flag clears the whole back stack, so the suburban search
		// starts again from below every pushed screen.
		activity.getFragmentManager().popBackStackImmediate(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		ScheduleFragment suburbans = Host.search(activity, "смоленск-центральный", "орша-центральная", false, true);
		open(activity, suburbans, "6304");
		Fragment suburbanRoute = activity.getFragmentManager().findFragmentById(R.id.frame_container);
		ListView suburbanStops = (ListView) suburbanRoute.getView().findViewById(R.id.list);
		Host.idleUntil(() -> suburbanStops.getCount() == 2);
		assertEquals("10:05", ((Route) suburbanStops.getItemAtPosition(1)).getTimeArr());
	}

	@Test
	public void cabinsShowWagonsPricesAndSeats() {
		MainActivity activity = Host.startApp("RUSSIA");
		ScheduleFragment schedule = Host.search(activity, "москва", "санкт-петербург", false, false);
		open(activity, schedule, "029А");
		List<CabinType> types = cabins(activity);
		assertEquals(2, types.size());
		// The number after each slash is matched as any digits, so only the class, the price and
		// the number before it are fixed by this test.
		assertTrue(describe(types.get(0)).matches("Сидячий 2100: 12/\\d+"));
		assertTrue(describe(types.get(1)).matches("Мягкий 5400: 13/\\d+"));
	}
}
