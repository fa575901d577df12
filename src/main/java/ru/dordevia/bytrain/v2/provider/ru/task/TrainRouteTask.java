/*
 * Loads the stop list of a long-distance train in two steps and reads it from an XML-like answer.
 * The base getResponse first loads the URL built from the link, and its response serves as the
 * referrer. The train number and departure date are then taken from the link and sent to a second
 * URL. That URL answers with a rid, and the request is repeated until the answer has no rid
 * element. processResponse turns each Stop element into a Route, using a dash for any missing
 * field and for the distance.
 */
package ru.dordevia.bytrain.v2.provider.ru.task;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.app.ByTrainApp;
import ru.dordevia.bytrain.v2.data.Route;
import ru.dordevia.bytrain.v2.task.AbstractRouteTask;

public class TrainRouteTask extends AbstractRouteTask {

	private static final String ROUTE_TRAINS_URL_FIRST = "http://pass.rzd.ru/timetable/public/ru?STRUCTURE_ID=704&layer_id=5370&refererLayerId=5354";
	private static final String ROUTE_TRAINS_URL_SECOND = "http://pass.rzd.ru/timetable/public/ru?STRUCTURE_ID=735&layer_id=5451";

	private static final String ROUTE_COLUMN_NAME = "Station";
	private static final String ROUTE_COLUMN_TIME_DEP = "DepTime";
	private static final String ROUTE_COLUMN_TIME_ARR = "ArvTime";
	private static final String ROUTE_COLUMN_TIME_STAY = "WaitingTime";

	private static final String ROUTE_ROWS = "Stop";

	public TrainRouteTask(String link) {
		super(ROUTE_TRAINS_URL_FIRST + link);
	}

	@Override
	protected synchronized Document getResponse() throws Exception {
		super.getResponse();
		// Example: a link "&numtrain=42&departureDate=x" gives train_num "42" and date "x".
		putData("train_num", getParamsFromUrl(link, "numtrain"));
		putData("date", getParamsFromUrl(link, "departureDate"));
		Connection.Response response = Jsoup.connect(ROUTE_TRAINS_URL_SECOND)
				.timeout(9000).data(getDataRequest())
				.referrer(this.response.url().toString()).method(Connection.Method.GET)
				.execute();
		// The rid is kept in the parameters, so every later request asks for the same pending
		// result.
		putData("rid", response.parse().select("rid").first().text());
		startTrackTime();
		// repeat until the answer no longer contains a pending request id
		do {
			response = Jsoup.connect(ROUTE_TRAINS_URL_SECOND).timeout(9000)
					.data(getDataRequest()).referrer(link).method(Connection.Method.GET)
					.execute();
		} while (!response.parse().select("rid").isEmpty());
		return response.parse();
	}

	@Override
	protected List<Route> processResponse(Document response) throws Exception {

		List<Route> routes = new ArrayList<Route>();

		Elements rows = response.select(ROUTE_ROWS);

		for (Element route : rows) {

			String name = ByTrainApp.correctCaseLettors(route.attr(ROUTE_COLUMN_NAME));

			String timeDep = getField(route, ROUTE_COLUMN_TIME_DEP);
			String timeArr = getField(route, ROUTE_COLUMN_TIME_ARR);
			String timeStay = getField(route, ROUTE_COLUMN_TIME_STAY);

			// A stay that already contains ":" is kept as it is. Anything else is treated as a
			// number of minutes.
			if (!timeStay.contains(":")) {
				timeStay = minutesToTime(timeStay);
			}

			String distance = "\u2014";

			routes.add(new Route(name, timeDep, timeArr, timeStay, distance));
		}

		return routes;
	}

	private String getField(Element route, String field) {
		Element elFild = route.select(field).first();
		// A missing child element gives the em dash.
		return elFild == null ? "\u2014" : elFild.text();
	}

	private String getParamsFromUrl(String url, String key) {
		// The value starts just after the key and the "=" that follows it, and ends before the
		// next "&". If there is no later "&", it runs to the end of the URL.
		int from = url.indexOf(key) + key.length() + 1;
		int to = url.indexOf("&", from);
		if (to == -1) {
			return url.substring(from);
		}
		return url.substring(from, to);
	}

	/**
	 * Example: "135" gives 2 hours and 15 minutes, shown as "2 <hour> 15 <min>". "45" gives "45
	 * <min>" with no hour part. Input that is not a number, such as the dash from getField, is
	 * returned unchanged.
	 */
	private String minutesToTime(String stringMinutes) {
		int minutes;

		try {
			minutes = Integer.valueOf(stringMinutes);
		} catch (NumberFormatException e) {
			return stringMinutes;
		}

		StringBuilder time = new StringBuilder();
		
		int hours = minutes / 60;
		if (hours > 0) {
			time.append(hours).append(" ").append(getString(R.string.hour))
					.append(" ");
		}

		minutes = minutes - hours * 60;
		time.append(minutes).append(" ").append(getString(R.string.min));

		stringMinutes = time.toString();
		
		return stringMinutes;
	}
}
