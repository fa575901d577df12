/*
 * Base class for booking providers that keeps the user's current selection (search route, train,
 * cabin, passengers) and decides, by comparing new arguments with it and with force flags, whether
 * a subclass must reload from the network or may reuse data it has. A new search clears train and
 * cabin; getCabins marks the route for reload, and choosing a different cabin in executeLogin
 * forces the passenger and seat reloads. refresh attaches a BackgroundService, which the
 * preference helpers and task execution need, and resets passenger state so the next getPassengers
 * is a forced load. Credentials are stored in preferences with keys suffixed by getName, so each
 * provider keeps its own.
 */
package ru.dordevia.bytrain.v2.provider;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.bytrain.v2.SearchListener;
import ru.dordevia.bytrain.v2.adapter.CarouselAdapter;
import ru.dordevia.bytrain.v2.app.ByTrainApp;
import ru.dordevia.bytrain.v2.data.Cabin;
import ru.dordevia.bytrain.v2.data.CabinType;
import ru.dordevia.bytrain.v2.data.Order;
import ru.dordevia.bytrain.v2.data.Passenger;
import ru.dordevia.bytrain.v2.data.PaymentSystemResult;
import ru.dordevia.bytrain.v2.data.Route;
import ru.dordevia.bytrain.v2.data.SearchRoute;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.data.User;
import ru.dordevia.bytrain.v2.fragment.OrderFragment;
import ru.dordevia.bytrain.v2.service.BackgroundService;
import ru.dordevia.bytrain.v2.task.AbstractServiceTask;
import ru.dordevia.bytrain.v2.task.PushPassengerTask;
import ru.dordevia.lifetools.task.OnTaskCompleteListener;

public abstract class Provider implements Constants {
	protected Map<String, String> cookies;
	private boolean passengersForce;
	protected boolean searchSuburban;
	protected boolean searchWithoutSeats;
	private boolean pullError = false;
	private boolean isPassengersLoaded = false;
	private List<Passenger> passengers;
	/**
	 * Static, so the sync choice made during a forced passenger load is shared by all provider
	 * instances and read by pushPassengers.
	 */
	protected static boolean needSyncPassengers;

	protected BackgroundService service;
	protected SearchRoute searchRoute;
	protected Train train;
	protected Cabin cabin;
	protected CarouselAdapter carouselAdapter;
	private boolean routeForce;
	protected boolean seatsForce;
	private List<Train> trainsWithSeats;

	public boolean cancelSearch() {
		SearchListener.getInstance().cancelSearch();
		return true;
	}

	/**
	 * Clearing train and cabin makes the next getRoute and executeLogin treat their arguments as
	 * changed; the search starts with attempt 0.
	 */
	public void search(SearchRoute searchRoute, boolean searchWithoutSeats, boolean searchSuburban) {
		train = null;
		cabin = null;
		cancelSearch();

		this.searchRoute = searchRoute;
		this.searchWithoutSeats = searchWithoutSeats;
		this.searchSuburban = searchSuburban;
		startSearch(null, 0);
	}

	/**
	 * A refresh search runs with attempt 1, and cabins are reloaded whether it succeeds or fails;
	 * without a connection the pending search is cancelled.
	 */
	public void update() {
		if (hasConnection()) {
			startSearch(new OnTaskCompleteListener<List<Train>>() {

				@Override
				public void success(List<Train> result) {
					updateCabins();
				}

				@Override
				public void error(String message) {
					updateCabins();
				}

			}, 1);
		} else {
			SearchListener.getInstance().cancelSearch();
		}
	}

	private void updateCabins() {
		if (hasConnection()) {
			if (carouselAdapter != null && train != null) {
				getCabins(carouselAdapter, true);
			}
		}
	}

	/**
	 * Example: forceNetwork false with an existing adapter gives changed false, and the new
	 * adapter takes over the old carousel state; forceNetwork true with the same train and a
	 * loaded adapter is also unchanged. When changed, prices are cleared and routeForce makes the
	 * next getRoute reload. The listener must be a CarouselAdapter because of the casts.
	 */
	public void getCabins(OnTaskCompleteListener<List<CabinType>> cabinTypeListener, Train train, boolean forceNetwork) {
		boolean changed = forceNetwork || carouselAdapter == null;
		if (forceNetwork) {
			changed = !train.equals(this.train) || carouselAdapter == null || !carouselAdapter.isDataLoaded();
		}
		this.train = train;
		if (changed) {
			for (CabinType cabinType : this.train.getCabinTypes()) {
				cabinType.clearPricesList();
			}
			routeForce = true;
		} else {
			((CarouselAdapter) cabinTypeListener).setCarouselState(carouselAdapter.getCarouselState());
		}
		carouselAdapter = (CarouselAdapter) cabinTypeListener;
		getCabins(carouselAdapter, changed);
	}

	public void getRoute(OnTaskCompleteListener<List<Route>> routeListener, Train train) {
		// routeForce, set by getCabins, forces a reload even for the same train.
		final boolean changed = !train.equals(this.train) || routeForce;
		if (changed) {
			this.train = train;
			routeForce = false;
		}
		getRoute(routeListener, this.train.getUrlRoute(), this.train.isSuburban(), changed);
	}

	public void executeLogin(Cabin cabin, boolean wasAuthorized, OnTaskCompleteListener<Document> listener, boolean force) {
		boolean changed = !cabin.equals(this.cabin) || force;
		// Without a saved authorization a changed cabin reports error(null) and no login runs.
		if (!wasAuthorized && changed) {
			listener.error(null);
		} else {
			if (changed) {
				this.cabin = cabin;
				this.passengersForce = seatsForce = true;
			}
			executeLogin(listener, changed);
		}
	}

	public void getPassengers(final OnTaskCompleteListener<List<Passenger>> listener, Boolean needSync) {
		// && binds tighter than ||: cached passengers are returned after a clean load, or after a
		// failed load that is not forced and still has an old list.
		if (isPassengersLoaded && !pullError || pullError && !passengersForce && passengers != null) {
			listener.success(passengers);
		} else if (passengersForce && needSync == null) {
			listener.error(null);
		} else {
			// при принудительной загрузке запоминаем, нужна ли синхронизация
			if (passengersForce) {
				// needSync is non-null here because the previous branch catches a forced call
				// without it.
				needSyncPassengers = needSync;
			}
			OnTaskCompleteListener<List<Passenger>> proxyListener = new OnTaskCompleteListener<List<Passenger>>() {

				@Override
				public void success(List<Passenger> list) {
					pullError = false;
					isPassengersLoaded = true;
					savePassengers(list);
					listener.success(list);
				}

				@Override
				public void error(String message) {
					pullError = true;
					isPassengersLoaded = true;
					listener.error(message);
				}
			};
			// The force flag is passed and then cleared, so only the first load after refresh or a
			// cabin change is forced.
			getPassengers(proxyListener, passengersForce);
			passengersForce = false;
		}
	}

	public void savePassengers(List<Passenger> passengers) {
		// A copy, so later changes to the caller's list do not change the cached one.
		this.passengers = new ArrayList<Passenger>(passengers);
	}

	public void pushPassengers(List<Passenger> passengers) {
		// The local copy is replaced only once a load has finished; the cloud push runs only when
		// sync was chosen, with an empty listener.
		if (isPassengersLoaded) {
			savePassengers(passengers);
		}
		if (needSyncPassengers) {
			executeTask(new PushPassengerTask(passengers), null, true);
		}
	}

	public void removePassenger(Passenger passenger, OrderFragment.RemovePassengerListener listener) {
		passengers.remove(passenger);
	}

	/**
	 * Returns a new list of selected passengers, empty when none have been loaded.
	 */
	protected List<Passenger> getSelectedPassengers() {
		List<Passenger> result = new ArrayList<Passenger>();
		if (passengers != null) {
			for (Passenger passenger : passengers) {
				if (passenger.isSelected()) {
					result.add(passenger);
				}
			}
		}
		return result;
	}

	/**
	 * Must be called before the preference methods or executeTask, which use the service.
	 */
	public void refresh(BackgroundService service) {
		this.service = service;
		initOptions();
		isPassengersLoaded = false;
		pullError = false;
		passengersForce = true;
	}

	public Map<String, String> getCookies() {
		return cookies;
	}

	public void setCookies(Map<String, String> cookies) {
		this.cookies = cookies;
	}

	public abstract void refreshSession();

	public abstract void getSeats(OnTaskCompleteListener<List<String>> oTCL);

	public abstract void getPaymentSystem(OnTaskCompleteListener<PaymentSystemResult> listener, int orderNumber, boolean force);

	public abstract void downloadCaptcha(OnTaskCompleteListener<Bitmap> listener, boolean forceNetwork);

	public abstract void confirmRegistration(User user, OnTaskCompleteListener<User> userRegistrationListener,
			boolean force);

	public abstract void confirmOrder(Order order, OnTaskCompleteListener<Document> documentListener,
			boolean force);

	protected abstract void executeLogin(OnTaskCompleteListener<Document> documentListener, boolean force);

	protected abstract void getCabins(OnTaskCompleteListener<List<CabinType>> listener, boolean changed);

	protected abstract void getPassengers(OnTaskCompleteListener<List<Passenger>> passengersListener, boolean force);

	protected abstract void initOptions();

	protected abstract void startSearch(OnTaskCompleteListener<List<Train>> trainListener, int attempt);

	protected abstract String getName();

	protected abstract void getRoute(OnTaskCompleteListener<List<Route>> routeListener, String url, boolean suburban, boolean changed);

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(service);
	}

	public boolean wasAuthorized() {
		return getPrefs().getBoolean("ru.dordevia.byTrain.v2.pref.is.authorized" + getName(), false);
	}

	public void saveLoginAndPassword(boolean isAuthorized, String name, String password) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString("ru.dordevia.byTrain.v2.pref.login" + getName(), name);
		editor.putString("ru.dordevia.byTrain.v2.pref.password" + getName(), password);
		editor.putBoolean("ru.dordevia.byTrain.v2.pref.is.authorized" + getName(), isAuthorized);
		editor.commit();
	}

	public String getSavedLogin() {
		return getPrefs().getString("ru.dordevia.byTrain.v2.pref.login" + getName(), "");
	}

	public String getSavedPassword() {
		return getPrefs().getString("ru.dordevia.byTrain.v2.pref.password" + getName(), "");
	}

	public void setTrainsWithSeats(List<Train> trains) {
		trainsWithSeats = trains;
	}

	public List<Train> getTrainsWithSeats() {
		return trainsWithSeats;
	}

	private boolean hasConnection() {
		return service != null && ByTrainApp.hasConnection(service);
	}

	/**
	 * A null listener is replaced by one that ignores both outcomes, so the service always gets a
	 * listener.
	 */
	public <T, Task extends AbstractServiceTask<T>> void executeTask(final Task task,
			OnTaskCompleteListener<T> listener, boolean force) {
		if (listener == null) {
			listener = this.<T>getEmptyListener();
		}
		service.executeTask(task, listener, force);
	}

	protected <T> OnTaskCompleteListener<T> getEmptyListener() {
		final OnTaskCompleteListener<T> emptyListener = new OnTaskCompleteListener<T>() {
			@Override
			public void success(T result) {
			}

			@Override
			public void error(String message) {
			}
		};
		return emptyListener;
	}
}
