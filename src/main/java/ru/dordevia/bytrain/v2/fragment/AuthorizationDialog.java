/*
 * Base for login dialogs that builds on the shared dialog frame: it inflates a subclass layout
 * into the content container, wires the login and password fields, and shows the provider's site
 * text. An error passed in the arguments is used once and then removed, so a re-created dialog
 * falls back to the error saved in instance state. Subclasses can switch to another dialog class
 * with the same arguments and hand credentials to the background service.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.service.BackgroundService;
import ru.dordevia.lifetools.service.BaseBackgroundService;

public abstract class AuthorizationDialog extends BaseDialogFragment {

	protected EditText login;
	protected EditText password;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An error from the caller takes priority. It is removed from the arguments because
		// arguments survive re-creation, which makes it one-shot. Any error still pending is
		// carried by the saved-state key that the base class writes.
		setErrorMessage(getArguments().getString("ru.dordevia.byTrain.v2.extra.authorization.error"));
		if (hasError()) {
			getArguments().remove("ru.dordevia.byTrain.v2.extra.authorization.error");
		} else if(savedInstanceState != null) {
			setErrorMessage(savedInstanceState.getString("authorization.error.state"));
		}
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = super.onCreateView(inflater, container, savedInstanceState);
		// The base onCreateView must run first, because it sets contentContainer; the subclass
		// layout is inflated and attached there.
		View view = inflater.inflate(getContentLayoutId(), contentContainer);
		login = (EditText) view.findViewById(R.id.login);
		password = (EditText) view.findViewById(R.id.password);
		((TextView) view.findViewById(R.id.reg_info)).setText(BackgroundService
				.getProviderType().getSite());
		return mainView;
	}

	protected abstract int getContentLayoutId ();	
	
	protected void replaceDialog (String newDialog) {
		// The new dialog gets this dialog's own arguments bundle and uses its class name as its
		// tag. This dialog is not dismissed here.
		DialogFragment fragment = (DialogFragment) Fragment.instantiate(context,
				newDialog, getArguments());
		fragment.show(getFragmentManager(), newDialog);
	}

	protected void saveLoginAndPassword (final boolean wasAuthorized,
			final String login, final String password) {

		// The final parameters are captured so the callback can pass them on once the service
		// becomes available.
		requestService(new BaseBackgroundService.Requester<BackgroundService>() {
			@Override
			public void requestService (BackgroundService service) {
				service.saveLoginAndPassword(wasAuthorized, login, password);
			}
		});
	}
}
