package ru.dordevia.lifetools.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

import ru.dordevia.lifetools.ClassConstantsProvider;
import ru.dordevia.lifetools.task.AbstractBaseServiceTask;
import ru.dordevia.lifetools.task.Executor;
import ru.dordevia.lifetools.task.OnTaskCompleteListener;

/**
 * Service that runs the application's tasks and keeps their results while they are fresh.
 */
public abstract class BaseBackgroundService extends Service {

	/**
	 * Somebody who needs the service once it is connected.
	 */
	public interface Requester<S extends BaseBackgroundService> {
		void requestService(S service);
	}

	public class LocalBinder extends Binder {
		public BaseBackgroundService getService() {
			return BaseBackgroundService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	/**
	 * Tasks are keyed by hashCode(), so equal hash codes count as the same task. hashCode() must
	 * reflect the task's parameters.
	 */
	private final SparseArray<AbstractBaseServiceTask<?, ?>> tasks = new SparseArray<AbstractBaseServiceTask<?, ?>>();
	private final Set<Class<?>> forceUpdate = new HashSet<Class<?>>();

	protected abstract ClassConstantsProvider getClassConstants();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The next task of this class skips the cache.
	 */
	public void setForceUpdate(Class<?> taskClass) {
		forceUpdate.add(taskClass);
	}

	/**
	 * Runs the task, or hands the listener to the same task that is running or has finished successfully.
	 */
	@SuppressWarnings("unchecked")
	public <T> void executeTask(AbstractBaseServiceTask<T, ?> task, OnTaskCompleteListener<T> listener, boolean skipCache) {
		// The right side is always evaluated, so the one-shot flag is consumed even when skipCache
		// is already true.
		skipCache |= forceUpdate.remove(task.getClass());
		AbstractBaseServiceTask<T, ?> cached = (AbstractBaseServiceTask<T, ?>) tasks.get(task.hashCode());
		// A cached task is reused only while it is running or after it finished successfully.
		// Cancelled, failed or not yet started ones run again.
		if (!skipCache && cached != null && !cached.isCancelled()
				&& (cached.getStatus() == AsyncTask.Status.RUNNING || cached.isFinished() && cached.successfull())) {
			cached.setListener(listener);
			return;
		}
		// Replaces any earlier task with the same hash.
		tasks.put(task.hashCode(), task);
		task.setListener(listener);
		Executor.execute(task);
	}
}
