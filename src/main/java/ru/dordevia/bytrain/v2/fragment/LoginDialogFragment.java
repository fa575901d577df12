/*
 * Login dialog built on AuthorizationDialog's login and password fields. The left button validates
 * the input, saves the credentials marked as authorized and broadcasts a request to run the login;
 * the right button switches to the registration dialog. Once the background service answers, the
 * fields are filled from its saved credentials. inProcessLogin links executeLogin to onPause, so
 * leaving after a submit does not overwrite what was saved.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.service.BackgroundService;
import ru.dordevia.lifetools.service.BaseBackgroundService;

public class LoginDialogFragment extends AuthorizationDialog {

    public static final String TAG = LoginDialogFragment.class.getName();

    /**
     * Only executeLogin sets this, and nothing clears it, so after a submit onPause no longer
     * saves.
     */
    private boolean inProcessLogin = false;

    @Override
    protected int getTitleId() {
        return R.string.authorization;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.view_login;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        view.findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!hasConnection()) {
                    showError(getString(R.string.error_internet_connection));
                    return;
                }
                if (getText(login).isEmpty() || getText(password).isEmpty()) {
                    showError(getString(R.string.error_empty));
                    return;
                }
                // This runs after the empty check, so a one-character login such as "a" reaches
                // this error rather than error_empty.
                if (getText(login).length() < 2) {
                    showError(getString(R.string.error_login_length));
                    return;
                }
                // Order matters here. executeLogin sets inProcessLogin before dismiss leads to
                // onPause, so the authorized flag saved here is not replaced by false.
                saveLoginAndPassword(true);
                executeLogin();
                dismiss();
            }
        });
        view.findViewById(R.id.right_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!hasConnection()) {
                    showError(getActivity().getString(R.string.error_internet_connection));
                    return;
                }
                replaceDialog(RegisterDialogFragment.TAG);
                dismiss();
            }
        });

        requestService(new BaseBackgroundService.Requester<BackgroundService>() {

            @Override
            public void requestService(BackgroundService service) {

                login.setText(service.getSavedLogin());
                password.setText(service.getSavedPassword());
                // The loaded values are saved back with the authorized flag false only on a fresh
                // creation, not after a restore, and only when hasError returns true.
                if (savedInstanceState == null && hasError()) {
                    saveLoginAndPassword(false);
                }
            }
        });

        return view;
    }

    private void executeLogin() {

        inProcessLogin = true;
        Intent intent = new Intent("ru.dordevia.byTrain.v2.action.execute.login");
        context.sendBroadcast(intent);
    }

    private void saveLoginAndPassword(boolean wasAuthorized) {
        saveLoginAndPassword(wasAuthorized, getText(login), getText(password));
    }

    @Override
    public void onPause() {
        if(!inProcessLogin)
            saveLoginAndPassword(false);
        super.onPause();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // After the base cancel handling, the cancel is also forwarded to the activity as a back
        // press.
        getActivity().onBackPressed();
    }
}
