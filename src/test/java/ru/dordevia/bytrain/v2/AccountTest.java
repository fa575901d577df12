/*
 * Drives the app under Robolectric through ordering and the account dialogs of the Belarusian and
 * Russian railways. The helpers chain: Host.search loads a schedule, ByRailwayTest.open opens a
 * train, openOrder taps a wagon in the cabins carousel and waits for the order screen, and
 * loginDialog and registerDialog wait for the dialogs that follow. Steps that need the app's
 * answer wait in Host.idleUntil rather than checking at once. Tests assert on the ByProvider and
 * RuProvider singletons and on the site objects from StandIn, found through the session cookie the
 * provider holds.
 */
package ru.dordevia.bytrain.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.dordevia.bytrain.v2.activity.MainActivity;
import ru.dordevia.bytrain.v2.data.CabinType;
import ru.dordevia.bytrain.v2.fragment.CabinsFragment;
import ru.dordevia.bytrain.v2.fragment.LoginDialogFragment;
import ru.dordevia.bytrain.v2.fragment.OrderFragment;
import ru.dordevia.bytrain.v2.fragment.RegisterDialogFragment;
import ru.dordevia.bytrain.v2.fragment.ScheduleFragment;
import ru.dordevia.bytrain.v2.provider.by.ByProvider;
import standin.RwBy;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** Opens the order for the first wagon of a train, as a tap on it in the cabins carousel does. */
	static OrderFragment openOrder(MainActivity activity, String from, String to, String train) {
		// With one day the train is tomorrow's, the same day Host.search picks by default.
		return openOrder(activity, from, to, train, 1);
	}

	/** The same for the train of a day some days from today. */
	static OrderFragment openOrder(MainActivity activity, String from, String to, String train, int days) {
		// Both checkboxes are cleared, so only trains with seats and no suburban trains are
		// listed.
		ScheduleFragment schedule = Host.search(activity, from, to, false, false, days);
		ByRailwayTest.open(activity, schedule, train);
		// cabins waits until the carousel has loaded, and its first class is used; the overload
		// below then takes that class's first wagon.
		return openOrder(activity, ByRailwayTest.cabins(activity).get(0));
	}

	/** Opens the order for the first wagon of a class in the cabins carousel. */
	static OrderFragment openOrder(MainActivity activity, CabinType type) {
		// The carousel sits in frame_container inside the train details, while the order replaces
		// the screen in fragments_container, so the two lookups use different containers.
		CabinsFragment cabins = (CabinsFragment) activity.getFragmentManager().findFragmentById(R.id.frame_container);
		// The first wagon of the class's first price group; an empty class throws here instead of
		// opening anything.
		cabins.onItemClick(type.getPricesList().get(0).getCabins().get(0));
		// The tap opens the order asynchronously, so the fragment is read only after it has
		// replaced the details.
		Host.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.fragments_container) instanceof OrderFragment);
		return (OrderFragment) activity.getFragmentManager().findFragmentById(R.id.fragments_container);
	}

	/**
	 * Waits twice because the dialog can be found by its tag before its view exists, and callers
	 * read fields through getView straight away.
	 */
	static LoginDialogFragment loginDialog(MainActivity activity) {
		Host.idleUntil(() -> activity.getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG) != null);
		LoginDialogFragment dialog = (LoginDialogFragment) activity.getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG);
		Host.idleUntil(() -> dialog.getView() != null);
		return dialog;
	}

	/**
	 * Only submits: the 50 ms frame lets the click's posted work run, so callers wait for the
	 * login's outcome themselves.
	 */
	static void logIn(LoginDialogFragment dialog, String login, String password) {
		((EditText) dialog.getView().findViewById(R.id.login)).setText(login);
		((EditText) dialog.getView().findViewById(R.id.password)).setText(password);
		dialog.getView().findViewById(R.id.left_button).performClick();
		Host.frame();
	}

	/** Records every error that the dialogs' error line shows, as a person would read it. */
	static List<String> watchDialogErrors(MainActivity activity) {
		// Shared with the callback below, which appends in the order the texts are set; tests
		// compare this list whole or by index.
		List<String> errors = new java.util.ArrayList<>();
		// Only views created after registration are hooked, so callers set this up before opening
		// the order; the true flag makes nested child fragments report too.
		activity.getFragmentManager().registerFragmentLifecycleCallbacks(new android.app.FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentViewCreated(android.app.FragmentManager fm, android.app.Fragment f, View v, android.os.Bundle state) {
				// Any fragment's view is checked, dialogs included, and one without an error line
				// is skipped.
				TextView error = (TextView) v.findViewById(R.id.error);
				if (error != null) {
					error.addTextChangedListener(new android.text.TextWatcher() {
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						public void afterTextChanged(android.text.Editable s) {
							// Clearing the line sets empty text, which is not recorded, so the
							// list holds only messages that were shown, trimmed of surrounding
							// whitespace.
							if (s.length() > 0) {
								errors.add(s.toString().trim());
							}
						}
					});
				}
			}
		}, true);
		return errors;
	}

	@Test
	public void orderOpensWithTrainAndCabinAndAsksToLogIn() {
		MainActivity activity = Host.startApp("BELARUS");
		OrderFragment order = openOrder(activity, "минск-пассажирский", "брест-центральный", "701");
		assertEquals("01 Сидячий", ((TextView) order.getView().findViewById(R.id.cabin)).getText().toString());
		assertEquals("24.50", ((TextView) order.getView().findViewById(R.id.price)).getText().toString());
		assertNotNull(loginDialog(activity));
	}

	@Test
	public void loginGoesOnToTheOrderAndAWrongPasswordComesBack() {
		MainActivity activity = Host.startApp("BELARUS");
		// Set up before the order opens so the dialogs created later are hooked.
		List<String> errors = watchDialogErrors(activity);
		OrderFragment order = openOrder(activity, "минск-пассажирский", "брест-центральный", "701");
		LoginDialogFragment dialog = loginDialog(activity);
		logIn(dialog, "passenger", "wrong");
		// A rejected login brings up a new dialog instance under the same tag; waiting for a
		// different, resumed instance keeps the test from reusing the dismissed one.
		Host.idleUntil(() -> activity.getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG) != dialog
				&& activity.getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG) != null
				&& activity.getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG).isResumed());
		LoginDialogFragment again = loginDialog(activity);
		// The provider records the failed login as its current document.
		assertSame(ByProvider.DocName.LOGIN_FAILED, ByProvider.getInstance().getDocName());
		assertTrue(errors.contains("Неверный логин или пароль"));

		logIn(again, "passenger", "Secret_1");
		// A correct login moves the provider to the order document, after which the seat
		// requirements and the seat grid appear and the login is saved.
		Host.idleUntil(() -> ByProvider.getInstance().getDocName() == ByProvider.DocName.ORDER);
		Host.idleUntil(() -> order.getView().findViewById(R.id.seats_requirements).getVisibility() == View.VISIBLE);
		assertEquals("passenger", ByProvider.getInstance().getSavedLogin());
		Host.idleUntil(() -> ((android.widget.GridView) order.getView().findViewById(R.id.seats_grid)).getCount() > 0);
	}

	@Test
	public void loginDialogChecksItsFields() {
		MainActivity activity = Host.startApp("BELARUS");
		List<String> errors = watchDialogErrors(activity);
		openOrder(activity, "минск-пассажирский", "брест-центральный", "701");
		LoginDialogFragment dialog = loginDialog(activity);
		logIn(dialog, "", "");
		logIn(dialog, "a", "secret");
		// Host.disconnect clears the active, Wi-Fi and mobile network info.
		Host.disconnect();
		logIn(dialog, "passenger", "Secret_1");
		assertEquals(List.of(activity.getString(R.string.error_empty), activity.getString(R.string.error_login_length),
				activity.getString(R.string.error_internet_connection)), errors);
	}

	/**
	 * The login dialog's right button opens registration, and the dialog is returned only once its
	 * captcha has stopped loading.
	 */
	static RegisterDialogFragment registerDialog(MainActivity activity, LoginDialogFragment login) {
		login.getView().findViewById(R.id.right_button).performClick();
		Host.idleUntil(() -> activity.getFragmentManager().findFragmentByTag(RegisterDialogFragment.TAG) != null);
		RegisterDialogFragment dialog = (RegisterDialogFragment) activity.getFragmentManager().findFragmentByTag(RegisterDialogFragment.TAG);
		Host.idleUntil(() -> dialog.getView() != null && dialog.getView().findViewById(R.id.captcha_progress).getVisibility() != View.VISIBLE);
		return dialog;
	}

	/**
	 * Unlike fill, this also runs a 50 ms frame so the form's reaction appears before the next
	 * step.
	 */
	static void click(View view) {
		view.performClick();
		Host.frame();
	}

	/**
	 * Only sets text, so several fields can change before one submit.
	 */
	static void fill(RegisterDialogFragment dialog, int field, String value) {
		((EditText) dialog.getView().findViewById(field)).setText(value);
	}

	@Test
	public void registrationChecksFieldsAndCaptchaThenTheNewUserLogsIn() throws Exception {
		MainActivity activity = Host.startApp("BELARUS");
		List<String> errors = watchDialogErrors(activity);
		openOrder(activity, "минск-пассажирский", "брест-центральный", "701");
		RegisterDialogFragment dialog = registerDialog(activity, loginDialog(activity));
		// The hint ends in an id built from the ANDROID_ID that Host.startApp stores: its
		// String.hashCode printed by %08x, which pads to eight lowercase hex digits and shows a
		// negative hash as its 32-bit two's complement.
		assertTrue(((EditText) dialog.getView().findViewById(R.id.login)).getHint().toString()
				.startsWith(activity.getString(R.string.login) + " (user" + String.format("%08x", "5f3a9c1e2b7d4a60".hashCode())));
		RwBy site = StandIn.site("poezd.rw.by");
		// The provider's JSESSIONID cookie keys the site's session, so the test reads the captcha
		// the site issued to the app.
		RwBy.Session session = site.session(ByProvider.getInstance().getCookies().get("JSESSIONID"));
		String shownCode = session.captcha;
		// the alarm refreshes the site's session while the site cannot be reached: the form waits for the next try
		site.failing = true;
		// Fires the next scheduled alarm's PendingIntent at once instead of advancing the clock.
		org.robolectric.Shadows.shadowOf((android.app.AlarmManager) activity.getSystemService(android.content.Context.ALARM_SERVICE))
				.getNextScheduledAlarm().operation.send();
		// Waits for any log entry under AccountFormToCabinsTask's class name before the site is
		// made reachable again.
		Host.idleUntil(() -> !org.robolectric.shadows.ShadowLog.getLogsForTag(
				ru.dordevia.bytrain.v2.provider.by.task.AccountFormToCabinsTask.class.getName()).isEmpty());
		site.failing = false;
		// With the site back, the refresh button fetches a new captcha; the wait needs both a
		// changed code and the spinner gone.
		click(dialog.getView().findViewById(R.id.refresh));
		Host.idleUntil(() -> !shownCode.equals(session.captcha)
				&& dialog.getView().findViewById(R.id.captcha_progress).getVisibility() != View.VISIBLE);
		String firstCode = session.captcha;

		// The same button is pressed again after each change.
		View next = dialog.getView().findViewById(R.id.right_button);
		// Each submit fixes the last fault and meets the next: a malformed address, a three-letter
		// login, an empty captcha, then a Cyrillic password; the third submit, with the password
		// still empty too, reports the captcha.
		fill(dialog, R.id.email, "not an address");
		click(next);
		fill(dialog, R.id.email, "traveller@example.com");
		fill(dialog, R.id.login, "abc");
		click(next);
		fill(dialog, R.id.login, "traveller");
		click(next);
		fill(dialog, R.id.password, "пароль1");
		fill(dialog, R.id.captcha, firstCode);
		click(next);
		// The password error takes the Belarusian set of special symbols as its format argument.
		assertEquals(List.of(activity.getString(R.string.invalid_email), activity.getString(R.string.invalid_login_length),
				activity.getString(R.string.invalid_captcha), activity.getString(R.string.invalid_password_charact,
						activity.getString(R.string.password_spec_symbols_by))), errors);

		fill(dialog, R.id.password, "Travel_2");
		// Picks "1111" when the right code is "0000" and "0000" otherwise, so the captcha is wrong
		// whatever was issued.
		fill(dialog, R.id.captcha, firstCode.equals("0000") ? "1111" : "0000");
		click(next);
		// The fifth error is the site's rejection; the wait also needs the new captcha issued
		// after it and the spinner gone before the code is read.
		Host.idleUntil(() -> errors.size() == 5 && session.captcha != null && !session.captcha.equals(firstCode)
				&& dialog.getView().findViewById(R.id.captcha_progress).getVisibility() != View.VISIBLE);
		assertEquals("Неверно введён код с картинки", errors.get(4));

		// The code the session holds now is the one the form shows.
		fill(dialog, R.id.captcha, session.captcha);
		click(next);
		Host.idleUntil(() -> dialog.getView().findViewById(R.id.successful).getVisibility() == View.VISIBLE);
		// The saved login is waited for separately from the success view.
		Host.idleUntil(() -> "traveller".equals(ByProvider.getInstance().getSavedLogin()));

		// Cancelling registration returns to the login dialog, whose login field gets the new
		// user's name.
		dialog.getDialog().cancel();
		LoginDialogFragment login = loginDialog(activity);
		// the closed form keeps its fields for the next time, but not the password
		assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).contains("ru.dordevia.byTrain.v2.pref.password"));
		Host.idleUntil(() -> "traveller".equals(((EditText) login.getView().findViewById(R.id.login)).getText().toString()));
		logIn(login, "traveller", "Travel_2");
		Host.idleUntil(() -> ByProvider.getInstance().getDocName() == ByProvider.DocName.ORDER);
	}

	@Test
	public void russianLoginAndRegistration() {
		MainActivity activity = Host.startApp("RUSSIA");
		List<String> errors = watchDialogErrors(activity);
		OrderFragment order = openOrder(activity, "москва", "санкт-петербург", "029А");
		LoginDialogFragment dialog = loginDialog(activity);
		RegisterDialogFragment register = registerDialog(activity, dialog);
		standin.RzdRu site = StandIn.site("pass.rzd.ru");
		// Read once; the site's captcha and login maps are keyed by this cookie for the rest of
		// the test.
		String session = ru.dordevia.bytrain.v2.provider.ru.RuProvider.getInstance().getCookies().get("JSESSIONID");
		fill(register, R.id.email, "rail@example.com");
		fill(register, R.id.login, "passenger");
		fill(register, R.id.password, "RailOnly");
		fill(register, R.id.captcha, "1");
		click(register.getView().findViewById(R.id.right_button));
		// The first error shown is the password's, formatted with the Russian set of special
		// symbols.
		assertEquals(activity.getString(R.string.invalid_password_charact, activity.getString(R.string.password_spec_symbols_ru)),
				errors.get(0));
		fill(register, R.id.password, "Rail2026");
		// The right captcha is read from the site at fill time.
		fill(register, R.id.captcha, site.captchas.get(session));
		click(register.getView().findViewById(R.id.right_button));
		Host.idleUntil(() -> errors.contains(activity.getString(R.string.error_busy_login)));
		// After the busy-login error the form reloads the captcha, so the code is read again only
		// once the spinner is gone.
		Host.idleUntil(() -> register.getView().findViewById(R.id.captcha_progress).getVisibility() != View.VISIBLE);

		fill(register, R.id.login, "railfan");
		fill(register, R.id.captcha, site.captchas.get(session));
		click(register.getView().findViewById(R.id.right_button));
		Host.idleUntil(() -> register.getView().findViewById(R.id.successful).getVisibility() == View.VISIBLE);

		register.getDialog().cancel();
		LoginDialogFragment login = loginDialog(activity);
		Host.idleUntil(() -> "railfan".equals(((EditText) login.getView().findViewById(R.id.login)).getText().toString()));
		// A wrong password shows the site's message and brings the login dialog up again.
		logIn(login, "railfan", "wrong1");
		Host.idleUntil(() -> errors.contains("Неверный логин или пароль"));
		LoginDialogFragment again = loginDialog(activity);
		logIn(again, "railfan", "Rail2026");
		Host.idleUntil(() -> order.getView().findViewById(R.id.seats_requirements).getVisibility() == View.VISIBLE);
		// The site records which login holds this session.
		assertEquals("railfan", site.loggedIn.get(session));
	}
}
