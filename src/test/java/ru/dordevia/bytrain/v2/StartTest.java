/*
 * Robolectric tests of choosing a provider: each binds BackgroundService through Host, builds
 * MainActivity, then checks the provider dialog, the name saved under
 * ru.dordevia.byTrain.v2.pref.selected.provider.name, the provider the bound service holds and the
 * fragment in fragments_container. As the assertions show, radio button 0 stands for BELARUS with
 * ByProvider and button 1 for RUSSIA with RuProvider.
 */
package ru.dordevia.bytrain.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dordevia.bytrain.v2.activity.MainActivity;
import ru.dordevia.bytrain.v2.data.ProviderType;
import ru.dordevia.bytrain.v2.fragment.FormFragment;
import ru.dordevia.bytrain.v2.fragment.ProviderDialogFragment;
import ru.dordevia.bytrain.v2.provider.by.ByProvider;
import ru.dordevia.bytrain.v2.provider.ru.RuProvider;
import ru.dordevia.bytrain.v2.service.BackgroundService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunChoosesProviderParsesStationsAndShowsForm() {
		// The service is bound before the activity is built, and the same instance is later
		// checked for the provider it switched to.
		BackgroundService service = Host.bindService();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idle();
		ProviderDialogFragment dialog = (ProviderDialogFragment) activity.getFragmentManager().findFragmentByTag(ProviderDialogFragment.TAG);
		assertNotNull(dialog);
		RadioGroup providers = (RadioGroup) dialog.getView().findViewById(R.id.providers);
		assertEquals(ProviderType.values().length, providers.getChildCount());

		((RadioButton) providers.getChildAt(0)).performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Station parsing ends after the click returns, so every check below waits for this flag
		// first.
		Host.idleUntil(() -> "initialized".equals(prefs.getString("stations", null)));

		assertTrue(service.getProvider() instanceof ByProvider);
		assertEquals("BELARUS", prefs.getString("ru.dordevia.byTrain.v2.pref.selected.provider.name", ""));
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragments_container) instanceof FormFragment);
		// Parsed stations are kept in preferences: the value under МИ includes минск-пассажирский
		// with its fields joined by the | character.
		assertTrue(prefs.getString("МИ", "").contains("{минск-пассажирский|беларусь|бч|2100001}"));
	}

	@Test
	public void optionsMenuChangesProviderAndRestartsApp() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Saved before the service is bound, so the service already holds ByProvider when it is
		// checked.
		prefs.edit().putString("ru.dordevia.byTrain.v2.pref.selected.provider.name", "BELARUS").commit();
		BackgroundService service = Host.bindService();
		assertTrue(service.getProvider() instanceof ByProvider);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragments_container) instanceof FormFragment);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.change_provider));
		Host.idle();
		ProviderDialogFragment dialog = (ProviderDialogFragment) activity.getFragmentManager().findFragmentByTag(ProviderDialogFragment.TAG);
		RadioGroup providers = (RadioGroup) dialog.getView().findViewById(R.id.providers);
		assertTrue(((RadioButton) providers.getChildAt(0)).isChecked());
		assertFalse(((RadioButton) providers.getChildAt(1)).isChecked());

		((RadioButton) providers.getChildAt(1)).performClick();
		Host.idle();
		assertEquals("RUSSIA", prefs.getString("ru.dordevia.byTrain.v2.pref.selected.provider.name", ""));
		assertTrue(service.getProvider() instanceof RuProvider);
		// The switch finishes this activity and starts a fresh MainActivity; the restart is read
		// from the next started intent.
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
	}
}
