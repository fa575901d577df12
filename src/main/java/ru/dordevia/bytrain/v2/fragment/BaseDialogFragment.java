/*
 * Common frame for the app's dialogs. Each dialog inflates one shared layout with a title, an
 * error line and a content container that subclasses fill. A pending error message survives
 * re-creation through instance state. It is shown with a blink animation whenever the dialog
 * resumes, and cleared when the animation ends. The class also offers preferences, a connection
 * check and an analytics report on start.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.app.ByTrainApp;

public abstract class BaseDialogFragment extends ru.dordevia.lifetools.fragment.BaseDialogFragment implements Constants {

	protected Context context;
	private TextView title;
	protected SharedPreferences prefs;
	private TextView error;
	protected FrameLayout contentContainer;
	private String errorMessage;

	protected void setTitle (int titleId) {
		title.setText(context.getString(titleId));
	}

	protected abstract int getTitleId ();

	/**
	 * Returns true only when the manager is non-null and holds a fragment under the tag, whether
	 * or not it is currently shown.
	 */
	public static boolean isDialogVisible (FragmentManager manager, String dialogTag) {
		boolean dialogExists = false;
		if (manager != null) {
			DialogFragment dialog = (DialogFragment) manager.findFragmentByTag(dialogTag);
			if (dialog != null) {
				dialogExists = true;
			}
		}
		return dialogExists;
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title style is used because the shared layout supplies its own title view.
		setStyle(STYLE_NO_TITLE, R.style.Theme_Holo_Light_Dialog);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog, null);
		// context and prefs are first set here, so setTitle, showError and subclass code that
		// relies on them need onCreateView to have run.
		this.context = inflater.getContext();
		title = (TextView) view.findViewById(R.id.title);
		setTitle(getTitleId());
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		error = (TextView) view.findViewById(R.id.error);
		contentContainer = (FrameLayout) view.findViewById(R.id.content_container);
		return view;
	}

	@Override
	public void onResume () {
		super.onResume();
		// Replays the pending error on each resume. An error set before the view existed, for
		// example one from the arguments, therefore appears once the dialog is on screen.
		showError(errorMessage);
	}

	@Override
	public void onStart () {
		super.onStart();
		if(getBaseActivity() != null) {
			((ByTrainApp) getBaseActivity().getApplication()).sendTracker(getClass()
					.getSimpleName());
		}
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		// Uses the same key that AuthorizationDialog reads back in onCreate when its arguments
		// carry no error.
		outState.putString("authorization.error.state", errorMessage);
		super.onSaveInstanceState(outState);
	}
	
	protected void showError (final String err) {
		// Null or empty messages are ignored, as are calls made before the view exists. Only a
		// message that can actually be shown is recorded as pending.
		if (err != null && !err.isEmpty() && error != null) {
			errorMessage = err;
			error.setVisibility(View.VISIBLE);
			Animation blinkAnim = AnimationUtils.loadAnimation(context, R.anim.error_effect);
			error.setAnimation(blinkAnim);
			blinkAnim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart (Animation anim) {
					// The text is set when the animation starts, so it changes together with the
					// blink.
					error.setText(err);
				}
				
				@Override
				public void onAnimationRepeat (Animation anim) {}
				
				@Override
				public void onAnimationEnd (Animation anim) {
					error.setVisibility(2);
					// Clearing at the end shows each error once. It is no longer pending, so a
					// later resume or save will not bring it back.
					clearError();
				}
			});
		}
	}

	/**
	 * Uses the error view, so it needs onCreateView to have run.
	 */
	protected void clearError() {
		error.setText("");
		error.setVisibility(View.GONE);
		errorMessage = null;
	}

	protected boolean hasConnection () {
		return getActivity() != null && ByTrainApp.hasConnection(getActivity());
	}
	
	protected String getText (TextView view) {
		return ByTrainApp.getText(view);
	}
	
	protected void setErrorMessage(String error) {
		this.errorMessage = error;
	}

	protected boolean hasError () {
		return errorMessage != null;
	}
}
