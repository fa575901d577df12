/*
 * Supplies an ExpandableListView with cabins grouped by price: each CabinPrice in the given list
 * is a group, and its cabins are the children. Group rows show the cabin count, price and seat
 * count and, while expanded, a header naming the seat columns that group has. Child rows show a
 * cabin number and its count for each seat kind. The list reference is stored as given, so later
 * changes to it show on the next redraw.
 */
package ru.dordevia.bytrain.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.Cabin;
import ru.dordevia.bytrain.v2.data.CabinPrice;

/**
 * Адаптер для списка кают, сгруппированных по цене.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter  {

	private Context context;
	private List<CabinPrice> cabinPrices;
	
	public ExpandableListAdapter(Context context, List<CabinPrice> cabinPrices){
		super();
		this.context = context;
		this.cabinPrices = cabinPrices;
	}

	@Override
	public int getGroupCount() {
		return cabinPrices.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The child count comes from getCabinCount while getChild indexes getCabins(), so the two
		// must agree or child lookups go out of range.
		return cabinPrices.get(groupPosition).getCabinCount();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return cabinPrices.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return cabinPrices.get(groupPosition).getCabins().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are the positions themselves.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A recycled row is reused when one is given; every field below is then reset, since it
		// still holds the previous group's values.
		if(convertView == null)
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_group, null);
		CabinPrice cabinPrice = (CabinPrice) getGroup(groupPosition);
		TextView cabinsCount = (TextView) convertView.findViewById(R.id.cabins_count);
		TextView price = (TextView) convertView.findViewById(R.id.price);
		TextView seatsCount = (TextView) convertView.findViewById(R.id.seats_count);
		cabinsCount.setText(new StringBuilder().append(cabinPrice.getCabinCount()).toString());
		// A price for which isPriceCorrect is false is shown as the no_data string.
		price.setText(CabinPrice.isPriceCorrect(cabinPrice.getPrice()) ? cabinPrice.getPrice() : context.getString(R.string.no_data));
		seatsCount.setText(new StringBuilder().append(cabinPrice.getSeatsCount()).toString());		
		LinearLayout header = (LinearLayout) convertView.findViewById(R.id.header);
		// The column header shows only under an expanded group. When hasLuxKupe is true, the
		// bottom-seat column is swapped for the kupe column. The top, bottom-side and top-side
		// columns appear only when the group has seats of keys 1, 2 and 3.
		if(isExpanded){
			header.setVisibility(View.VISIBLE);
			if(cabinPrice.hasLuxKupe()){
				header.findViewById(R.id.bottom_seats).setVisibility(View.GONE);
				header.findViewById(R.id.kupe_seats).setVisibility(View.VISIBLE);
			}else{
				header.findViewById(R.id.bottom_seats).setVisibility(View.VISIBLE);
				header.findViewById(R.id.kupe_seats).setVisibility(View.GONE);				
			}
			header.findViewById(R.id.top_seats).setVisibility(cabinPrice.hasSeats(1) ? View.VISIBLE : View.GONE);
			header.findViewById(R.id.bottom_side_seats).setVisibility(cabinPrice.hasSeats(2) ? View.VISIBLE : View.GONE);
			header.findViewById(R.id.top_side_seats).setVisibility(cabinPrice.hasSeats(3) ? View.VISIBLE : View.GONE);
		}else{
			header.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if(convertView == null)
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_child, null);
		Cabin cabin = (Cabin) getChild(groupPosition, childPosition);
		TextView number = (TextView) convertView.findViewById(R.id.number);
		number.setText(cabin.getNumber());
		TextView bottomSeats = (TextView) convertView.findViewById(R.id.bottom_seats);
		TextView topSeats = (TextView) convertView.findViewById(R.id.top_seats);
		TextView bottomSideSeats = (TextView) convertView.findViewById(R.id.bottom_side_seats);
		TextView topSideSeats = (TextView) convertView.findViewById(R.id.top_side_seats);
		// Seat keys 0 to 3 fill the bottom, top, bottom-side and top-side cells in that order, the
		// same keys the group header checks for its columns.
		initializeSeats(bottomSeats, cabin, 0);
		initializeSeats(topSeats, cabin, 1);
		initializeSeats(bottomSideSeats, cabin, 2);
		initializeSeats(topSideSeats, cabin, 3);
		return convertView;
	}
	
	/**
	 * Hides the cell when the cabin has no seats of that key, so a recycled row does not keep an
	 * old count.
	 */
	private void initializeSeats(TextView textView, Cabin cabin, int seatsKey){
		if(cabin.hasSeats(seatsKey)){
			textView.setVisibility(View.VISIBLE);
			textView.setText(new StringBuilder().append(cabin.getSeatsCount(seatsKey)).toString());
		}else{
			textView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row is selectable, so taps on cabins reach the list's child-click listener.
		return true;
	}

}
