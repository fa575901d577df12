/*
 * Reads the display metrics once at construction and reports the screen size in pixels and the
 * density.
 */
package ru.dordevia.lifetools.tools;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Size of the device screen.
 */
public class DeviceScreen {

	private final DisplayMetrics metrics;

	public DeviceScreen(Context context) {
		metrics = context.getResources().getDisplayMetrics();
	}

	public int getWidth() {
		return metrics.widthPixels;
	}

	public int getHeight() {
		return metrics.heightPixels;
	}

	public int getHeightDp() {
		// Pixels divided by density, truncated: 1920 px at density 3.0 gives 640 dp.
		return (int) (metrics.heightPixels / metrics.density);
	}

	public float getDensity() {
		return metrics.density;
	}
}
