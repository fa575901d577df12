/*
 * Binds the library background service lazily and hands it to requesters. Requests made before the
 * connection are queued, the bind is started once, and onServiceConnected delivers the queue in
 * arrival order; later requests run at once. onDestroy unbinds and drops the service reference.
 */
package ru.dordevia.lifetools.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import ru.dordevia.lifetools.ClassConstantsProvider;
import ru.dordevia.lifetools.service.BaseBackgroundService;

/**
 * Activity that every fragment of the library attaches to: it binds the background service
 * and hands it to the fragments' requesters once it is connected.
 */
public abstract class BaseActivity extends Activity {

	private BaseBackgroundService service;
	private boolean bound = false;
	private final List<BaseBackgroundService.Requester<? extends BaseBackgroundService>> requesters =
			new ArrayList<BaseBackgroundService.Requester<? extends BaseBackgroundService>>();

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((BaseBackgroundService.LocalBinder) binder).getService();
			while (!requesters.isEmpty()) {
				deliver(requesters.remove(0));
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	protected abstract ClassConstantsProvider getClassConstants();

	public void requestService(BaseBackgroundService.Requester<? extends BaseBackgroundService> requester) {
		if (service != null) {
			deliver(requester);
		} else {
			requesters.add(requester);
			// bound keeps the result of bindService, so a bind that returns false is tried again
			// by the next request.
			if (!bound) {
				bound = bindService(getClassConstants().getBackgroundServiceIntent(this), connection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private <S extends BaseBackgroundService> void deliver(BaseBackgroundService.Requester<S> requester) {
		// The cast is unchecked: a requester typed for a subclass receives whatever service the
		// binder returned, so the two must match.
		requester.requestService((S) service);
	}

	@Override
	protected void onDestroy() {
		if (bound) {
			unbindService(connection);
			bound = false;
			service = null;
		}
		super.onDestroy();
	}
}
