/*
 * Base for fragments that wraps each subclass's own view together with a list of dismissible
 * messages. onAttach requires a BaseActivity, onCreate builds the message adapter from any saved
 * state, and onCreateView inflates the wrapper, connects the list and inserts the view from
 * createView ahead of it. The add and remove methods change the messages and keep the list hidden
 * while it is empty. Each row can be swiped away, or its button pressed to remove it and then
 * refresh, go back or broadcast its action. The messages are saved in onSaveInstanceState and
 * restored in onCreate.
 */
package ru.dordevia.lifetools.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ics.swipedismiss.SwipeDismissTouchListener;

import java.util.ArrayList;
import java.util.List;

import ru.dordevia.lifetools.Constants;
import ru.dordevia.lifetools.R;
import ru.dordevia.lifetools.activity.BaseActivity;
import ru.dordevia.lifetools.data.Message;
import ru.dordevia.lifetools.service.BaseBackgroundService;

/**
 * Base fragment class for all application fragments. Provides dynamic messages handling.
 */
public abstract class BaseAbstractFragment extends Fragment implements Constants {

    /**
     * Log tag used only for the failure in requestService; the other log call uses the subclass's
     * simple name.
     */
    private static final String TAG = "BaseFragment";
    /**
     * Bundle key under which onSaveInstanceState stores the message list and onCreate reads it
     * back.
     */
    private static final String STATE_MESSAGES = "messages.state";

    /**
     * Holds the displayed messages and is the one source for list visibility, lookups and saved
     * state.
     */
    private MessageAdapter mAdapter;
    private LayoutInflater inflater;
    private ListView messageList;
    /**
     * Set in onAttach and cleared in onDetach, so every use of it checks for null first.
     */
    private BaseActivity baseActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rejects any activity that is not a BaseActivity, since service requests and back
        // navigation go through it.
        if (!(activity instanceof BaseActivity)) {
            throw new IllegalArgumentException(String.format("Fragment %s can be attached only to superclass of BaseActivity, but trying to attach to %s",
                    getClass().getSimpleName(), activity.getClass().getSimpleName()));
        }
        this.baseActivity = (BaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty on first creation; after recreation it takes the list saved under
        // STATE_MESSAGES. The adapter is built here, after onAttach, so getActivity in its
        // constructor has an activity.
        ArrayList<Message> messages = new ArrayList<Message>();
        if (savedInstanceState != null) {
            messages = savedInstanceState.getParcelableArrayList(STATE_MESSAGES);
        }
        mAdapter = new MessageAdapter(messages);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.base_fragment, null);
        messageList = (ListView) view.findViewById(R.id.messages);
        messageList.setAdapter(mAdapter);
        // Hides the list at once when no messages were restored.
        setMessageListVisibility();
        /* add core fragment content as first child */
        View customView = createView(inflater, savedInstanceState);
        // Subclass content goes in at index 0 so it comes before the message list; a null result
        // leaves only the message list.
        if (customView != null) {
            view.addView(customView, 0);
        }

        return view;
    }

    private void setMessageListVisibility() {
        // GONE rather than INVISIBLE, so an empty message list takes up no space.
        messageList.setVisibility(mAdapter.isEmpty()? View.GONE : View.VISIBLE);
    }

    /**
     * Supplies the fragment's own content and may return null.
     */
    protected abstract View createView(LayoutInflater inflater, Bundle savedInstanceState);

    @Override
    public void onDetach() {
        super.onDetach();
        baseActivity = null;
    }

    public void addMessage(String text) {
        addMessage(new Message(text));
    }

    /**
     * adds message to view
     * 
     * @param text
     * @param action
     *            action to do if pressed
     */
    public void addMessage(String text, String action) {
        addMessage(new Message(text, action));
    }

    /**
     * An equal message is never added twice: getPosition finds it through equals. A new message is
     * appended and the list shown, while an existing one gets the refresh animation instead.
     */
    public void addMessage(Message message) {
        int position = mAdapter.getPosition(message);
        if (position == -1) {
            mAdapter.add(message);
            setMessageListVisibility();
        } else {
            // Turns the adapter position into an index among rows on screen; for example, position
            // 7 with first visible position 5 gives child 2. A row scrolled off screen gives null.
            View messageView = messageList.getChildAt(position - messageList.getFirstVisiblePosition());
            // Without a visible row, or without an attached activity to load the animation from,
            // only the visibility is updated.
            if (messageView == null || baseActivity == null) {
                setMessageListVisibility();
            } else {
                Animation animation = AnimationUtils.loadAnimation(baseActivity, R.anim.refresh);
                messageView.startAnimation(animation);
            }
        }
    }

    protected void removeMessage(String message) {
        // Removes the message equal to one built from the text, so callers need only the text.
        mAdapter.remove(new Message(message));
        setMessageListVisibility();
    }

    private void removeMessage(Message message) {
        mAdapter.remove(message);
        setMessageListVisibility();
    }

    protected void clearMessages() {
        mAdapter.clear();
        setMessageListVisibility();
    }

    /**
     * @return messages texts
     */
    protected List<String> getAllMessages() {
        // Sized to the message count; each entry is the message's toString, the same text shown in
        // its row.
        ArrayList<String> res = new ArrayList<String>(mAdapter.getCount());
        for (Message mess : getMessages()) {
            res.add(mess.toString());
        }
        return res;
    }

    private List<Message> getMessages() {
        return mAdapter.getMessages();
    }

    /**
     * Called when a message with the refresh action is closed; does nothing unless a subclass
     * overrides it.
     */
    protected void refresh() {

    }

    /**
     * Forwards the request to the attached activity; once detached, the request is only logged and
     * dropped.
     */
    protected void requestService(BaseBackgroundService.Requester<? extends BaseBackgroundService> requester) {
        Log.d(getClass().getSimpleName(), "Trying to request " + requester);
        if (baseActivity != null) {
            baseActivity.requestService(requester);
        } else {
            Log.e(TAG, "Cannot request activity " + baseActivity);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a copy of the current messages so that onCreate can rebuild the adapter after
        // recreation.
        outState.putParcelableArrayList(STATE_MESSAGES, mAdapter.getMessages());
        super.onSaveInstanceState(outState);
    }

    public BaseActivity getBaseActivity() {
        return this.baseActivity;
    }

    /**
     * Adapter for the displayed messages
     */
    private class MessageAdapter extends ArrayAdapter<Message> {

        public MessageAdapter(ArrayList<Message> messages) {
            // Resource id 0, since getView inflates its own row layout instead of using
            // ArrayAdapter's default one.
            super(getActivity(), 0, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is inflated anew and bound to the message at its position.
            View view = getActivity().getLayoutInflater().inflate(R.layout.message, null);
            final Message message = getItem(position);
            // Swiping a row away removes its message; every row may be dismissed.
            view.setOnTouchListener(new SwipeDismissTouchListener(view, parent, new SwipeDismissTouchListener.DismissCallbacks() {
                @Override
                public void onDismiss(View view, Object token) {
                    removeMessage(message);
                }

                @Override
                public boolean canDismiss(Object token) {
                    return true;
                }
            }));

            // Messages with the refresh action get a repeat button, and all others get a dismiss
            // button.
            String action = message.getAction();
            if ("ru.dordevia.lifetools.action.refresh.fragment".equals(action)) {
                ((Button) view.findViewById(R.id.button)).setText(R.string.button_repeat);
            } else {
                ((Button) view.findViewById(R.id.button)).setText(R.string.button_dismiss);
            }
            ((TextView) view.findViewById(R.id.text)).setText(message.toString());
            view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {

                @Override
                @SuppressLint("NewApi")
                public void onClick(View v) {
                    // On API 11 and later the row slides left by its own width while fading out
                    // over 150 ms, and the message is closed when the animation ends. Older
                    // versions close it at once.
                    if (Build.VERSION.SDK_INT >= 11) {
                        /* view property animations require API 11 */
                        final View parent = (View) v.getParent();
                        parent.animate().alpha(0).translationX(-parent.getWidth()).setDuration(150).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Restores opacity and offset so the row view is not left faded
                                // and shifted after sliding out.
                                parent.setAlpha(1);
                                parent.setTranslationX(0);
                                closeMessage(message);
                            }

                        }).start();
                    } else {
                        closeMessage(message);
                    }
                }

                // Removes the message, then acts on its action. Refresh calls refresh, back
                // presses back on the attached activity, and any other non-empty action is
                // broadcast as an Intent. An empty action only removes the message.
                private void closeMessage(final Message message) {
                    removeMessage(message);
                    String action = message.getAction();
                    if ("ru.dordevia.lifetools.action.refresh.fragment".equals(action)) {
                        refresh();
                    } else if ("ru.dordevia.lifetools.action.back.fragment".equals(action)) {
                        if (BaseAbstractFragment.this.baseActivity != null) {
                            BaseAbstractFragment.this.baseActivity.onBackPressed();
                        }
                    } else if (!"".equals(action)) {
                        MessageAdapter.this.getContext().sendBroadcast(new Intent(action));
                    }
                }
            });

            return view;
        }

        public ArrayList<Message> getMessages() {
            // Copies the items one by one into a new ArrayList, the type the Bundle needs for a
            // parcelable list.
            ArrayList<Message> messages = new ArrayList<Message>();
            for (int i = 0; i < getCount(); i++) {
                messages.add(getItem(i));
            }
            return messages;
        }
    }

}
