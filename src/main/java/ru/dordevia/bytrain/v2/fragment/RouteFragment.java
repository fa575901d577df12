/*
 * Shows a train's route as a list. createView builds the adapter and immediately asks the
 * background service for the route of the Train passed under "train.extra", with the adapter as
 * the receiver of the result. Each request first shows the progress bar, and the adapter's success
 * or error override hides it again, so every reload, refresh included, goes through getRoute.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.List;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.adapter.RouteAdapter;
import ru.dordevia.bytrain.v2.data.Route;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.service.BackgroundService;
import ru.dordevia.lifetools.adapter.TaskResultsAdapter;
import ru.dordevia.lifetools.service.BaseBackgroundService;

public class RouteFragment extends BaseFragment {

	public final static String TAG = RouteFragment.class.getName();

	private TaskResultsAdapter<Route> adapter;
	private ListView listView;
	private ProgressBar progress;

	@Override
	protected View createView(LayoutInflater inflater, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_route, null);
		progress = (ProgressBar) view.findViewById(R.id.progressBarRoute);
		listView = (ListView) view.findViewById(R.id.list);
		// adapter and progress must be assigned before getRoute runs, because getRoute shows
		// progress and hands adapter to the service.
		adapter = instantiateAdapter(inflater.getContext());
		listView.setAdapter(adapter);
		getRoute();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
			}
		});
		// On ACTION_DOWN the list asks its parent not to intercept the rest of the gesture, so a
		// scrolling parent does not take over list scrolling; returning false still lets the list
		// handle the event itself.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					ViewParent parent = v.getParent();
					if (parent != null) {
						parent.requestDisallowInterceptTouchEvent(true);
					}
				}
				return false;
			}
		});
		return view;
	}

	private TaskResultsAdapter<Route> instantiateAdapter(Context context) {
		// Both callbacks hide the progress bar before delegating, so the spinner goes away
		// whichever way the service answers.
		return new RouteAdapter(context, R.layout.item_route, this) {
			@Override
			public void success(List<Route> result) {
				progress.setVisibility(View.GONE);
				super.success(result);
			}

			@Override
			public void error(String errorMessage) {
				progress.setVisibility(View.GONE);
				super.error(errorMessage);
			}
		};
	}

	private void getRoute() {
		progress.setVisibility(View.VISIBLE);
		requestService(new BaseBackgroundService.Requester<BackgroundService>() {

			@Override
			public void requestService(BackgroundService service) {
				// The Train is read from the arguments inside the callback, each time a request is
				// made.
				Train train = getArguments().<Train> getParcelable("train.extra");
				service.getRoute(adapter, train);
			}
		});
	}

	@Override
	protected void refresh() {
		super.refresh();
		getRoute();
	}
}
