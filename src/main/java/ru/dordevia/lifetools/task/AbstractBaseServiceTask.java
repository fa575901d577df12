package ru.dordevia.lifetools.task;

import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import java.util.Map;

/**
 * @param <Value> data
 * @param <Response> raw response from api
 */
public abstract class AbstractBaseServiceTask<Value, Response> extends FiniteTask<Void, Integer, Value> {

	protected static final int NO_HASH_EXTRA = 0;

	private String errorMessage;
	Value value;
	private SparseArray<OnTaskCompleteListener<Value>> listeners = new SparseArray<OnTaskCompleteListener<Value>>(1);

	boolean result = false;
	private boolean failedWithException = false;

	public enum Method {
		GET,
		PUT, POST
	}

	private int hashCode = -1;

	protected static String convertParamsToUrl(Map<String, String> params) {
		StringBuilder b = new StringBuilder("?");
		for (Map.Entry<String, String> param : params.entrySet()) {
			b.append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue())).append('&');
		}

		// Drops the trailing '&', or the lone '?' when params are empty, giving "". For example
		// {a=1} becomes "?a=1".
		return b.delete(b.length() - 1, b.length()).toString();
	}

	/**
	 * Return service name.
	 * 
	 * @return Service name.
	 */
	protected abstract String getServiceName();

	/**
	 * Return list of request params.
	 * 
	 * @return Map of request params.
	 */
	protected abstract Map<String, String> getServiceParams();

	/**
	 * @return true if task requires user to be logged in
	 */
	public boolean shouldBeLoggedIn() {
		return true;
	}

	/**
	 * Return service method type.
	 * 
	 * @return Service method GET/PUT/POST etc.
	 */
	protected abstract Method getServiceMethod();

	/**
	 * Do all real work here. Network call!
	 * 
	 * @return Typed response
	 * @throws Exception
	 */
	protected abstract Response getResponse() throws Exception;

	/**
	 * @return Final data we expect to return
	 * @throws Exception
	 */
	protected abstract Value processResponse(Response res) throws Exception;

	@Override
	protected Value doInBackground(Void... args) {
		try {
			Response response = getResponse();
			// Set before processing, so a throw from processResponse reaches handleException,
			// which resets it to false.
			result = true;
			value = processResponse(response);
			// A cancelled task returns null, but the field keeps the processed value.
			if (!isCancelled()) {
				return value;
			}
		} catch (Exception e) {
			handleException(e);
		}
		return null;
	}

	protected void handleException(Exception e) {
		Log.w(getClass().getName(), e);
		errorMessage = e.getMessage();
		result = false;
		failedWithException = true;
	}

	public void setListener(OnTaskCompleteListener<Value> listener) {
		if (listener != null) {
			// Keyed by the listener's class, so a second listener of the same class replaces the
			// first.
			listeners.put(listener.getClass().hashCode(), listener);

			// A listener added after the task has finished gets the result straight away.
			if (isFinished()) {
				notifyListener();
			}
		}
	}

	@Override
	protected void onPostExecute(Value value) {
		super.onPostExecute(value);
		notifyListener();
	}

	protected void notifyListener() {
		if (listeners.size() != 0) {
			if (successfull()) {
				for (int i = 0; i < listeners.size(); i++) {
					OnTaskCompleteListener<Value> listener = listeners.valueAt(i);
					listener.success(value);
				}
			} else {
				for (int i = 0; i < listeners.size(); i++) {
					OnTaskCompleteListener<Value> listener = listeners.valueAt(i);
					listener.error(getErrorMessage());
				}
			}
		}
	}

	/**
	 * Unlike handleException, this leaves failedWithException false, so listeners still get an
	 * error call.
	 */
	protected void fail(String errorMessage) {
		this.errorMessage = errorMessage;
		result = false;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean successfull() {
		return result;
	}

	public boolean haveFailedWithException() {
		return failedWithException;
	}

	public Value getValue() {
		return value;
	}

	protected void setValue(Value value) {
		this.value = value;
	}

	public void stop(){
		// may be overriden in children
	};

	@Override
	public int hashCode() {
		// -1 marks "not computed yet". A real hash of -1 is recomputed on every call.
		if (-1 == hashCode) {
			int hashExtra = getHashExtra();
			// The shift is hashExtra % 10. For example, an extra of 13 gives 13 << 3 = 104.
			hashCode = getServiceName().hashCode()
					^ (hashExtra << (hashExtra % 10));
		}
		return hashCode;

	}

	/**
	 * It is recommended to override this function except case when you
	 * guaranteed that there could be only one instance of task at time.
	 *
	 * @return extra hash available for subtypes
	 */
	protected int getHashExtra() {
		return NO_HASH_EXTRA;
	}

	// time based extra hash subtypes
	public final static int cache4Sec() {
		// 2^12 ms buckets (about 4 s), so tasks created in the same bucket share a hash.
		return (int) (System.currentTimeMillis() >> 12);
	}

	public final static int cache16Sec() {
		return (int) (System.currentTimeMillis() >> 14);
	}

	public final static int cache1Hour() {
		return (int) (System.currentTimeMillis() >> 22);
	}

}
