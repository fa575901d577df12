/*
 * Feeds a carousel of cabin types. Each page shows a progress bar until its type has prices, and
 * then an expandable list of cabins grouped by price. A CarouselState is shared by every page and
 * can be saved through a Parcel. It records, per type, which price groups are expanded and which
 * page is selected; group clicks update it and page binding replays it. When results arrive,
 * success first sizes the carousel and seeds that state with default expansions, then hands the
 * list to the base adapter. Horizontal drags on an inner list are forwarded to the enclosing
 * Carousel so the pages still scroll.
 */
package ru.dordevia.bytrain.v2.adapter;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.Cabin;
import ru.dordevia.bytrain.v2.data.CabinPrice;
import ru.dordevia.bytrain.v2.data.CabinType;
import ru.dordevia.bytrain.v2.fragment.CabinsFragment;
import ru.dordevia.lifetools.adapter.ResultsAdapter;
import ru.dordevia.lifetools.adapter.TaskResultsAdapter;
import ru.dordevia.lifetools.carousel.ui.Carousel;
import ru.dordevia.lifetools.data.AbstractData;
import ru.dordevia.lifetools.fragment.BaseAbstractFragment;
import ru.dordevia.lifetools.tools.DeviceScreen;

public class CarouselAdapter extends TaskResultsAdapter<CabinType> {

	/**
	 * Replaced wholesale by setCarouselState; the group-click listeners read this field at click
	 * time, so they follow whichever state is current.
	 */
	private CarouselState carouselState;
	/**
	 * Kept so the screen metrics can be read from its activity and child clicks can be passed on;
	 * those clicks cast it to CabinsFragment.
	 */
	private BaseAbstractFragment fragment;
	
	// передаёт горизонтальные жесты по списку карусели
	private View.OnTouchListener listTouchListener = new View.OnTouchListener() {
		// Raw screen X at touch-down, at the previous move event and at the current event; one
		// listener instance is reused by every list, so these are shared.
		private float firstX, oldX, newX;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The list sits four parents below the Carousel; if that ancestor is anything else, no
			// case runs and false is returned.
			ViewParent view = v.getParent().getParent().getParent().getParent();
			if (view instanceof Carousel) {
				Carousel carousel = (Carousel) view;
				switch (event.getAction()) {
				// Claiming the down event with true is what makes the following move and up events
				// arrive here.
				case MotionEvent.ACTION_DOWN:
					firstX = event.getRawX();
					oldX = firstX;
					return true;

				case MotionEvent.ACTION_MOVE:
					newX = event.getRawX();
					// Positive when the finger moves left: raw X going from 200 to 190 gives dx
					// 10, scrolled as distance 10; oldX then advances so each move scrolls only
					// its own step.
					int dx = (int) (oldX - newX);
					if (dx != 0) {
						carousel.onScroll(event, event, dx, 0);
						oldX = newX;
						return true;
					}
					break;

				case MotionEvent.ACTION_UP:
					newX = event.getRawX();
					dx = (int) (firstX - newX);
					// The whole gesture counts as a swipe only beyond 10 pixels from the start
					// point; smaller travel is treated as a tap that selects the page holding this
					// list.
					if (dx > 10 || dx < -10) {
						long timeDiff = event.getEventTime() - event.getDownTime();
						// Shorter gestures fling harder: a drag from 300 to 200 that takes 100 ms
						// passes velocity (200 - 300) * 15 = -1500, while the same drag over 400
						// ms passes -100.
						float velocity = timeDiff < 150 ? 15 : (timeDiff < 300 ? 5 : 1);
						carousel.onFling(event, event, (newX - firstX) * velocity, 0);
						return true;
					} else {
						// After selecting the page this breaks out and returns false, so the list
						// still handles the touch itself.
						carousel.setSelection(carousel.getPositionForView(v), true);
					}
					break;

				default:
					break;
				}
			}
			return false;       
		}
	};
	
	public CarouselAdapter(Context context, BaseAbstractFragment fragment ) {
		super(context, R.layout.item_carousel, fragment);
		this.fragment = fragment;
		carouselState = new CarouselState();
	}

	@Override
	protected ResultsAdapter.ViewHolder<CabinType> createViewHolder(final View v) {
		return new ResultsAdapter.ViewHolder<CabinType>() {
			TextView typeView; 
			ProgressBar progress;
			ExpandableListView listView;
			@Override
			protected void hold(final CabinType cabinType) {
				String type = cabinType.getType();
				typeView.setText(type);
				// An empty price list means this type has nothing to show yet, so the progress bar
				// replaces the list.
				if(cabinType.getPricesList().isEmpty()){
					showProgress(true);
				}else{
					showProgress(false);
					// A new ExpandableListAdapter is built on every bind, and then the expansions
					// stored for this type are applied to it.
					initializeListView(listView, cabinType);
					expandList(listView, type);
				}
			}

			{
				typeView = (TextView) v.findViewById(R.id.type);
				progress = (ProgressBar) v.findViewById(R.id.progress);
				listView = (ExpandableListView) v.findViewById(R.id.expandable_list_view);
			};
			
			
			private void showProgress(boolean need) {
				progress.setVisibility(need ? View.VISIBLE : View.GONE);
				listView.setVisibility(!need ? View.VISIBLE : View.GONE);
			}
		};
	}
	
	/**
	 * Used both for carousel pages and for the detached view built by createSelectedListView.
	 */
	private void initializeListView(ExpandableListView listView,final CabinType cabinType){
		List<CabinPrice> cabinPrices = cabinType.getPricesList();
		final ExpandableListAdapter adapter= new ExpandableListAdapter(listView.getContext(), cabinPrices);
		listView.setAdapter(adapter);
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				List<Integer> expandedListPositions = carouselState.getExpandedListPositions(cabinType.getType());
				// indexOf boxes the int and searches by value, and the found index then goes to
				// remove(int), which removes by index; this toggles the group: clicking group 2
				// adds 2, clicking it again removes it.
				int position = expandedListPositions.indexOf(groupPosition);
				if (position == -1) {
					expandedListPositions.add(groupPosition);					
				} else {
					expandedListPositions.remove(position);
				}				
				// Returning false lets the ExpandableListView do its own expand or collapse, so
				// the stored list mirrors what is shown.
				return false;
			}
		});
		listView.setOnTouchListener(listTouchListener);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Reads the Cabin from this list's own adapter and hands it to the fragment;
				// returning true marks the click as handled, and the row is left selected.
				Cabin cabin = (Cabin) adapter.getChild(groupPosition, childPosition);
				((CabinsFragment) fragment).onItemClick(cabin);
				v.setSelected(true);
				return true;
			}
		});		
	}
	
	private void expandList(ExpandableListView listView, String type){
		// Nothing is expanded while the state map has no types at all; otherwise only the groups
		// recorded for this type open, and a type with no entry gets an empty list added to the
		// map.
		if(carouselState==null || carouselState.getExpandedListsPositions().isEmpty()){
			return;
		}
		List<Integer> expandedListPositions = carouselState.getExpandedListPositions(type);
		Iterator<Integer> iterator = expandedListPositions.iterator();
		while(iterator.hasNext()){
			listView.expandGroup(iterator.next());
		}
	}
	
	public void setCarouselState(CarouselState carouselState) {
		this.carouselState = carouselState;
	}
	
	public CarouselState getCarouselState() {
		return carouselState;
	}
	
	public void setSelectedPosition(int selectedPosition){
		carouselState.setSelectedPosition(selectedPosition);
	}
	
	public int getSelectedPosition(){
		return carouselState.getSelectedPosition();
	}
	
	@Override
	public void success(List<CabinType> result) {
		// Sizing runs before super.success, so the default expansions are stored before any page
		// is bound.
		calculateCarouselHeight(result);		
		super.success(result);
	}		
	
	/**
	 * True once the state map holds any type key; besides the defaults stored by
	 * calculateCarouselHeight, a group click also adds its type's key through
	 * getExpandedListPositions.
	 */
	public boolean isDataLoaded(){
		return !getCarouselState().getExpandedListsPositions().isEmpty();
	}
	
	/*
	 * Предустановка размеров карусели по первоначальным данным
	 */	
	private int calculateCarouselHeight( List<CabinType> result ){
		// Without an attached activity nothing is computed or stored, and 0 is returned.
		final Context context = fragment.getBaseActivity();
		if(context!=null){
			DeviceScreen deviceScreen = new DeviceScreen(context);
			int fullHeight = deviceScreen.getHeightDp();									//	full height of the current screen
			int screenHeight = deviceScreen.getHeight();
			
			// Row budget taken from the height in dp: at 640 dp, (640 - 300) / 50 + 3 = 6 + 3 = 9
			// rows.
			int counter = (fullHeight - 300) / 50 + 3; 			//	how many list rows fit on the screen
			int  carouselHeight = 0;
			final Map<String, List<Integer>> expandedListsPositions = new HashMap<String, List<Integer>>();
			for( int i = 0; i < result.size(); ++i ){
				CabinType cabinType = result.get(i);
							
				List<CabinPrice> cabinPrices = cabinType.getPricesList();
				int groupCount = cabinPrices.size();
				// Rows a type needs when fully expanded: one per price group, one extra, plus
				// every cabin; two groups of 3 and 2 cabins give 2 + 1 + 5 = 8.
				int currentCounter = groupCount + 1;
				for( int j = 0; j < groupCount; ++j )
					currentCounter += cabinPrices.get(j).getCabinCount();
				boolean needExpand = false;
				List<Integer> expandedListPositions = new ArrayList<Integer>();
				// A single group is always expanded; several groups are all expanded only when
				// they fit the budget, otherwise none are. The 8 rows above fit in 9, so both
				// groups open.
				if( groupCount == 1 ){
					needExpand = true;
					expandedListPositions.add(0);
				}else if( currentCounter <= counter ){
					needExpand = true;
					for(int j=0; j<groupCount; j++) expandedListPositions.add(j);
				}
				expandedListsPositions.put(cabinType.getType(), expandedListPositions);
				// Once set, -1 stays: it is set when a type must be expanded yet overflows the
				// budget, which only the single-group case can reach. Until then the tallest page
				// wins.
				if( carouselHeight != -1 ){
					if( currentCounter > counter &&  needExpand ){
						carouselHeight = -1;
					}else{
						double h_coefficient = getHeightCoefficient( fullHeight, needExpand, groupCount, currentCounter, counter );
						// For example, a coefficient of 0.5 on a 1920-pixel-high screen gives 960.
						int currentHeight = (int) ( screenHeight * h_coefficient );
						if( carouselHeight < currentHeight )
							carouselHeight = currentHeight;
					}
				}

			}
			//Save state
			if(!isDataLoaded()){
				// Computed defaults are stored only into an empty state; a state that already has
				// entries, such as one set through setCarouselState, keeps its expansions.
				carouselState.setExpandedListsPositions(expandedListsPositions);
			}
			
			return carouselHeight;
		}else
			return 0;
	}
	
	/*
	 * Доля от полной высоты экрана, которую в данном случае будет занимать
	 * компонент карусель.
	 * Параметры: полная высота экрана, нужно ли разворачивать список,
	 * количество групп кают, общее количество строчек в списках с учетом
	 * развернутых. 
	 */
	private double getHeightCoefficient(int fullHeight, boolean needExpand,
			int groupSize, int expandedSize, double counter) {
		// The ratio of rows to the row budget is clamped between 0.1 and a ceiling that grows with
		// the screen: 0.7 below 400 dp, 0.8 up to 599 dp and 0.85 from 600 dp. counter is a
		// double, so the division is not truncated. At 640 dp, 8 expanded rows over 9 give 0.89,
		// clamped to 0.85; 2 collapsed groups over 9 give 0.22.
		double h_min_coefficient = 0.1;
		double h_max_coefficient = 0.7;
		if (fullHeight >= 600)
			h_max_coefficient = 0.85;
		else if (fullHeight < 400)
			h_max_coefficient = 0.7;
		else
			h_max_coefficient = 0.8;
		double currentHeightCoefficient = 0;
		if (needExpand) currentHeightCoefficient = expandedSize / counter; 
		else currentHeightCoefficient = groupSize / counter;
		if (currentHeightCoefficient <= h_min_coefficient) return h_min_coefficient;
		else if (currentHeightCoefficient >= h_max_coefficient) return h_max_coefficient;
		else return currentHeightCoefficient;
	}	

	@Override
	public void addAll(Collection<? extends CabinType> collection) {
		// Items are added one by one, skipping empty types and any type for which getPosition does
		// not return -1, so repeated deliveries do not duplicate pages.
		for(CabinType cabinType : collection){
			if( !cabinType.isEmpty() && getPosition(cabinType) == -1 )
				add(cabinType);
		}
	}
	
	public View createSelectedListView(Context context, CabinType cabinType, ArrayList<Integer> selectedListPositions){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent as a detached view for the caller; it shares the touch listener,
		// whose Carousel lookup succeeds only if this list ends up four levels under a Carousel.
		View view = inflater.inflate(R.layout.fragment_cabins_master, null );
		View selectedTypeView = view.findViewById(R.id.expandable_list_header);
		ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.expandable_list_view);
		int padding = (int) context.getResources().getDimension(R.dimen.default_padding);
		listView.setPadding(padding, 0, padding, 0);
		selectedTypeView.setPadding(0, padding, 0, 0);
		initializeListView(listView, cabinType);
		// Expands exactly the given positions without reading the carousel state, though later
		// group clicks on this list still toggle the state for this type.
		for(Integer position : selectedListPositions)
			listView.expandGroup(position);
		return view;
	}	
	
	/**
	 * Per-adapter UI state: a map from cabin type name to its expanded group positions, and the
	 * selected carousel page, with -1 meaning none. The constructors are private, so only the
	 * adapter or CREATOR builds one.
	 */
	public static class CarouselState extends AbstractData{
		
		private Map<String,List<Integer>> expandedListsPositions;
		private int selectedPosition;		

		private CarouselState() {
			expandedListsPositions = new HashMap<String, List<Integer>>();
			selectedPosition = -1;
		}

		private CarouselState(Parcel source) {
			expandedListsPositions = new HashMap<String, List<Integer>>();
			// Reads in the same order writeToParcel writes: the map first, then the selected
			// position.
			source.readMap(expandedListsPositions, Integer.class.getClassLoader());
			selectedPosition = source.readInt();		
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeMap(expandedListsPositions);
			dest.writeInt(selectedPosition);
		}

		public static final Parcelable.Creator<CarouselState> CREATOR = new Parcelable.Creator<CarouselState>() {

			@Override
			public CarouselState[] newArray(int size) {
				return new CarouselState[size];
			}

			@Override
			public CarouselState createFromParcel(Parcel source) {
				return new CarouselState(source);
			}
		};		

		/**
		 * Creates and stores an empty list for an unseen type, so callers can always add to the
		 * returned list and the change lands in the state.
		 */
		public List<Integer> getExpandedListPositions(String type) {
			if (!expandedListsPositions.containsKey(type)) {
				expandedListsPositions.put(type, new ArrayList<Integer>());
			}
			return expandedListsPositions.get(type);
		}
		
		private Map<String,List<Integer>> getExpandedListsPositions(){
			return expandedListsPositions;
		}
		
		private void setExpandedListsPositions(Map<String,List<Integer>> expandedListsPositions) {
			this.expandedListsPositions = expandedListsPositions;
		}
		
		private void setSelectedPosition(int selectedPosition){
			this.selectedPosition = selectedPosition;
		}

		private int getSelectedPosition(){
			return selectedPosition;
		}		
	}



}
