/*
 * Downloads the saved passengers for a login from cloud storage in getResponse and keeps them in a
 * field, which processResponse then returns.
 */
package ru.dordevia.bytrain.v2.task;

import java.util.List;

import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.Passenger;
import ru.dordevia.bytrain.v2.gcs.CloudStorage;

public class PullPassengersTask extends AbstractServiceTask<List<Passenger>> {

	private String login;
	private List<Passenger> res;
	
	public PullPassengersTask(String login) {
		this.login = login;
	}
	
	@Override
	protected Document getResponse() throws Exception {
		CloudStorage storage = CloudStorage.getInstance(context, login);
		res = storage.downloadPassengers();
		return null;
	}

	@Override
	protected List<Passenger> processResponse(Document response) throws Exception {
		return res;
	}
	
	@Override
	protected void handleException(Exception e) {
		// Any failure is reported with the single passengers error text, and the original
		// exception's message is dropped.
		super.handleException(new Exception(getString(R.string.error_passengers)));
	}

}
