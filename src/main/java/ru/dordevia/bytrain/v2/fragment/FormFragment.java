/*
 * Builds the search form and starts a search. On creation it asks the background service to
 * prepare station data: missing or outdated data is parsed from XML and its first stations become
 * the recent list, otherwise the recent list is read from preferences; then the service tries to
 * fill the departure station from the location. Recent stations appear as buttons under an empty
 * field. A search checks both stations, resets the date to midnight, moves the chosen pair to the
 * head of the recent list, opens the schedule fragment and asks the service to search.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.adapter.StationAdapter;
import ru.dordevia.bytrain.v2.app.ByTrainApp;
import ru.dordevia.bytrain.v2.data.Date;
import ru.dordevia.bytrain.v2.data.SearchRoute;
import ru.dordevia.bytrain.v2.data.Station;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.service.BackgroundService;
import ru.dordevia.lifetools.service.BaseBackgroundService;
import ru.dordevia.lifetools.task.OnTaskCompleteListener;

/**
 * Форма поиска: станции отправления и назначения, дата и параметры поиска
 */
public class FormFragment extends BaseSearchFragment {

	/**
	 * Preference key of the recent-stations string, stored as concatenated station forms and split
	 * back with CURLY_SPLITTER.
	 */
	private static final String PREF_MRU = "mru";
	/**
	 * At most six recent stations are stored and shown.
	 */
	private static final int MRU_SIZE = 6;

	private StationAdapter fromAdapter;
	private StationAdapter toAdapter;
	/**
	 * Shared by both adapters and both button groups; setMRU refills it in place so they all keep
	 * seeing the same list object.
	 */
	private List<Station> mru = new ArrayList<Station>();
	private ViewGroup mruGroupFrom;
	private ViewGroup mruGroupTo;
	private TextView dateView;
	private CheckBox withoutSeats;
	private CheckBox suburban;
	/**
	 * Starts at the current time; createView overwrites it from saved state and the date picker
	 * changes it.
	 */
	private Calendar selectedDate = Calendar.getInstance(RUSSIAN_LOCALE);

	/**
	 * Загружает недавние станции из настроек
	 */
	public static class MRUStationsTask extends AsyncTask<SharedPreferences, Void, List<Station>> {
		@Override
		protected List<Station> doInBackground(SharedPreferences... prefs) {
			List<Station> result = new ArrayList<Station>();
			// The split is zero-width between "}" and "{", so "{a}{b}" becomes "{a}" and "{b}"; an
			// empty preference gives an empty list, and entries for which Station.valueOf returns
			// null are skipped.
			String mruPref = prefs[0].getString(PREF_MRU, "");
			if (!mruPref.isEmpty()) {
				for (String stationStr : CURLY_SPLITTER.split(mruPref)) {
					Station station = Station.valueOf(stationStr);
					if (station != null) {
						result.add(station);
					}
				}
			}
			return result;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_form;
	}

	@Override
	protected View createView(LayoutInflater inflater, Bundle savedInstanceState) {
		View view = super.createView(inflater, savedInstanceState);
		mruGroupFrom = (ViewGroup) view.findViewById(R.id.mruGroupFrom);
		mruGroupTo = (ViewGroup) view.findViewById(R.id.mruGroupTo);
		AutoCompleteTextView from = (AutoCompleteTextView) view.findViewById(R.id.from);
		AutoCompleteTextView to = (AutoCompleteTextView) view.findViewById(R.id.to);
		if (savedInstanceState != null) {
			// Restores the date saved by onSaveInstanceState before the date view shows it.
			selectedDate.setTimeInMillis(savedInstanceState.getLong("date.state"));
		}
		fromAdapter = new StationAdapter(this, context, inflater, mru, from, null);
		toAdapter = new StationAdapter(this, context, inflater, mru, to, null);
		from.setAdapter(fromAdapter);
		to.setAdapter(toAdapter);

		dateView = (TextView) view.findViewById(R.id.date);
		dateView.setText(new Date(selectedDate.getTimeInMillis()).toString());
		dateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker picker, int year, int month, int day) {
						// Only the date fields change; the time of day stays until search resets
						// it.
						selectedDate.set(year, month, day);
						dateView.setText(new Date(selectedDate.getTimeInMillis()).toString());
					}
				}, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		withoutSeats = (CheckBox) view.findViewById(R.id.search_empty);
		suburban = (CheckBox) view.findViewById(R.id.search_suburban);
		// The suburban checkbox starts from the last search's choice, checked when none was
		// stored.
		suburban.setChecked(prefs.getBoolean("searchSuburban", true));
		((Button) view.findViewById(R.id.search)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		initStations();
		return view;
	}

	private void initStations() {
		requestService(new BaseBackgroundService.Requester<BackgroundService>() {
			@Override
			public void requestService(BackgroundService service) {
				// Station data is parsed again when the flag string is not "initialized" or the
				// stored version is older than the application's; otherwise the saved recent list
				// is used.
				if (!"initialized".equals(prefs.getString("stations", null))
						|| prefs.getInt("stationsVersion", 0) < ByTrainApp.getCurrentStationsVersion()) {
					service.parseXml(new OnTaskCompleteListener<List<Station>>() {
						@Override
						public void success(List<Station> result) {
							if (result != null) {
								// After a parse the result becomes the recent list, so its first
								// six entries are saved and shown.
								saveMRU(result);
							}
							determineLocation();
						}

						@Override
						public void error(String message) {
							// A parse error is shown and the location lookup is skipped.
							addMessage(message);
						}
					});
				} else {
					loadMRU();
					determineLocation();
				}
			}
		});
	}

	private void loadMRU() {
		try {
			// Runs the task and waits for its list; any failure leaves an empty recent list, which
			// hides both button groups.
			setMRU(new MRUStationsTask().execute(prefs).get());
		} catch (Exception e) {
			setMRU(new ArrayList<Station>());
		}
	}

	private void determineLocation() {
		requestService(new BaseBackgroundService.Requester<BackgroundService>() {
			@Override
			public void requestService(BackgroundService service) {
				service.determineLocation(new OnTaskCompleteListener<Station>() {
					@Override
					public void success(Station station) {
						// The location fills the departure field only while the view exists and
						// the user has neither picked a station nor typed anything, so a late
						// answer never overwrites input. Errors are ignored.
						if (station != null && fromAdapter != null && fromAdapter.getStation() == null && getView() != null
								&& getText((TextView) getView().findViewById(R.id.from)).isEmpty()) {
							fromAdapter.setStation(station);
						}
					}

					@Override
					public void error(String message) {
					}
				});
			}
		});
	}

	private void search() {
		Station from = fromAdapter.getStation(false);
		Station to = toAdapter.getStation(false);
		clearMessages();
		if (from == null) {
			addMessage(getString(R.string.specify_from));
		} else if (to == null) {
			addMessage(getString(R.string.specify_to));
		} else if (from.equals(to)) {
			addMessage(getString(R.string.same_stations));
		} else {
			// Time is reset to midnight so the route date depends only on the picked day.
			selectedDate.set(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			selectedDate.set(Calendar.MILLISECOND, 0);
			final SearchRoute route = new SearchRoute(from, to, new Date(selectedDate.getTimeInMillis()));
			final boolean searchWithoutSeats = withoutSeats.isChecked();
			final boolean searchSuburban = suburban.isChecked();
			prefs.edit().putBoolean("searchSuburban", searchSuburban).commit();
			// Example: with recent [A, B, C], departure B and arrival D the list becomes [A, C],
			// then [D, A, C], then [B, D, A, C]; saveMRU keeps the first six.
			List<Station> stations = new ArrayList<Station>(mru);
			stations.remove(from);
			stations.remove(to);
			stations.add(0, to);
			stations.add(0, from);
			saveMRU(stations);

			// The schedule fragment starts with an empty result list, the current progress of both
			// train types and the form's messages.
			Bundle args = new Bundle();
			args.putParcelableArrayList("results.search.extra", new ArrayList<Train>());
			args.putInt("suburban.progress.extra", getProgress(0));
			args.putInt("train.progress.extra", getProgress(1));
			args.putStringArrayList("search.error.messages.extra", new ArrayList<String>(getAllMessages()));
			getBaseActivity().showFragment(this, ScheduleFragment.class, args);
			// The search is requested only after the schedule fragment has been shown.
			requestService(new BaseBackgroundService.Requester<BackgroundService>() {
				@Override
				public void requestService(BackgroundService service) {
					service.search(route, searchWithoutSeats, searchSuburban);
				}
			});
		}
	}

	private void saveMRU(List<Station> stations) {
		StringBuilder mruPref = new StringBuilder();
		// Both the stored string and the in-memory list are cut to MRU_SIZE: eight stations become
		// six, a shorter list is kept whole.
		for (int i = 0; i < stations.size() && i < MRU_SIZE; i++) {
			mruPref.append(stations.get(i).toStringForm());
		}
		prefs.edit().putString(PREF_MRU, mruPref.toString()).commit();
		setMRU(stations.subList(0, Math.min(stations.size(), MRU_SIZE)));
	}

	private void setMRU(List<Station> stations) {
		mru.clear();
		mru.addAll(stations);
		// Both button groups are rebuilt from the new list, then their visibility is updated.
		fillMRUGroup(mruGroupFrom, fromAdapter);
		fillMRUGroup(mruGroupTo, toAdapter);
		setMRUVisibility();
	}

	private void fillMRUGroup(ViewGroup group, final StationAdapter adapter) {
		group.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(context);
		for (final Station station : mru) {
			// Each button sets the station on the adapter of its own field.
			Button button = (Button) inflater.inflate(R.layout.mru_item, group, false);
			button.setText(station.toString());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adapter.setStation(station);
				}
			});
			group.addView(button);
		}
	}

	/**
	 * Недавние станции показываются для незаполненного поля
	 */
	public void setMRUVisibility() {
		// Public and reachable before createView has set the views and adapters, so it does
		// nothing until they exist; a group is visible only when there are recent stations and its
		// field has no station.
		if (mruGroupFrom != null && fromAdapter != null && toAdapter != null) {
			mruGroupFrom.setVisibility(!mru.isEmpty() && fromAdapter.getStation() == null ? View.VISIBLE : View.GONE);
			mruGroupTo.setVisibility(!mru.isEmpty() && toAdapter.getStation() == null ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved so the picked date survives recreation; createView reads it back.
		outState.putLong("date.state", selectedDate.getTimeInMillis());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		// The adapters are dismissed together with the view they were bound to.
		fromAdapter.dismiss();
		toAdapter.dismiss();
		super.onDestroyView();
	}
}
