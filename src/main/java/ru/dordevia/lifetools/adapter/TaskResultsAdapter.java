/*
 * ResultsAdapter fed by a background task's callback: a successful list replaces the shown items,
 * and an error message goes to the owning fragment when one was given.
 */
package ru.dordevia.lifetools.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.dordevia.lifetools.fragment.BaseAbstractFragment;
import ru.dordevia.lifetools.task.OnTaskCompleteListener;

public abstract class TaskResultsAdapter<T> extends ResultsAdapter<T> implements OnTaskCompleteListener<List<T>> {
    private BaseAbstractFragment fragment;

    public TaskResultsAdapter(Context context, int layoutResId, BaseAbstractFragment fragment) {
        this(context, layoutResId, new ArrayList<T>(), fragment);
    }

    public TaskResultsAdapter(Context context, int layoutResId, List<T> items, BaseAbstractFragment fragment) {
        super(context, layoutResId, items);
        this.fragment = fragment;
    }

    public void success(List<T> result) {
        // A null result keeps the current rows; otherwise the whole content is replaced, not
        // merged.
        if (result != null) {
            clear();
            addAll(result);
        }
    }

    public void error(String message) {
        if (fragment != null) {
            fragment.addMessage(message);
        }
    }
}
