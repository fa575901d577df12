/*
 * A two-step dialog about passenger sync. The first step shows yes/no buttons and a "don't ask
 * again" checkbox, and yes switches the same dialog to an email step. That step lists device
 * accounts whose names match the email pattern. Picking an email stores it under the sync key and
 * reports true, while no, cancel, or finding no email all end in saveData. curState and
 * rememberChoice go into instance state, so recreation rebuilds the same step.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import ru.dordevia.bytrain.v2.R;

public class SyncDialogFragment extends BaseDialogFragment {

	public static final String TAG = SyncDialogFragment.class.getName();

	private static final int INIT_STATE = 0;
	private static final int EMAIL_STATE = 1;

	private View buttons;
	private Button okBtn;
	private Button cancelBtn;
	private CheckBox dontAskAgain;
	boolean rememberChoice = false;
	/**
	 * Only INIT_STATE and EMAIL_STATE build content; any other value leaves the container as it
	 * is.
	 */
	private int curState = INIT_STATE;

	@Override
	protected int getTitleId() {
		return R.string.synchronization_title;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, viewGroup, savedInstanceState);
		buttons = view.findViewById(R.id.buttons);
		okBtn = (Button) view.findViewById(R.id.left_button);
		cancelBtn = (Button) view.findViewById(R.id.right_button);

		if (savedInstanceState != null) {
			rememberChoice = savedInstanceState.getBoolean("sync.dialog.check.box.state", false);
			curState = savedInstanceState.getInt("sync.dialog.cur.content.state", INIT_STATE);
		}
		initDialogContent(curState, inflater);
		return view;
	}

	private void initDialogContent(int state, final LayoutInflater inflater) {
		// curState is set before the content is built, so onSaveInstanceState records the step
		// being shown.
		curState = state;
		switch (curState) {
		case INIT_STATE:
			setTitle(R.string.synchronization_title);
			okBtn.setText(R.string.yes);
			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					initDialogContent(EMAIL_STATE, inflater);
				}
			});
			cancelBtn.setText(R.string.no);
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					saveData(false);
					dismiss();
				}
			});
			// The checkbox starts from rememberChoice, so a restored dialog keeps the earlier
			// tick.
			View checkbox = inflater.inflate(R.layout.checkbox, null);
			dontAskAgain = (CheckBox) checkbox.findViewById(R.id.checkbox_dont_ask);
			dontAskAgain.setChecked(rememberChoice);
			dontAskAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					rememberChoice = isChecked;
				}
			});
			contentContainer.addView(checkbox);
			break;

		case EMAIL_STATE:
			setTitle(R.string.choose_email);
			// The button row is hidden in this step; the dialog closes when an email is picked,
			// when it is cancelled, or on its own when no email is found.
			buttons.setVisibility(View.GONE);
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			Account[] accounts = AccountManager.get(context).getAccounts();
			if (accounts.length == 0) {
				noEmailsFounded();
				break;
			}
			// The set drops duplicate names from several accounts with the same address; the list
			// follows the set's iteration order, not the account order.
			Set<String> emailSet = new HashSet<String>(accounts.length);
			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()) {
					emailSet.add(account.name);
				}
			}
			if (emailSet.isEmpty()) {
				noEmailsFounded();
			} else {
				final List<String> emails = new ArrayList<String>(emailSet);
				ListView listView = new ListView(context);
				final ArrayAdapter<String> customArrayAdapter = new ArrayAdapter<String>(context,
						android.R.layout.simple_list_item_1, emails);
				listView.setAdapter(customArrayAdapter);
				listView.setSelector(R.drawable.item_selector);
				// Clears the first step's content, such as the checkbox, before showing the email
				// list.
				contentContainer.removeAllViews();
				contentContainer.addView(listView);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						prefs.edit()
								.putString("ru.dordevia.byTrain.v2.pref.sync.key", customArrayAdapter.getItem(i))
								.commit();
						saveData(true);
						dismiss();
					}
				});
			}
			break;
		}
	}

	/**
	 * When no usable email exists, the dialog still reports true, then broadcasts the sync error
	 * title and closes.
	 */
	private void noEmailsFounded() {
		saveData(true);
		sendBroadcastSynchInfo();
		dismiss();
	}

	private void sendBroadcastSynchInfo() {
		Intent intent = new Intent("ru.dordevia.byTrain.v2.action.synch.errors");
		intent.putExtra("ru.dordevia.byTrain.extra.synch.errors",
				context.getString(R.string.sync_error_title));
		context.sendBroadcast(intent);
	}

	/**
	 * The field (checkbox state) decides whether to persist, and the parameter is the value
	 * persisted and broadcast. Example: unticked checkbox and No gives only a broadcast of false;
	 * ticked checkbox and a picked email gives the preference true and a broadcast of true.
	 */
	private void saveData(boolean rememberChoice) {
		if (this.rememberChoice) {
			prefs.edit().putBoolean("ru.dordevia.byTrain.v2.pref.need.passengers.sync", rememberChoice).commit();
		}
		Intent intent = new Intent("ru.dordevia.byTrain.v2.action.execute.passengers.sync");
		intent.putExtra("ru.dordevia.byTrain.v2.extra.need.passengers.sync", rememberChoice);
		context.sendBroadcast(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("sync.dialog.check.box.state", rememberChoice);
		outState.putInt("sync.dialog.cur.content.state", curState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Clearing rememberChoice first means saveData(false) only broadcasts and writes no
		// preference; any stored sync email is also removed.
		rememberChoice = false;
		prefs.edit().remove("ru.dordevia.byTrain.v2.pref.sync.key").commit();
		saveData(false);
		super.onCancel(dialog);
	}

}
