/*
 * Searches train schedules on a railway web portal by posting a chain of form requests and
 * scraping the returned HTML tables into Train objects. processResponse runs query 0 to fetch the
 * search form, optionally query 1 for trains without seats, then query 2 for trains with seats.
 * Each query posts the fields that dealWithForm gathered from the previous page to the action URL
 * it stored, and carries the JSESSIONID cookie between calls. createTrain builds each row, using
 * buildPrice and getUrlRoute, and uniteTrains merges both lists before they go to the provider.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import android.text.Html;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.CabinType;
import ru.dordevia.bytrain.v2.data.Date;
import ru.dordevia.bytrain.v2.data.SearchRoute;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.data.TrainTime;
import ru.dordevia.bytrain.v2.provider.by.ByProvider;
import ru.dordevia.bytrain.v2.provider.by.data.ByTrain;

public class TrainsSearchTask extends AbstractSearchTask {
	/**
	 * NAME_PATTERN keeps the digits of a train number without leading zeros and drops the
	 * non-space suffix after them. PRICE_PATTERN matches one non-digit plus three digits that
	 * follow a digit and precede a newline, slash or end of text.
	 */
	private static final Pattern NAME_PATTERN = Pattern.compile("0*([0-9]+)[^ ]*"), PRICE_PATTERN = Pattern
			.compile("(?<=[0-9])[^0-9][0-9]{3}(?=(\n|/|$))");

	private String actionUrl = 
			"http://poezd.rw.by/wps/portal/home/rp/schedule/!ut/p/c5/dY7LdoIwAAW_hS9ICEnEZSBaKBSKkUfZcAKtKRYMKo-2X197XHtnObO4oAQ3TnJulRxbfZIdKEBJK2wn24ylATUpWUNfhLt9anHTJgg8g1J1ur6VOX_T31wzxRk_4NHZobEvzs5Vu6o3942nbJRTEpNl-UHmoK5JGlfvpOHThtV04ksmNlac5oHuz-HWb4QMcTQHr11SE3xZTUPdz9GvKwkTRfsydMdJHrQTd-vPizIMkP8_p5X7xDy8CiGMUQYhiohIYCos6Ft3Dx-MQRB5uv8Aw1cNj5gZfxocKIs!/dl3/d3/L2dJQSEvUUt3QS9ZQnZ3LzZfNDhRRlZBVUs2UEZMRDBJU1RDTEZIRTEwMTA!/";
	

	/**
	 * Fields posted by the next query; it starts empty, so query 0 posts no data and only receives
	 * the form.
	 */
	private List<Connection.KeyVal> nextRequest = new ArrayList<Connection.KeyVal>(15);

	private boolean isSavedTrains;

	/**
	 * Lists are recreated on each processResponse call and filled by query: type 1 fills
	 * trainsWithoutSeats, type 2 fills trainsWithSeats, and trainsResult receives the merge.
	 */
	private List<Train> trainsWithSeats, trainsWithoutSeats, trainsResult;
	
	/**
	 * Session cookie taken from the latest response that set it and sent with every later request.
	 */
	private String jSession = null;
	private boolean searchWithoutSeats;

	private static final String JSESSIONID = "JSESSIONID";

	private SearchRoute searchRoute;

	public TrainsSearchTask(SearchRoute searchRoute, boolean searchWithoutSeats, int searchType) {
		super(1, searchType);
		this.searchRoute = searchRoute;
		this.searchWithoutSeats = searchWithoutSeats;
	}

	@Override
	protected int getHashExtra() {
		int result = searchRoute.hashCode();
		// The constant differs by seat mode, so searches that differ only in that flag give
		// different hashes.
		return result ^ (searchWithoutSeats ? 34 : 43) ^ cache16Sec();
	}

	@Override
	protected List<Train> processResponse(Document doc) throws Exception {
		progress = 1;

		trainsResult = new ArrayList<Train>();
		trainsWithSeats = new ArrayList<Train>();
		trainsWithoutSeats = new ArrayList<Train>();
		try {
			// Order matters: every query posts the form state left by the one before it.
			query(0);
			if (searchWithoutSeats) {
				query(1);
			}
			query(2);
		} catch (SiteErrorsException e) {
			sendErrorMessage(e.getMessage());
			throw new Exception(e.getMessage());
		} catch (Exception e) {
			handleError(e, doc);
		}
		provider.setTrainsWithSeats(trainsWithSeats);

		return trainsResult;
	}

	/**
	 * Reported as 1, 34, 67 when trains without seats are searched, otherwise as 1, 51.
	 */
	private int progress;

	/**
	 * 0 - начальный запрос формы, 1 - поезда без мест, 2 - поезда с местами.
	 */
	private void query(int queryType) throws Exception {
		publishProgress(progress);
		progress += searchWithoutSeats ? 33 : 50;
		// поезда без мест не запрашиваем повторно, если они уже сохранены
		if (!(queryType == 1 && isSavedTrains)) {

			Connection connection = Jsoup.connect(actionUrl).timeout(15000)
					.data(nextRequest).method(Connection.Method.POST);

			if (jSession != null) {
				connection.cookie(JSESSIONID, jSession);
			}
			Connection.Response response = connection.execute();
			if (response.hasCookie(JSESSIONID)) {
				jSession = response.cookie(JSESSIONID);
			}
			Document doc;
			doc = response.parse();

			Map<String, String> cookies = new HashMap<String, String>();
			cookies.put(JSESSIONID, jSession);
			// The last form on the page supplies the action URL and fields for the following
			// query.
			Element formNode = doc.getElementsByTag("form").last();
			dealWithForm(formNode, queryType);

			Element siteError = doc.getElementById("viewns_7_48QFVAUK6P5060ISJLKGLD2007_:form1:messages2");
			if (siteError != null) {
				String text = siteError.text();
				// A "no seats" or "no trains" message still stops the search, but first yields an
				// empty result and stores the page for the provider.
				if (getString(R.string.error_no_seats).equals(text) || text.equals(getString(R.string.error_no_trains))) {
					text = getString(R.string.error_not_found);
					setValue(new ArrayList<Train>());
					provider.setDoc(doc, ByProvider.DocName.SCHEDULE);
				}
				throw new SiteErrorsException(getString(R.string.error_train_search_site_message) + " " + text);
			}

			// Rows of query 0 are parsed but kept in neither list; only types 1 and 2 store
			// trains.
			Elements trainNodes = doc.body().select("table.information > tbody > tr");
			for (int i = 0; i < trainNodes.size(); i++) {
				Element trObj = trainNodes.get(i);

				Train train = createTrain(trObj, queryType, i, searchRoute.getSelectedDate());
				train.getTime().getArrHours();
				train.getTime().getArrMinutes();
				train.getTime().getDepHours();
				train.getTime().getDepMinutes();
				if (queryType == 2) {
					trainsWithSeats.add(train);
				} else if (queryType == 1) {
					trainsWithoutSeats.add(train);
				}
			}
			if (queryType == 2) {
				
				// Provider state is updated only after the final query, once both lists are known.
				trainsResult.addAll(uniteTrains(trainsWithoutSeats, trainsWithSeats));
				provider.setDoc(doc, ByProvider.DocName.SCHEDULE);
				provider.setCookies(cookies);

			}
		}
	}

	/**
	 * Returns the with-seats list itself, with every train without seats appended that it does not
	 * already contain by Train.equals; with-seats trains come first.
	 */
	private List<Train> uniteTrains(List<Train> trainsWithoutSeast, List<Train> trainsWithSeats) {
		List<Train> result = trainsWithSeats;
		
		if (trainsWithoutSeast != null && !trainsWithoutSeast.isEmpty()) {
			for (int i = 0; i < trainsWithoutSeast.size(); i++) {
				if (!result.contains(trainsWithoutSeast.get(i)))
					result.add(trainsWithoutSeast.get(i));
			}
		}
		return result;
	}

	/**
	 * Запоминает адрес формы и собирает поля для следующего запроса.
	 * 
	 * @param form
	 * @param currentSearch
	 * @throws MalformedURLException
	 */
	private void dealWithForm(Element form, int currentSearch) throws MalformedURLException {
		String baseUrl = "http://poezd.rw.by/wps/portal/home/rp/schedule/!ut/p/c5/dY7LdoIwAAW_hS9ICEnEZSBaKBSKkUfZcAKtKRYMKo-2X197XHtnObO4oAQ3TnJulRxbfZIdKEBJK2wn24ylATUpWUNfhLt9anHTJgg8g1J1ur6VOX_T31wzxRk_4NHZobEvzs5Vu6o3942nbJRTEpNl-UHmoK5JGlfvpOHThtV04ksmNlac5oHuz-HWb4QMcTQHr11SE3xZTUPdz9GvKwkTRfsydMdJHrQTd-vPizIMkP8_p5X7xDy8CiGMUQYhiohIYCos6Ft3Dx-MQRB5uv8Aw1cNj5gZfxocKIs!/dl3/d3/L2dJQSEvUUt3QS9ZQnZ3LzZfNDhRRlZBVUs2UEZMRDBJU1RDTEZIRTEwMTA!/";
		String otherPart = form.attr("action");
		// The form action may be relative, so it is resolved against the fixed base URL.
		actionUrl = new URL(new URL(baseUrl), otherPart).toString();

		// Takes select elements and inputs whose type does not contain "button"; if none are
		// found, the previous request fields stay in place.
		Elements inputs = form.select("input[type~=^((?!(button)).)*$], select");
		if (inputs.size() == 0) {
			return;
		}
		nextRequest = new ArrayList<Connection.KeyVal>(15);
		for (Element input : inputs) {
			String name = input.attr("name");
			int i = name.lastIndexOf(':');
			// Fields are matched by the part of the name after the last colon, but sent under the
			// full name.
			String n = name.substring(i + 1);
			String newValue;

			if ("textDepStat".equals(n) || "textArrStat".equals(n)) {
				newValue = "МИНСК";
			} else if ("В начало".equals(input.attr("value"))) {
				continue;
			} else if ("textArrStatCode".equals(n)) {
				newValue = searchRoute.getToStation().getCode();
			} else if ("textDepStatCode".equals(n)) {
				newValue = searchRoute.getFromStation().getCode();
			} else if ("dob".equals(n)) {
				newValue = searchRoute.getSelectedDate().toString();
			} else if ("selectType".equals(n)) {

				// Reduces to searchWithoutSeats and not isSavedTrains: then the form built after
				// query 0 asks for type 1 and the one after query 1 for type 2; in any other case
				// type 2 is sent.
				newValue = "" + ((searchWithoutSeats && (!searchWithoutSeats || !isSavedTrains)) ? (currentSearch + 1) : 2);
			} else {
				newValue = input.attr("value");
			}
			nextRequest.add(HttpConnection.KeyVal.create(name, newValue));
		}

		// The form built after query 1 gets an extra field that names the search button as the one
		// clicked.
		if (currentSearch == 1) {
			nextRequest.add(HttpConnection.KeyVal.create("viewns_7_48QFVAUK6P5060ISJLKGLD2007_:change:_idcl",
					"viewns_7_48QFVAUK6P5060ISJLKGLD2007_:change:buttonSearch"));
		}
		return;

	}

	// TD 3 - значок онлайн-регистрации
	// TD 4 - отправление
	// TD 5 - прибытие (с датой при поиске с местами)
	// TD 6 - время в пути
	// TD 7-12 - места
	private static Train createTrain(Element tr, int currentSearch, int indexNumber, Date selectedDate) {
		Elements tds = tr.children();
		// When the row has a type image, the type is the text after the last "id=" in its src up
		// to the next '&' or the end: "x?id=ABC&y" gives "abc". Otherwise "il" is used.
		Element trTypeSeats = tr.getElementById("viewns_7_48QFVAUK6P5060ISJLKGLD2007_:form2:tableEx1:" + indexNumber + ":_id56");

		String type = "il";
		if (trTypeSeats != null) {
			String src = trTypeSeats.attr("src");
			int i = src.lastIndexOf("id=");
			int j = src.indexOf('&', i + 4);
			if (j == -1) {
				j = src.length();
			}
			type = src.substring(i + 3, j).toLowerCase(RUSSIAN_LOCALE);
		}
		Element trainLink = tr.select("td.tdLeft > a.requestLink").first();
		String name = trainLink.select("nobr > span").text().trim().toLowerCase(RUSSIAN_LOCALE);
		String urlRoute = getUrlRoute(trainLink.attr("onclick"));
		Matcher m = NAME_PATTERN.matcher(name);
		if (m.find()) {
			// For "012б поезд" the match "012б" is replaced with "12", giving "12 поезд".
			name = m.replaceFirst(m.group(1));
		}

		String timeDep = tds.get(4).text();
		String timeArr, timeArrDate = "";
		// In the with-seats table the arrival cell holds a date and a time. If it has only one
		// text node, the time is read from the cell's third element, where the cell itself counts
		// first.
		if (currentSearch == 2) {
			List<TextNode> nodes = tds.get(5).textNodes();
			timeArrDate = nodes.get(0).text().trim();
			if (nodes.size() > 1) {
				timeArr = nodes.get(1).text().trim();
			} else {
				timeArr = tds.get(5).getAllElements().get(2).text();
			}
		} else {
			timeArr = tds.get(5).text().trim();
		}
		String timeToGo = tds.get(6).text().trim();
		boolean isOnlineRegistration = tds.get(3).select("table.inlist span.hotspot img[src$=ic_reg.gif]").size() > 0;
		// Trains from every query except type 1 get the flag set to true.
		Train train = new ByTrain(type, name, selectedDate, new TrainTime(timeDep, timeArr, timeArrDate, timeToGo), urlRoute, currentSearch != 1 ? true : false, isOnlineRegistration);

		if (currentSearch == 2)
			for (int i = 0; i < 6; i++) {
				Element classTd = tds.get(i + 7);
				String seatsCount = classTd.select("span:not([class])").text().trim();
				if (seatsCount.isEmpty()) {
					List<TextNode> textNodes = classTd.textNodes();
					if (textNodes.size() > 0) {
						seatsCount = textNodes.get(0).text().trim();
						if (seatsCount.isEmpty()) {
							continue;
						}
					}
				}
				Elements priceTags = classTd.select("span.red");
				String price = buildPrice(priceTags);
				train.addCabinType(new CabinType(CABIN_TYPES.get(i), seatsCount, price));
			}
		return train;
	}

	private static String buildPrice(Elements priceTags) {
		HashSet<String> set = new HashSet<String>(priceTags.size());
		StringBuilder priceBuilder = new StringBuilder();
		for (Element elem : priceTags) {
			for (TextNode priceNode : elem.textNodes()) {
				String rawPrice = priceNode.text();
				if (rawPrice.contains("/")) {
					// Text with slashes is split on newlines and slashes, so each part is stored
					// as its own price.
					StringTokenizer st = new StringTokenizer(rawPrice, "\n/");
					while (st.hasMoreTokens()) {
						// Example: "12 500" becomes "12т".
						set.add(PRICE_PATTERN.matcher(st.nextToken()).replaceAll("т"));
					}
				} else {
					set.add(PRICE_PATTERN.matcher(rawPrice).replaceAll("т"));
				}
			}
		}
			// The HashSet drops duplicate prices, so the output lines follow set order, not page
			// order.
			Iterator<String> iter = set.iterator();
			while (iter.hasNext()) {
				priceBuilder.append(iter.next() + "\n");
			}
		
		return priceBuilder.toString().trim();
	}

	private static String getUrlRoute(String source) {
		String baseUrl = "http://poezd.rw.by/wps/PA_eTicketInquire/faces/jsps/TrainRouteView.jsp?head=";
		// Example: an onclick f("A","B","C") becomes f("A&mtl=B&trName=C"), and the substring
		// between "(" + 2 and ")" - 1 gives A&mtl=B&trName=C without the quotes.
		String urlRoute = Html.fromHtml(source).toString().replace(" ", "%20").replaceFirst("\",\"", "&mtl=").replace("\",\"", "&trName=");

		int indexStart = urlRoute.indexOf("(") + 2, indexEnd = urlRoute.indexOf(")") - 1;
		urlRoute = urlRoute.substring(indexStart, indexEnd);
		return baseUrl + urlRoute + "&language=ru";
	}

	@Override
	protected String getSearchError() {
		return getString(R.string.error_train_search);
	}

}
