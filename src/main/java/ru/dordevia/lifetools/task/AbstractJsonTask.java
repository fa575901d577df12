/*
 * Runs a JSON request through a Volley queue created per task from the service's context.
 * doInBackground only enqueues the request via getResponse; the Volley success or error listener
 * later processes the response or failure, notifies registered listeners and stops the queue.
 * onPostExecute notifies only when enqueuing itself threw, so listeners hear each outcome from one
 * place.
 */
package ru.dordevia.lifetools.task;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import ru.dordevia.lifetools.service.BaseBackgroundService;

/**
 *
 * @param <Value>
 *            Data produced from the json response
 * @param <Map>
 *            Json type of the Volley request
 */
public abstract class AbstractJsonTask<Value, Map> extends AbstractBaseServiceTask<Value, Map> {

    private RequestQueue mQueue = null;

    public AbstractJsonTask(BaseBackgroundService service) {
        // Each task owns its own queue; stop() shuts it down after the single request finishes.
        mQueue = Volley.newRequestQueue(service);
    }

	@Override
	protected String getServiceName() {
		// The simple class name feeds hashCode, so tasks of one subclass hash alike unless
		// getHashExtra differs.
		return getClass().getSimpleName();
	}

	@Override
	protected Value doInBackground(Void... args) {
		try {
			// Returns at once; the response is handled asynchronously in the listeners below.
			getResponse();
			if (!isCancelled()) {
				return value;
			}
		} catch (Exception e) {
			handleException(e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Value value) {
        // Success and Volley errors notify from the callbacks, so only an exception here needs
        // notifying.
        if (haveFailedWithException()) {
            super.onPostExecute(value);
            stop();
        }
	}

    @Override
    protected Map getResponse() throws Exception {
        mQueue.add(createRequest(getUrl(), new com.android.volley.Response.Listener<Map>() {
            @Override
            public void onResponse(Map response) {
                result = true;
                try {
                    value = processResponse(response);
                } catch (Exception e) {
                    handleException(e);
                }
                notifyListener();
                stop();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Message preference is cause, then error, then status, e.g. a 404 with no
                // messages gives "HTTP 404".
                if (null != error.getCause() && null != error.getCause().getMessage()) {
                    fail(new String(error.getCause().getMessage()));
                } else if (null != error.getMessage()) {
                    fail(new String(error.getMessage()));
                } else if (null != error.networkResponse) {
                    fail("HTTP " + error.networkResponse.statusCode);
                } else {
                    fail("Unknown error");
                }
                notifyListener();
                stop();
            }
        }));
        return null;
    }

    protected abstract String getUrl();
    protected abstract JsonRequest<Map> createRequest(String url, com.android.volley.Response.Listener<Map> listener, com.android.volley.Response.ErrorListener errorListener);

	protected JSONObject getRequestJson() {
		return new JSONObject(getServiceParams());
	}

    @Override
    public void stop() {
        if (mQueue != null)
            mQueue.stop();
        // Nulling the queue makes repeated stop calls do nothing.
        mQueue = null;
    }
}
