/*
 * Uploads the given passenger list to cloud storage inside getResponse. The task yields no value,
 * so processResponse returns null and only success or failure is reported.
 */
package ru.dordevia.bytrain.v2.task;

import java.util.List;

import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.data.Passenger;
import ru.dordevia.bytrain.v2.gcs.CloudStorage;

public class PushPassengerTask extends AbstractServiceTask<Void> {

	private List<Passenger> passengers;
	
	public PushPassengerTask(List<Passenger> passengers) {
		this.passengers = passengers;
	}
	
	@Override
	protected Document getResponse() throws Exception {
		CloudStorage storage = CloudStorage.getInstance(context);
		storage.uploadPassengers(passengers);
		return null;
	}

	@Override
	protected Void processResponse(Document response) throws Exception {
		return null;
	}

}
