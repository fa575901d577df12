/*
 * Shows one train's details. A header is decorated from the Train in "train.extra" and styled by
 * train type, and a child fragment goes into frame_container: cabins for non-suburban trains,
 * route for suburban ones. The same arguments bundle is passed on to the child. The options menu
 * opens a calendar intent or, for non-suburban trains, a route dialog.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.activity.TwoPaneActivity;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.data.TrainDecorator;
import ru.dordevia.bytrain.v2.utils.TrainStyler;

@SuppressLint("NewApi")
public class TrainDetailsFragment extends BaseFragment {

	private Train train;

	@Override
	protected View createView(LayoutInflater inflater, Bundle savedInstanceState) {
		Bundle args = getArguments();
		train = args.getParcelable("train.extra");
		View view = inflater.inflate(R.layout.fragment_train_details, null);
		View headerView = view.findViewById(R.id.header);
		TrainDecorator decorator = new TrainDecorator(headerView, train);
		decorator.decorateSmallView();
		TrainStyler styler = TrainStyler.get(train.getType());
		styler.applyBackground(view.findViewById(R.id.headerPanel));

		setHasOptionsMenu(true);
		// The child is created only on first creation; after recreation the fragment manager
		// restores the existing one, so it is not replaced by a fresh instance.
		if (savedInstanceState == null) {
			BaseFragment fragment;
			if (!train.isSuburban()) {
				fragment = new CabinsFragment();
			} else {
				fragment = new RouteFragment();
			}
			fragment.setArguments(args);
			// Uses the activity's fragment manager (getFragmentManager), not a child manager.
			getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
		}
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.details, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.calendar:
			showCalendar();
			break;
		case R.id.route:
			showRouteDialog();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showCalendar() {
		// The hosting activity must be a TwoPaneActivity, or the cast throws; the null check
		// covers a fragment with no activity.
		TwoPaneActivity twoPane = (TwoPaneActivity) getActivity();
		if (twoPane != null) {
			startActivity(getCalendarIntent(train));
		}
	}

	private void showRouteDialog() {
		FragmentManager fm = getFragmentManager();
		// The route dialog is offered only for non-suburban trains, since suburban trains already
		// show their route in the container.
		if (!train.isSuburban() && fm != null) {
			Fragment routeFragment = fm.findFragmentByTag(RouteFragment.TAG);
			if (routeFragment != null) {
				fm.beginTransaction().remove(routeFragment).commit();
			}
			// RouteFragment.TAG is the class name, so it serves both as the class to instantiate
			// and as the tag. Any earlier instance is removed first, and the new one is added with
			// no container before the dialog is shown.
			routeFragment = Fragment.instantiate(context, RouteFragment.TAG, getArguments());
			fm.beginTransaction().add(routeFragment, RouteFragment.TAG).commit();

			BaseDialogFragment dialog = new RouteDialogFragment();
			dialog.show(fm, RouteDialogFragment.TAG);
		}
	}
}
