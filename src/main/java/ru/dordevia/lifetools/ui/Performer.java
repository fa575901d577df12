/*
 * Abstract listener that runs perform when a TextView fires an editor action or loses focus. A
 * subclass supplies perform, and one instance can be registered as both listeners.
 */
package ru.dordevia.lifetools.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

/**
 * Intercept some actions on {@link TextView}s
 */

public abstract class Performer implements OnEditorActionListener, OnFocusChangeListener {

    /**
     * Method invoked when appropriate event happen
     */
    public abstract void perform();

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL is the actionId for an Enter key press, so that case returns false without
        // calling perform.
        if (actionId != EditorInfo.IME_NULL) {
            perform();
            // Only Done hides the soft keyboard and consumes the event, while other actions return
            // false so default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus counts as finishing input and runs perform, while gaining focus does
        // nothing.
        if (!hasFocus) perform();
    }

}
