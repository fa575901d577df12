/*
 * Feeds an AutoCompleteTextView with station suggestions and turns the field's text into a
 * Station. Suggestions are loaded per two-letter prefix. The first time a prefix is typed, a
 * background task reads that prefix's station list from default shared preferences, puts the MRU
 * stations first and stores the result in items. Later keystrokes with the same prefix filter
 * items in memory. Picking a suggestion, or passing a station to the constructor, goes through
 * setStation, which pauses filtering briefly so that writing the chosen name into the field is not
 * filtered again. dismiss detaches the field, and pending callbacks then leave it alone.
 */
package ru.dordevia.bytrain.v2.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.app.ByTrainApp;
import ru.dordevia.bytrain.v2.data.Station;
import ru.dordevia.bytrain.v2.fragment.FormFragment;
import ru.dordevia.lifetools.task.Executor;

public final class StationAdapter extends ArrayAdapter<Station> implements Constants {

	/**
	 * Set by setStation and cleared 400 ms later. While it is true, performFiltering returns no
	 * results and does not reset station.
	 */
	private boolean filterDisabled;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Most-recently-used stations, placed ahead of the loaded ones in each prefix list and not
	 * repeated from it.
	 */
	private List<Station> mru;
	/**
	 * Full list for the current prefix; the displayed suggestions are a filtered, sorted subset of
	 * it.
	 */
	private List<Station> items;
	private AutoCompleteTextView editor;
	private Filter stationFilter;
	/**
	 * Upper-cased two-letter key of the list held in items. It is null until the first load
	 * finishes, so the first filtering always starts a load.
	 */
	private String prefix;
	/**
	 * Resolved value of the field; null while the typed text has not been matched to a station.
	 */
	private Station station = null;
	private FormFragment callbackFragment;
	
	public StationAdapter(FormFragment callbackFragment, Context context, LayoutInflater inflater, List<Station> mru, AutoCompleteTextView editor, Station station) {
        super(context, R.layout.lookup, new ArrayList<Station>());
        this.context = context;
        this.callbackFragment = callbackFragment;
        this.inflater = inflater;
        this.mru = mru;
        this.editor = editor;
        this.editor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// A tapped suggestion becomes the field's station, and the soft keyboard is closed
				// first.
				hideKeyboard();
				setStation(StationAdapter.this.getItem(pos));
			}
		});
        this.items = new ArrayList<Station>();
        if (station != null) {
			setStation(station);
		}
	}
	
	private void hideKeyboard() {
		if (editor != null && editor.hasFocus()) {
			editor.clearFocus();
			InputMethodManager inputManager = (InputMethodManager)this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(editor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Swaps in a freshly loaded list, empties the shown suggestions and reruns the filter on the
	 * current text, so the new list is filtered right away.
	 */
	private void adapt(List<Station> result) {
		this.items = result;
		super.clear();
		getFilter().filter(editor.getText());
	}

	/**
	 * After this, onPostExecute and the delayed runnable in setStation see a null editor and do
	 * nothing. Methods that use editor directly need it non-null.
	 */
	public void dismiss() {
		editor.setAdapter(null);
		editor = null;
	}
	
	private String getPrefix() {
		return prefix;
	}

	private void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
     * Возвращает значение поля в виде станции,
     * При этом то, что не удалось распознать как станцию, остаётся в поле, чтобы пользователь мог  скорректировать ошибку 
     */
    public Station getStation() {
        return getStation(true);
    }

    /**
     * With silent false, an unmatched field gets focus and its text is rewritten in lower case so
     * the user can correct it; with silent true it only tries to match. The match compares each
     * shown suggestion's string exactly with the lowercased field text, so only stations in the
     * current filtered list can be found.
     */
    public Station getStation(boolean silent) {
        if (station == null) {
            final String text = ByTrainApp.getText(editor).toLowerCase(RUSSIAN_LOCALE);
            Station item;
            for (int i = 0, size = getCount(); i < size; i++) {
                item = getItem(i);
                if (item.toString().equals(text)) {
                    station = item;
                    break;
                }
            }
            if (station == null && !silent) {
                editor.requestFocus();
                setText(text);
            }
        }
        return station;
    }

    /**
     * The field is made unfocusable and filtering is paused for 400 ms, so the text change below
     * reaches a filter that neither clears station nor produces suggestions while the flag holds.
     * The delayed runnable then restores focusability. Passing null empties the field.
     */
    public final synchronized void setStation(Station station) {
        filterDisabled = true;
        this.station = station;
        editor.setFocusable(false);
        editor.postDelayed(new Runnable() {
			@Override
			public void run() {
                if (editor != null) {
				    editor.setFocusable(true);
				    editor.setFocusableInTouchMode(true);
                	filterDisabled = false;
				}
			}
		}, 400);
        if (station != null) {
            setText(station.toString());
        } else {
        	editor.setText("");
        }
        callbackFragment.setMRUVisibility();
    }

    /**
     * Sets all but the last character, then appends the last one to the field's Editable, so the
     * final change is an edit rather than a replacement. For "ab", the field gets "a" and then "b"
     * is appended.
     */
    private void setText(String string) {
		if (string == null || string.length() == 0) {
			editor.setText("");
		} else {
	    	final int prefixLen = string.length();
	    	editor.setText(string.substring(0, prefixLen - 1));
	    	editor.getText().append(string.charAt(prefixLen - 1));
		}
	}

	/**
	 * Rows reuse convertView and its ViewHolder tag, and inflate the lookup layout only when there
	 * is none to recycle.
	 */
	@Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
    	final View updatedView;
		final ViewHolder holder;
        if (convertView == null) {
            updatedView = inflater.inflate(R.layout.lookup, null);
            holder = new ViewHolder(updatedView.findViewById(R.id.name), updatedView.findViewById(R.id.location));
            updatedView.setTag(holder);
        } else {
        	updatedView = convertView;
        	holder = (ViewHolder)convertView.getTag();
        }
        final Station station = getItem(position);
        holder.nameView.setText(station.toString());
        holder.locationView.setText(station.getLocation());
        return updatedView;
    }

    @Override
    public Filter getFilter() {
        if (stationFilter == null) {
            stationFilter = new StationFilter();
        }
        return stationFilter;
    }
    
    /**
     * performFiltering runs on the filter's worker thread and publishResults on the UI thread. Any
     * call that returns null results empties the list: text under two characters, filtering
     * paused, or a load running or just started.
     */
    private final class StationFilter extends Filter {
        
    	private boolean inProgress = false;
    	@Override
        protected FilterResults performFiltering(CharSequence constraint) {
    		FilterResults filterResults = null;
    		if (!filterDisabled && constraint != null) {
    			final String sConstraint = constraint.toString().trim().toLowerCase(RUSSIAN_LOCALE);
    			if (sConstraint.length() >= 2) {
    				synchronized (StationAdapter.this) {
    					// Typing invalidates the resolved station. The lock pairs with
    					// synchronized setStation, so a selection made meanwhile is not cleared.
    					if (!filterDisabled) station = null;
    				}
    				// While a load is running, input is ignored; the load's adapt call refilters
    				// the latest field text afterwards.
    				if (!inProgress) {
	                    // For example, "Abc " becomes sConstraint "abc" and prefix "AB". The same
	                    // prefix reuses items, and a different one starts a load.
	                    final String prefix = sConstraint.substring(0, 2).toUpperCase(RUSSIAN_LOCALE); 
	                    if (prefix.equals(getPrefix())) {
	            			// The divisor is at least 2 because the trimmed text has two or more
	            			// characters; it only sizes the list.
	            			final List<Station> stationNames = new ArrayList<Station>(items.size() / constraint.length());
	                        for (Station station : items) {
		        				if (station.toString().startsWith(sConstraint)) {
		        					stationNames.add(station);
		        				}
							}
	    					// Sorting by the same string used for matching gives alphabetical
	    					// suggestions.
	    					Collections.sort(stationNames, new Comparator<Station>() {
	    						@Override
	    						public int compare(Station lhs, Station rhs) {
	    							return lhs.toString().compareTo(rhs.toString());
	    						}
	    					});
	    					filterResults = new FilterResults();
	    		            filterResults.values = stationNames;
	    		            filterResults.count = stationNames.size();
		                } else {
		                	getValues(prefix);
		                }
					}
    			}
			} 
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            StationAdapter.this.clear();
            if (results != null) {
                StationAdapter.this.addAll((List<Station>)results.values);
                StationAdapter.this.notifyDataSetChanged();
            }
        }

		@SuppressWarnings("deprecation")
		private void getValues(final String prefix) {
    	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    	    final AsyncTask<String, Void, List<Station>> valueProvider = new AsyncTask<String, Void, List<Station>>() {
    			@Override
				protected List<Station> doInBackground(String... params) {
	    			final String stationsPref = prefs.getString(params[0], null);
    				List<Station> result;
    				if (stationsPref != null) {
		    	    	final String[] stationsArrPref = CURLY_SPLITTER.split(stationsPref);
	    	    		result = new ArrayList<Station>(stationsArrPref.length);
	    	    		// MRU stations go first and are skipped when they reappear in the stored
	    	    		// list; this relies on Station equality.
	    	    		result.addAll(mru);
	    	    		for (String stationStr : stationsArrPref) {
		    	    		final Station station = new Station(stationStr);
		    	    		if (!mru.contains(station)) {
		    	    			result.add(station);
		    	    		}
						}
	    	    	} else {
	    	    		result = Collections.emptyList();
	    	    	}
	    	    	return result;
				}
    			@Override
				protected void onPostExecute(List<Station> result) {
    		    	inProgress = false;
    		    	if (editor != null) { // editor is cleared once the adapter is dismissed
			    	    setPrefix(prefix);
			    	    adapt(result);
    		    	}
    			}
			};
			// Set before the task starts, so filter calls arriving meanwhile do not start a second
			// load.
			inProgress = true;
	    	Executor.execute(valueProvider, new String[] {prefix});
    	}
    }
    
    private class ViewHolder {
    	private TextView nameView;
        private TextView locationView;
    	private ViewHolder(View nameView, View locationView) {
    		this.nameView = (TextView)nameView;
    		this.locationView= (TextView)locationView;
    	}
	}
}
