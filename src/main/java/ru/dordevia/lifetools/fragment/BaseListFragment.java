/*
 * Generic base for fragments that show a list of AbstractData items inside the message-wrapping
 * parent. createView inflates the layout from getLayoutId, finds the list and asks the subclass
 * for an adapter through instantiateAdapter. Row clicks are passed on to onItemClick with the
 * clicked item.
 */
package ru.dordevia.lifetools.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.dordevia.lifetools.R;
import ru.dordevia.lifetools.adapter.ResultsAdapter;
import ru.dordevia.lifetools.data.AbstractData;

public abstract class BaseListFragment<T extends AbstractData> extends BaseAbstractFragment{

	protected ListView list;
	protected ResultsAdapter<T> adapter;
	protected Context context;

	/**
	 * Subclasses may override this with another layout that still holds a view with id list.
	 */
	protected int getLayoutId(){
		return R.layout.list_activity;
	}
	
	public ResultsAdapter<T> getAdapter(){
		return adapter;
	}
	
	@Override
	public View createView(LayoutInflater inflater, Bundle savedInstanceState) {
		final ViewGroup view;
		// Kept for subclasses and passed to instantiateAdapter.
		context = inflater.getContext();
		view = (ViewGroup) inflater.inflate(getLayoutId(), null);
		list = (ListView) view.findViewById(R.id.list);
		if (list != null) {
			adapter = instantiateAdapter(context, list);
			list.setAdapter(adapter);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View view, int i, long id) {
				// Clicks at positions not below the adapter count are ignored, so getItem is only
				// called for real items.
				if (i < adapter.getCount()) {
					final T data = adapter.getItem(i);
					BaseListFragment.this.onItemClick(data);
				}
			}
		});
		// Single choice mode lets the list mark one row as checked.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		return view;
	}
	
	protected abstract void onItemClick(T data);
	
	protected abstract ResultsAdapter<T> instantiateAdapter(Context context, ListView listView);

	public ListView getList() {
		return list;
	}
}
