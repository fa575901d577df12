/*
 * Base for tasks of this provider. They share the provider singleton and its cookie map, which are
 * taken when the task is created.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import java.util.Map;

import ru.dordevia.bytrain.v2.app.ByTrainApp;
import ru.dordevia.bytrain.v2.provider.by.ByProvider;
import ru.dordevia.bytrain.v2.task.AbstractServiceTask;

public abstract class ByServiceTask<T> extends AbstractServiceTask<T> {
	
	protected static final String FORM1 = "form1";
	protected static final String FORM2 = "form2";
	protected static final String CONFIRM = "viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm";
	protected static final String FACES_VIEW = "com.sun.faces.VIEW";
	
	protected ByProvider provider = ByProvider.getInstance();
	protected Map<String, String> cookies = provider.getCookies();
	
	@Override
	protected void notifyListener() {
		String message = getErrorMessage();
		// A failure with no message, or with a message containing one of EXCEPTION_MESSAGES, makes
		// the provider correct its navigation instead of notifying the listener.
		if (!successfull() && (message == null || message.isEmpty() || ByTrainApp.containsOneOf(message, EXCEPTION_MESSAGES) )) {
			provider.correctNavigation();
		} else super.notifyListener();
	}
}
