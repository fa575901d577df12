/*
 * Keeps a reference to its host while attached, but only when the host is a BaseActivity, and
 * forwards service requests to it. Outside that window a request is dropped with an error log
 * rather than queued.
 */
package ru.dordevia.lifetools.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.util.Log;

import ru.dordevia.lifetools.activity.BaseActivity;
import ru.dordevia.lifetools.service.BaseBackgroundService;

/**
 * Base dialog for the application's dialogs: reaches the background service through its BaseActivity.
 */
public abstract class BaseDialogFragment extends DialogFragment {

	private BaseActivity baseActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof BaseActivity) {
			baseActivity = (BaseActivity) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach so requests never reach an activity the dialog has left.
		baseActivity = null;
	}

	public BaseActivity getBaseActivity() {
		return baseActivity;
	}

	protected void requestService(BaseBackgroundService.Requester<? extends BaseBackgroundService> requester) {
		if (baseActivity != null) {
			baseActivity.requestService(requester);
		} else {
			Log.e(getClass().getSimpleName(), "Cannot request service: no activity");
		}
	}
}
