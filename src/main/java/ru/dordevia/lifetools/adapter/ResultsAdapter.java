/*
 * ArrayAdapter that inflates a single layout for each new row and keeps a subclass-made ViewHolder
 * in the view's tag. getView reuses the holder of a recycled view and calls hold with the item at
 * that position, so subclasses only supply the holder and its binding.
 */
package ru.dordevia.lifetools.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class ResultsAdapter<T> extends ArrayAdapter<T> {

    private LayoutInflater inflater;
    private int layoutId;

    public ResultsAdapter(Context context, int resId, List<T> objects) {
        // Zero resource and text-view ids are passed because getView is overridden and inflates
        // rows itself, bypassing ArrayAdapter's own text binding.
        super(context, 0, 0, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutId = resId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder<T> holder;
        if (convertView == null) {
            convertView = createView(parent, 0);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder<T>) convertView.getTag();
        }
        T item = getItem(position);
        holder.hold(item);
        return convertView;
    }

    protected View createView(ViewGroup parent, int viewType) {
        return inflater.inflate(layoutId, parent, false);
    }

    protected abstract ViewHolder<T> createViewHolder(View view);

    public static abstract class ViewHolder<T> {
        protected abstract void hold(T item);

        /**
         * Listener that carries an item, so a row's listener can be pointed at the current item on
         * each bind.
         */
        protected abstract class ItemizedClickListener implements View.OnClickListener {
            private T item;

            public T getItem() {
                return item;
            }

            public void setItem(T item) {
                this.item = item;
            }
        }
    }
}
