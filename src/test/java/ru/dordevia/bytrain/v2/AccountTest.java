package ru.dordevia.bytrain.v2;

import static org.junit.Assert.assertEquals;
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
import ru.dordevia.bytrain.v2.fragment.ScheduleFragment;
import ru.dordevia.bytrain.v2.provider.by.ByProvider;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** Opens the order for the first wagon of a train, as a tap on it in the cabins carousel does. */
	static OrderFragment openOrder(MainActivity activity, String from, String to, String train) {
		ScheduleFragment schedule = Host.search(activity, from, to, false, false);
		ByRailwayTest.open(activity, schedule, train);
		List<CabinType> types = ByRailwayTest.cabins(activity);
		CabinsFragment cabins = (CabinsFragment) activity.getFragmentManager().findFragmentById(R.id.frame_container);
		cabins.onItemClick(types.get(0).getPricesList().get(0).getCabins().get(0));
		Host.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.fragments_container) instanceof OrderFragment);
		return (OrderFragment) activity.getFragmentManager().findFragmentById(R.id.fragments_container);
	}

	static LoginDialogFragment loginDialog(MainActivity activity) {
		Host.idleUntil(() -> activity.getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG) != null);
		LoginDialogFragment dialog = (LoginDialogFragment) activity.getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG);
		Host.idleUntil(() -> dialog.getView() != null);
		return dialog;
	}

	static void logIn(LoginDialogFragment dialog, String login, String password) {
		((EditText) dialog.getView().findViewById(R.id.login)).setText(login);
		((EditText) dialog.getView().findViewById(R.id.password)).setText(password);
		dialog.getView().findViewById(R.id.left_button).performClick();
	}

	/** Records every error that the dialogs' error line shows, as a person would read it. */
	static List<String> watchDialogErrors(MainActivity activity) {
		List<String> errors = new java.util.ArrayList<>();
		activity.getFragmentManager().registerFragmentLifecycleCallbacks(new android.app.FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentViewCreated(android.app.FragmentManager fm, android.app.Fragment f, View v, android.os.Bundle state) {
				TextView error = (TextView) v.findViewById(R.id.error);
				if (error != null) {
					error.addTextChangedListener(new android.text.TextWatcher() {
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						public void afterTextChanged(android.text.Editable s) {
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
		List<String> errors = watchDialogErrors(activity);
		OrderFragment order = openOrder(activity, "минск-пассажирский", "брест-центральный", "701");
		LoginDialogFragment dialog = loginDialog(activity);
		logIn(dialog, "passenger", "wrong");
		Host.idleUntil(() -> activity.getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG) != dialog
				&& activity.getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG) != null
				&& activity.getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG).isResumed());
		LoginDialogFragment again = loginDialog(activity);
		assertSame(ByProvider.DocName.LOGIN_FAILED, ByProvider.getInstance().getDocName());
		assertTrue(errors.contains("Неверный логин или пароль"));

		logIn(again, "passenger", "Secret_1");
		Host.idleUntil(() -> ByProvider.getInstance().getDocName() == ByProvider.DocName.ORDER);
		Host.idleUntil(() -> order.getView().findViewById(R.id.seats_requirements).getVisibility() == View.VISIBLE);
		assertEquals("passenger", ByProvider.getInstance().getSavedLogin());
	}
}
