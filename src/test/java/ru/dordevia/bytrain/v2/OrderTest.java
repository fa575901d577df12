/*
 * Drives the order screen under Robolectric against the site objects that StandIn.site returns. It
 * covers the passenger lists, the add form and its checks, seat choice by grid and seek bar, the
 * buy button's refusals, and passenger sync through a cloud object store. Many tests first store
 * the declined-sync preference, start the app for one provider with Host.startApp, and reach a
 * logged-in order through AccountTest and the helpers here, which PurchaseTest reuses. Tests that
 * empty a wagon's free seats or a site's passenger list, or make the store fail, put them back at
 * the end. Host.idleUntil is given the condition that the next step depends on.
 */
package ru.dordevia.bytrain.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dordevia.bytrain.v2.activity.MainActivity;
import ru.dordevia.bytrain.v2.adapter.PassengersAdapter;
import ru.dordevia.bytrain.v2.data.Passenger;
import ru.dordevia.bytrain.v2.fragment.OrderFragment;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	/** Logs in on the order screen of a wagon. */
	static OrderFragment loggedInOrder(MainActivity activity, String from, String to, String train, String login, String password) {
		OrderFragment order = AccountTest.openOrder(activity, from, to, train);
		AccountTest.logIn(AccountTest.loginDialog(activity), login, password);
		// The seats requirements block turning visible is the condition taken to mean the
		// logged-in order has loaded. Callers read the passenger list and the seats grid only
		// after this returns.
		Host.idleUntil(() -> order.getView().findViewById(R.id.seats_requirements).getVisibility() == View.VISIBLE);
		return order;
	}

	/** The user answered "no, don't ask again" to passenger sync on an earlier run. */
	static void syncDeclined() {
		// Stores false under the need-passengers-sync key with commit, so the value is written
		// before the caller starts the app. The tests that leave the key unset get the sync dialog
		// instead, and the tests that store true get a sync run.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("ru.dordevia.byTrain.v2.pref.need.passengers.sync", false).commit();
	}

	static PassengersAdapter passengers(OrderFragment order) {
		ListView list = (ListView) order.getView().findViewById(R.id.passengers_list);
		// The list carries a footer with the add form, so its adapter is a HeaderViewListAdapter,
		// and the PassengersAdapter is the adapter it wraps.
		return (PassengersAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static List<String> names(PassengersAdapter adapter) {
		List<String> names = new ArrayList<>();
		for (Passenger passenger : adapter.getItems()) {
			// Each passenger becomes its surname, plus a trailing + when selected. Two passengers
			// with only the first selected read as [A+, B] in the asserts.
			names.add(passenger.getSurname() + (passenger.isSelected() ? "+" : ""));
		}
		return names;
	}

	static View form(OrderFragment order) {
		order.getView().findViewById(R.id.passengers_list);
		// The first child of the forms_container in the list's footer is taken as the add form,
		// once idleUntil sees at least one child there.
		ViewGroup forms = (ViewGroup) ((ListView) order.getView().findViewById(R.id.passengers_list)).findViewById(R.id.forms_container);
		Host.idleUntil(() -> forms.getChildCount() > 0);
		return forms.getChildAt(0);
	}

	static void type(View form, int field, String value) {
		((EditText) form.findViewById(field)).setText(value);
	}

	@Test
	public void passengersFromTheSiteAreSelectedAddedAndRemoved() {
		syncDeclined();
		MainActivity activity = Host.startApp("BELARUS");
		OrderFragment order = loggedInOrder(activity, "минск-пассажирский", "брест-центральный", "607", "passenger", "Secret_1");
		PassengersAdapter adapter = passengers(order);
		// The site account "passenger" holds two passengers, and both must be listed before rows
		// are tapped.
		Host.idleUntil(() -> adapter.getCount() == 2);
		ListView list = (ListView) order.getView().findViewById(R.id.passengers_list);
		// A tap on row 0 selects the first passenger; the row id passed is 0.
		list.performItemClick(adapter.getView(0, null, list), 0, 0);
		// a tap on the list's footer beside its buttons selects nobody
		list.performItemClick((View) list.findViewById(R.id.forms_container).getParent(), adapter.getCount(), 0);
		assertEquals(List.of("Иванов+", "Петрова"), names(adapter));

		View form = form(order);
		// Add with every field empty gives the empty-fields message. The test formats it with an
		// empty argument and compares only that prefix of the first message.
		form.findViewById(R.id.adding_button_in_form).performClick();
		assertTrue(Host.messages(order).get(0).startsWith(activity.getString(R.string.error_empty_fields, "")));
		type(form, R.id.surname, "Сидоров");
		type(form, R.id.name, "Пётр");
		type(form, R.id.document_number, "123");
		// A three-digit document number is refused with the wrong-number message for the
		// Belarusian document.
		form.findViewById(R.id.adding_button_in_form).performClick();
		assertTrue(Host.messages(order).contains(activity.getString(R.string.error_wrong_number_doc_by)));
		type(form, R.id.document_number, "ab 1234567");
		// The lower-case number with a space is accepted and stored as AB1234567: the letters are
		// upper-cased and the space is dropped.
		form.findViewById(R.id.adding_button_in_form).performClick();
		assertEquals(List.of("Иванов+", "Петрова", "Сидоров"), names(adapter));
		assertEquals("AB1234567", adapter.getItem(2).getDocNumber());

		standin.RwBy site = standin.StandIn.site("poezd.rw.by");
		// Keeps the site's row for the second passenger, so that it can be appended again at the
		// end.
		String[] removed = site.passengers("passenger").get(1);
		// Deleting a row removes it from the list at once and shows the undo bar. The site's own
		// list shrinks later, so the test waits for it to go from 2 entries to 1.
		adapter.getView(1, null, list).findViewById(R.id.delete_passenger).performClick();
		assertEquals(View.VISIBLE, order.getView().findViewById(R.id.undobar).getVisibility());
		assertEquals(List.of("Иванов+", "Сидоров"), names(adapter));
		Host.idleUntil(() -> site.passengers("passenger").size() == 1);
		order.getView().findViewById(R.id.undobar_button).performClick();
		assertTrue(names(adapter).contains("Петрова"));
		// Undo is checked only in the app's list. The saved row is appended to the site's list
		// directly, which the test had left at one entry.
		site.passengers("passenger").add(removed);
	}

	@Test
	public void seatsGridShowsTheWagonsFreeSeatsAndTheSeekBarKeepsItsRules() {
		syncDeclined();
		MainActivity activity = Host.startApp("BELARUS");
		OrderFragment order = loggedInOrder(activity, "минск-пассажирский", "брест-центральный", "607", "passenger", "Secret_1");
		GridView grid = (GridView) order.getView().findViewById(R.id.seats_grid);
		Host.idleUntil(() -> grid.getCount() > 0);
		// The grid has one cell per free seat. Its first cell is the lowest free number as text,
		// because a TreeSet's first element is its smallest: free seats {3, 7, 12} give three
		// cells, starting with "3".
		assertEquals(freeSeatsOf607(order).size(), grid.getCount());
		assertEquals(String.valueOf(freeSeatsOf607(order).first()), grid.getItemAtPosition(0));
		assertEquals(View.VISIBLE, order.getView().findViewById(R.id.in_same_compartment_check).getVisibility());

		android.widget.SeekBar seek = (android.widget.SeekBar) order.getView().findViewById(R.id.seek);
		// The seek bar's listener is called directly through the shadow. Ending a drag with no
		// passenger selected is refused with the no-passengers message.
		org.robolectric.Shadows.shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertTrue(Host.messages(order).contains(activity.getString(R.string.error_no_passengers)));

		// two passengers on one tapped seat: the buy button refuses; a drag over more seats picks as many as passengers
		PassengersAdapter adapter = passengers(order);
		Host.idleUntil(() -> adapter.getCount() == 2);
		ListView list = (ListView) order.getView().findViewById(R.id.passengers_list);
		list.performItemClick(adapter.getView(0, null, list), 0, 0);
		list.performItemClick(adapter.getView(1, null, list), 1, 1);
		// At progress 0 the seek bar's choice is refused for two selected passengers. The refusal
		// is the site's message that a small group may take at most one bottom seat.
		seek.setProgress(0);
		org.robolectric.Shadows.shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertTrue(Host.messages(order).contains("Для небольшой группы пассажиров можно выбрать не больше одного нижнего места"));
		((android.widget.Switch) order.getView().findViewById(R.id.parameters_switch)).setChecked(true);
		// touch reads the bounds of child views, so the grid must have laid out its cells before
		// the first touch.
		Host.frame();
		// A down and an up on one seat check a single cell. That is too few for two passengers, so
		// buy is refused with the minimum-seats message.
		touch(grid, 0, android.view.MotionEvent.ACTION_DOWN);
		touch(grid, 0, android.view.MotionEvent.ACTION_UP);
		order.getView().findViewById(R.id.buy_button).performClick();
		assertTrue(Host.messages(order).contains(activity.getString(R.string.error_min_seats_count)));
		// A down on cell 0 and then on cell 3 is a drag over four seats. With two passengers, only
		// cells 0 and 1 end up checked.
		touch(grid, 0, android.view.MotionEvent.ACTION_DOWN);
		touch(grid, 3, android.view.MotionEvent.ACTION_DOWN);
		touch(grid, 3, android.view.MotionEvent.ACTION_UP);
		assertTrue(grid.isItemChecked(0) && grid.isItemChecked(1) && !grid.isItemChecked(2) && !grid.isItemChecked(3));

		// logging in again (as the login dialog announces it) fetches the seats anew, without doubling them
		View progress = order.getView().findViewById(R.id.progress);
		activity.sendBroadcast(new android.content.Intent("ru.dordevia.byTrain.v2.action.execute.login"));
		// Host.idle runs the broadcast's work, so progress is already VISIBLE when checked. It
		// must go back to GONE before the grid is counted.
		Host.idle();
		assertEquals(View.VISIBLE, progress.getVisibility());
		Host.idleUntil(() -> progress.getVisibility() == View.GONE);
		assertEquals(freeSeatsOf607(order).size(), grid.getCount());
	}

	/** The stand-in's free seats of tomorrow's train 607 from Minsk to Brest in the order's wagon. */
	static java.util.TreeSet<Integer> freeSeatsOf607(OrderFragment order) {
		// Finds the run by the two station codes and tomorrow's date. The timetable calls the
		// train 607Б, while the tests search for 607. The tests empty and refill the returned set
		// to change what the wagon offers.
		standin.Timetable.Run run = standin.Timetable.find("2100001", "2100200", java.time.LocalDate.now().plusDays(1), false).stream()
				.filter(r -> r.train.number.equals("607Б")).findFirst().get();
		// The wagon is matched by the number of the Cabin that the order screen received under
		// cabin.extra. Either get throws NoSuchElementException when nothing matches.
		String number = ((ru.dordevia.bytrain.v2.data.Cabin) order.getArguments().getParcelable("cabin.extra")).getNumber();
		return run.freeSeats(run.train.wagons.stream().filter(w -> w.number.equals(number)).findFirst().get());
	}

	@Test
	public void aWagonSoldOutBeforeItsSeatsAreShownSaysSo() {
		syncDeclined();
		MainActivity activity = Host.startApp("BELARUS");
		OrderFragment order = AccountTest.openOrder(activity, "минск-пассажирский", "брест-центральный", "607");
		java.util.TreeSet<Integer> free = freeSeatsOf607(order);
		// Copies the free seats before clearing them. The order that loads after login then sees
		// none, and the copy can restore them.
		java.util.TreeSet<Integer> taken = new java.util.TreeSet<>(free);
		free.clear();
		AccountTest.logIn(AccountTest.loginDialog(activity), "passenger", "Secret_1");
		android.widget.TextView text = (android.widget.TextView) order.getView().findViewById(R.id.seats_requirements_text);
		// With no free seats, the requirements text becomes not_found_seats and the grid's
		// container is GONE.
		Host.idleUntil(() -> activity.getString(R.string.not_found_seats).equals(text.getText().toString()));
		assertEquals(View.GONE, order.getView().findViewById(R.id.seats_grid_container).getVisibility());
		// Refills the same set from the copy.
		free.addAll(taken);
	}

	/** A finger on the seat at the position of the grid. */
	static void touch(GridView grid, int position, int action) {
		// Child views are indexed from the first visible position: position 3 with position 1
		// first visible is child 2.
		View seat = grid.getChildAt(position - grid.getFirstVisiblePosition());
		// The event lands on the centre of the seat: left 100 and width 60 give x 130. The grid's
		// own touch listener receives it straight from the shadow, without dispatch through the
		// view tree.
		android.view.MotionEvent event = android.view.MotionEvent.obtain(0, 0, action, seat.getLeft() + seat.getWidth() / 2f, seat.getTop() + seat.getHeight() / 2f, 0);
		org.robolectric.Shadows.shadowOf(grid).getOnTouchListener().onTouch(grid, event);
	}

	@Test
	public void buyButtonRefusesWithItsRulesThenOpensThePurchase() {
		syncDeclined();
		MainActivity activity = Host.startApp("BELARUS");
		OrderFragment order = loggedInOrder(activity, "минск-пассажирский", "брест-центральный", "607", "passenger", "Secret_1");
		PassengersAdapter adapter = passengers(order);
		Host.idleUntil(() -> adapter.getCount() > 0);
		View buy = order.getView().findViewById(R.id.buy_button);
		// Before any passenger is selected, buy gives the no-passengers message.
		buy.performClick();
		assertTrue(Host.messages(order).contains(activity.getString(R.string.error_no_passengers)));

		ListView list = (ListView) order.getView().findViewById(R.id.passengers_list);
		list.performItemClick(adapter.getView(0, null, list), 0, 0);
		List<String> created = new ArrayList<>();
		// Records the simple name of each fragment created from here on. The false flag leaves out
		// child fragment managers. The test then waits for PurchaseFragment among the recorded
		// names.
		activity.getFragmentManager().registerFragmentLifecycleCallbacks(new android.app.FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentCreated(android.app.FragmentManager fm, android.app.Fragment f, android.os.Bundle state) {
				created.add(f.getClass().getSimpleName());
			}
		}, false);
		buy.performClick();
		Host.idleUntil(() -> created.contains("PurchaseFragment"));
		// After the buy, the order screen's arguments hold the Order under order.extra.
		ru.dordevia.bytrain.v2.data.Order saved = order.getArguments().getParcelable("order.extra");
		assertTrue(saved != null);
	}

	static ru.dordevia.bytrain.v2.fragment.SyncDialogFragment syncDialog(MainActivity activity) {
		// The dialog is found by its tag, and its view is then waited for, because the buttons are
		// looked up on it.
		Host.idleUntil(() -> activity.getFragmentManager().findFragmentByTag(ru.dordevia.bytrain.v2.fragment.SyncDialogFragment.TAG) != null);
		ru.dordevia.bytrain.v2.fragment.SyncDialogFragment dialog = (ru.dordevia.bytrain.v2.fragment.SyncDialogFragment) activity
				.getFragmentManager().findFragmentByTag(ru.dordevia.bytrain.v2.fragment.SyncDialogFragment.TAG);
		Host.idleUntil(() -> dialog.getView() != null);
		return dialog;
	}

	@Test
	public void passengersSyncWithTheCloudUnderTheChosenAccount() throws Exception {
		android.accounts.AccountManager accounts = android.accounts.AccountManager.get(RuntimeEnvironment.getApplication());
		// Adds one account to the shadow AccountManager, so the account list that the sync dialog
		// shows has exactly one row to tap.
		org.robolectric.Shadows.shadowOf(accounts).addAccount(new android.accounts.Account("traveller@example.com", "com.google"));
		MainActivity activity = Host.startApp("BELARUS");
		OrderFragment order = loggedInOrder(activity, "минск-пассажирский", "брест-центральный", "701", "passenger", "Secret_1");
		ru.dordevia.bytrain.v2.fragment.SyncDialogFragment dialog = syncDialog(activity);
		// After the left button, the first child of content_container is the ListView of accounts.
		// Row 0 is the single account added above.
		dialog.getView().findViewById(R.id.left_button).performClick();
		ListView emails = (ListView) ((ViewGroup) dialog.getView().findViewById(R.id.content_container)).getChildAt(0);
		emails.performItemClick(emails.getChildAt(0), 0, 0);
		PassengersAdapter adapter = passengers(order);
		Host.idleUntil(() -> adapter.getCount() > 0);
		// The chosen account name is stored under the sync key.
		assertEquals("traveller@example.com", PreferenceManager.getDefaultSharedPreferences(activity).getString("ru.dordevia.byTrain.v2.pref.sync.key", ""));

		standin.GoogleApis cloud = standin.StandIn.site("storage.googleapis.com");
		// The upload is waited for after the order screen is detached. The stored object is keyed
		// by the account name and holds the first passenger's document number.
		activity.getFragmentManager().beginTransaction().detach(order).commit();

		Host.idleUntil(() -> cloud.objects.containsKey("traveller@example.com"));
		String saved = new String(cloud.objects.get("traveller@example.com"), "UTF-8");
		assertTrue(saved.contains(adapter.getItem(0).getDocNumber()));
	}

	@Test
	public void declinedSyncIsRemembered() {
		MainActivity activity = Host.startApp("BELARUS");
		OrderFragment order = loggedInOrder(activity, "минск-пассажирский", "брест-центральный", "701", "passenger", "Secret_1");
		ru.dordevia.bytrain.v2.fragment.SyncDialogFragment dialog = syncDialog(activity);
		((android.widget.CheckBox) dialog.getView().findViewById(R.id.checkbox_dont_ask)).setChecked(true);
		// With "don't ask" checked, the right button declines sync.
		dialog.getView().findViewById(R.id.right_button).performClick();
		// the passengers that the answer loads arrive before the app ends, not in the next test's app
		Host.idleUntil(() -> passengers(order).getCount() > 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).contains("ru.dordevia.byTrain.v2.pref.need.passengers.sync"));
		// The value is read with true as the default, so a missing value would also fail this
		// assert.
		assertTrue(!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ru.dordevia.byTrain.v2.pref.need.passengers.sync", true));
	}

	@Test
	public void russianOrderShowsTheWagonsSeatsAndTheExtendedPassengerForm() {
		syncDeclined();
		MainActivity activity = Host.startApp("RUSSIA");
		OrderFragment order = loggedInOrder(activity, "москва", "санкт-петербург", "029А", "passenger", "Secret1");
		GridView grid = (GridView) order.getView().findViewById(R.id.seats_grid);
		Host.idleUntil(() -> grid.getCount() > 0);
		ru.dordevia.bytrain.v2.data.Cabin cabin = order.getArguments().getParcelable("cabin.extra");
		// The first cell is the first number in the cabin's seat link, with its leading zeros cut:
		// the link 003-010,015 splits into 003, 010 and 015, and gives 3.
		assertEquals(cabin.getSeatsLink().split("[,-]")[0].replaceFirst("^0+", ""), grid.getItemAtPosition(0));

		View form = form(order);
		// The Russian form shows the sex spinner, and its passport-country spinner starts on the
		// Russian entry.
		assertEquals(View.VISIBLE, form.findViewById(R.id.spinner_sex).getVisibility());
		assertEquals("РОССИЯ", ((android.widget.Spinner) form.findViewById(R.id.spinner_passport_country)).getSelectedItem());
		form.findViewById(R.id.birth_date).performClick();
		Host.idleUntil(() -> activity.getFragmentManager().findFragmentByTag(ru.dordevia.bytrain.v2.fragment.DatePickerDialogFragment.TAG) != null);
		android.app.DialogFragment picker = (android.app.DialogFragment) activity.getFragmentManager()
				.findFragmentByTag(ru.dordevia.bytrain.v2.fragment.DatePickerDialogFragment.TAG);
		Host.idleUntil(() -> picker.getView() != null);
		((android.widget.DatePicker) picker.getView().findViewById(R.id.birth_date_piker)).updateDate(1990, 4, 12);
		picker.getView().findViewById(R.id.right_button).performClick();
		Host.idle();
		type(form, R.id.surname, "Смирнов");
		type(form, R.id.name, "Иван");
		type(form, R.id.document_number, "4500 123456");
		// The birth place is still empty, so add is refused, and the first message names the birth
		// place as the missing field.
		form.findViewById(R.id.adding_button_in_form).performClick();
		assertEquals(activity.getString(R.string.error_empty_fields, activity.getString(R.string.error_enter_birth_place)),
				Host.messages(order).get(0));
		type(form, R.id.birth_place, "Москва");
		form.findViewById(R.id.adding_button_in_form).performClick();
		Passenger added = passengers(order).getItem(0);
		// updateDate takes a zero-based month, so 4 is May, and the stored date reads 12.5.1990.
		assertEquals("12.5.1990", added.getBirthDate());
		// The space in 4500 123456 is dropped in the stored number.
		assertEquals("4500123456", added.getDocNumber());
	}

	@Test
	public void russianOrderGetsSyncedPassengersLimitsTheSelectionAndSendsIncompleteOnesBackToTheForm() throws Exception {
		// Sync is wanted here under a stored account key. The object put under the same key before
		// the order loads is what the passenger list fills from.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("ru.dordevia.byTrain.v2.pref.need.passengers.sync", true)
				.putString("ru.dordevia.byTrain.v2.pref.sync.key", "rover@example.com").commit();
		MainActivity activity = Host.startApp("RUSSIA");
		org.json.JSONArray synced = new org.json.JSONArray();
		for (String surname : new String[] { "Антонов", "Борисов", "Волков", "Глебов", "Данилов" }) {
			// The document number takes the array's length at that moment as its second-to-last
			// digit, so the five numbers run 4500123400, 4500123410 and so on up to 4500123440.
			// Only the last passenger has an empty birth place.
			synced.put(new org.json.JSONObject().put("surname", surname).put("name", "Олег").put("doc_number", "45001234" + synced.length() + "0")
					.put("BELARUS", "Паспорт РФ").put("RUSSIA", "Паспорт РФ").put("sex", "Мужской").put("doc_country_id", 643)
					.put("birth_date", "1.2.1980").put("birth_place", surname.equals("Данилов") ? "" : "Тверь"));
		}
		standin.GoogleApis cloud = standin.StandIn.site("storage.googleapis.com");
		cloud.objects.put("rover@example.com", synced.toString().getBytes("UTF-8"));
		OrderFragment order = loggedInOrder(activity, "москва", "санкт-петербург", "029А", "passenger", "Secret1");
		PassengersAdapter adapter = passengers(order);
		Host.idleUntil(() -> adapter.getCount() == 5);
		ListView list = (ListView) order.getView().findViewById(R.id.passengers_list);
		// Taps the rows from 4 down to 0. Four taps are accepted; the fifth, on row 0, is refused
		// with a limit of 4.
		for (int i = 4; i >= 0; i--) {
			list.performItemClick(adapter.getView(i, null, list), i, i);
		}
		assertEquals(List.of("Антонов", "Борисов+", "Волков+", "Глебов+", "Данилов+"), names(adapter));
		assertTrue(Host.messages(order).contains(activity.getString(R.string.error_max_passengers, 4)));

		// Buy is refused because the last passenger has no birth place. That passenger leaves the
		// list, and its surname is put back into the add form.
		order.getView().findViewById(R.id.buy_button).performClick();
		assertTrue(Host.messages(order).contains(activity.getString(R.string.error_not_all_fields)));
		assertEquals(List.of("Антонов", "Борисов+", "Волков+", "Глебов+"), names(adapter));
		assertEquals("Данилов", ((EditText) form(order).findViewById(R.id.surname)).getText().toString());

		// the lux wagon of 001Б takes two passengers
		activity.getFragmentManager().popBackStackImmediate(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		ByRailwayTest.open(activity, Host.search(activity, "минск-пассажирский", "москва", false, false), "001Б");
		OrderFragment lux = AccountTest.openOrder(activity,
				ByRailwayTest.cabins(activity).stream().filter(t -> t.getType().equals("СВ")).findFirst().get());
		Host.idleUntil(() -> lux.getView() != null && passengers(lux).getCount() == 4);
		ListView luxList = (ListView) lux.getView().findViewById(R.id.passengers_list);
		// Two taps on row 3 leave it unselected, with two others still selected. The message names
		// 2 as this wagon's limit.
		luxList.performItemClick(passengers(lux).getView(3, null, luxList), 3, 3);
		luxList.performItemClick(passengers(lux).getView(3, null, luxList), 3, 3);
		assertEquals(List.of("Антонов", "Борисов+", "Волков+", "Глебов"), names(passengers(lux)));
		assertTrue(Host.messages(lux).contains(activity.getString(R.string.error_max_passengers, 2)));
	}

	@Test
	public void passengersOfOneDocumentJoinTheirTypesAndMatchWhateverTheCase() throws Exception {
		// Passenger's provider type is set statically before the two passengers are built, so the
		// joining is checked for BELARUS.
		Passenger.setProviderType(ru.dordevia.bytrain.v2.data.ProviderType.BELARUS);
		Passenger synced = new Passenger(new org.json.JSONObject().put("surname", "Иванов").put("name", "Иван").put("doc_number", "AB1234567")
				.put("BELARUS", "Паспорт РБ").put("RUSSIA", "Паспорт РФ"));
		Passenger typed = new Passenger("иванов", "иван", "", "Паспорт РБ", "ab1234567");
		// The two passengers match despite the letter case. The synced one takes the typed one's
		// BELARUS document type, and the typed one gains the synced RUSSIA type.
		Passenger.joinDocTypes(List.of(synced), List.of(typed));
		assertEquals("Паспорт РБ", synced.getDocType());
		assertEquals("Паспорт РФ", typed.getDocTypes().get(ru.dordevia.bytrain.v2.data.ProviderType.RUSSIA));
		// equals and hashCode both ignore the case, as the HashSet lookup shows.
		assertTrue(synced.equals(typed) && new java.util.HashSet<>(List.of(synced)).contains(typed));
	}

	@Test
	public void buyButtonRefusesATrainThatHasLeft() {
		syncDeclined();
		MainActivity activity = Host.startApp("BELARUS");
		// openOrder is given -1 here. Buy then reports error_train_left as its only message.
		OrderFragment order = AccountTest.openOrder(activity, "минск-пассажирский", "брест-центральный", "607", -1);
		AccountTest.logIn(AccountTest.loginDialog(activity), "passenger", "Secret_1");
		Host.idleUntil(() -> order.getView().findViewById(R.id.seats_requirements).getVisibility() == View.VISIBLE);
		order.getView().findViewById(R.id.buy_button).performClick();
		assertEquals(List.of(activity.getString(R.string.error_train_left)), Host.messages(order));
	}

	@Test
	public void aFailedSyncShowsItsMessage() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("ru.dordevia.byTrain.v2.pref.need.passengers.sync", true)
				.putString("ru.dordevia.byTrain.v2.pref.sync.key", "wanderer@example.com").commit();
		MainActivity activity = Host.startApp("RUSSIA");
		standin.GoogleApis cloud = standin.StandIn.site("storage.googleapis.com");
		// Makes the object store fail while sync runs. The order shows error_passengers, and
		// failing is set back afterwards.
		cloud.failing = true;
		OrderFragment order = loggedInOrder(activity, "москва", "санкт-петербург", "029А", "passenger", "Secret1");
		Host.idleUntil(() -> Host.messages(order).contains(activity.getString(R.string.error_passengers)));
		cloud.failing = false;
	}
}
