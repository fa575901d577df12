/*
 * Application subclass that, on startup, tints the platform overscroll drawables green and binds
 * to the background service. It also hosts static helpers for text case, trimmed view text,
 * pattern search and connectivity that other classes call. The binding uses auto-create with empty
 * callbacks, so its only effect is to start the service and keep it bound from the application
 * object. Each call to sendTracker builds a new analytics tracker and sends one screen view.
 */
package ru.dordevia.bytrain.v2.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.service.BackgroundService;
import ru.dordevia.bytrain.v2.utils.ConnectChecker;

public class ByTrainApp extends Application {
	private static final String TRACKING_ID = "UA-XXXXXXXX-X";
	/**
	 * Exposed only through getCurrentStationsVersion; nothing else in this class reads it.
	 */
	private static final int CURRENT_STATIONS_VERSION = 4;

	public static int getCurrentStationsVersion() {
		return CURRENT_STATIONS_VERSION;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		ByTrainApp.this.changeResourceColor("overscroll_edge", "overscroll_glow");
		Intent backgroundService = new Intent(this, BackgroundService.class);
		// BIND_AUTO_CREATE starts the service if it is not running and keeps it alive for as long
		// as this binding lasts.
		bindService(backgroundService, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}
	};

	private void changeResourceColor(String... resources) {
		int color = getResources().getColor(R.color.transparent_green);
		for (String resource : resources) {
			// getIdentifier returns 0 when the platform has no drawable of that name, so a missing
			// name is skipped instead of failing.
			int id = getResources().getIdentifier(resource, "drawable", "android");
			if (id > 0) {
				Drawable androidGlow = getResources().getDrawable(id);
				// MULTIPLY blends the green into the drawable's own pixels instead of replacing
				// them.
				androidGlow.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			}
		}
	}

	public void sendTracker(String screeName) {
		Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
		tracker.setScreenName(screeName);
		// Send a screen view.
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	/**
	 * Upper-cases the first character and lower-cases the rest, so "aBC" gives "Abc". The value
	 * must be non-empty, because charAt(0) throws on an empty string.
	 */
	public static String correctCaseLettors(String value) {
		return new StringBuilder().append(Character.toUpperCase(value.charAt(0))).append(value.substring(1).toLowerCase()).toString();
	}
	
	public static String getText(TextView view) {
		return view != null ? view.getText().toString().trim() : "";
	}
	
	public static boolean containsOneOf(String source, String[] targets) {
		if ( source != null && targets != null) {
			for (String target : targets) {
				if (target != null) {
					// Each target is compiled as a case-insensitive regular expression and
					// searched anywhere in source, so targets are patterns, not literal text. A
					// null source, a null array, or an array holding only nulls gives false.
					Pattern pattern = Pattern.compile(target, Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(source);
					if (matcher.find()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static boolean hasConnection(Context context){
		ConnectChecker connectionChecker = new ConnectChecker(context);
		return connectionChecker.hasConnection();
	}
}
