package ru.dordevia.bytrain.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.dordevia.bytrain.v2.activity.MainActivity;
import ru.dordevia.bytrain.v2.data.ProviderType;
import ru.dordevia.bytrain.v2.fragment.FormFragment;
import ru.dordevia.bytrain.v2.fragment.ProviderDialogFragment;
import ru.dordevia.bytrain.v2.provider.by.ByProvider;
import ru.dordevia.bytrain.v2.service.BackgroundService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunChoosesProviderParsesStationsAndShowsForm() {
		BackgroundService service = Host.bindService();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idle();
		ProviderDialogFragment dialog = (ProviderDialogFragment) activity.getFragmentManager().findFragmentByTag(ProviderDialogFragment.TAG);
		assertNotNull(dialog);
		RadioGroup providers = (RadioGroup) dialog.getView().findViewById(R.id.providers);
		assertEquals(ProviderType.values().length, providers.getChildCount());

		((RadioButton) providers.getChildAt(0)).performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Host.idleUntil(() -> "initialized".equals(prefs.getString("stations", null)));

		assertTrue(service.getProvider() instanceof ByProvider);
		assertEquals("BELARUS", prefs.getString("ru.dordevia.byTrain.v2.pref.selected.provider.name", ""));
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragments_container) instanceof FormFragment);
		assertTrue(prefs.getString("МИ", "").contains("{минск-пассажирский|беларусь|бч|2100001}"));
	}
}
