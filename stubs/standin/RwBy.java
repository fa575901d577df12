/*
 * Stand-in for poezd.rw.by (the Belarusian railway's ticket portal) and www.rw.by (its suburban timetable):
 * serves the pages that the app's provider/by tasks read, with the same forms, ids and classes, computed
 * from the stand-in's own timetable and the request. Each JSESSIONID keeps its state in one Session.
 */
package standin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandIn.Request;
import standin.Timetable.Run;
import standin.Timetable.Stop;
import standin.Timetable.Wagon;

public class RwBy implements StandIn.Site {

	static final String P = "viewns_7_48QFVAUK6P5060ISJLKGLD2007_";
	static final String SCHEDULE = "/wps/portal/home/rp/schedule";
	static final String NO_TRAINS = "По заданному Вами направлению поездов нет";
	static final String NO_SEATS = "Мест нет";
	static final String UNKNOWN_STATION = "Станция не найдена";

	/** What the site remembers for one JSESSIONID. */
	public static final class Session {
		public final String id = UUID.randomUUID().toString().replace("-", "");
		/** the page the session is on: form, schedule, cabins */
		public String page = "form";
		String from = "", to = "", date = "";
		List<Run> withSeats = new ArrayList<>();
		List<Run> allTrains;
		Run selected;
		String message;
		public int refreshes;
	}

	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	/** a test's own switch: the site answers every request with an error */
	public volatile boolean failing;

	public Session session(String id) {
		return sessions.get(id);
	}

	@Override
	public void handle(Request request) throws Exception {
		if (failing) {
			request.send(503, "text/plain", "unavailable");
		} else if (request.host.equals("www.rw.by")) {
			if (request.path.startsWith("/schedule/suburban/thread")) {
				suburbanRoute(request);
			} else {
				suburban(request);
			}
		} else if (request.path.startsWith("/wps/PA_eTicketInquire/faces/jsps/TrainRouteView.jsp")) {
			route(request);
		} else if (request.path.startsWith(SCHEDULE)) {
			schedule(request, session(request));
		} else {
			request.send(404, "text/plain", "not found");
		}
	}

	Session session(Request request) {
		Session session = sessions.get(request.cookies.getOrDefault("JSESSIONID", ""));
		if (session == null) {
			session = new Session();
			sessions.put(session.id, session);
			request.setCookie("JSESSIONID", session.id);
		}
		return session;
	}

	private void schedule(Request request, Session session) throws Exception {
		String depCode = request.paramEnding(":textDepStatCode");
		String row = request.paramEnding(":selectRow");
		if (depCode != null) {
			search(session, depCode, request.paramEnding(":textArrStatCode"), request.paramEnding(":dob"),
					"1".equals(request.paramEnding(":selectType")));
		} else if (row != null && request.paramEnding(":button2") != null) {
			int index = Integer.parseInt(row);
			session.selected = index < session.withSeats.size() ? session.withSeats.get(index) : null;
			session.page = "cabins";
		} else if ("Назад".equals(request.paramEnding(":_id159")) || "schedule".equals(request.param("page"))) {
			session.page = "schedule";
			session.message = null;
			session.allTrains = null;
		} else if ("current".equals(request.param("page"))) {
			session.refreshes++;
		} else {
			session.page = "form";
		}
		request.html(render(session));
	}

	private void search(Session session, String from, String to, String date, boolean allTrains) {
		session.from = from;
		session.to = to;
		session.date = date;
		session.page = "schedule";
		List<Run> runs = Timetable.find(from, to, LocalDate.parse(date, Timetable.DATE), false);
		session.withSeats = new ArrayList<>();
		for (Run run : runs) {
			if (!run.wagonsWithSeats().isEmpty()) {
				session.withSeats.add(run);
			}
		}
		session.message = runs.isEmpty() ? NO_TRAINS : !allTrains && session.withSeats.isEmpty() ? NO_SEATS : null;
		session.allTrains = allTrains ? runs : null;
	}

	String render(Session session) {
		StringBuilder html = new StringBuilder();
		if (session.page.equals("schedule")) {
			if (session.message != null) {
				html.append("<span id=\"" + P + ":form1:messages2\" class=\"error\">" + session.message + "</span>");
			} else {
				trains(html, session);
			}
		} else if (session.page.equals("cabins")) {
			cabins(html, session);
		}
		form1(html, session);
		return html.toString();
	}

	/** The search form; it is the last form of every page. */
	private static void form1(StringBuilder html, Session session) {
		String f = P + ":form1";
		html.append("<form id=\"" + f + "\" name=\"" + f + "\" method=\"post\" action=\"" + SCHEDULE + "?form1\">")
				.append(input("text", f + ":textDepStat", "")).append(input("hidden", f + ":textDepStatCode", session.from))
				.append(input("text", f + ":textArrStat", "")).append(input("hidden", f + ":textArrStatCode", session.to))
				.append(input("text", f + ":dob", session.date))
				.append("<select name=\"" + f + ":selectType\"><option value=\"1\">Все поезда</option>"
						+ "<option value=\"2\" selected=\"selected\">С наличием мест</option></select>")
				.append(input("hidden", f + ":hidePlaces", "1")).append(input("hidden", f + ":sessionId", session.id))
				.append(input("hidden", f + ":language1", "ru")).append(input("hidden", f, f))
				.append(input("hidden", "com.sun.faces.VIEW", session.id))
				.append(input("submit", f + ":buttonSearch", "Продолжить")).append("</form>");
	}

	private static String input(String type, String name, String value) {
		return "<input type=\"" + type + "\" id=\"" + name + "\" name=\"" + name + "\" value=\"" + value + "\"/>";
	}

	private static void trains(StringBuilder html, Session session) {
		boolean all = session.allTrains != null;
		List<Run> runs = all ? session.allTrains : session.withSeats;
		String f = P + ":form2";
		html.append("<a id=\"" + P + ":viewFragmentT:linkSel2\" href=\"" + SCHEDULE + "?page=schedule\">Выбор поезда</a>")
				.append("<form id=\"" + f + "\" method=\"post\" action=\"" + SCHEDULE + "?form2\">")
				.append(input("hidden", f + ":button2", "Выбрать")).append(input("hidden", f + ":sessionId", session.id))
				.append(input("hidden", "com.sun.faces.VIEW", session.id))
				.append("<table class=\"information\"><tbody>");
		for (int i = 0; i < runs.size(); i++) {
			Run run = runs.get(i);
			String name = run.train.number + " " + run.train.route();
			html.append("<tr><td><input type=\"radio\" class=\"inputRowSelect\" name=\"" + f + ":tableEx1:selectRow\" value=\"" + i + "\"/></td>")
					.append("<td><img id=\"" + f + ":tableEx1:" + i + ":_id56\" src=\"/wps/images/type.gif?id=" + run.train.type.toUpperCase() + "\"/></td>")
					.append("<td class=\"tdLeft\"><a class=\"requestLink\" href=\"#\" onclick='showRoute(\"" + run.train.number + "\",\""
							+ run.origin.format(Timetable.DATE) + "\",\"" + run.train.route() + "\")'><nobr><span>" + name + "</span></nobr></a></td>")
					.append("<td>" + (run.train.elReg ? "<table class=\"inlist\"><tr><td><span class=\"hotspot\"><img src=\"/wps/images/ic_reg.gif\"/></span></td></tr></table>" : "") + "</td>")
					.append("<td>" + run.depTime() + "</td>")
					.append("<td>" + (all ? run.arrTime() : run.arrDate().format(Timetable.DATE) + "<br/>" + run.arrTime()) + "</td>")
					.append("<td>" + run.travel() + "</td>");
			for (int type = 0; type < Timetable.CABIN_TYPES.length && !all; type++) {
				int seats = run.freeSeats(type);
				html.append("<td>");
				if (seats == 0) {
					html.append(" ");
				} else {
					html.append("<span>" + seats + "</span>");
					for (String price : run.prices(type)) {
						html.append("<br/><span class=\"red\">" + price + "</span>");
					}
				}
				html.append("</td>");
			}
			html.append("</tr>");
		}
		html.append("</tbody></table></form>");
	}

	private static void cabins(StringBuilder html, Session session) {
		html.append("<div class=\"tabsl2_ch\"><a href=\"" + SCHEDULE + "?page=current\">Выбор вагона</a></div>")
				.append("<div id=\"" + P + ":div2\">");
		Run run = session.selected;
		List<Wagon> wagons = run == null ? new ArrayList<>() : run.wagonsWithSeats();
		if (wagons.isEmpty()) {
			html.append("<span class=\"warIcon\">" + NO_SEATS + "</span>");
		}
		html.append("</div><div id=\"" + P + ":form1:tableEx1\">");
		int group = 0;
		for (int type = 0; type < Timetable.CABIN_TYPES.length; type++) {
			for (String price : run == null ? new ArrayList<String>() : run.prices(type)) {
				List<Wagon> inGroup = new ArrayList<>();
				for (Wagon wagon : wagons) {
					if (wagon.type == type && wagon.price.equals(price)) {
						inGroup.add(wagon);
					}
				}
				StringBuilder numbers = new StringBuilder(), seats = new StringBuilder(), buttons = new StringBuilder();
				for (int i = 0; i < inGroup.size(); i++) {
					Wagon wagon = inGroup.get(i);
					String link = "/wps/PA_eTicketInquire/faces/jsps/WagonInformationView.jsp?train=" + run.train.number
							+ "&amp;date=" + run.origin + "&amp;car=" + wagon.number;
					numbers.append("<tr><td><a href=\"#\" onclick=\"return showSeats(" + i + ",'" + link + "','" + wagon.number + "')\">"
							+ wagon.number + "</a></td></tr>");
					int[] counts = new int[4];
					for (int seat : run.freeSeats(wagon)) {
						counts[wagon.category(seat)]++;
					}
					seats.append("<tr>");
					for (int category = 0; category < wagon.categories(); category++) {
						seats.append("<td>" + counts[category] + "</td>");
					}
					seats.append("</tr>");
					buttons.append("<tr><td><input type=\"submit\" name=\"" + P + ":form1:tableEx1:" + group + ":tableEx2:" + i
							+ ":buttonBuy\" value=\"Купить\"/></td></tr>");
				}
				html.append("<table class=\"fields\"><tbody><tr>")
						.append("<td><table><tbody><tr><td><div><img src=\"/wps/images/car.gif\"/><span>" + Timetable.CABIN_TYPES[type]
								+ "</span></div><div><span>Стоимость:</span><span>" + price + "</span></div></td></tr></tbody></table></td>")
						.append("<td><table><tbody>" + numbers + "</tbody></table></td>")
						.append("<td><table><tbody>" + seats + "</tbody></table></td>")
						.append("<td></td>")
						.append("<td><table><tbody>" + buttons + "</tbody></table></td>")
						.append("</tr></tbody></table>");
				group++;
			}
		}
		html.append("</div>");
	}

	private void route(Request request) throws Exception {
		Timetable.Train train = Timetable.train(request.param("head"));
		if (train == null) {
			request.html("<p>Маршрут не найден</p>");
			return;
		}
		StringBuilder html = new StringBuilder("<table id=\"view:form1:tableEx1:0:tableEx2\"><tbody>");
		for (Stop stop : train.stops) {
			String stay = stop.arr < 0 || stop.dep < 0 ? "" : (stop.dep - stop.arr) + "&nbsp;мин.";
			html.append("<tr><td>" + stop.station.name.toUpperCase() + "</td><td>" + Timetable.time(stop.arr) + "</td><td>"
					+ Timetable.time(stop.dep) + "</td><td>" + stay + "</td><td>" + stop.km + "</td></tr>");
		}
		request.html(html.append("</tbody></table>").toString());
	}

	private void suburban(Request request) throws Exception {
		Timetable.Station from = Timetable.station(request.param("train_from"));
		Timetable.Station to = Timetable.station(request.param("train_to"));
		if (from == null || to == null) {
			request.html("<p class=\"tt-note\">" + UNKNOWN_STATION + "</p>");
			return;
		}
		String date = request.param("train_date");
		List<Run> runs = Timetable.find(from.code, to.code, LocalDate.parse(date, Timetable.DATE), true);
		if (runs.isEmpty()) {
			request.html("<blockquote>На выбранную дату поездов нет</blockquote>");
			return;
		}
		StringBuilder html = new StringBuilder("<table class=\"tt-trip\"><tbody>");
		for (Run run : runs) {
			html.append("<tr><td>" + run.train.number + "&nbsp;" + (run.train.type.equals("cl") ? "<i class=\"gor\"></i>" : "<i class=\"reg\"></i>")
					+ "<a href=\"http://www.rw.by/schedule/suburban/thread/?train=" + run.train.number + "&amp;date=" + date + "\">"
					+ run.train.route() + "</a></td>")
					.append("<td><a href=\"#\">" + run.from.station.name + "</a> " + run.depTime() + "</td>")
					.append("<td><a href=\"#\">" + run.to.station.name + "</a> " + run.arrTime() + "</td>")
					.append("<td>" + duration(run.to.arr - run.from.dep) + "</td></tr>");
		}
		request.html(html.append("</tbody></table>").toString());
	}

	private static String duration(int minutes) {
		return (minutes >= 60 ? minutes / 60 + " ч " : "") + minutes % 60 + " мин";
	}

	private void suburbanRoute(Request request) throws Exception {
		Timetable.Train train = Timetable.train(request.param("train"));
		StringBuilder html = new StringBuilder("<table class=\"tt-thread\"><tbody>");
		for (Stop stop : train.stops) {
			int start = train.stops.get(0).dep;
			String stay = stop.arr < 0 || stop.dep < 0 ? "" : (stop.dep - stop.arr) + "&nbsp;мин";
			int since = (stop.arr < 0 ? stop.dep : stop.arr) - start;
			html.append("<tr><td>" + stop.station.name + "</td><td class=\"arrival\">" + Timetable.time(stop.arr)
					+ "</td><td class=\"sttime\">" + stay + "</td><td class=\"departure\">" + Timetable.time(stop.dep)
					+ "</td><td class=\"duration\">" + duration(since).replace(' ', '\u00a0') + "</td></tr>");
		}
		request.html(html.append("</tbody></table>").toString());
	}
}
