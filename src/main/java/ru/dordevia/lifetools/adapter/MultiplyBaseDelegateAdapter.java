/*
 * Renders IBaseData items either from one inflated layout or through per-type delegates held in a
 * SparseArray keyed by getType(), and the constructor used decides the mode. getView builds a row
 * only when no recycled view arrives, and both paths leave a ViewHolder in the tag, which is then
 * rebound to the current item and position. setItems must run before clear, add, remove or
 * getItem, as items starts null.
 */
package ru.dordevia.lifetools.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ru.dordevia.lifetools.interfaces.DelegateAdapter;
import ru.dordevia.lifetools.interfaces.IBaseData;

public abstract class MultiplyBaseDelegateAdapter<T extends IBaseData> extends BaseAdapter {

    /**
     * Delegates keyed by item type; null means single-layout mode.
     */
    protected SparseArray<DelegateAdapter> delegateAdapterSparseArray;

    /**
     * Inflated for every new row in single-layout mode.
     */
    private int viewLayoutId = 0;
    protected List<T> items;
    protected Context context;

    public MultiplyBaseDelegateAdapter(Context context, int viewLayoutId) {
        this.context = context;
        this.viewLayoutId = viewLayoutId;
    }

    public MultiplyBaseDelegateAdapter(Context context, SparseArray<DelegateAdapter> delegateAdapterSparseArray) {
        this.context = context;
        this.delegateAdapterSparseArray = delegateAdapterSparseArray;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list itself, so later add, remove and clear change it; no redraw is
     * requested here.
     */
    public void setItems(List<T> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public void add(List<T> newItems, int position) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * removeAll drops every element equal to any given item, duplicates included.
     */
    public void remove(List<T> removedItems, int position) {
        items.removeAll(removedItems);
        notifyDataSetChanged();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // This type picks both the recycled-view pool and the delegate; BaseAdapter expects it
        // within 0 to getViewTypeCount()-1.
        return getItem(position).getType();
    }

    @Override
    @SuppressLint("NewApi")
    public int getViewTypeCount() {
        // single-layout adapters have no delegate array
        return delegateAdapterSparseArray != null ? delegateAdapterSparseArray.size() : 1;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if (isMultipleViewAdapter()) {
                // The cast below needs the delegate's view to carry a ViewHolder as its tag.
                DelegateAdapter<T> adapter = delegateAdapterSparseArray.get(getItem(position).getType());
                convertView = adapter.getViewWithHolder(context, position);
            } else {
                convertView = LayoutInflater.from(context).inflate(viewLayoutId, parent, false);
                convertView.setTag(createHolderForSingleView(convertView));
            }
        }

        ViewHolder<T> holder = (ViewHolder<T>) convertView.getTag();
        T item = getItem(position);
        // Runs for fresh and recycled views alike, so a reused row shows the new item.
        holder.setTagAndBindView(item, position);
        return convertView;
    }

    private boolean isMultipleViewAdapter() {
        return delegateAdapterSparseArray != null;
    }


    protected abstract ViewHolder<T> createHolderForSingleView(View view);

    /**
     * Remembers the item and position bound to a row; subclasses draw the item and define open and
     * select.
     */
    public static abstract class ViewHolder<T> {
        private View actionView;
        private T tag;
        private int position;

        public int getPosition() {
            return position;
        }

        public T getTag() {
            return tag;
        }

        public void setTagAndBindView(T item, int pos) {
            position = pos;
            tag = item;
            bindView(item);
        }

        public void setTagAndSimpleBindView(T item, int pos) {
            position = pos;
            tag = item;
            simpleBindView(item);
        }

        public abstract void bindView(T item);

        public abstract void simpleBindView(T item);

        public abstract void select();

        public abstract void open();

        /**
         * A tap calls open() and a long press calls select(); returning true consumes the long
         * press so no click follows it.
         */
        public void initActionButton(View view) {
            actionView = view;
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open();
                }
            });
            actionView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    select();
                    return true;
                }
            });
        }
    }
}
