/*
 * Base for search tasks that send progress, results and errors to the SearchListener singleton,
 * keyed by train type. getResponse only publishes progress 1 and returns null. Results go through
 * notifyListener to sendResult, which sends progress 100 before completing the search. Every send
 * is dropped once the task is cancelled.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import java.util.List;

import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.SearchListener;
import ru.dordevia.bytrain.v2.data.Train;

public abstract class AbstractSearchTask extends ByServiceTask<List<Train>> {
	
	private int trainType = -1;
	private int searchType = -1;
	private int exceptionsCount = 0;

	public AbstractSearchTask(int trainType, int searchType) {
		this.trainType = trainType;
		this.searchType = searchType;
	}
	
	@Override
	protected Document getResponse() throws Exception {
		start();
		return null;
	}

	private void start() {
		publishProgress(1);
	}
	
	@Override
	public int hashCode() {
		// The hash depends only on the class name, so all instances of one subclass hash equally.
		return this.getClass().getName().hashCode();
	}

	@Override
	protected void onProgressUpdate(Integer...values) {
		if (!isCancelled()) sendProgress(values[0]);
	}
	
	protected void sendProgress(int value) {
		// Search type 2 sends no progress at all.
		if (searchType != 2) SearchListener.getInstance().updateSearchProgress(trainType, value);
	}
	
	@Override
	protected void notifyListener() {
		if (!isCancelled()) {
			// Only train type 1 also runs the inherited notifyListener, which can correct
			// navigation on a failed request.
			if (trainType == 1) super.notifyListener();
			sendResult(getValue());
		}
	}
	
	protected void sendResult(List<Train> result) {
		if (!isCancelled()) {
			sendProgress(100);
			SearchListener.getInstance().completeSearch(trainType, result);
		}
	}
	
	protected void sendErrorMessage(String message) {
		if (!isCancelled()) SearchListener.getInstance().searchError(message);
	}
	
	protected List<Train> handleError(final Exception e, final Document doc) throws Exception {
		if (isCancelled()) return null;
		exceptionsCount++;
		List<Train> list = null;
		// For search type 0, the first two failures re-run processResponse on the same document.
		// The third failure raises the error. Any other search type raises on the first failure.
		// The count lives in the instance and is never reset.
		if (searchType != 0 || (searchType == 0 && exceptionsCount >= 3)) {
			String message = getSearchError();
			sendErrorMessage(message);
			throw new Exception(message, e);
		} else list = processResponse(doc);
		return list;
	}
	
	/**
	 * getMessage returns the string given to the constructor.
	 */
	protected class SiteErrorsException extends Exception {
		private String error;
		
		public SiteErrorsException(String error) {
			super(error);
			this.error = error;
		}
		
		@Override
		public String getMessage() {
			return error;
		}
	}
	
	protected abstract String getSearchError();
}
