/*
 * Turns a train's stop table, found by its element id, into Route objects, one per row of the
 * table's first tbody.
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

public class TrainRouteTask extends AbstractRouteTask {

	public TrainRouteTask(String link) {
		super(link);
	}

	@Override
	protected List<Route> processResponse(Document doc) throws Exception {
		List<Route> routes = new ArrayList<>();
		// Each row's cells are read by position (station, arrival, departure, stay, distance), so
		// a row with fewer than five cells makes get throw.
		Elements trs = doc.getElementById("view:form1:tableEx1:0:tableEx2").select("tbody").first().children();
		for (Element tr : trs) {
			Elements tds = tr.children();
			String station = tds.get(0).text();
			station = ByTrainApp.correctCaseLettors(station);
			String timeArr = tds.get(1).text();
			String timeDep = tds.get(2).text();
			// Dots and non-breaking spaces are cleaned from the stay, so a stay of "5 мин." comes
			// out as "5 мин" with an ordinary space.
			String timeStay = tds.get(3).text().replaceAll("\\.", "").replaceAll("\u00a0", " ");
			String distance = tds.get(4).text();
			Route route = new Route(station, timeDep, timeArr, timeStay, distance);
			routes.add(route);
		}

		return routes;
	}
}
