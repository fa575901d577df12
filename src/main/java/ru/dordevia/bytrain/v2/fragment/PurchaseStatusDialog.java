/*
 * Shows the result of a ticket purchase in a title-less translucent dialog. Everything it shows
 * comes from the arguments bundle: a success flag, a details text, the train, and an optional
 * request to add a calendar event. On success it shows the details and the electronic registration
 * note when the details contain that marker, and it may insert one calendar event. On failure it
 * shows only the error icon and text. After a successful purchase with the Russia provider, it can
 * offer to send the order by email: checking the box sends one broadcast, and emailReceiver
 * handles the reply broadcast. The button, a tap on the background and the back key all go through
 * closeDialog, which restarts the TwoPaneActivity after a success and only dismisses after a
 * failure.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.TimeZone;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.activity.TwoPaneActivity;
import ru.dordevia.bytrain.v2.data.ProviderType;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.service.BackgroundService;

public class PurchaseStatusDialog extends DialogFragment implements Constants
{
    public static final String TAG = PurchaseStatusDialog.class.getName();
    private ImageView icon;
    private TextView detailsInfo;
    private TextView purchaseStatus;
    private Context context;
    private TextView electronicRegistration;
    private TextView calendarMessage;
    private Button toStartButton;
    private CheckBox sendToEmail;
    private TextView emailInfo;
    /**
     * Purchase description from the arguments; on success the first "withER" marker is cut out
     * before it is shown or written to the calendar.
     */
    private String details;
    private View emailContainer;

    private Train train;

    /**
     * Shared by the start button and the full-screen background, so a tap on either one closes the
     * dialog the same way.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            closeDialog();
        }
    };

    private boolean isSuccess = false;
    private boolean hasElectronicRegistration = false;

    /**
     * Handles the reply to the email-order request. If the reply carries the order extra, the
     * sent-by-email notice is shown. Otherwise the checkbox row comes back unchecked, so the user
     * can try again. The receiver is registered at the end of onCreateView and unregistered in
     * onDestroyView.
     */
    private BroadcastReceiver emailReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.hasExtra("ru.dordevia.byTrain.v2.extra.email.order")) {
                emailInfo.setVisibility(View.VISIBLE);
            } else {
                emailContainer.setVisibility(View.VISIBLE);
                sendToEmail.setChecked(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.purchase_status, null);
        context = inflater.getContext();
        detailsInfo = (TextView) view.findViewById(R.id.details_info);
        purchaseStatus = (TextView) view.findViewById(R.id.main_status);
        icon = (ImageView) view.findViewById(R.id.status_icon);
        electronicRegistration = (TextView) view.findViewById(R.id.electronic_registration);
        // The registration hint text is filled in with the Belarus wording for the Belarus
        // provider and the Russian wording for any other provider.
        electronicRegistration.setText(context.getString(R.string.message_electronic_registration, BackgroundService.getProviderType().equals(ProviderType.BELARUS) ? context.getString(R.string.details_electronic_registration_by) : context.getString(R.string.details_electronic_registration_ru)));
        calendarMessage = (TextView) view.findViewById(R.id.calendar_message);
        toStartButton = (Button) view.findViewById(R.id.btn_to_start);
        toStartButton.setOnClickListener(clickListener);

        Bundle bundle = getArguments();
        isSuccess = bundle.getBoolean("ru.dordevia.byTrain.extra.success.in.purchase");
        details = bundle.getString("ru.dordevia.byTrain.extra.purchase.details");
        // The email offer only applies to successful purchases with the Russia provider; emailInfo
        // is looked up only in this branch.
        if (isSuccess && BackgroundService.getProviderType().equals(ProviderType.RUSSIA)) {
            emailInfo = (TextView) view.findViewById(R.id.email_status);
            // If the email-order preference is not stored yet, the checkbox is offered. If it is
            // stored, only the notice is shown.
            if (!PreferenceManager.getDefaultSharedPreferences(context).contains("ru.dordevia.byTrain.v2.pref.email.order")) {
                sendToEmail = (CheckBox) view.findViewById(R.id.email);
                emailContainer = view.findViewById(R.id.email_container);
                // After recreation the row stays hidden when the saved state says it was hidden,
                // for example while waiting for the reply broadcast.
                emailContainer.setVisibility(savedInstanceState != null && savedInstanceState.getBoolean("email.dialog.email.button.state") ? View.GONE : View.VISIBLE);
                sendToEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Only checking the box does anything. The row is hidden until
                        // emailReceiver shows it again or shows the notice instead.
                        if (isChecked) {
                            Intent intent = new Intent("ru.dordevia.byTrain.v2.action.open.email.order");
                            context.sendBroadcast(intent);
                            emailContainer.setVisibility(View.GONE);

                        }
                    }
                });
            } else {
                emailInfo.setVisibility(View.VISIBLE);
            }
        }

        if (isSuccess) {
            // Example: details "Minsk 10:00 withER" sets the flag and becomes "Minsk 10:00 ",
            // because replaceFirst removes only the first occurrence.
            if (details.contains("withER")) {
                hasElectronicRegistration = true;
                details = details.replaceFirst("withER", "");
            }
            // The train has to be read before putEventToCalendar, which takes the times and the
            // name from it.
            train = bundle.getParcelable("train.extra");
            setSuccessState();
            if (bundle.containsKey("ru.dordevia.byTrain.extra.purchase.add.event.to.calendar")) {
                // The key is removed from the fragment's own arguments bundle, so a later
                // onCreateView with the same arguments does not insert the event a second time.
                bundle.remove("ru.dordevia.byTrain.extra.purchase.add.event.to.calendar");
                putEventToCalendar();
            }
        } else {
            setErrorState();
        }
        view.findViewById(R.id.background).setOnClickListener(clickListener);
        context.registerReceiver(emailReceiver, new IntentFilter("ru.dordevia.byTrain.v2.action.email.order.chosen"));
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        context.unregisterReceiver(emailReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The back key is routed through closeDialog, so it restarts the activity after a success
        // instead of only cancelling the dialog. The listener is set in onResume, once getDialog()
        // returns the shown dialog.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    closeDialog();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Builds an event that runs from the train's departure to its arrival, uses the device's
     * default time zone, and has the details as its description. It is inserted into the calendar
     * with ID 1 through the content resolver.
     */
    private void putEventToCalendar()
    {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, train.getDepTimeInMillis());
        values.put(CalendarContract.Events.DTEND, train.getArrTimeInMillis());
        values.put(CalendarContract.Events.TITLE, train.getName());
        values.put(CalendarContract.Events.CALENDAR_ID, 1);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.DESCRIPTION, details);
        context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    private void closeDialog()
    {
        if(isSuccess){
            ((TwoPaneActivity) getActivity()).restart();
        }else{
            dismiss();
        }
    }

    private void setErrorState()
    {
        icon.setImageResource(R.drawable.wrong_state);
        setVisibility(false, detailsInfo, electronicRegistration, calendarMessage,
                toStartButton);
        purchaseStatus.setText(context.getString(R.string.purchase_error));
    }

    private void setSuccessState()
    {
        icon.setImageResource(R.drawable.ok_state);
        purchaseStatus.setText(context.getString(R.string.purchase_success));
        detailsInfo.setText(details);
        setVisibility(true, detailsInfo, calendarMessage, toStartButton);
        setVisibility(hasElectronicRegistration, electronicRegistration);
    }

    /**
     * Sets VISIBLE or GONE on every view passed in; with no views it does nothing.
     */
    private void setVisibility(boolean isNeeded, View... views)
    {
        for (View v : views) {
            v.setVisibility(isNeeded ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves true only when the email row exists and is hidden, so failed purchases and other
        // providers always restore it as visible.
        outState.putBoolean("email.dialog.email.button.state", emailContainer != null && emailContainer.getVisibility() == View.GONE);
        super.onSaveInstanceState(outState);
    }
}
