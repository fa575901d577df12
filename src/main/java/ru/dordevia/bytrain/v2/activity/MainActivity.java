/*
 * Opens the search flow: on first launch it asks for a train provider in a dialog, and once a
 * known provider is stored or chosen it puts the search form in the main container. A broadcast
 * sent after the first choice switches from the dialog to the form, and the options menu reopens
 * the provider dialog at any time.
 */
package ru.dordevia.bytrain.v2.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.ProviderType;
import ru.dordevia.bytrain.v2.fragment.BaseDialogFragment;
import ru.dordevia.bytrain.v2.fragment.FormFragment;
import ru.dordevia.bytrain.v2.fragment.ProviderDialogFragment;

/**
 * Главная активность: выбор провайдера и форма поиска
 */
public class MainActivity extends TwoPaneActivity {

	private final BroadcastReceiver providerChosenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showForm();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		registerReceiver(providerChosenReceiver, new IntentFilter("ru.dordevia.byTrain.v2.action.provider.first.time.chosen"));
		// On recreation the fragment manager restores the form or dialog itself, so the choice
		// runs only on a fresh start.
		if (savedInstanceState == null) {
			String providerName = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("ru.dordevia.byTrain.v2.pref.selected.provider.name", "");
			// An index of -1 means the stored name, empty by default, matches no known provider.
			if (ProviderType.getIndexOf(providerName) == -1) {
				showProviders();
			} else {
				showForm();
			}
		}
	}

	private void showForm() {
		// Skips the transaction when a fragment already fills the container, so a repeated
		// broadcast cannot stack a second form.
		if (getFragmentManager().findFragmentById(R.id.fragments_container) == null) {
			getFragmentManager().beginTransaction().replace(R.id.fragments_container, new FormFragment()).commit();
		}
	}

	private void showProviders() {
		if (!BaseDialogFragment.isDialogVisible(getFragmentManager(), ProviderDialogFragment.TAG)) {
			ProviderDialogFragment dialog = new ProviderDialogFragment();
			// The dialog can be dismissed only once a form is showing; on first launch a provider
			// must be picked.
			dialog.setCancelable(getFragmentManager().findFragmentById(R.id.fragments_container) != null);
			dialog.show(getFragmentManager(), ProviderDialogFragment.TAG);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.change_provider) {
			showProviders();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(providerChosenReceiver);
		super.onDestroy();
	}
}
