/*
 * Reports whether a network is connected by checking ConnectivityManager for Wi-Fi, then mobile
 * data, then the active network, and stopping at the first one that is connected.
 */
package ru.dordevia.bytrain.v2.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectChecker {
	
	private Context context;

	public ConnectChecker(Context context) {
		this.context = context;
	}

	/**
	 * The result is false when no network is connected and also when any exception is thrown, such
	 * as a missing system service.
	 */
	public boolean hasConnection() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (netInfo != null && netInfo.isConnected()) {
				return true;
			}
			netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.isConnected()) {
				return true;
			}
			netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {
				return true;

			}
		} catch (Exception e) {
		}
		return false;
	}
	
}
