/*
 * Shows a train's cabin types and lets the user pick a cabin to order. Normally a carousel is
 * filled with the train's cabin types and then refreshed by the background service. Its initial
 * selection is either restored or taken from per-type click counts in preferences. Clicking a
 * cabin stores the chosen type and its expanded list positions in the arguments; when the fragment
 * is rebuilt in that contracted state, the adapter builds only that list and no carousel. The
 * anonymous adapter turns empty results and load errors into messages, and a session refresher
 * runs in the service while the fragment is resumed.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.activity.TwoPaneActivity;
import ru.dordevia.bytrain.v2.adapter.CarouselAdapter;
import ru.dordevia.bytrain.v2.data.Cabin;
import ru.dordevia.bytrain.v2.data.CabinPrice;
import ru.dordevia.bytrain.v2.data.CabinType;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.service.BackgroundService;
import ru.dordevia.bytrain.v2.view.PurchaseWebView;
import ru.dordevia.lifetools.carousel.ui.Carousel;
import ru.dordevia.lifetools.service.BaseBackgroundService;

public class CabinsFragment extends BaseFragment {

	private Carousel carousel;
	private Train train;
	private CarouselAdapter adapter;

	@Override
	protected View createView (LayoutInflater inflater, final Bundle savedInstanceState) {
		View view;
		final Bundle args = getArguments();
		train = args.getParcelable("train.extra");
		adapter = instantiateAdapter(context);
		// Adapter state is restored before either view is built, so the carousel and the selected
		// list both see the saved selection and expansion.
		if (savedInstanceState != null)
			adapter.setCarouselState((CarouselAdapter.CarouselState) savedInstanceState
					.getParcelable("carousel.state"));

		// The contracted flag and its data are written by onItemClick. On this path carousel stays
		// null.
		if (args.getBoolean("contracted.state.extra", false)) {
			CabinType cabinType = args.getParcelable("ru.dordevia.byTrain.extra.cabin.type");
			ArrayList<Integer> expandedPositions = args.getIntegerArrayList("ru.dordevia.byTrain.extra.expanded.positions");
			view = adapter.createSelectedListView(context, cabinType, expandedPositions);
		} else {
			carousel = new Carousel(context);
			carousel.setAdapter(adapter);
			// A train without seats requests no cabins; the carousel is hidden and the message is
			// tied to the back action.
			if (train.withSeats() == false) {
				carousel.setVisibility(View.GONE);
				addMessage(getString(R.string.error_button_buy),
						"ru.dordevia.lifetools.action.back.fragment");
			} else {
				carousel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected (AdapterView<?> parent, View itemView,
							int pos, long id) {
						// Mirrors the carousel's current selection into the adapter.
						adapter.setSelectedPosition(pos);
					}

					@Override
					public void onNothingSelected (AdapterView<?> parent) {
					}
				});
				if (savedInstanceState != null)
					carousel.setVisibility(savedInstanceState
							.getBoolean("carousel.visible.state") ? View.VISIBLE
							: View.GONE);

				// The train's own cabin types fill the carousel immediately. The service call then
				// updates them, passing true as its last argument only when there is no saved
				// state.
				adapter.addAll(train.getCabinTypes());
				requestService(new BaseBackgroundService.Requester<BackgroundService>() {
					@Override
					public void requestService (BackgroundService service) {
						service.getCabins(adapter, train, savedInstanceState == null);
					}
				});
				selectCarouselItem();
			}
			view = carousel;
		}
		return view;
	}

	// With no saved selection, picks the cabin type clicked most often before
	private void selectCarouselItem() {
		int position = adapter.getSelectedPosition();
		if(position == -1) {
			int max = 0;
			int indMax = 0;
			// Picks the first index with the highest count. Ties keep the earlier index and
			// all-zero counts pick index 0; for example, counts 2, 5, 5 select index 1.
			for(int i = 0; i < adapter.getCount(); i++) {
				int cur = 0;
				// A count stored as a non-int value throws ClassCastException. That value is
				// overwritten with 0 and treated as 0.
				try {
					cur = prefs.getInt("ru.dordevia.byTrain.v2.pref.cabins.click.count." + adapter.getItem(i).getType(), 0);
				} catch (ClassCastException e) {
					prefs.edit().putInt("ru.dordevia.byTrain.v2.pref.cabins.click.count." + adapter.getItem(i).getType(), 0).commit();
				}
				if(cur > max) {
					max = cur;
					indMax = i;
				}
			}
			position = indMax;
		}
		carousel.setSelected(true);
		carousel.setSelection(position);
	}

	protected CarouselAdapter instantiateAdapter (final Context context) {
		return new CarouselAdapter(context, this) {

			@Override
			public void success (List<CabinType> result) {
				// When carousel is null, as on the contracted path, results are dropped entirely,
				// including the super.success call.
				if (carousel != null) {
					// An empty result hides the carousel and posts a no-seats message on the back
					// action. A non-empty result shows the carousel and clears earlier messages.
					if(result.isEmpty()) {
						carousel.setVisibility(View.GONE);
						CabinsFragment.this.addMessage(context.getResources().getString(R.string.error_no_seats),
								"ru.dordevia.lifetools.action.back.fragment");
					} else {
						carousel.setVisibility(View.VISIBLE);
						CabinsFragment.this.clearMessages();
					}
					super.success(result);
				}
			}

			@Override
			public void error (String message) {
				if (carousel != null && !isUpdateError(message)) {
					carousel.setVisibility(View.GONE);
					super.error(message);
				}
			}

			private boolean isUpdateError(String message) {
				// Connection and retry errors are ignored once data has loaded, so a failed
				// refresh keeps the cabins already on screen.
				return isDataLoaded()
						&& (context.getResources().getString(R.string.error_internet_connection).equals(message) || context.getResources()
								.getString(R.string.error_try_again).equals(message));
			}
		};
	}
	
	@Override
	public void onResume () {
		super.onResume();
		PurchaseWebView.resetInstance();
		// The session refresher runs only between onResume and onPause; onPause stops it before
		// calling super.onPause.
		requestService(new BaseBackgroundService.Requester<BackgroundService>() {
			@Override
			public void requestService (BackgroundService service) {
				service.startSessionRefresher();
			}
		});
	}
	
	@Override
	public void onPause () {
		requestService(new BaseBackgroundService.Requester<BackgroundService>() {
			@Override
			public void requestService(BackgroundService service) {
				service.stopSessionRefresher();
			}
		});
		super.onPause();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// Adapter state is always saved, but carousel visibility only when a carousel exists.
		outState.putParcelable("carousel.state", adapter.getCarouselState());
		if (carousel != null)
			outState.putBoolean("carousel.visible.state",
					carousel.getVisibility() == View.VISIBLE);
		super.onSaveInstanceState(outState);
	}

	public void onItemClick (Cabin cabin) {
		TwoPaneActivity activity = getBaseActivity();
		if (activity != null) {
			if(!CabinPrice.isPriceCorrect(cabin.getPrice())) {
				addMessage(getString(R.string.error_invalid_cabin_data));
			} else {
				// add records whether this click is what switched the arguments into the
				// contracted state.
				boolean add = false;
				Bundle args = getArguments();
				if(!args.getBoolean("contracted.state.extra", false)) {
					add = true;
				}
				// The flag is present while showFragment runs. If this click set it, it is removed
				// right afterwards, while the stored cabin type and positions stay in the
				// arguments.
				args.putBoolean("contracted.state.extra", true);
				if (carousel != null) {
					try {
						// Counts clicks per cabin type for the default selection in
						// selectCarouselItem. A non-int stored value restarts the count at 1.
						prefs.edit().putInt("ru.dordevia.byTrain.v2.pref.cabins.click.count." + cabin.getType(),
								prefs.getInt("ru.dordevia.byTrain.v2.pref.cabins.click.count." + cabin.getType(), 0) + 1).commit();
					} catch (ClassCastException e) {
						prefs.edit().putInt("ru.dordevia.byTrain.v2.pref.cabins.click.count." + cabin.getType(), 1).commit();
					}
					CabinType cabinType = (CabinType) carousel.getSelectedItem();
					args.putParcelable("ru.dordevia.byTrain.extra.cabin.type", cabinType);
					// Stores which lists under this type were expanded, so the contracted view can
					// reopen them.
					List<Integer> expandedPositions = adapter.getCarouselState()
							.getExpandedListPositions(cabinType.getType());
					args.putIntegerArrayList("ru.dordevia.byTrain.extra.expanded.positions", new ArrayList<Integer>(
							expandedPositions));
				}
				// The order fragment gets a fresh bundle holding only the cabin and the train.
				Bundle arguments = new Bundle();
				arguments.putParcelable("cabin.extra", cabin);
				arguments.putParcelable("train.extra", train);
				activity.showFragment(this, OrderFragment.class, arguments);
				if(add) {
					args.remove("contracted.state.extra");
				}
			}
		}
	}

	@Override
	protected void refresh () {
		super.refresh();
		// Shows the carousel again after an error may have hidden it, then requests cabins with
		// true as the last argument, as on first creation.
		carousel.setVisibility(View.VISIBLE);
		requestService(new BaseBackgroundService.Requester<BackgroundService>() {
			@Override
			public void requestService(BackgroundService service) {
				if (adapter != null && train != null)
					service.getCabins(adapter, train, true);
			}
		});
	}
}
