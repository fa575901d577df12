/*
 * Searches the suburban schedule site for trains between two corrected station names on one date
 * and turns each result row into a ByTrain. processResponse ignores the document it is given and
 * fetches its own page from a URL built from getServiceParams. It then reads the number, type,
 * route name and times from each row through the static helpers getStationName and getTime.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.CabinType;
import ru.dordevia.bytrain.v2.data.Date;
import ru.dordevia.bytrain.v2.data.SearchRoute;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.data.TrainTime;
import ru.dordevia.bytrain.v2.provider.by.data.ByTrain;

public class SuburbansSearchTask extends AbstractSearchTask {

	@SuppressWarnings("unused")
	private static final String PASS_REMOVE = "[-]?[Пп]ас+(\\.|ажирский|)",
			REFERER_URL = "http://www.rw.by/schedule/suburban/?type=1&";

	/**
	 * The lookahead in DURATION_PATTERN lets a match start only at hours or minutes, so hours
	 * (group 2) and minutes (group 5) are each optional but are never both absent.
	 */
	private final static Pattern TIME_PATTERN = Pattern.compile("[0-9]{2}:[0-9]{2}"),
			DURATION_PATTERN = Pattern.compile("(?=[0-9]+ ч|[0-9]{1,2} мин)(([0-9]+) ч( )?)?(([0-9]{1,2}) мин)?");

	public static final String SUBURBAN = "gor";
	private static final Corrector corrector = new Corrector();

	private String fromName;
	private String toName;
	private Date selectedDate;

	public SuburbansSearchTask(SearchRoute searchRoute, int searchType) {
		super(0, searchType);

		fromName = corrector.correct(searchRoute.getFromStation().getName());
		toName = corrector.correct(searchRoute.getToStation().getName());
		selectedDate = searchRoute.getSelectedDate();
	}

	@Override
	protected Map<String, String> getServiceParams() {
		Map<String, String> params = super.getServiceParams();
		params.put("train_from", fromName);
		params.put("train_to", toName);
		params.put("train_date", selectedDate.toString());
		return params;
	}

	@Override
	protected int getHashExtra() {
		return fromName.hashCode() ^ toName.hashCode() ^ selectedDate.hashCode() ^ cache16Sec();
	}

	@Override
	protected List<Train> processResponse(Document doc) throws Exception {
		// The service parameters are rendered again with their first character dropped, so they
		// follow the fixed query prefix, which already ends in an ampersand.
		String url = "http://www.rw.by/schedule/suburban/?type=1&"
				+ convertParamsToUrl(getServiceParams()).substring(1);
		List<Train> trains = new ArrayList<>();
		try {
			doc = Jsoup.connect(url).timeout(3000).get();
			publishProgress(30);
			final Element elNotFound = doc.select("blockquote").first();
			String unknowStation = getString(R.string.error_suburban_msg);
			// There are three outcomes: with no blockquote and no unknown-station note the rows
			// are parsed; with no blockquote but the note present a not-found error is raised;
			// with a blockquote the result is an empty list.
			if (elNotFound == null && !unknowStation.equals(doc.select("p.tt-note").text())) {
				Elements elTrainNodes = doc.select("table.tt-trip > tbody > tr");
				publishProgress(70);
				for (Element elTr : elTrainNodes) {
					Elements elTds = elTr.select("td");
					Element elTd0 = elTds.get(0);
					String td0SuburbanTitle = elTd0.text();
					// The number is the row title up to its first non-breaking space; if there is
					// none, substring throws and the generic catch hands the page to handleError.
					String number = td0SuburbanTitle.substring(0, td0SuburbanTitle.indexOf("\u00a0"));
					String type;
					Elements elTypes = elTd0.getElementsByTag("i");
					if (elTypes.size() > 0) {
						String src = elTypes.get(0).attr("class");
						// Only an <i> class of gor, compared in lower case, marks type cl; any
						// other class, or no icon at all, gives rle.
						if (SUBURBAN.equals(src.toLowerCase(RUSSIAN_LOCALE))) {
							type = "cl";
						} else {
							type = "rle";
						}
					} else {
						type = "rle";
					}
					Element elA = elTd0.getElementsByTag("a").first();
					String urlRoute = elA.attr("href");
					String route = elA.text().trim();
					String name = route;
					// When the link text has exactly two ends, e.g. "Минск-Пассажирский - Орша",
					// getStationName normalises each end against the boarding or alighting station
					// cell; otherwise the raw link text is the name.
					String[] routeEnds = route.split(" - ");
					if (routeEnds.length == 2) {
						String depRt = routeEnds[0];
						String arrRt = routeEnds[1];
						String depSt = elTds.get(1).getElementsByTag("a").first().text().trim();
						String arrSt = elTds.get(2).getElementsByTag("a").first().text().trim();
						StringBuilder nameBuilder = new StringBuilder();
						nameBuilder.append(getStationName(depRt, depSt, fromName)).append(" - ");
						nameBuilder.append(getStationName(arrRt, arrSt, toName));
						name = nameBuilder.toString();
					}

					String timeDep = getTime(elTds.get(1).text());
					String timeArrDate = "";
					String timeArr = getTime(elTds.get(2).text());
					String timeToGo = getTime(elTds.get(3).text());
					Train train = new ByTrain(type, name, number, selectedDate, new TrainTime(timeDep, timeArr,
							timeArrDate, timeToGo), urlRoute, true, false);
					train.addCabinType(CabinType.EMPTY);
					train.addCabinType(CabinType.RLE);
					trains.add(train);
				}
			} else if (elNotFound == null) {
				throw new SiteErrorsException(getString(R.string.error_not_found));
			} else {
				trains = new ArrayList<>();
			}
		} catch (SiteErrorsException e) {
			sendErrorMessage(e.getMessage());
			throw new Exception(e.getMessage());
		} catch (Exception e) {
			handleError(e, doc);
		}

		return trains;
	}

	/**
	 * Returns the route end with the passenger suffix stripped and in lower case; when the
	 * boarding station differs from it and, once normalised, from the search name, the station is
	 * appended in brackets, e.g. route "Минск-Пассажирский" with station "Институт культуры" gives
	 * "минск(институт культуры)".
	 */
	private static String getStationName(String route, String station, String search) {
		String rt = route.replaceAll(PASS_REMOVE, "").toLowerCase(RUSSIAN_LOCALE);
		if (!route.equals(station)) {
			String st = station.replaceAll(PASS_REMOVE, "").toLowerCase(RUSSIAN_LOCALE);
			if (!search.equals(st)) {
				rt += "(" + st + ")";
			}
		}
		return rt;
	}

	/**
	 * Prefers a clock time hh:mm; otherwise it converts a duration, e.g. "1 ч 5 мин" becomes
	 * "01:05" and "45 мин" becomes "0:45", and text with neither gives an empty string.
	 */
	private static String getTime(String mess) {
		String s;
		Matcher m = TIME_PATTERN.matcher(mess);
		if (m.find()) {
			s = m.group(0);
		} else if ((m = DURATION_PATTERN.matcher(mess)).find()) {
			StringBuilder timeBuilder = new StringBuilder();
			if (m.group(1) != null) {
				if (m.group(2).length() < 2) {
					timeBuilder.append('0');
				}
				timeBuilder.append(m.group(2)).append(':');
			} else {
				timeBuilder.append("0:");
			}
			if (m.group(4) != null) {
				if (m.group(5).length() < 2) {
					timeBuilder.append('0');
				}
				timeBuilder.append(m.group(5));
			} else {
				timeBuilder.append("00");
			}
			s = timeBuilder.toString();
		} else {
			s = "";
		}
		return s;
	}

	@Override
	protected String getSearchError() {
		return getString(R.string.error_suburban_search);
	}

	// Maps station names to the spelling expected by the schedule site
	private final static class Corrector extends HashMap<String, String> {

		private Corrector() {
			super(5);
			put("\u0441\u043e\u043b\u043e\u043d\u043e\u0435", "\u0441\u043e\u043b\u043e\u043d\u043e\u044f");
			put("\u0449\u0435\u0440\u0431\u043e\u0432\u043a\u0430", "\u0448\u0435\u0440\u0431\u043e\u0432\u043a\u0430");
			put("\u0448\u0435\u043f\u0438\u0447\u0438", "\u0449\u0435\u043f\u0438\u0447\u0438");
			put("\u0431\u0435\u0440\u0435\u0437\u0430-\u0433\u043e\u0440\u043e\u0434", "\u0431\u0435\u0440\u0451\u0437\u0430-\u0433\u043e\u0440\u043e\u0434");
			put("\u0431\u0435\u0440\u0435\u0437\u0430-\u043a\u0430\u0440\u0442\u0443\u0437\u0441\u043a\u0430\u044f", "\u0431\u0435\u0440\u0451\u0437\u0430 \u043a\u0430\u0440\u0442\u0443\u0437\u0441\u043a\u0430\u044f");
		}

		/**
		 * Returns the mapped spelling when the exact name is a key, otherwise the name unchanged.
		 */
		public String correct(String value) {
			return containsKey(value) ? get(value) : value;
		}
	}
}
