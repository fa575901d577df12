/*
 * Base for search result fragments that track two progress bars: train type 0 selects the suburban
 * bar and every other type selects the train bar. The fragment registers with the shared
 * SearchListener from onCreate until onDestroy, and search events reach it through the public
 * start, progress, complete, cancel and error methods. Each bar's progress and indeterminate flag
 * are saved in instance state and restored when the view is re-created. A bar is visible only
 * while it has progress or is indeterminate.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.util.List;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.SearchListener;
import ru.dordevia.bytrain.v2.data.Train;

public abstract class BaseSearchFragment extends BaseFragment {

	protected ProgressBar suburbanProgress;
	protected ProgressBar trainProgress;

	protected abstract int getLayoutId ();

	public void startSearch () {
		clearMessages();
		// Progress bars will be shown only after progress update
	}

	public void cancelSearch () {
		hideProgress(suburbanProgress);
		hideProgress(trainProgress);
	}

	public void updateSearchProgress (int trainType, int progress) {
		updateProgress(trainType, progress);
	}

	public void completeSearch (int trainType, List<Train> trains) {
		hideProgress(trainType);
	}

	public void searchError (String message) {
		addMessage(message);
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration lasts from here until onDestroy, which removes it before the base cleanup
		// runs.
		SearchListener.getInstance().addSearchFragment(this);
	}

	@Override
	public void onDestroy () {
		SearchListener.getInstance().removeSearchFragment(this);
		super.onDestroy();
	}

	@Override
	protected View createView (LayoutInflater inflater, Bundle savedInstanceState) {
		View rootView = inflater.inflate(getLayoutId(), null);
		suburbanProgress = ((ProgressBar) rootView.findViewById(R.id.progress1));
		trainProgress = ((ProgressBar) rootView.findViewById(R.id.progress2));
		// Bar state is restored only on re-creation; a fresh view keeps the bars as laid out.
		if(savedInstanceState != null) {
			initializeProgresses(savedInstanceState);
		}
		return rootView;
	}

	private void initializeProgresses(Bundle savedInstanceState) {
		suburbanProgress.setProgress(savedInstanceState.getInt("ru.dordevia.byTrain.SuburbanBar.Progress"));
		trainProgress.setProgress(savedInstanceState.getInt("ru.dordevia.byTrain.TrainBar.Progress"));
		suburbanProgress.setIndeterminate(savedInstanceState.getBoolean("ru.dordevia.byTrain.SuburbanBar.INDETERMINATE"));
		trainProgress.setIndeterminate(savedInstanceState.getBoolean("ru.dordevia.byTrain.TrainBar.INDETERMINATE"));
		setProgressVisibility(suburbanProgress);
		setProgressVisibility(trainProgress);
	}

	private void setProgressVisibility(ProgressBar progress) {
		// A bar at progress 0 that is not indeterminate counts as idle and is hidden. Anything
		// else, such as progress 40 or a spinning bar, is shown.
		if(progress.getProgress() == 0 && !progress.isIndeterminate()) {
			progress.setVisibility(View.INVISIBLE);
		} else {
			progress.setVisibility(View.VISIBLE);
		}
	}

	protected void updateProgress (int trainType, int progress) {
		ProgressBar progressBar = getProgressBar(trainType);
		// 100 means done, so the bar is hidden and reset instead of left full. For example,
		// updates of 20, 60 and 100 show 20, then 60, then hide the bar.
		if (progress == 100) {
			hideProgress(progressBar);
		} else {
			if (progressBar.getVisibility() != View.VISIBLE) {
				progressBar.setVisibility(View.VISIBLE);
			}
			// Once real progress arrives, the bar switches from spinning to determinate.
			if (progressBar.isIndeterminate()) {
				progressBar.setIndeterminate(false);
			}
			progressBar.setProgress(progress);
		}
	}

	/**
	 * Null-safe, so cancelSearch can run even when a bar is missing.
	 */
	private void hideProgress (ProgressBar progressBar) {
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
			// Resetting to 0 and determinate means a state saved later is restored as idle and
			// hidden by setProgressVisibility.
			progressBar.setIndeterminate(false);
			progressBar.setProgress(0);
		}
	}

	protected void hideProgress (int trainType) {
		ProgressBar progressBar = getProgressBar(trainType);
		hideProgress(progressBar);
	}

	private ProgressBar getProgressBar (int trainType) {
		return trainType == 0 ? suburbanProgress : trainProgress;
	}

	public int getProgress (int trainType) {
		ProgressBar progressBar = getProgressBar(trainType);
		// Returns -1 when the bar is not shown, so callers can tell an idle search from 0 percent.
		return (progressBar.getVisibility() == View.VISIBLE) ? progressBar.getProgress() : -1;
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// These keys match the ones read in initializeProgresses; both bars must exist, which
		// holds once createView has run.
		outState.putInt("ru.dordevia.byTrain.SuburbanBar.Progress", suburbanProgress.getProgress());
		outState.putInt("ru.dordevia.byTrain.TrainBar.Progress", trainProgress.getProgress());
		outState.putBoolean("ru.dordevia.byTrain.SuburbanBar.INDETERMINATE", suburbanProgress.isIndeterminate());
		outState.putBoolean("ru.dordevia.byTrain.TrainBar.INDETERMINATE", trainProgress.isIndeterminate());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void clearMessages () {
		super.clearMessages();
	}

	@Override
	public List<String> getAllMessages () {
		return super.getAllMessages();
	}
}
