/*
 * Registration dialog that builds on AuthorizationDialog, using its inherited context, prefs,
 * login and password fields, error display, connection check and service requests. A User holds
 * the defaults, shown as hints, and the values that get sent. It is created from the device's
 * unique id or restored from the saved state. Form text is prefilled from preferences or from
 * device data, and a captcha is downloaded. Next validates the form, copies the fields into the
 * user and asks BackgroundService to confirm the registration. confirmRegListener then either
 * shows the success panel or returns to the form with a new captcha. On the success panel the
 * button opens the website of the email's domain, and coming back from the browser swaps this
 * dialog for the login dialog. The form text is written to preferences on every pause, while the
 * stored password is removed.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.ProviderType;
import ru.dordevia.bytrain.v2.data.User;
import ru.dordevia.bytrain.v2.service.BackgroundService;
import ru.dordevia.lifetools.service.BaseBackgroundService;
import ru.dordevia.lifetools.task.OnTaskCompleteListener;
import ru.dordevia.lifetools.tools.UniqueId;

public class RegisterDialogFragment extends AuthorizationDialog
{
    public final static String TAG = RegisterDialogFragment.class.getName();

    /**
     * Panel states handled by setVisibleContainer and kept across recreation in the saved state.
     */
    private static final int TYPE_FIELDS_CONTAINER = 0;
    private static final int TYPE_PROGRESS_CONTAINER = 1;
    private static final int TYPE_SUCCESSFUL = 2;
    /**
     * Upper limit for the name, surname, email, login and password lengths checked in
     * checkValidate.
     */
    private static final int MAX_CHARACTERS_COUNT = 32;

    private EditText firstname;
    private EditText lastname;
    private EditText phone;
    private AutoCompleteTextView email;
    private EditText captchaText;

    private User user;

    private ImageView captchaImage;
    private ProgressBar captchaProgress;

    private View buttons;
    private Button nextButton;
    private LinearLayout registerContainer;
    private LinearLayout progressContainer;
    private TextView successfulText;

    /**
     * Shared by the captcha image and the refresh button; it forces a new captcha download only
     * when there is a connection.
     */
    private View.OnClickListener clickCaptchaListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (!hasConnection()) {
                showError(context.getString(R.string.error_internet_connection));
            } else {
                downloadCaptcha(true);
            }
        }
    };

    /**
     * Both paths end in showCaptcha, which hides the spinner; a null bitmap or an error shows the
     * placeholder image together with a retry message.
     */
    private OnTaskCompleteListener<Bitmap> captchaListener = new OnTaskCompleteListener<Bitmap>()
    {
        @Override
        public void success(Bitmap result)
        {
            if (result == null) {
                showError(context.getString(R.string.error_try_again));
            }
            showCaptcha(result);
        }

        @Override
        public void error(String message)
        {
            showError(context.getString(R.string.error_try_again));
            showCaptcha(null);
        }
    };

    /**
     * On success the success panel is shown and the returned login and password are saved. On
     * error the form comes back with the message and a fresh captcha, and downloadCaptcha also
     * clears the captcha text that was typed.
     */
    private OnTaskCompleteListener<User> confirmRegListener = new OnTaskCompleteListener<User>()
    {

        @Override
        public void success(User user)
        {
            setVisibleContainer(TYPE_SUCCESSFUL);
            saveLoginAndPassword(false, user.getLogin(), user.getPassword());
        }

        @Override
        public void error(String message)
        {
            setVisibleContainer(TYPE_FIELDS_CONTAINER);
            showError(message);
            downloadCaptcha(true);
        }
    };

    private View.OnClickListener registerCheckingListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (!hasConnection()) {
                showError(context.getString(R.string.error_internet_connection));
            } else {
                String[] parts = user.getEmail().split("@");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "http://www." + parts[1])));
                isOpenedBrowser = true;
            }
        }
    };

    /**
     * Starts at 0, which is TYPE_FIELDS_CONTAINER, so a first
     * setVisibleContainer(TYPE_FIELDS_CONTAINER) changes nothing.
     */
    private int visibleContainer = 0;
    private boolean isOpenedBrowser = false;

    @Override
    protected int getContentLayoutId()
    {
        return R.layout.view_registration;
    }

    @Override
    protected int getTitleId()
    {
        return R.string.register;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Only the right button is used; it becomes Next, and later the success button.
        v.findViewById(R.id.left_button).setVisibility(View.GONE);
        buttons = v.findViewById(R.id.buttons);
        nextButton = (Button) v.findViewById(R.id.right_button);
        nextButton.setText(R.string.next);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checks run in this order: connection, then a captcha still loading (the spinner
                // is visible), then form validation. Only after all three pass does it show the
                // progress panel and send the registration with force set to true.
                if (!hasConnection()) {
                    showError(context.getString(R.string.error_internet_connection));
                } else if (captchaProgress.getVisibility() == View.VISIBLE) {
                    showError(context.getString(R.string.captcha_downloading));
                } else if (checkValidate()) {
                    setVisibleContainer(TYPE_PROGRESS_CONTAINER);
                    regUser(true);
                }
            }
        });

        registerContainer = (LinearLayout) v.findViewById(R.id.register_container);
        progressContainer = (LinearLayout) v.findViewById(R.id.progress_container);
        captchaProgress = (ProgressBar) v.findViewById(R.id.captcha_progress);
        successfulText = (TextView) v.findViewById(R.id.successful);

        // On first creation force is true: a new user is made and the captcha download is forced.
        // After recreation the saved user is reused, and downloadCaptcha and regUser pass false to
        // the service.
        final boolean force = savedInstanceState == null;
        if (force) {
            user = new User(UniqueId.get(context));
        } else {
            user = savedInstanceState.getParcelable("user.state");
        }
        createRegisterFields(v);
        downloadCaptcha(force);
        if (!force) {
            isOpenedBrowser = savedInstanceState.getBoolean("is.opened.browser.state");
            setVisibleContainer(savedInstanceState.getInt("register.container.visible.state"));
            // If the dialog was recreated during a registration, the request is sent again with
            // the restored user and force false, without reading the fields.
            if (visibleContainer == TYPE_PROGRESS_CONTAINER) {
                regUser(false);
            } else {
                // This must come after downloadCaptcha, because that method clears captchaText.
                captchaText.setText(user.getCaptcha());
            }
        }
        return v;
    }

    /**
     * Every hint shows a label followed by the user's default value. The text comes from saved
     * preferences, and the phone and email fall back to device data when empty. The captcha starts
     * with the placeholder image.
     */
    private void createRegisterFields(View v)
    {
        firstname = (EditText) v.findViewById(R.id.name);
        firstname.setHint(convertString(R.string.name, user.getFirstName()));
        firstname.setText(prefs.getString("ru.dordevia.byTrain.v2.pref.firstname", ""));
        lastname = (EditText) v.findViewById(R.id.lastname);
        lastname.setHint(convertString(R.string.last_name, user.getLastName()));
        lastname.setText(prefs.getString("ru.dordevia.byTrain.v2.pref.lastname", ""));
        phone = (EditText) v.findViewById(R.id.phone);
        phone.setHint(convertString(R.string.phone, user.getPhone()));
        phone.setText(prefs.getString("ru.dordevia.byTrain.v2.pref.phone", ""));
        if (getText(phone).isEmpty()) {
            tryToFillPhone();
        }
        email = (AutoCompleteTextView) v.findViewById(R.id.email);
        email.setHint(R.string.email);
        email.setText(prefs.getString("ru.dordevia.byTrain.v2.pref.email", ""));
        if (getText(email).isEmpty()) {
            tryToFillEmail();
        }
        login = (EditText) v.findViewById(R.id.login);
        login.setHint(convertString(R.string.login, user.getLogin()));
        login.setText(prefs.getString("ru.dordevia.byTrain.v2.pref.login", ""));
        password = (EditText) v.findViewById(R.id.password);
        password.setHint(convertString(R.string.password, user.getPassword()));
        password.setText(prefs.getString("ru.dordevia.byTrain.v2.pref.password", ""));
        captchaImage = (ImageView) v.findViewById(R.id.captcha_image);
        showCaptcha(null);
        captchaImage.setOnClickListener(clickCaptchaListener);
        v.findViewById(R.id.refresh).setOnClickListener(clickCaptchaListener);
        captchaText = (EditText) v.findViewById(R.id.captcha);
        captchaText.setHint(R.string.captcha);
        ((TextView) v.findViewById(R.id.reg_info)).setText(getString(R.string.reg_info, BackgroundService.getProviderType().getSite()));
    }

    /**
     * Example: a label "Login" with the value "user1" gives "Login (user1)".
     */
    private String convertString(int attr, String value)
    {
        return context.getResources().getText(attr) + " (" + value + ")";
    }

    /**
     * Fills the phone field with the device's line number as reported by TelephonyManager.
     */
    private void tryToFillPhone()
    {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = manager.getLine1Number();
        phone.setText(phoneNumber);
    }

    /**
     * Collects the account names that match the email pattern, without duplicates and in account
     * order. It offers them as completions and fills in the first one, if any.
     */
    private void tryToFillEmail()
    {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();
        ArrayList<String> emails = new ArrayList<>();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                if (!emails.contains(possibleEmail)) {
                    emails.add(possibleEmail);
                }
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, emails);
        email.setAdapter(adapter);
        if (!adapter.isEmpty()) {
            email.setText(adapter.getItem(0));
        }
    }

    /**
     * With force, empty fields keep the user's defaults. The email and captcha are always copied,
     * even when empty. Without force, the user is sent as it is.
     */
    private void regUser(final boolean force)
    {
        if (force) {
            if (!getText(firstname).isEmpty()) {
                user.setFirstName(getText(firstname));
            }
            if (!getText(lastname).isEmpty()) {
                user.setLastName(getText(lastname));
            }
            if (!getText(phone).isEmpty()) {
                user.setPhone(getText(phone));
            }
            if (!getText(login).isEmpty()) {
                user.setLogin(getText(login));
            }
            if (!getText(password).isEmpty()) {
                user.setPassword(getText(password));
            }
            user.setEmail(getText(email));
            user.setCaptcha(getText(captchaText));
        }
        requestService(new BaseBackgroundService.Requester<BackgroundService>()
        {
            @Override
            public void requestService(BackgroundService service)
            {
                service.confirmRegistration(user, confirmRegListener, force);
            }
        });
    }

    /**
     * Checks run in order, and the first failure shows its message and returns false. For example,
     * a 33-character first name reports only the name length, even if the email is also invalid.
     */
    private boolean checkValidate()
    {
        if (getText(firstname).length() > MAX_CHARACTERS_COUNT) {
            showError(context.getString(R.string.invalid_name_length));
        } else if (getText(lastname).length() > MAX_CHARACTERS_COUNT) {
            showError(context.getString(R.string.invalid_surname_length));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(getText(email)).matches()) {
            showError(context.getString(R.string.invalid_email));
        } else if (getText(email).length() > MAX_CHARACTERS_COUNT) {
            showError(context.getString(R.string.invalid_email_length));
        } else if (!isLoginCorrectLength()) {
            showError(context.getString(R.string.invalid_login_length));
        } else if (getText(captchaText).isEmpty()) {
            showError(context.getString(R.string.invalid_captcha));
        } else if (!isPasswordCorrectLength()) {
            showError(context.getString(R.string.invalid_password_length));
        } else if (!isPasswordValid()) {
            // The error names the provider's allowed special characters: the Belarus set for
            // Belarus, the Russian set otherwise.
            String specSymbols = context.getString(BackgroundService.getProviderType().equals(ProviderType.BELARUS) ? R.string.password_spec_symbols_by : R.string.password_spec_symbols_ru);
            showError(context.getString(R.string.invalid_password_charact, specSymbols));
        } else {
            return true;
        }
        return false;
    }

    private boolean isLoginCorrectLength()
    {
        int length = getText(login).length();
        // Empty is accepted; otherwise 5 to 32 characters, so 4 is rejected and 5 passes.
        return length == 0 || (length > 4 && length <= MAX_CHARACTERS_COUNT);
    }

    private boolean isPasswordCorrectLength()
    {
        int length = getText(password).length();
        // Empty is accepted; otherwise 6 to 32 characters.
        return length == 0 || (length > 5 && length <= MAX_CHARACTERS_COUNT);
    }

    private boolean isPasswordValid()
    {
        String passwordText = getText(password);
        // The Belarus pattern is used for the Belarus provider and the Russian pattern for any
        // other; an empty password skips the pattern.
        Pattern pattern = BackgroundService.getProviderType().equals(ProviderType.BELARUS) ? PATTERN_PASSWORD_BY : PATTERN_PASSWORD_RU;
        return passwordText.isEmpty() || pattern.matcher(passwordText).matches();
    }

    /**
     * Clears the typed captcha and shows the spinner. The spinner also blocks Next until
     * captchaListener calls showCaptcha.
     */
    private void downloadCaptcha(final boolean force)
    {
        captchaText.setText("");
        showCaptchaProgress();
        requestService(new BaseBackgroundService.Requester<BackgroundService>()
        {
            @Override
            public void requestService(BackgroundService service)
            {
                service.downloadCaptcha(captchaListener, force);
            }
        });
    }

    private void showCaptcha(Bitmap bitmap)
    {
        captchaProgress.setVisibility(View.GONE);
        captchaImage.setVisibility(View.VISIBLE);
        if (bitmap != null) {
            captchaImage.setImageBitmap(bitmap);
        } else {
            captchaImage.setImageResource(android.R.drawable.ic_menu_gallery);
        }
    }

    private void showCaptchaProgress()
    {
        captchaImage.setVisibility(View.INVISIBLE);
        captchaProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing if the panel is already shown. Switching to progress clears any shown error.
     * The success state gives Next a new label and a new click action.
     */
    private void setVisibleContainer(int type)
    {
        if (visibleContainer != type) {
            visibleContainer = type;
            switch (type) {
                case TYPE_FIELDS_CONTAINER:
                    progressContainer.setVisibility(View.GONE);
                    registerContainer.setVisibility(View.VISIBLE);
                    buttons.setVisibility(View.VISIBLE);
                    break;
                case TYPE_PROGRESS_CONTAINER:
                    clearError();
                    registerContainer.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.VISIBLE);
                    buttons.setVisibility(View.GONE);
                    break;
                case TYPE_SUCCESSFUL:
                    progressContainer.setVisibility(View.GONE);
                    registerContainer.setVisibility(View.GONE);
                    successfulText.setVisibility(View.VISIBLE);
                    buttons.setVisibility(View.VISIBLE);
                    nextButton.setText(context.getString(R.string.registration_success_button));
                    nextButton.setOnClickListener(registerCheckingListener);
                    break;
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The flag is cleared before the dialogs are swapped, so the login dialog is opened only
        // once per browser visit.
        if (isOpenedBrowser) {
            isOpenedBrowser = false;
            replaceDialog(LoginDialogFragment.TAG);
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("is.opened.browser.state", isOpenedBrowser);
        outState.putInt("register.container.visible.state", visibleContainer);
        // The typed captcha goes into the user so that it survives recreation and is put back in
        // onCreateView.
        user.setCaptcha(getText(captchaText));
        outState.putParcelable("user.state", user);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause()
    {
        // Saves the form so it can be prefilled next time. The password key is removed instead of
        // written, and commit writes synchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ru.dordevia.byTrain.v2.pref.firstname", getText(firstname));
        editor.putString("ru.dordevia.byTrain.v2.pref.lastname", getText(lastname));
        editor.putString("ru.dordevia.byTrain.v2.pref.phone", getText(phone));
        editor.putString("ru.dordevia.byTrain.v2.pref.email", getText(email));
        editor.putString("ru.dordevia.byTrain.v2.pref.login", getText(login));
        editor.remove("ru.dordevia.byTrain.v2.pref.password");
        editor.commit();
        super.onPause();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        // Cancelling registration brings back the login dialog.
        replaceDialog(LoginDialogFragment.TAG);
        super.onCancel(dialogInterface);
    }
}
