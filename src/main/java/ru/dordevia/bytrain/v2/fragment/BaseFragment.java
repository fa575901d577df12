/*
 * Common base for the app's content fragments. It keeps the attaching activity as context and
 * reports each fragment start to analytics. When the background service reports being fresh, it
 * restarts the two-pane activity, except in FormFragment. It also routes messages: a static table
 * maps action keys to error texts built once from string resources. An incoming message that
 * contains one of those texts is posted with that action key instead of as a plain message.
 * Another helper builds a calendar edit intent for a train.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.activity.TwoPaneActivity;
import ru.dordevia.bytrain.v2.app.ByTrainApp;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.service.BackgroundService;
import ru.dordevia.lifetools.fragment.BaseAbstractFragment;

public abstract class BaseFragment extends BaseAbstractFragment implements Constants {
    protected Context context;
    protected SharedPreferences prefs;
    /**
     * Shared by all instances and filled lazily on the first onCreateView, because turning
     * resource ids into strings needs a context.
     */
    protected static final HashMap<String, ArrayList<String>> typeRules = new HashMap<String, ArrayList<String>>();
    /**
     * Maps each action key to the resource ids of its error texts. A message matching any text
     * under a key is posted with that key.
     */
    private static final HashMap<String, Integer[]> typeRulesRes = new HashMap<String, Integer[]>() {
        {
            put("ru.dordevia.lifetools.action.refresh.fragment",
                    new Integer[]{R.string.error_internet_connection,
                            R.string.error_try_again});
            put("ru.dordevia.lifetools.action.back.fragment",
                    new Integer[]{R.string.error_purchase_not_vailable, R.string.error_button_buy,
                            R.string.error_no_seats});
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the service is fresh, the activity is restarted and no view is built; returning
        // null leaves this fragment without a view.
        if (!(this instanceof FormFragment) && BackgroundService.isFresh()) {
            ((TwoPaneActivity) getActivity()).restart();
            return null;
        }
        // Filled once across all instances. Each key's list holds its strings in the order of the
        // resource ids, so the back key ends up with three texts and the refresh key with two.
        if (typeRules.isEmpty()) {
            for (String type : typeRulesRes.keySet()) {
                typeRules.put(type, new ArrayList<String>(typeRulesRes.get(type).length));
                for (int rule : typeRulesRes.get(type))
                    typeRules.get(type).add(context.getString(rule));
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public TwoPaneActivity getBaseActivity() {
        return (TwoPaneActivity) super.getBaseActivity();
    }

    public boolean hasConnection() {
        return getActivity() != null && ByTrainApp.hasConnection(getActivity());
    }

    protected Intent getCalendarIntent(Train train) {
        Intent intent = new Intent(Intent.ACTION_EDIT);

        // Begin and end are the train's departure and arrival times in milliseconds, so the
        // calendar editor opens pre-filled with the trip.
        intent.setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, train.getName())
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, train.getDepTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, train.getArrTimeInMillis());
        return intent;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ByTrainApp) context.getApplicationContext()).sendTracker(getClass().getSimpleName());
    }

    protected boolean isViewVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Empty by default, so back presses do nothing unless a subclass overrides this.
     */
    public void onBackPressed() {
    }

    protected String getText(TextView view) {
        return ByTrainApp.getText(view);
    }

    @Override
    public void addMessage(String message) {
        // The first key with a matching text wins; if a message matches texts under both keys,
        // HashMap order decides which. With no match, or while typeRules is still empty, the
        // message goes to the base class as a plain message.
        for (String key : typeRules.keySet()) {
            String[] rules = new String[typeRules.get(key).size()];
            typeRules.get(key).toArray(rules);
            if (ByTrainApp.containsOneOf(message, rules)) {
                addMessage(message, key);
                return;
            }
        }
        super.addMessage(message);
    }
}
