/*
 * Searches for trains between the route's two stations on the selected date and turns the JSON
 * answer into Train objects. getResponse sends the query with a cookie map that is fresh for each
 * search. If the first answer carries a SESSION_ID, it polls the same URL with that id and the
 * returned rid until the result is no longer "RID". processResponse raises the first server
 * message as an error, or builds a detail URL for each train and wraps it in a RuTrain. Progress
 * at 1, 50, 75 and 100, the train list and any error go to the SearchListener singleton.
 */
package ru.dordevia.bytrain.v2.provider.ru.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.SearchListener;
import ru.dordevia.bytrain.v2.app.ByTrainApp;
import ru.dordevia.bytrain.v2.data.SearchRoute;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.provider.ru.RuProvider;
import ru.dordevia.bytrain.v2.provider.ru.data.RuTrain;
import ru.dordevia.bytrain.v2.task.AbstractServiceTask;

public class SearchTask extends AbstractServiceTask<List<Train>> {

	private static final String MESSAGES = "msgList";

	private static final String NODE_ID = "node_id";
	private static final String NODE_ID_VALUE = "19";

	private static final String SCHEDULE_URL = "http://pass.rzd.ru/timetable/public/ru?STRUCTURE_ID=735&layer_id=5371";

	private static final String SEARCH_ONLY_TRAINS = "1";
	private static final String SEARCH_TRAINS_AND_SUBURBANS = "3";

	private static final String SELECTED_DATE = "dt0";
	private static final String STATION_FROM = "st0";
	private static final String STATION_FROM_CODE = "code0";
	private static final String STATION_TO = "st1";
	private static final String STATION_TO_CODE = "code1";

	private static final String WITH_SEATS = "checkSeats";
	private static final String WITHOUT_SEATS = "withoutSeats";

	private boolean withoutSeats;

	private SearchRoute searchRoute;

	private String selectedDate;
	private String trainsSearchType;

	public SearchTask(SearchRoute searchRoute, boolean withoutSeats,
			boolean suburban) {
		this.withoutSeats = withoutSeats;
		this.searchRoute = searchRoute;

		selectedDate = searchRoute.getSelectedDate().toString();
		// "3" asks for trains and suburban trains together, "1" for trains only.
		trainsSearchType = suburban ? SEARCH_TRAINS_AND_SUBURBANS
				: SEARCH_ONLY_TRAINS;

	}

	@Override
	protected synchronized Document getResponse() throws Exception {
		// onProgressUpdate passes this to the SearchListener unless the task is cancelled.
		publishProgress(1);
		Map<String, String> cookies = new HashMap<String, String>();
		resetData();
		putData("dir", "0");
		putData("tfl", trainsSearchType);

		// Without seats sends checkSeats=0 plus withoutSeats=y. Otherwise only checkSeats=1 is
		// sent.
		if (withoutSeats) {
			putData(WITH_SEATS, "0");
			putData(WITHOUT_SEATS, "y");

		} else {
			putData(WITH_SEATS, "1");
		}

		putData(STATION_FROM, searchRoute.getFromStation().getName());
		putData(STATION_FROM_CODE, searchRoute.getFromStation().getCode());
		putData(SELECTED_DATE, selectedDate);
		putData(STATION_TO, searchRoute.getToStation().getName());
		putData(STATION_TO_CODE, searchRoute.getToStation().getCode());

		Connection.Response response = Jsoup.connect(SCHEDULE_URL).timeout(15000)
				.data(getDataRequest()).cookies(cookies).method(Connection.Method.GET)
				.execute();
		publishProgress(50);

		Document result = response.parse();
		String resultStr = result.body().text();
		// A plain text check comes before any JSON parsing. A body without SESSION_ID is returned
		// as it is and parsed directly by processResponse.
		if (resultStr.contains("SESSION_ID")) {

			JSONObject resultJSON = new JSONObject(resultStr);
			// These are added to the same parameter set, so every poll resends the original query
			// plus SESSION_ID and rid.
			putData("SESSION_ID", resultJSON.getString("SESSION_ID"));
			putData("rid", resultJSON.getString("rid"));
			// The cookies from the first answer and from every poll build up in one map, so each
			// poll sends all cookies received so far.
			cookies.putAll(response.cookies());
			publishProgress(75);
			startTrackTime();
			// poll until the server stops answering with a pending request id
			do {
				// Each poll first calls waitForResponse with 3000 ms before it repeats the
				// request.
				waitForResponse(3000L);
				response = Jsoup.connect(SCHEDULE_URL).timeout(15000)
						.data(getDataRequest()).cookies(cookies)
						.method(Connection.Method.GET).execute();
				cookies.putAll(response.cookies());

			} while ("RID".equals(new JSONObject(response.parse().body()
					.text()).getString("result")));

			result = response.parse();
		}

		return result;
	}

	@Override
	protected List<Train> processResponse(Document response) throws Exception {

		JSONObject resultJSON = new JSONObject(response.body().text());
		// Only the first entry of the "tp" array is read.
		JSONObject tp = resultJSON.getJSONArray("tp").getJSONObject(0);

		// A non-empty msgList makes the search fail with the first message's text. notifyListener
		// later shows that text to the user.
		if (tp.has(MESSAGES)) {
			JSONArray messages = tp.getJSONArray(MESSAGES);
			if (messages.length() != 0) {
				JSONObject error = messages.getJSONObject(0);
				throw new Exception(error.getString("message"));
			}
		}

		// Both shared prefixes start with "&", as does every fragment from paramsToUrl, so the
		// finished link can be appended to a base URL.
		StringBuilder commonTrainUrl = new StringBuilder(paramsToUrl(
				"src_code", searchRoute.getFromStation().getCode()));
		StringBuilder commonSuburbanUrl = new StringBuilder(paramsToUrl(
				NODE_ID, NODE_ID_VALUE));

		JSONArray list = tp.getJSONArray("list");
		List<Train> trains = new ArrayList<Train>(list.length());
		List<Train> trainsWithSeats = new ArrayList<Train>();

		for (int i = 0; i < list.length(); i++) {
			JSONObject train = list.getJSONObject(i);
			String uid = train.getString("uid");

			String trainUrl;

			// Type 1 gets a suburban link: node_id=19, date, the search's from and to codes, id
			// and day. Every other type gets a train link keyed by the departure station code.
			if (train.getInt("type") == 1) {
				trainUrl = new StringBuilder(commonSuburbanUrl)
						.append(paramsToUrl("date", train.getString("trDate0")))
						.append(paramsToUrl("userSearch_from",
								this.searchRoute.getFromStation().getCode()))
						.append(paramsToUrl("userSearch_to",
								this.searchRoute.getToStation().getCode()))
						.append(paramsToUrl("id", train.getString("train_id")))
						.append(paramsToUrl("day", train.getString("day")))
						.toString();
			} else {
				// train_num is the uid up to its first underscore. For example, uid "123A_77"
				// gives train_num=123A.
				trainUrl = new StringBuilder(commonTrainUrl)
						.append(paramsToUrl("departureDate",
								train.getString("trDate0")))
						.append(paramsToUrl("train_num",
								uid.substring(0, uid.indexOf("_"))))
						.append(paramsToUrl("numtrain",
								train.getString("number")))
						.append(paramsToUrl("firstStation",
								train.getString("route0")))
						.append(paramsToUrl("lastStation",
								train.getString("route1"))).toString();
			}

			Train newTrain = new RuTrain(train, trainUrl);
			trains.add(newTrain);
			if (newTrain.withSeats()) {
				trainsWithSeats.add(newTrain);
			}
		}
		// Only trains whose withSeats() is true are given to the provider. The full list is
		// returned.
		RuProvider.getInstance().setTrainsWithSeats(trainsWithSeats);

		return trains;
	}

	/**
	 * Builds one query fragment. For example, ("id", "42") gives "&id=42".
	 */
	private String paramsToUrl(String key, String val) {
		return "&" + key + "=" + val;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (!isCancelled()) {
			sendProgress(values[0]);
		}
	}

	private void sendProgress(int progress) {
		SearchListener.getInstance().updateSearchProgress(1, progress);
	}

	@Override
	protected void notifyListener() {
		// A null or empty error becomes the generic search error. A message containing one of
		// NETWORK_MESSAGES becomes the connection error. Any other message is passed on as the
		// server's text. sendResult runs after the error branch as well.
		if (!isCancelled()) {
			if (haveFailedWithException()) {
				String errorMsg = getErrorMessage();
				if (errorMsg == null || errorMsg.isEmpty()) {
					errorMsg = getString(R.string.error_search);
				} else if (ByTrainApp.containsOneOf(errorMsg, NETWORK_MESSAGES)) {
					errorMsg = getInternetConnectionError();
				}
				SearchListener.getInstance().searchError(errorMsg);
			}
			sendResult(getValue());
			super.notifyListener();
		}
	}

	private void sendResult(List<Train> trains) {
		if (!isCancelled()) {
			sendProgress(100);
			SearchListener.getInstance().completeSearch(1, trains);
		}
	}

}
