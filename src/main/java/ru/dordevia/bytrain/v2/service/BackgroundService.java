/*
 * Background service that holds the active ticket provider and forwards the app's search, login,
 * order and payment calls to it. The provider is chosen on creation from the saved provider name,
 * or later by initializeProvider. That method also records the provider type and authorization
 * state in static fields, so they can be read without a service instance. Local tasks go through
 * executeTask, which clears the static fresh flag, and a repeating alarm broadcast can be started
 * to refresh the provider's session every five minutes.
 */
package ru.dordevia.bytrain.v2.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.List;

import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.bytrain.v2.data.Cabin;
import ru.dordevia.bytrain.v2.data.CabinType;
import ru.dordevia.bytrain.v2.data.Order;
import ru.dordevia.bytrain.v2.data.Passenger;
import ru.dordevia.bytrain.v2.data.PaymentSystemResult;
import ru.dordevia.bytrain.v2.data.ProviderType;
import ru.dordevia.bytrain.v2.data.Route;
import ru.dordevia.bytrain.v2.data.SearchRoute;
import ru.dordevia.bytrain.v2.data.Station;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.data.User;
import ru.dordevia.bytrain.v2.fragment.OrderFragment;
import ru.dordevia.bytrain.v2.provider.Provider;
import ru.dordevia.bytrain.v2.provider.by.ByProvider;
import ru.dordevia.bytrain.v2.provider.ru.RuProvider;
import ru.dordevia.bytrain.v2.provider.ru.task.CountriesTask;
import ru.dordevia.bytrain.v2.task.AbstractServiceTask;
import ru.dordevia.bytrain.v2.task.DetermineLocationTask;
import ru.dordevia.bytrain.v2.task.XmlResourceParserTask;
import ru.dordevia.lifetools.ClassConstantsProvider;
import ru.dordevia.lifetools.service.BaseBackgroundService;
import ru.dordevia.lifetools.task.OnTaskCompleteListener;

public class BackgroundService extends BaseBackgroundService implements Constants {
	
	/**
	 * Null until a provider is chosen; every delegating method below dereferences it, so callers
	 * check isProviderInitialized or call initializeProvider first.
	 */
	private Provider provider;
	/**
	 * These are static, so they are shared by the whole process rather than one service instance.
	 * isFresh stays true only until the first executeTask, and providerType stays null until
	 * initializeProvider runs.
	 */
	private static ProviderType providerType;
	private static boolean wasAuthorized = false;
	private static boolean isFresh = true;
	
	/**
	 * alarmManager also marks that the refresh receiver is registered: stopSessionRefresher
	 * unregisters only while it is non-null.
	 */
	private PendingIntent pendingIntent;
	private AlarmManager alarmManager;
	
	/**
	 * Fired by the repeating alarm; refreshes the current provider's session.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			provider.refreshSession();
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// A missing or unknown name gives -1, which leaves the provider null.
		String providerName = sharedPreferences.getString("ru.dordevia.byTrain.v2.pref.selected.provider.name", "");
		int providerPosition = ProviderType.getIndexOf(providerName);
		if (providerPosition != -1) {
			this.provider = initializeProvider(providerPosition);
		}
	}
	
	public Provider initializeProvider(int position) {
		// Stops any search still running on the old provider before switching.
		if (provider != null) {
			provider.cancelSearch();
		}
		providerType = ProviderType.getType(position);
		// Any type other than RUSSIA selects ByProvider; both are singletons, so switching back
		// reuses the same instance.
		if (providerType.equals(ProviderType.RUSSIA)) {
			provider = RuProvider.getInstance();
		} else {
			provider = ByProvider.getInstance();
		}
		// The provider is refreshed with this service before its authorization state is copied
		// into the static flag.
		provider.refresh(this);
		wasAuthorized = provider.wasAuthorized();
		return provider;
	}
	
	public boolean isProviderInitialized() {
		return provider != null;
	}
	
	public Provider getProvider() {
		return provider;
	}
	
	public static ProviderType getProviderType() {
		return providerType;
	}
	
	public void search(SearchRoute searchRoute, boolean trainsWithoutSeats, boolean trainsSuburban) {
		provider.search(searchRoute, trainsWithoutSeats, trainsSuburban);
	}
	
	public boolean cancelSearch() {
		return provider.cancelSearch();
	}
	
	public void update() {
		provider.update();
	}

	public void getRoute(OnTaskCompleteListener<List<Route>> listener, Train train) {
		provider.getRoute(listener, train);
	}

	public void getCabins(OnTaskCompleteListener<List<CabinType>> listener, Train train, boolean skipCache) {
		provider.getCabins(listener, train, skipCache);
	}

	public void executeLogin(Cabin cabin, boolean autoLogin, OnTaskCompleteListener<Document> listener, boolean skipCache) {
		provider.executeLogin(cabin, autoLogin, listener, skipCache);
	}
	
	public String getSavedLogin() {
		return provider.getSavedLogin();
	}
	
	public String getSavedPassword() {
		return provider.getSavedPassword();
	}

	public void downloadCaptcha(OnTaskCompleteListener<Bitmap> listener, boolean skipCache) {
		provider.downloadCaptcha(listener, skipCache);
	}

	public void confirmRegistration(User user, OnTaskCompleteListener<User> listener, boolean skipCache) {
		provider.confirmRegistration(user, listener, skipCache);
	}

	public void getPassengers(OnTaskCompleteListener<List<Passenger>> listener, Boolean fromCache) {
		provider.getPassengers(listener, fromCache);
	}
	
	public void removePassenger(Passenger passenger, OrderFragment.RemovePassengerListener listener) {
		provider.removePassenger(passenger, listener);
	}
	
	public void pushPassengers(List<Passenger> passengers) {
		provider.pushPassengers(passengers);
	}

	public void getSeats(OnTaskCompleteListener<List<String>> listener) {
		provider.getSeats(listener);
	}

	public void confirmOrder(Order order, OnTaskCompleteListener<Document> listener, boolean skipCache) {
		provider.confirmOrder(order, listener, skipCache);
	}

	public void getPaymentSystem(OnTaskCompleteListener<PaymentSystemResult> listener, int paymentSystem, boolean load) {
		provider.getPaymentSystem(listener, paymentSystem, load);
	}

	public void determineLocation(OnTaskCompleteListener<Station> listener) {
		// These three tasks always run with skipCache set to false.
		executeTask(new DetermineLocationTask(), listener, false); 
	}

	public void parseXml(OnTaskCompleteListener<List<Station>> listener) {
		executeTask(new XmlResourceParserTask(), listener, false); 
	}
	
	public void parseCountries(OnTaskCompleteListener<CountriesTask.Countries> listener) {
		executeTask(new CountriesTask(), listener, false); 
	}
	
	public <T, Task extends AbstractServiceTask<T>> void executeTask(Task task, OnTaskCompleteListener<T> listener, boolean skipCache) {
		// Each task gets the application context rather than the service before
		// BaseBackgroundService runs it.
		isFresh = false;
		task.setContext(getApplicationContext());
		super.executeTask(task, listener, skipCache);
	}
	
	public static boolean isFresh() {
		return isFresh;
	}
	
	public static boolean wasAuthorized() {
		return wasAuthorized;
	}
	
	public void saveLoginAndPassword(boolean wasAuthorized, String login, String password) {
		// The static flag is updated along with the provider, so wasAuthorized() reflects the
		// latest save without reinitializing.
		BackgroundService.wasAuthorized = wasAuthorized;
		provider.saveLoginAndPassword(wasAuthorized, login, password);
	}

	@Override
	protected ClassConstantsProvider getClassConstants() {
		return CLASS_CONSTANTS;
	}
	
	public void startSessionRefresher() {
		// Stopping first avoids registering the same receiver twice and replaces any earlier
		// alarm.
		stopSessionRefresher();
		registerReceiver(refreshReceiver, new IntentFilter("ru.dordevia.byTrain.v2.action.refresh"));
		// Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent for this action.
		pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("ru.dordevia.byTrain.v2.action.refresh"), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// 5 * 60 * 1000 = 300000 ms. The first broadcast comes one period after start and then
		// roughly every period, and ELAPSED_REALTIME_WAKEUP wakes the device.
		long period = 5*60*1000l;//milliseconds
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + period, period, pendingIntent);
	}
	
	@Override
	public void onDestroy() {
		// The alarm and receiver are released before the base service shuts down.
		stopSessionRefresher();
		super.onDestroy();
	}

	public void stopSessionRefresher() {
		if (alarmManager != null) {
			unregisterReceiver(refreshReceiver);
			// Nulling alarmManager makes repeated stops do nothing.
			alarmManager.cancel(pendingIntent);
			alarmManager = null;
		}
	}
	
}
