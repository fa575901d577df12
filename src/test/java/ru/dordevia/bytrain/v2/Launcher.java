/*
 * Builds the app's main activity once under Robolectric, driven through JUnit, and prints the
 * visible text of its first screen and of any dialog still showing. main hands the nested Screen
 * class to JUnitCore and turns the run's result into the exit code: 0 on success, 1 otherwise.
 * Screen.start has Host start the sites and bind the service before building the activity, and
 * idles before it reads the views.
 */
package ru.dordevia.bytrain.v2;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.dordevia.bytrain.v2.activity.MainActivity;

/**
 * Starts the stand-in sites and the app (MainActivity) in Robolectric, the Android host, and prints what its
 * first screen shows.
 * Not a test: run it with `mvn -q test-compile exec:exec@launch`.
 */
public class Launcher {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Screen.class).wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Screen {
		@Test
		public void start() {
			Host.startStandIn();
			Host.bindService();
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			Host.idle();
			print(activity.getWindow().getDecorView(), "");
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("[dialog]");
				print(dialog.getWindow().getDecorView(), "  ");
			}
		}

		/**
		 * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all
		 * its children. Children keep the caller's indent, so only the dialog block is indented.
		 * Empty text prints the hint in brackets: an empty field with the hint Name prints (Name).
		 */
		private static void print(View view, String indent) {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView) {
				TextView text = (TextView) view;
				String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
				System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i), indent);
				}
			}
		}
	}
}
