/*
 * Turns a suburban train's stop table into Route objects, one per table row, each holding station,
 * arrival, stay, departure and distance text.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.dordevia.bytrain.v2.app.ByTrainApp;
import ru.dordevia.bytrain.v2.data.Route;
import ru.dordevia.bytrain.v2.task.AbstractRouteTask;

public class SuburbanRouteTask extends AbstractRouteTask {

	public SuburbanRouteTask(String link) {
		super(link);
	}

	@Override
	protected List<Route> processResponse(Document doc) throws Exception {
		List<Route> routes = new ArrayList<>();
		// Every row must hold arrival, sttime, departure and duration cells, because first()
		// returns null for a missing one and the text() call on it then throws.
		Elements result = doc.select("table.tt-thread").select("tbody").select("tr");

		for (Element element : result) {
			String station = element.child(0).text();
			station = ByTrainApp.correctCaseLettors(station);
			String timeArr = element.select("td.arrival").first().text();
			String timeStay = element.select("td.sttime").first().text().trim().replaceAll("\u00a0", " ");
			String timeDep = element.select("td.departure").first().text();
			String distance = element.select("td.duration").first().text().replaceAll("\u00a0", " ");
			// The constructor takes departure before arrival, and the duration column fills the
			// distance field.
			Route route = new Route(station, timeDep, timeArr, timeStay, distance);
			routes.add(route);
		}

		return routes;
	}

}
