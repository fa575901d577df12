package ru.dordevia.bytrain.v2;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.dordevia.bytrain.v2.service.BackgroundService;

/**
 * What the Android host does for the app under Robolectric: runs the bound service and the main looper.
 */
public final class Host {

	private Host() {
	}

	/** Creates BackgroundService and lets bindService hand it out, as the system does. */
	public static BackgroundService bindService() {
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), BackgroundService.class), service.onBind(intent));
		return service;
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	public static void idleUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for the app");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
