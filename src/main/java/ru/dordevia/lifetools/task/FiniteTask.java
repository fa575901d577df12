package ru.dordevia.lifetools.task;

import android.os.AsyncTask;

/**
 * AsyncTask that remembers whether its result was delivered.
 */
public abstract class FiniteTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * Volatile, because it is read from threads other than the main one.
	 */
	private volatile boolean finished = false;

	public boolean isFinished() {
		return finished;
	}

	@Override
	protected void onPostExecute(Result result) {
		// Never set on cancel. Overrides must call super or isFinished() stays false.
		finished = true;
	}
}
