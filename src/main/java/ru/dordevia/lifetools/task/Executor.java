package ru.dordevia.lifetools.task;

import android.os.AsyncTask;

/**
 * Runs tasks in parallel on the common thread pool.
 */
public final class Executor {

	private Executor() {
	}

	@SafeVarargs
	public static <Params> void execute(AsyncTask<Params, ?, ?> task, Params... params) {
		// Parallel pool; plain execute() would run tasks one after another.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
