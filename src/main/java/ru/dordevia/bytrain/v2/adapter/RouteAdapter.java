/*
 * Shows the stops of a route, one row per station with arrival, departure, stay time and distance.
 * Load errors are not left to the base adapter's handling; they go to the owning fragment as a
 * message tied to a refresh action.
 */
package ru.dordevia.bytrain.v2.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.Route;
import ru.dordevia.lifetools.Constants;
import ru.dordevia.lifetools.adapter.ResultsAdapter;
import ru.dordevia.lifetools.adapter.TaskResultsAdapter;
import ru.dordevia.lifetools.fragment.BaseAbstractFragment;

public class RouteAdapter extends TaskResultsAdapter<Route> implements Constants{
	
	/**
	 * Kept separately so error() can post messages to the fragment.
	 */
	private BaseAbstractFragment fragment;

    public RouteAdapter(Context context, int view, BaseAbstractFragment fragment) {
        super(context, view, fragment);
        this.fragment=fragment;
    }

    @Override
    protected ResultsAdapter.ViewHolder<Route> createViewHolder(final View v) {
        return new ResultsAdapter.ViewHolder<Route>() {
            TextView station;
            TextView arr;
            TextView dep;
            TextView stay;
            TextView distance;
            @Override
            protected void hold(final Route item) {
            	setText(station, item.getStation());
            	setText(arr, item.getTimeArr());
            	setText(dep, item.getTimeDep());
            	setText(stay, item.getTimeStay());
            	setText(distance, item.getDistance());
            }
            
            {
                station = (TextView) v.findViewById(R.id.station);
                arr = (TextView) v.findViewById(R.id.arr);
                dep = (TextView) v.findViewById(R.id.dep);
                stay = (TextView) v.findViewById(R.id.stay);
                distance = (TextView) v.findViewById(R.id.distance);
            };
            
            // An empty value hides the field with INVISIBLE rather than GONE, so it keeps its
            // space and the row's columns stay aligned; VISIBLE is set back because rows are
            // recycled.
            private void setText(TextView textView, String value){
            	if(value.equals(""))
            		textView.setVisibility(View.INVISIBLE);
            	else{
            		textView.setVisibility(View.VISIBLE);
            		textView.setText(value);
            	}
            }
        };
    }
    
    @Override
    public void error(String msg) {
    	// The action string travels with the message to the fragment, which decides what to do
    	// with it.
    	fragment.addMessage(msg, "ru.dordevia.lifetools.action.refresh.fragment");
    }
}
