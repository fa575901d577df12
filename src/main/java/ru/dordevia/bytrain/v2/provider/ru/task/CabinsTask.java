/*
 * Fetches the car list with prices for one train from the timetable service and attaches it to the
 * train's cabin types. getResponse posts the search fields and receives a request id. It then
 * re-posts with that id until the server stops answering RID, collecting cookies along the way and
 * storing them on RuProvider. processResponse turns each car into a RuCabin inside its own
 * CabinPrice and sorts the train's cabins.
 */
package ru.dordevia.bytrain.v2.provider.ru.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.Cabin;
import ru.dordevia.bytrain.v2.data.CabinPrice;
import ru.dordevia.bytrain.v2.data.CabinType;
import ru.dordevia.bytrain.v2.data.SearchRoute;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.provider.ru.RuProvider;
import ru.dordevia.bytrain.v2.provider.ru.data.RuCabin;
import ru.dordevia.bytrain.v2.provider.ru.data.RuTrain;
import ru.dordevia.bytrain.v2.task.AbstractServiceTask;

public class CabinsTask extends AbstractServiceTask<List<CabinType>> {
	private static final String CABINS_URL = "https://pass.rzd.ru/timetable/public/ru?STRUCTURE_ID=735&layer_id=5373";
	private SearchRoute searchRoute;
	private RuTrain train;

	public CabinsTask(SearchRoute searchRoute, Train train) {
		this.searchRoute = searchRoute;
		this.train = (RuTrain) train;
	}

	@Override
	protected synchronized Document getResponse() throws Exception {
		// Only trains the provider lists as having seats may be queried. indexOf depends on Train
		// equality.
		if (RuProvider.getInstance().getTrainsWithSeats().indexOf(train) == -1)
			throw new Exception(getString(R.string.error_no_seats));
		resetData();
		putData("dir", "0");
		putData("st0", searchRoute.getFromStation().getName());
		putData("st1", searchRoute.getToStation().getName());
		putData("code0", searchRoute.getFromStation().getCode());
		putData("code1", searchRoute.getToStation().getCode());
		putData("dt0", train.getSelectedDate().toString());
		putData("time0", train.getTime().getDep());
		putData("tnum", train.getNumber());
		putData("dis", "");
		putData("trDate0", new StringBuilder(String.valueOf(train.getTrDate())).append(" ").append(train.getTrTime())
				.toString());
		putData("route0", train.getRouteFrom());
		putData("route1", train.getRouteTo());
		putData("bEntire", "" + train.isEntire());
		putData("tnum0", train.getNumber());
		// Starts empty and collects every cookie the server sets, so each polling request carries
		// the session from the first one.
		Map<String, String> cookies = new HashMap<String, String>();
		Connection.Response response = Jsoup.connect(CABINS_URL).timeout(9000).data(getDataRequest()).cookies(cookies)
				.method(Connection.Method.POST).execute();
		cookies.putAll(response.cookies());
		JSONObject jsonResponse = null;
		String jsonResult = null;
		try {
			jsonResponse = new JSONObject(response.parse().body().text());
			jsonResult = jsonResponse.getString("result");
		} catch (Exception e) {
			// Any unparsable first reply, or one without a result field, becomes a bare Exception
			// with no message.
			throw new Exception();
		}
		if ("FAIL".equals(jsonResult))
			throw new Exception(jsonResponse.getString("error"));
		// Adding rid to the same request data turns the following posts into status polls for this
		// request.
		putData("rid", jsonResponse.getString("RID"));
		startTrackTime();
		// Pauses through waitForResponse(3000L) before each post and keeps polling while the
		// server still reports RID. A reply that is not JSON throws out of the loop.
		do {
			waitForResponse(3000L);
			response = Jsoup.connect(CABINS_URL).timeout(9000).data(getDataRequest()).cookies(cookies)
					.method(Connection.Method.POST).execute();
			cookies.putAll(response.cookies());
			jsonResult = new JSONObject(response.parse().body().text()).getString("result");
		} while ("RID".equals(jsonResult));
		// Stored for later tasks on the same provider; CancelOrderTask reads them through
		// getCookies.
		RuProvider.getInstance().setCookies(cookies);
		// Parses the last polling reply again so processResponse gets it as a Document.
		return response.parse();
	}

	@Override
	protected List<CabinType> processResponse(Document document) throws Exception {
		// Clearing first keeps a repeated run from adding the same prices twice.
		List<CabinType> cabinTypes = train.getCabinTypes();
		for (CabinType cabinType : cabinTypes) {
			cabinType.clearPricesList();
		}
		JSONObject jsonResponse = new JSONObject(document.body().text()).getJSONArray("lst").getJSONObject(0);
		if (jsonResponse.has("error"))
			throw new Exception(jsonResponse.getString("error"));
		JSONArray cabinsJson = jsonResponse.getJSONArray("cars");
		for (int i = 0; i < cabinsJson.length(); i++) {
			RuCabin cabin = new RuCabin(cabinsJson.getJSONObject(i));
			CabinPrice cabinPrice = new CabinPrice(cabin.getPrice(), new ArrayList<Cabin>(Arrays
					.asList(new Cabin[] { cabin })));
			// Looks up by the corrected cabin type. Each car becomes its own price entry, even
			// when two cars share a price.
			CabinType cabinType = train.getCabinTypeByType(cabin.getType());
			cabinType.addCabinPrice(cabinPrice);
		}
		train.sortCabins();
		return cabinTypes;
	}

	@Override
	public boolean haveFailedWithException() {
		return false;
	}

}
