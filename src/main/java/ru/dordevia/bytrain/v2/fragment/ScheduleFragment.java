/*
 * Shows train search results in a list and keeps them in the fragment's arguments, so a recreated
 * fragment starts from the last results. startSearch clears the list, completeSearch merges each
 * task's results, and both write the adapter's trains back under "results.search.extra".
 * createView restores those trains sorted by departure, replays any error messages and per-task
 * progress left in the arguments, and removes those extras once used. While the fragment is
 * started, a runnable posted on the progress container asks the service for an update every 90
 * seconds, unless a search is already showing progress.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.SearchListener;
import ru.dordevia.bytrain.v2.activity.MainActivity;
import ru.dordevia.bytrain.v2.adapter.TrainAdapter;
import ru.dordevia.bytrain.v2.app.ByTrainApp;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.service.BackgroundService;
import ru.dordevia.bytrain.v2.utils.Options;
import ru.dordevia.lifetools.service.BaseBackgroundService;

public class ScheduleFragment extends BaseSearchFragment {

	private TrainAdapter adapter;
	private ListView list;
	private TextView emptyView;
	private LinearLayout progresses;

	@Override
	public void startSearch() {
		super.startSearch();
		adapter.clear();
		hideEmptyView();
		saveSearchResults();
	}

	@Override
	public void completeSearch(int taskId, List<Train> result) {
		super.completeSearch(taskId, result);
		// The flag is true only for task 0, the index that createView also uses for suburban
		// progress, while index 1 is used for train progress.
		adapter.success(result, taskId == 0);
		showEmptyView();
		saveSearchResults();
	}

	@SuppressWarnings("unchecked")
	private void saveSearchResults() {
		// The adapter's trains are copied into a new ArrayList, because the Bundle stores
		// parcelable lists as ArrayList.
		getArguments().putParcelableArrayList("results.search.extra", new ArrayList<Parcelable>(adapter.getTrains()));
	}

	@Override
	protected View createView(LayoutInflater inflater, Bundle savedInstanceState) {
		View view = super.createView(inflater, savedInstanceState);
		progresses = (LinearLayout) view.findViewById(R.id.progresses);
		final Bundle args = getArguments();
		ArrayList<Train> trains = args.getParcelableArrayList("results.search.extra");
		// The list must be present in the arguments; Collections.sort on null throws, and the list
		// is sorted in place.
		Collections.sort(trains, Train.DEP_COMPARATOR);
		boolean contracted = args.getBoolean("contracted.state.extra", false);
		list = (ListView) view.findViewById(R.id.list);
		emptyView = (TextView) view.findViewById(android.R.id.empty);
		list.setEmptyView(emptyView);
		ViewGroup header = (ViewGroup) view.findViewById(R.id.header);
		adapter = new TrainAdapter(inflater, trains, header, contracted);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				Bundle arguments = new Bundle();
				Train item = adapter.getItem(position);
				arguments.putParcelable("train.extra", item);
				// Trace: if the flag was absent, contract is true, so the flag reads true only
				// while showFragment runs and is removed afterwards; if the flag was already true,
				// it stays true.
				boolean contract = !args.getBoolean("contracted.state.extra", false);
				args.putBoolean("contracted.state.extra", true);
				getBaseActivity().showFragment(ScheduleFragment.this, TrainDetailsFragment.class, arguments);
				if (contract) {
					args.remove("contracted.state.extra");
				}
			}
		});
		// After recreation the empty-view text saved in onSaveInstanceState is restored rather
		// than worked out again from the search count.
		if (savedInstanceState != null) {
			emptyView.setText(savedInstanceState.getString("empty.view.text.state"));
		} else {
			showEmptyView();
		}
		//collect error extra
		if (args.containsKey("search.error.messages.extra")) {
			List<String> messages = args.getStringArrayList("search.error.messages.extra");
			for (int i = 0; i < messages.size(); i++) {
				addMessage(messages.get(i));
			}
			args.remove("search.error.messages.extra");
		}
		//collect suburban progress extra
		if (args.containsKey("suburban.progress.extra")) {
			int progress = args.getInt("suburban.progress.extra");
			// A stored value of -1 means there is no progress to show for that task, so it is
			// skipped; the extra is removed either way.
			if (progress != -1) {
				updateProgress(0, progress);
			}
			args.remove("suburban.progress.extra");
		}
		//collect train progress extra
		if (args.containsKey("train.progress.extra")) {
			int progress = args.getInt("train.progress.extra");
			if (progress != -1) {
				updateProgress(1, progress);
			}
			args.remove("train.progress.extra");
		}
		// The for-sale warning is shown once: the preference defaults to true and is set to false
		// right after the message is added.
		if (prefs.getBoolean("ru.dordevia.byTrain.v2.pref.collecting.for.sale", true)) {
			String message = getResources().getString(R.string.warning_collecting_for_sale);
			addMessage(message);
			prefs.edit().putBoolean("ru.dordevia.byTrain.v2.pref.collecting.for.sale", false).commit();
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		startRefresh();
	}

	@Override
	public void onStop() {
		// Removes the pending tick so the refresher is not left queued after the fragment stops.
		if (progresses != null) {
			progresses.removeCallbacks(searchRefresher);
		}
		super.onStop();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_schedule;
	}

	/**
	 * Fires only while the fragment is resumed; a tick that arrives otherwise is dropped and not
	 * rescheduled until onStart calls startRefresh again.
	 */
	private Runnable searchRefresher = new Runnable() {

		@Override
		public void run() {
			if (isResumed()) {
				updateTrains();
			}
		}

	};

	private void updateTrains() {
		// An update is requested only when neither progress bar is visible; the next tick is
		// scheduled in both cases.
		if (suburbanProgress.getVisibility() != View.VISIBLE && trainProgress.getVisibility() != View.VISIBLE) {
			trainProgress.setIndeterminate(true);
			// The suburban bar becomes indeterminate only when suburban search is enabled (default
			// true) and the search runs as two queries.
			if (prefs.getBoolean("searchSuburban", true) && Options.getInstance().isSearchInTwoQuery()) {
				suburbanProgress.setIndeterminate(true);
			}
			requestService(new BaseBackgroundService.Requester<BackgroundService>() {
				@Override
				public void requestService(BackgroundService service) {
					service.update();
				}
			});
		}
		startRefresh();
	}

	private void startRefresh() {
		if (progresses != null) {
			// Removing before posting keeps at most one pending tick, so calls from onStart,
			// updateTrains and refresh do not stack; progresses is null until createView has run.
			progresses.removeCallbacks(searchRefresher);
			progresses.postDelayed(searchRefresher, 90000L);
		}
	}

	private void hideEmptyView() {
		emptyView.setText("");
	}

	private void showEmptyView() {
		// A search count of zero sets the not-found text; any other count clears the text.
		if (SearchListener.getInstance().getSearchCount() == 0) {
			emptyView.setText(getString(R.string.error_not_found));
		} else {
			hideEmptyView();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("empty.view.text.state", ByTrainApp.getText(emptyView));
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void refresh() {
		super.refresh();
		// With no connection in single-pane mode, only a message with a refresh action is added;
		// when connected, in two-pane mode or with no activity, the list is cleared and an update
		// is requested.
		if (!hasConnection() && getActivity() != null && !((MainActivity) getActivity()).isTwoPane()) {
			addMessage(context.getString(R.string.error_internet_connection),
					"ru.dordevia.lifetools.action.refresh.fragment");
		} else {
			startSearch();
			updateTrains();
		}
	}

}
