/*
 * Fills one row view with a Train's data. The constructor finds the child views that both layouts
 * share; decorateSmallView or decorateBigView then finds the views for its own layout, picks a
 * TrainStyler from the train's type, and applies background, image and time colours. Call exactly
 * one decorate method after construction, on a view that contains the ids it looks up.
 */
package ru.dordevia.bytrain.v2.data;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.utils.TrainStyler;

public final class TrainDecorator implements Constants {

	private View view;
	private Context context;
	private Train train;

	/**
	 * ellipsis, timeArrDate and timeToGo are looked up only inside the decorate methods, so they
	 * stay null until one of those methods runs.
	 */
	private TextView ellipsis, name, timeArrDate, timeToGo;
	private FrameLayout imageFrame;
	ImageView image;
	private View onlineRegistration;
	private TextView depHours, depMinutes, arrHours, arrMinutes;

	public TrainDecorator(View view, Train train) {
		this.view = view;
		this.context = view.getContext();
		this.train = train;
		name = (TextView) view.findViewById(R.id.name);
		image = (ImageView) view.findViewById(R.id.image);
		imageFrame = (FrameLayout) view.findViewById(R.id.imageFrame);

		depHours = (TextView) view.findViewById(R.id.depHours);
		depMinutes = (TextView) view.findViewById(R.id.depMinutes);
		arrHours = (TextView) view.findViewById(R.id.arrHours);
		arrMinutes = (TextView) view.findViewById(R.id.arrMinutes);
	}

	public void decorateSmallView() {
		ellipsis = (TextView) view.findViewById(R.id.ellipsis);
		TrainStyler styler = TrainStyler.get(train.getType());
		decorate(styler);
		// The small layout colours all four time fields and the ellipsis with styler colour index
		// 0.
		setDecorateTime(styler, 0, 0, 0, 0);
		decorateTime(styler, ellipsis, 0, "...");
	}

	public void decorateBigView() {
		onlineRegistration = view.findViewById(R.id.onlineRegistration);
		timeArrDate = (TextView) view.findViewById(R.id.timeArrDate);
		timeToGo = (TextView) view.findViewById(R.id.timeToGo);
		TrainStyler styler = TrainStyler.get(train.getType());
		decorate(styler);
		// The big layout gives departure hours, departure minutes, arrival hours and arrival
		// minutes colour indices 0 to 3 in that order.
		setDecorateTime(styler, 0, 1, 2, 3);
		String date = train.getTime().getArrDate();
		timeArrDate.setText(date);
		// INVISIBLE rather than GONE keeps the field's layout space when the arrival date is null
		// or empty, for example after TrainTime.clearArrDate.
		timeArrDate.setVisibility(date == null || date.length() == 0 ? View.INVISIBLE : View.VISIBLE);
		timeToGo.setText(train.getTime().getToGo());
	}

	private void decorate(final TrainStyler styler) {
		final float scaledDensity = view.getContext().getResources().getDisplayMetrics().scaledDensity;
		
		// Posting the update delays it until after layout, so getWidth returns the measured width
		// instead of 0. Dividing by scaledDensity turns pixels into density-independent units: 600
		// px at 2.0 gives 300, which still gets the short name.
		name.post(new Runnable() {
			@Override
			public void run() {
				if (name.getWidth() / scaledDensity <= 300) {
					name.setText(train.getShortName());
				} else {
					name.setText(train.getName());
				}
			}
		});
		styler.applyBackground(view);
		imageFrame.setBackgroundColor(styler.getColor(1));
		image.setImageResource(styler.getImage());
		// The foreground is cleared explicitly, so a slash left from an earlier decoration of this
		// view does not remain on a train that has seats.
		if (train.withSeats()) {
			imageFrame.setForeground(null);
		} else {
			imageFrame.setForeground(context.getResources().getDrawable(R.drawable.slash__big_background));
		}
	}

	private void setDecorateTime(TrainStyler styler, int depH, int depM, int arrH, int arrM) {
		decorateTime(styler, depHours, depH, train.getTime().getDepHours());
		decorateTime(styler, depMinutes, depM, train.getTime().getDepMinutes());
		decorateTime(styler, arrHours, arrH, train.getTime().getArrHours());
		decorateTime(styler, arrMinutes, arrM, train.getTime().getArrMinutes());
	}

	private static void decorateTime(TrainStyler styler, TextView tv, int colorIndex, String value) {
		tv.setTextColor(styler.getColor(colorIndex));
		tv.setText(value);
	}
}
