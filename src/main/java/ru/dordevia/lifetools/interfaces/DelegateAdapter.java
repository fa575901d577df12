package ru.dordevia.lifetools.interfaces;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.dordevia.lifetools.adapter.MultiplyBaseDelegateAdapter;

public interface DelegateAdapter<T> {

    /**
     * Mirrors an adapter's getView, with the context passed in so each delegate can build its own
     * row view.
     */
    View getView(Context context, int position, View convertView, ViewGroup parent);

    View getViewWithHolder(Context context, int position);

    /**
     * @param view Android View to get holder from
     * @return Android holder for particular view
     */
    MultiplyBaseDelegateAdapter.ViewHolder<T> getHolderInstance(View view);

}
