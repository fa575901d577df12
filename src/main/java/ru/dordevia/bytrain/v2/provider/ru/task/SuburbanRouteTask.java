/*
 * Reads the stop list of a suburban train from an HTML timetable page. The address is the base URL
 * with the caller's link fragment appended, and it is handed to the route task base.
 * processResponse takes the rows of the first matching station table. Each row becomes a Route
 * with a case-corrected station name, arrival and departure times and a distance, and a dash for
 * the stay time.
 */
package ru.dordevia.bytrain.v2.provider.ru.task;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.dordevia.bytrain.v2.app.ByTrainApp;
import ru.dordevia.bytrain.v2.data.Route;
import ru.dordevia.bytrain.v2.task.AbstractRouteTask;

public class SuburbanRouteTask extends AbstractRouteTask {

	private static final String ROUTE_TABLE_CLASS = "table.cargo_stationTable";

	private static final String ROUTE_ROWS_CLASS = "tr.trlist__trlist-row";
	private static final String ROUTE_COLUMNS_CLASS = "td[class=tac]";

	/**
	 * ROUTE_COLUMN_NAME indexes the row's child cells, while the other three index only the td.tac
	 * cells. That is why two of them can both be 0: 0 is arrival, 1 is distance and 2 is
	 * departure.
	 */
	private static final int ROUTE_COLUMN_NAME = 0;
	private static final int ROUTE_COLUMN_TIME_ARR = 0;
	private static final int ROUTE_COLUMN_TIME_TOGO = 1;
	private static final int ROUTE_COLUMN_TIME_DEP = 2;

	private static final String ROUTE_SUBURBANS_URL = "http://pass.rzd.ru/tablo/public/ru?STRUCTURE_ID=735&layer_id=5404&refererLayerId=5354";

	public SuburbanRouteTask(String link) {
		super(ROUTE_SUBURBANS_URL + link);
	}

	@Override
	protected List<Route> processResponse(Document response) throws Exception {

		List<Route> routes = new ArrayList<Route>();

		Elements rows = response.body().select(ROUTE_TABLE_CLASS).first()
				.child(0).select(ROUTE_ROWS_CLASS);

		for (Element route : rows) {

			String name = ByTrainApp.correctCaseLettors(route.child(ROUTE_COLUMN_NAME)
					.text());

			Elements columns = route.select(ROUTE_COLUMNS_CLASS);

			String timeDep = columns.get(ROUTE_COLUMN_TIME_DEP).text();
			String timeArr = columns.get(ROUTE_COLUMN_TIME_ARR).text();
			String distance = columns.get(ROUTE_COLUMN_TIME_TOGO).text();

			// Non-breaking spaces in the distance become ordinary spaces.
			distance = distance.replaceAll("\u00A0", " ");

			String timeStay = "\u2014";

			// A row is skipped only when departure, arrival and distance are all empty.
			if (!(timeDep.isEmpty() && timeArr.isEmpty() && distance.isEmpty())) {
				routes.add(new Route(name, timeDep, timeArr, timeStay, distance));
			}
		}

		return routes;
	}
}
