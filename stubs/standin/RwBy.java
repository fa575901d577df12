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
import standin.Timetable.Order;
import standin.Timetable.Run;
import standin.Timetable.Stop;
import standin.Timetable.Wagon;

public class RwBy implements StandIn.Site {

	/** the portal's namespaces of its schedule views (search, trains, wagons) and order views (rules, passengers, confirmation) */
	static final String SCHEDULE_VIEW = "viewns_7_48QFVAUK6P5060ISJLKGLD2007_";
	static final String ORDER_VIEW = "viewns_7_48QFVAUK6HA180IQAQVJU80004_";
	static final String LOGIN = "/wps/portal/home/login";
	static final String REGISTRATION = "/wps/portal/home/main_registration";
	static final String WRONG_LOGIN = "Неверный логин или пароль";
	static final String SCHEDULE = "/wps/portal/home/rp/schedule";
	static final String BUY_TICKET = "/wps/myportal/home/rp/buyTicket";
	static final String NO_TRAINS = "По заданному Вами направлению поездов нет";
	static final String NO_SEATS = "Мест нет";
	static final String UNKNOWN_STATION = "Станция не найдена";

	/** What the site remembers for one JSESSIONID. */
	public static final class Session {
		public final String id = UUID.randomUUID().toString().replace("-", "");
		/** the page the session is on: form, schedule, cabins, login, back, rules, order, registration */
		public String page = "form";
		String from = "", to = "", date = "";
		List<Run> withSeats = new ArrayList<>();
		List<Run> allTrains;
		Run selected;
		String message;
		public int refreshes;
		/** the logged in user, the wagon being bought, the captcha code */
		public String user, car, captcha;
		/** the number of passengers being ordered and the order that waits for its payment */
		int count;
		public Order order;
	}

	/** the orders by their number */
	public final Map<String, Order> orders = new ConcurrentHashMap<>();
	private final java.util.concurrent.atomic.AtomicInteger orderNumbers = new java.util.concurrent.atomic.AtomicInteger(48000100);

	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	/** the site's users: login -> password */
	private final Map<String, String> users = new ConcurrentHashMap<>(Map.of("passenger", "Secret_1"));
	private final Map<String, String> emails = new ConcurrentHashMap<>(Map.of("passenger@example.com", "passenger"));
	/** each user's saved passengers: surname, name, patronymic, document type, document number */
	private final Map<String, List<String[]>> passengers = new ConcurrentHashMap<>(Map.of("passenger", new ArrayList<>(List.of(
			new String[] { "ИВАНОВ", "ИВАН", "ИВАНОВИЧ", "Паспорт Республики Беларусь", "MP1234567" },
			new String[] { "ПЕТРОВА", "АННА", "СЕРГЕЕВНА", "Паспорт Республики Беларусь", "KH7654321" }))));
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
		} else if (request.path.startsWith(LOGIN)) {
			login(request, session(request));
		} else if (request.path.startsWith(REGISTRATION)) {
			registration(request, session(request));
		} else if (request.path.startsWith("/wps/PA_eTicket/captcha")) {
			Session session = session(request);
			session.captcha = Captcha.newCode();
			request.send(200, "image/png", Captcha.png(session.captcha));
		} else if (request.path.startsWith("/wps/PA_eTicketInquire/faces/jsps/SelectPassenger.jsp")) {
			selectPassenger(request, session(request));
		} else if (request.path.startsWith("/wps/PA_eTicketInquire/faces/jsps/WagonInformationView.jsp")) {
			wagonInformation(request);
		} else if (request.path.startsWith("/wps/PA_eTicketInquire/PaymentTicketResult")) {
			Session session = session(request);
			if (orders.containsKey(request.param("orderId"))) {
				request.redirectHeader("https://poezd.rw.by" + BUY_TICKET + "?orderId=" + request.param("orderId"));
				request.send(302, "text/html", "");
			} else {
				session.page = "purchase";
				request.html(render(session));
			}
		} else if (request.path.startsWith(BUY_TICKET)) {
			request.html(status(orders.get(request.param("orderId"))));
		} else if (request.path.startsWith("/wps/PA_eTicket/IpLoggerServlet")) {
			request.send(200, "text/plain", "127.0.0.1*");
		} else {
			request.send(404, "text/plain", "not found");
		}
	}

	Session session(Request request) {
		// A missing or unknown JSESSIONID gets a new session and cookie. Sessions are never
		// dropped here, whereas a real portal's sessions time out.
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
		} else if (request.paramEnding(":button1") != null) {
			session.car = request.paramEnding(":link");
			session.page = session.user == null ? "login" : "rules";
		} else if (request.paramEnding(":countAdults") != null) {
			session.count = Integer.parseInt(request.paramEnding(":countAdults"));
			session.page = "pass";
		} else if (request.params.containsKey(ORDER_VIEW + ":pass:nextBtn")) {
			request.html(pass(request, session));
			return;
		} else if (request.params.containsKey(ORDER_VIEW + ":confirm:_id131")) {
			session.page = "purchase";
		} else if (request.params.containsKey("paymentSystem")) {
			request.html(paymentSystem(session, request.param("paymentSystem").replaceAll(".*:(\\d+):paymentSystem", "$1")));
			return;
		} else if (request.params.containsKey(ORDER_VIEW + ":confirm:_id172")) {
			session.page = "annul";
		} else if (request.params.containsKey(ORDER_VIEW + ":confirm:_id175")) {
			Timetable.release(session.order);
			orders.remove(session.order.id);
			session.order = null;
			session.page = "order";
		} else if (request.params.containsKey(ORDER_VIEW + ":confirm:_id89")) {
			session.page = request.params.containsKey(ORDER_VIEW + ":confirm:_id92") ? "erip" : "purchase";
		} else if (request.paramEnding(":nextBtn") != null && session.user != null) {
			session.page = "order";
		} else if (request.params.containsKey(ORDER_VIEW + ":backF:_id253")) {
			session.page = "cabins";
		} else if ("back".equals(request.param("page")) || "cabins".equals(request.param("page")) || "purchase".equals(request.param("page"))) {
			session.page = request.param("page");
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
				html.append("<span id=\"" + SCHEDULE_VIEW + ":form1:messages2\" class=\"error\">" + session.message + "</span>");
			} else {
				trains(html, session);
			}
		} else if (session.page.equals("cabins")) {
			cabins(html, session);
		} else if (session.page.equals("login")) {
			return loginPage(session);
		} else if (session.page.equals("back")) {
			return "<a id=\"" + SCHEDULE_VIEW + ":viewFragmentT:linkSel3\" href=\"" + SCHEDULE + "?page=cabins\">Выбор вагона</a>";
		} else if (session.page.equals("rules")) {
			return "<div class=\"login\">" + session.user + "</div><form id=\"" + ORDER_VIEW + ":form1\" method=\"post\" action=\"" + SCHEDULE
					+ "?rules\"><input type=\"checkbox\" id=\"" + ORDER_VIEW + ":form1:conf\" name=\"" + ORDER_VIEW + ":form1:conf\" value=\"true\"/>"
					+ "С правилами ознакомлен" + input("submit", ORDER_VIEW + ":form1:nextBtn", "Далее") + input("hidden", "com.sun.faces.VIEW", session.id)
					+ "</form>";
		} else if (session.page.equals("order")) {
			return order(session);
		} else if (session.page.equals("pass")) {
			return passPage(session, null);
		} else if (session.page.equals("confirm")) {
			return "<form id=\"" + ORDER_VIEW + ":confirm\" method=\"post\" action=\"" + SCHEDULE + "?confirm\">" + details(session.order)
					+ input("hidden", "com.sun.faces.VIEW", session.id) + input("submit", ORDER_VIEW + ":confirm:_id131", "Подтвердить") + "</form>";
		} else if (session.page.equals("purchase")) {
			return purchasePage(session);
		} else if (session.page.equals("annul")) {
			return "<form id=\"" + ORDER_VIEW + ":confirm\" method=\"post\" action=\"" + SCHEDULE + "?annul\">" + input("hidden", ORDER_VIEW + ":confirm", ORDER_VIEW + ":confirm")
					+ input("hidden", "com.sun.faces.VIEW", session.id) + input("submit", ORDER_VIEW + ":confirm:_id175", "Аннулировать заказ") + "</form>";
		} else if (session.page.equals("erip")) {
			String f = ORDER_VIEW + ":confirm";
			return "<form id=\"" + f + "\" method=\"post\" action=\"" + SCHEDULE + "?erip\">" + input("hidden", f + ":_id89", "1")
					+ input("hidden", f + ":language1", "ru") + input("hidden", f + ":orderId", session.order.id) + input("hidden", f + ":sessionId", session.id)
					+ input("hidden", "com.sun.faces.VIEW", session.id) + input("submit", f + ":_id92", "Проверить оплату") + "</form>"
					+ "<span id=\"" + ORDER_VIEW + ":_id58\">Оплата через систему «Расчет» (ЕРИП)</span><div class=\"block_blue\"><span>Номер для оплаты:</span><span>"
					+ session.order.id + "</span></div>" + status(session.order);
		} else if (session.page.equals("registration")) {
			return registrationPage(session, "");
		}
		form1(html, session);
		return html.toString();
	}

	/** The search form; it is the last form of every page. */
	private static void form1(StringBuilder html, Session session) {
		String f = SCHEDULE_VIEW + ":form1";
		html.append("<form id=\"" + f + "\" name=\"" + f + "\" method=\"post\" action=\"" + SCHEDULE + "?form1\">")
				.append(input("text", f + ":textDepStat", "")).append(input("hidden", f + ":textDepStatCode", session.from))
				.append(input("text", f + ":textArrStat", "")).append(input("hidden", f + ":textArrStatCode", session.to))
				.append(input("text", f + ":dob", session.date))
				.append("<select name=\"" + f + ":selectType\"><option value=\"1\">Все поезда</option>"
						+ "<option value=\"2\" selected=\"selected\">С наличием мест</option></select>")
				.append(input("hidden", f + ":hidePlaces", "1")).append(input("hidden", f + ":sessionId", session.id))
				.append(input("hidden", f + ":language1", "ru")).append(input("hidden", f, f))
				.append(input("hidden", f + ":link", "")).append(input("hidden", f + ":Places", ""))
				.append(input("hidden", "com.sun.faces.VIEW", session.id))
				.append(input("submit", f + ":buttonSearch", "Продолжить")).append("</form>");
	}

	private static String input(String type, String name, String value) {
		return "<input type=\"" + type + "\" id=\"" + name + "\" name=\"" + name + "\" value=\"" + value + "\"/>";
	}

	private static void trains(StringBuilder html, Session session) {
		boolean all = session.allTrains != null;
		List<Run> runs = all ? session.allTrains : session.withSeats;
		String f = SCHEDULE_VIEW + ":form2";
		html.append("<a id=\"" + SCHEDULE_VIEW + ":viewFragmentT:linkSel2\" href=\"" + SCHEDULE + "?page=schedule\">Выбор поезда</a>")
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
				if (seats > 0) {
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
				.append("<div id=\"" + SCHEDULE_VIEW + ":div2\">");
		Run run = session.selected;
		List<Wagon> wagons = run == null ? new ArrayList<>() : run.wagonsWithSeats();
		if (wagons.isEmpty()) {
			html.append("<span class=\"warIcon\">" + NO_SEATS + "</span>");
		}
		html.append("</div><div id=\"" + SCHEDULE_VIEW + ":form1:tableEx1\">");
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
					String button = SCHEDULE_VIEW + ":form1:tableEx1:" + group + ":_id149:" + i + ":button1";
					buttons.append("<tr><td><input type=\"submit\" id=\"" + button + "\" name=\"" + button + "\" value=\"Купить\" onclick='return setLink(\""
							+ run.train.number + "|" + run.origin + "|" + wagon.number + "\")'/></td></tr>");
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

	private static String loginPage(Session session) {
		String[] rows = { "Логин<input name=\"login\"/>", "Пароль<input type=\"password\" name=\"password\"/>",
				"<input type=\"checkbox\" name=\"_remeberUser\"/>", "<input type=\"hidden\" id=\"ip\" name=\"ip\" value=\"127.0.0.1\"/>",
				"<input type=\"submit\" name=\"_login\" value=\"Войти в систему\"/>", "<a href=\"" + REGISTRATION + "\">Регистрация</a>", "", "",
				"<a href=\"https://poezd.rw.by" + SCHEDULE + "?page=back\">Назад</a>" };
		StringBuilder html = new StringBuilder("<div class=\"login\">Вход в систему</div>");
		if (session.message != null) {
			html.append("<span class=\"warIcon\">" + session.message + "</span>");
			session.message = null;
		}
		html.append("<form id=\"login\" method=\"post\" action=\"" + LOGIN + "\"><table><tbody>");
		for (String row : rows) {
			html.append("<tr><td>" + row + "</td></tr>");
		}
		return html.append("</tbody></table></form>").toString();
	}

	private void login(Request request, Session session) throws Exception {
		String login = request.params.get("login");
		if (login != null) {
			if (request.param("password").equals(users.get(login))) {
				session.user = login;
				session.page = "rules";
			} else {
				session.message = WRONG_LOGIN;
				session.page = "login";
			}
		} else {
			session.page = "login";
		}
		request.html(render(session));
	}

	/** The order page: the wagon being bought (train|day|wagon), the link to the user's passengers and the way back to the cabins. */
	private static String order(Session session) {
		String pass = ORDER_VIEW + ":pass:";
		String[] car = session.car.split("\\|");
		return "<form id=\"" + ORDER_VIEW + ":form1\" method=\"post\" action=\"" + SCHEDULE + "?order\">"
				+ "<a id=\"" + pass + "tableEx1:0:pp\" href=\"#\" onclick=\"return selectPassenger({userId: '" + session.user
				+ "', sessionId: '" + session.id + "'})\">Выбрать пассажира</a>"
				+ input("text", ORDER_VIEW + ":form1:countAdults", "1") + input("text", ORDER_VIEW + ":form1:countChildren", "0")
				+ input("text", ORDER_VIEW + ":form1:countChildrenNoPlaces", "0") + input("hidden", pass + "head", car[0]) + input("hidden", pass + "placesTag", car[2])
				+ input("hidden", pass + "trainName", car[0]) + input("hidden", pass + "sc", "") + input("hidden", pass + "df", car[1])
				+ input("hidden", "com.sun.faces.VIEW", session.id) + "</form><form id=\"" + ORDER_VIEW + ":backF\" method=\"post\" action=\"" + SCHEDULE
				+ "?back\">" + input("submit", ORDER_VIEW + ":backF:_id253", "Назад") + "</form>";
	}

	private static Wagon wagon(Session session) {
		for (Wagon wagon : session.selected.train.wagons) {
			if (wagon.number.equals(session.car.split("\\|")[2])) {
				return wagon;
			}
		}
		return null;
	}

	/** The passengers' page under the order's form: their names and documents, the bottom and top seats on offer, the rules. */
	private static String passPage(Session session, String error) {
		String f = ORDER_VIEW + ":pass";
		StringBuilder html = new StringBuilder(error == null ? "" : "<table><tr><td>Ошибка:</td><td><span class=\"warIcon\">" + error + "</span></td></tr></table>");
		html.append(order(session)).append("<form id=\"" + f + "\" method=\"post\" action=\"" + SCHEDULE + "?pass\">");
		for (int i = 0; i < session.count; i++) {
			for (String field : new String[] { "lastname", "name", "patronymic", "selectType", "docNum" }) {
				html.append(input("text", f + ":tableEx1:" + i + ":" + field, ""));
			}
		}
		Wagon wagon = wagon(session);
		if (wagon.categories() > 1) {
			int[] free = new int[2];
			for (int seat : session.selected.freeSeats(wagon)) {
				free[wagon.category(seat) % 2]++;
			}
			html.append("<select id=\"" + f + ":downPlaces\" name=\"" + f + ":downPlaces\">");
			for (int n = 1; n <= Math.min(free[0], session.count); n++) {
				html.append("<option>" + n + "</option>");
			}
			html.append("</select><select id=\"" + f + ":upPlaces1\" name=\"" + f + ":upPlaces1\">");
			for (int n = 1; n <= Math.min(free[1], session.count); n++) {
				html.append("<option>" + n + "</option>");
			}
			html.append("</select>");
		}
		return html.append("<input type=\"checkbox\" id=\"" + f + ":conf\" name=\"" + f + ":conf\"/>")
				.append(input("hidden", "com.sun.faces.VIEW", session.id)).append(input("submit", f + ":nextBtn", "Далее")).append("</form>").toString();
	}

	/** Holds the seats for the posted passengers (in the seat range and with the bottom and top seats asked for). */
	private String pass(Request request, Session session) {
		String f = ORDER_VIEW + ":pass";
		String error = "on".equals(request.param(f + ":conf")) ? null : "Необходимо согласиться с правилами";
		List<String> names = new ArrayList<>();
		for (int i = 0; i < session.count; i++) {
			String p = f + ":tableEx1:" + i + ":";
			if (request.param(p + "lastname").isEmpty() || request.param(p + "name").isEmpty() || request.param(p + "docNum").isEmpty()) {
				error = "Не заполнены данные пассажира " + (i + 1);
			}
			names.add(request.param(p + "lastname") + " " + request.param(p + "name"));
		}
		boolean range = "on".equals(request.param(f + ":cbox1"));
		int from = range ? Integer.parseInt(request.param(f + ":fromPlaces")) : 1;
		int to = range ? Integer.parseInt(request.param(f + ":toPlaces")) : Integer.MAX_VALUE;
		int down = "on".equals(request.param(f + ":cbox3")) ? Integer.parseInt(request.param(f + ":downPlaces")) : 0;
		int up = "on".equals(request.param(f + ":cbox5")) ? Integer.parseInt(request.param(f + ":upPlaces1")) : 0;
		Wagon wagon = wagon(session);
		List<Integer> seats = error == null ? Timetable.hold(session.selected, wagon, session.count, from, to, down, up) : null;
		if (error != null || seats == null) {
			return passPage(session, error != null ? error : "Нет свободных мест по заданным условиям");
		}
		session.order = new Order(String.valueOf(orderNumbers.incrementAndGet()), session.selected, wagon, names, seats);
		orders.put(session.order.id, session.order);
		session.page = "confirm";
		return render(session);
	}

	/** The order's details: a row for each of its fields, the number first. */
	private static String details(Order order) {
		Run run = order.run;
		String[][] rows = { { "Номер заказа", order.id }, { "Дата заказа", LocalDate.now().format(Timetable.DATE) },
				{ "Отправление", run.depDate().format(Timetable.DATE) + " " + run.depTime() }, { "Поезд", run.train.number + " " + run.train.route() },
				{ "Станция отправления", run.from.station.name }, { "Станция назначения", run.to.station.name },
				{ "Прибытие", run.arrDate().format(Timetable.DATE) + " " + run.arrTime() }, { "Время в пути", run.travel() },
				{ "Пассажиры", String.join(", ", order.names) }, { "Количество мест", String.valueOf(order.seats.size()) },
				{ "Вагон", order.wagon.number }, { "Тип вагона", Timetable.CABIN_TYPES[order.wagon.type] },
				{ "Стоимость", order.price() },
				{ "Электронная регистрация", run.train.elReg ? "возможна" : "нет" }, { "Места", order.places() } };
		StringBuilder html = new StringBuilder("<table class=\"fields\"><tbody>");
		for (String[] row : rows) {
			html.append("<tr><td>" + row[0] + "</td><td>" + row[1] + "</td></tr>");
		}
		return html.append("</tbody></table>").toString();
	}

	/** The choice of payment system for the order. */
	private static String purchasePage(Session session) {
		String f = ORDER_VIEW + ":confirm";
		StringBuilder html = new StringBuilder("<form id=\"" + f + "\" method=\"post\" action=\"" + SCHEDULE + "?purchase\">");
		for (String hidden : new String[] { "_id173", "regFlagInfo", "allowRegistration", "confirmMess", "ptime", "sessionId", "showConfirmMess2", "confirmMess2" }) {
			html.append(input("hidden", f + ":" + hidden, hidden.equals("sessionId") ? session.id : ""));
		}
		html.append(input("hidden", f, f)).append(input("hidden", "com.sun.faces.VIEW", session.id));
		for (int code = 0; code < 3; code++) {
			html.append("<input type=\"radio\" name=\"paymentSystem\" value=\"" + f + ":form1:" + code + ":paymentSystem\"/>");
		}
		return html.append(input("submit", f + ":_id172", "Назад")).append(details(session.order)).append("</form>").toString();
	}

	/** ERIP gives the number to pay by; a bank or a card leads to the gateway with the order. */
	private String paymentSystem(Session session, String code) {
		if (code.equals("1")) {
			session.page = "erip";
			return render(session);
		}
		session.page = "purchase";
		Order order = session.order;
		return "<form name=\"PaymentInfoForm\" method=\"post\" action=\"" + (code.equals("0") ? "https://ibank.asb.by/wls/PaymentInfo" : "https://pay100.paysec.by/pay/order.cfm")
				+ "\">" + input("hidden", "orderId", order.id) + input("hidden", "amount", order.price()) + "</form>";
	}

	/** The order's payment status, as the site shows it when the payment comes back. */
	static String status(Order order) {
		// An order counts as paid only once Banks has marked it after a test's approval. No money
		// moves, unlike on the real portal.
		if (order.paid) {
			return "<span class=\"green\">Заказ № " + order.id + " оплачен успешно</span>"
					+ (order.run.train.elReg ? "<span class=\"green\">Электронная регистрация выполнена</span>" : "") + details(order);
		}
		return "<span class=\"red\">Заказ № " + order.id + " не был оплачен</span>" + details(order);
	}

	public List<String[]> passengers(String user) {
		return passengers.get(user);
	}

	/** The user's saved passengers; a posted row index removes that passenger. */
	private void selectPassenger(Request request, Session session) throws Exception {
		List<String[]> list = passengers.getOrDefault(request.param("userId").isEmpty() ? String.valueOf(session.user)
				: request.param("userId"), new ArrayList<>());
		String removed = request.param("view:form1:selid1");
		if (!removed.isEmpty() && Integer.parseInt(removed) < list.size()) {
			list.remove(Integer.parseInt(removed));
		}
		StringBuilder html = new StringBuilder("<form id=\"view:form1\" method=\"post\" action=\"/wps/PA_eTicketInquire/faces/jsps/SelectPassenger.jsp?userId="
				+ session.user + "\">" + input("hidden", "view:form1:sessionId", session.id)
				+ "<table id=\"view:form1:passengers\"><tbody>");
		for (int i = 0; i < list.size(); i++) {
			String[] p = list.get(i);
			html.append("<tr><td><span>" + p[0] + "</span></td><td>" + p[1] + "</td><td>" + p[2] + "</td><td>" + p[3] + "</td><td>" + p[4]
					+ "</td><td><input type=\"image\" name=\"view:form1:passengers:" + i + ":btn\"/></td></tr>");
		}
		request.html(html.append("</tbody></table></form>").toString());
	}

	/** The free seats of a wagon: one div per wagon, the seats in the second span of its fourth paragraph; none for a sold-out wagon. */
	private void wagonInformation(Request request) throws Exception {
		Run run = null;
		for (Run candidate : Timetable.find(Timetable.train(request.param("head")).stops.get(0).station.code,
				Timetable.train(request.param("head")).stops.get(Timetable.train(request.param("head")).stops.size() - 1).station.code,
				LocalDate.parse(request.param("dateStr")), false)) {
			if (candidate.train.number.equals(request.param("head"))) {
				run = candidate;
			}
		}
		StringBuilder html = new StringBuilder("<table class=\"dataTableEx\"><tbody><tr>");
		for (Wagon wagon : run.train.wagons) {
			if (wagon.number.equals(request.param("Places")) && !run.freeSeats(wagon).isEmpty()) {
				StringBuilder seats = new StringBuilder();
				for (int seat : run.freeSeats(wagon)) {
					seats.append(seats.length() == 0 ? "" : ",").append(seat);
				}
				html.append("<td><div><span>Вагон " + wagon.number + "</span><p>" + Timetable.CABIN_TYPES[wagon.type] + "</p><p>"
						+ wagon.price + "</p><p>" + run.freeSeats(wagon).size() + "</p><p><span>Места:</span><span>" + seats + "</span></p></div></td>");
			}
		}
		request.html(html.append("</tr></tbody></table>").toString());
	}

	private static String registrationPage(Session session, String errors) {
		return errors + "<form id=\"userReg\" method=\"post\" action=\"" + REGISTRATION + "?action=register\">"
				+ "<input id=\"ip\" name=\"ip\" value=\"\"/><input id=\"currentTime\" name=\"currentTime\" value=\"\"/>"
				+ "<img id=\"captchaImage\" src=\"/wps/PA_eTicket/captcha?time=" + System.currentTimeMillis() + "&amp;s=" + session.id + "\"/></form>";
	}

	private void registration(Request request, Session session) throws Exception {
		session.page = "registration";
		if (!request.params.containsKey("login")) {
			request.html(registrationPage(session, ""));
			return;
		}
		String error = null;
		if (session.captcha == null || !session.captcha.equals(request.param("captcha"))) {
			error = "<span id=\"captcha.errors\">Неверно введён код с картинки</span>";
		} else if (users.containsKey(request.param("login"))) {
			error = "<span id=\"login.errors\">Пользователь с таким логином уже существует</span>";
		} else if (emails.containsKey(request.param("email"))) {
			error = "<span id=\"email.errors\">Этот адрес электронной почты уже зарегистрирован</span>";
		}
		session.captcha = null;
		if (error != null) {
			request.html(registrationPage(session, error));
		} else {
			users.put(request.param("login"), request.param("password"));
			passengers.put(request.param("login"), new ArrayList<>());
			emails.put(request.param("email"), request.param("login"));
			// No letter is sent, though the page says one was, and the new login works at once
			// without any confirmation.
			request.html("<h4>Регистрация прошла успешно. Письмо для подтверждения отправлено на " + request.param("email") + "</h4>");
		}
	}
}
