/*
 * Lists the passengers of an order, showing name, document type and number. It ticks and tints the
 * rows marked selected, and sends each row's delete button to the removal listener given by the
 * fragment. Adding a passenger whose document matches one already listed replaces that entry. The
 * selected count is found by scanning all items.
 */
package ru.dordevia.bytrain.v2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.Passenger;
import ru.dordevia.bytrain.v2.fragment.OrderFragment;
import ru.dordevia.lifetools.adapter.ResultsAdapter;
import ru.dordevia.lifetools.adapter.TaskResultsAdapter;

public class PassengersAdapter extends TaskResultsAdapter<Passenger>{
	
	private OrderFragment.RemovePassengerListener removePassengerListener;
	
    public PassengersAdapter(Context context, int view, OrderFragment fragment, OrderFragment.RemovePassengerListener removePassengerListener) {
        super(context, view, fragment);
        this.removePassengerListener=removePassengerListener;
    }

    @Override
    protected ResultsAdapter.ViewHolder<Passenger> createViewHolder(final View v) {
        return new ResultsAdapter.ViewHolder<Passenger>() {
            TextView fullName;
            TextView document;
        	TextView documentNumber;
        	CheckBox checkBox;
			ImageView delete;
            @Override
            protected void hold(final Passenger item) {
            	fullName.setText(item.getFullName());
            	document.setText(item.getDocType());
            	documentNumber.setText(item.getDocNumber());
            	checkBox.setChecked(item.isSelected());
            	// Both branches set the background, because rows are recycled and would otherwise
            	// keep the previous passenger's colour.
            	if( item.isSelected() )
            		v.setBackgroundColor(getContext().getResources().getColor(R.color.transparent_green));
            	else
            		v.setBackgroundColor(Color.WHITE);
				// Rebound on every hold, so a recycled row's delete button removes the passenger
				// it shows now, not the one it was first built for.
				delete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						removePassengerListener.remove(item);
					}
				});
            }
            
            {
                fullName = (TextView) v.findViewById(R.id.fullName);
                document = (TextView) v.findViewById(R.id.document);
                documentNumber = (TextView) v.findViewById(R.id.document_number);
                checkBox = (CheckBox) v.findViewById(R.id.checkbox);
                delete= (ImageView) v.findViewById(R.id.delete_passenger);
            };
        };
    }
    
    /**
     * Builds a new list of the adapter's current items in display order; changing it does not
     * change the adapter.
     */
    public List<Passenger> getItems(){
		List<Passenger> passengers = new ArrayList<Passenger>();
		for( int i = 0; i < getCount(); ++i)
			passengers.add( getItem(i) );
		return passengers;    	
    }
    
    public int getSelectedPassengersCount(){
    	int count = 0;
    	List<Passenger> selectedPassengers = getItems();
    	for( Passenger passenger : selectedPassengers ){
    		if( passenger.isSelected() )
    			++count;
    	}
    	return count;
    }
    
    @Override
    public void add(Passenger passenger) {
    	// Only the first passenger with an equal document is removed, and the new one is then
    	// appended at the end. With A, B, C, where B's document matches the new B', the result is
    	// A, C, B'.
    	for(int i=0; i<getCount(); i++){
    		Passenger oldPassenger = getItem(i);
    		if(passenger.isDocumentEquals(oldPassenger)){
    			remove(oldPassenger);
        		break;
    		}    			
    	}
    	super.add(passenger);
    }
    
}
