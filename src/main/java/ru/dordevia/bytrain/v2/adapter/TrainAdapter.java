/*
 * Shows a list of trains as schedule rows and can also fill a single row view outside any list.
 * Each row is bound by TrainViewHolder: name, colors and image from the train type's styler,
 * departure and arrival times, a day-offset label for overnight trips, and a cell for each cabin
 * class. Class columns are the union of non-empty cabin indexes over all trains, so rows line up.
 * In table mode the same columns are also written as headers into headerGroup. Fresh results
 * replace only trains of the same suburban kind, and the merged list is kept sorted by departure.
 */
package ru.dordevia.bytrain.v2.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.CabinPrice;
import ru.dordevia.bytrain.v2.data.CabinType;
import ru.dordevia.bytrain.v2.data.Date;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.data.TrainTime;
import ru.dordevia.bytrain.v2.utils.TrainStyler;
import ru.dordevia.lifetools.adapter.ResultsAdapter;

public class TrainAdapter extends ResultsAdapter<Train> {

	private ViewGroup headerGroup = null;
    private LayoutInflater inflater = null;
    /**
     * Shared by all holders. It is set from whether the row layout has a classes container, and
     * re-read in hold from the container actually used.
     */
    private boolean tableMode;
    private List<Train> trains;
    /**
     * When true, no class columns are shown and no headers are built.
     */
    private boolean contracted;
    /**
     * Drawn over the train image when the train has no seats.
     */
    private Drawable imageFrameHatch;

	/**
	 * Used only by decorateView: no header group, not contracted.
	 */
	private TrainAdapter(final Context context) {
		this(LayoutInflater.from(context), new ArrayList<Train>(), null, false);
	}
	
	public TrainAdapter(LayoutInflater inflater, List<Train> trains, ViewGroup headerGroup, boolean contracted) {
		super(inflater.getContext(), R.layout.item_schedule, trains);
		this.inflater = inflater;
		this.headerGroup = headerGroup;
		this.trains = trains;
		this.contracted = contracted;
		imageFrameHatch = inflater.getContext().getResources().getDrawable(R.drawable.slash__big_background);
	}

	/**
	 * A throwaway adapter whose list holds just this train, so the visible class columns are
	 * exactly the ones this train has.
	 */
	public static void decorateView(final View view, final Train train) {
		final TrainAdapter decorator = new TrainAdapter(view.getContext());
		decorator.trains.add(train);
		decorator.createViewHolder(view).hold(train);
	}
	
	@Override
	protected TrainViewHolder createViewHolder(final View view) {
		return new TrainViewHolder(view);
	}

	private final class TrainViewHolder extends ViewHolder<Train> {

		/**
		 * 24 × 60.
		 */
		private static final int MINUTES_IN_DAY = 1440;
		private final View view;
		private TextView name;
		private View onlineRegistration;
		ImageView image;
		private FrameLayout imageFrame;
		private TextView depHours;
		private TextView depMinutes;
		private TextView arrHours;
		private TextView arrMinutes;
		private TextView timeArrDate;
		private TextView timeToGo;
		private ViewGroup classContainer;

		private TrainViewHolder(View view) {
			this.view = view;
			name = (TextView) view.findViewById(R.id.name);
			onlineRegistration = view.findViewById(R.id.onlineRegistration);
			image = (ImageView)view.findViewById(R.id.image);
			imageFrame = (FrameLayout) view.findViewById(R.id.imageFrame);
			depHours = (TextView) view.findViewById(R.id.depHours);
			depMinutes = (TextView) view.findViewById(R.id.depMinutes);
			arrHours = (TextView) view.findViewById(R.id.arrHours);
			arrMinutes = (TextView) view.findViewById(R.id.arrMinutes);
			timeArrDate = (TextView) view.findViewById(R.id.timeArrDate);
			timeToGo = (TextView) view.findViewById(R.id.timeToGo);
			classContainer = (ViewGroup) view.findViewById(R.id.classes);
			// A layout without a classes container is a table row. The row itself becomes the
			// container, and its first two children are kept when cells are rebuilt.
			tableMode = (classContainer == null);
			// Runs before the container swap, using the tableMode just set, so headers follow this
			// layout.
			updateHeaders();
			classContainer = (ViewGroup) (tableMode ? view : classContainer);
		}

		@SuppressLint("NewApi")
		@Override
		public void hold(final Train train) {
			// The container's id gives the mode again, since another holder may have changed the
			// shared flag.
			tableMode = (classContainer.getId() != R.id.classes);
			name.setText(train.getName());
			final TrainStyler styler = TrainStyler.get(train.getType());
			styler.applyBackground(view);
			onlineRegistration.setVisibility(train.isOnlineRegistration() ? View.VISIBLE : View.INVISIBLE);
			imageFrame.setBackgroundColor(styler.getColor(1));
			image.setImageResource(styler.getImage());
			if (train.withSeats()) {
				imageFrame.setForeground(null);
			} else {
				imageFrame.setForeground(imageFrameHatch);
			}
			// The third argument picks the styler color for each of the four time fields.
			decorateTime(styler, depHours, 0, train.getTime().getDepHours());
			decorateTime(styler, depMinutes, 1, train.getTime().getDepMinutes());
			decorateTime(styler, arrHours, 2, train.getTime().getArrHours());
			decorateTime(styler, arrMinutes, 3, train.getTime().getArrMinutes());
			timeArrDate.setText(daysToGo(train.getSelectedDate(), train.getTime()));
			timeToGo.setText(train.getTime().getToGo());
			holdClasses(train.getCabinTypes());
		}
		
		/**
		 * Returns the label shown with the arrival time. It is empty when the arrival date equals
		 * the selected date or the trip ends before midnight; otherwise it is "+N" and a day word.
		 * Times are in minutes. Departure 22:30 (1350) with 3:00 on the way (180) sums to 1530,
		 * giving one day. With 25:00 on the way (1500), the first step gives one whole day and 60
		 * minutes left; then 1350 + 60 = 1410 adds none, so the result is still one day. A sum of
		 * exactly 1440 yields an empty label.
		 */
		private String daysToGo(Date selectedDate, TrainTime trainTime) {
			String daysToGo;
			final String arrDate = trainTime.getArrDate();
			final String depDate = selectedDate.toString();
			if (arrDate.equals(depDate)) {
				daysToGo = "";
			} else {
				final int depTime = Train.stringTimeToMinutes(trainTime.getDep());
				int passedTime = Train.stringTimeToMinutes(trainTime.getToGo());
				if (depTime + passedTime < MINUTES_IN_DAY) {
					daysToGo = "";
				} else {
					// check more than one day trip
					int passedDays = 0;
					if (passedTime > MINUTES_IN_DAY) {
						passedDays = (passedTime / MINUTES_IN_DAY);
						passedTime -= passedDays * MINUTES_IN_DAY; 
					}
					// check arrival day
					if (depTime + passedTime > MINUTES_IN_DAY) {
						passedDays++;
					}
					// The day word is chosen by count: one string for 1, another for 2 to 4, a
					// third for 5 or more.
					switch (passedDays) {
						case 0:
							daysToGo = "";
							break;
						case 1:
							daysToGo = "+" + passedDays + " " + getContext().getResources().getString(R.string.one_day);
							break;
						case 2:
						case 3:
						case 4:
							daysToGo = "+" + passedDays + " " + getContext().getResources().getString(R.string.two_three_four_days);
							break;
						default:
							daysToGo = "+" + passedDays + " " + getContext().getResources().getString(R.string.other_days);
							break;
					}
				}
			}
			return daysToGo;
		}

		/**
		 * Builds a cell for each visible class index. Table mode keeps the first two children of
		 * the row, and empty classes still get a cell so columns stay aligned with the headers.
		 * Otherwise the container is emptied, empty classes are skipped and each cell carries its
		 * own header.
		 */
		private void holdClasses(List<CabinType> classes) {
			if (!tableMode) {
				classContainer.removeAllViews();
			} else {
				classContainer.removeViews(2, classContainer.getChildCount() - 2);
			}
			int viewIndex = (tableMode ? 2 : 1);
			View cell;
			for (final Integer idx : getVisibleIndexes()) {
				CabinType cabin;
				// Indexes past this train's cabin list, and null entries, become CabinType.EMPTY.
				cabin = idx >= classes.size() ? CabinType.EMPTY : classes.get(idx);
				cabin = cabin == null ? CabinType.EMPTY : cabin;
				final boolean empty = cabin.isEmpty();
				if (!tableMode && empty) {
					continue;
				}
				boolean shouldAdd = false;
				cell = classContainer.getChildAt(viewIndex++);
				if (cell == null) {
					cell = inflater.inflate(R.layout.table_cell, classContainer, false);
					shouldAdd = true;
				}
				final TextView number = (TextView) cell.findViewById(R.id.number);
				number.setText(cabin.getSeatsCount());
				final TextView priceView = (TextView)cell.findViewById(R.id.price);
				final String price = cabin.getPricesStr();
				if (!empty && CabinPrice.isPriceCorrect(price)) {
					priceView.setVisibility(View.VISIBLE);
					try {
						priceView.setText(price);
					} catch (NullPointerException e) {
					}
					// Sized to the text: countLines gives the line count and the longest line
					// length, and the length is halved for the minimum width in ems.
					final Point dimensions = countLines(price);
					priceView.setLines(dimensions.y);
					priceView.setMinEms(dimensions.x / 2);
				} else {
					priceView.setVisibility(View.INVISIBLE);
				}
				if (!tableMode) {
					final TextView header = (TextView)cell.findViewById(R.id.header);
					try {
						// Header text is looked up by resource name: index 0 maps to head_c1,
						// index 1 to head_c2. A missing resource leaves the header unchanged.
						final int stringId = R.string.class.getField("head_c" + (idx + 1)).getInt(null);
						header.setText(stringId);
					} catch (Exception e1) {}
				}
				if (shouldAdd) {
					classContainer.addView(cell);
				}
			}
		}
	}

	/**
	 * Returns x as the length of the longest line and y as the number of lines, splitting on
	 * newline characters; null or empty gives (0, 0). For "120\n4500" the loop counts the first
	 * line (3), then the last (4), giving (4, 2). A trailing newline counts one more, empty, line.
	 */
	static Point countLines(String price) {
		if (price == null || price.length() == 0) {
			return new Point(0, 0);
		}
		int linesCount = 0;
		int lastIndex = 0;
		int maxLineLen = 0;
		int lineLen;
		int index;
		while (true) {
			index = price.indexOf('\n', lastIndex);
			if (index == -1) {
				// the last line (for a one-line price, the whole string)
				if (price.length() - lastIndex > maxLineLen) {
					maxLineLen = price.length() - lastIndex;
				}
				// for the very last line of a multiline price 
				++linesCount;
				break;
			} 
			++linesCount;
			lineLen = index - lastIndex;
			if (lineLen  > maxLineLen) {
				maxLineLen = lineLen;
			}
			lastIndex = index + 1;
		}
		return new Point(maxLineLen, linesCount);
	}

	private static void decorateTime(TrainStyler styler, TextView textView, int alphaIndex, String value) {
		textView.setTextColor(styler.getColor(alphaIndex));
		textView.setText(value);
	}

	/**
	 * Replaces the trains of one kind and keeps the others. With isSuburban true, the non-suburban
	 * trains stay and the new list is added to them. The merged list is sorted by departure, then
	 * headers are rebuilt and the view refreshed.
	 */
	private void update(final List<Train> trains, final boolean isSuburban) {
		final List<Train> remainingTrains = new ArrayList<Train>();
		if (isSuburban) {
			for (final Train train : this.trains) {
				if (!train.isSuburban()) {
					remainingTrains.add(train);
				}
			}
		} else {
			for (final Train train : this.trains) {
				if (train.isSuburban()) {
					remainingTrains.add(train);
				}
			}
		}
		this.trains.clear();
		this.trains.addAll(remainingTrains);
		this.trains.addAll(trains);
		Collections.sort(this.trains, Train.DEP_COMPARATOR);
		updateHeaders();
		notifyDataSetChanged();
	}
	
	/**
	 * Sorted union of the indexes whose cabin is non-empty in at least one train. For example,
	 * trains with classes {0,2} and {1} give columns 0, 1, 2.
	 */
	private Collection<Integer> getVisibleIndexes() {
		final Collection<Integer> result;
		// no sense to collect class identifiers for collapsed adapter
		if (contracted) {	
			result = Collections.emptyList();
		} else {
			final Set<Integer> visibleClassIds = new TreeSet<Integer>();
			for (final Train train : trains) {
				final List<CabinType> cabins = train.getCabinTypes();
				for (int i = 0; i < cabins.size(); i++) {
					if (!cabins.get(i).isEmpty()) {
						visibleClassIds.add(i);
					}
				}
			}				
			result = visibleClassIds;
		}
		return result;
	}

	/**
	 * Each step is posted to headerGroup, so the posted removal runs before the posted additions,
	 * and headers are replaced rather than appended.
	 */
	public void updateHeaders() {
		if (headerGroup != null && trains != null && tableMode && !contracted) {
			cleanHeaderGroup();
			for (final Integer idx : getVisibleIndexes()) {
				final TextView header = (TextView)inflater.inflate(R.layout.table_header, headerGroup, false);
				try {
					final int stringId = R.string.class.getField("head_c" + (idx + 1)).getInt(null);
					header.setText(stringId);
				} catch (Exception e) {
					// in case if we've missed some headers in our files
				}
				headerGroup.post(new Runnable() {
					@Override
					public void run() {
						headerGroup.addView(header);
					}
				});
			}
		}
	}
	
	@Override
	public void clear() {
		super.clear();
		if (headerGroup != null && tableMode) {
			cleanHeaderGroup();
		}
	}
	
	/**
	 * Keeps the first child of headerGroup and removes the header cells after it.
	 */
	private void cleanHeaderGroup() {
		headerGroup.post(new Runnable() {
			@Override
			public void run() {
				headerGroup.removeViews(1, headerGroup.getChildCount() - 1);
			}
		});
	}

	public void success(final List<Train> result, final boolean isSuburban) {
		// keep old content in case of downloading failure
		if (result != null) {
			update(result, isSuburban);
		}
	}

	/**
	 * Returns the adapter's own list, not a copy, so callers see later updates.
	 */
	public List<Train> getTrains() {
		return trains;
	}
}
