/*
 * Stand-in for pass.rzd.ru (the Russian railway's site): answers the app's provider/ru tasks with the JSON
 * and XML they read, first with a request id and the data on the next poll, computed from the stand-in's
 * own timetable and the request's stations, date and options.
 */
package standin;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandIn.Request;
import standin.Timetable.Order;
import standin.Timetable.Run;
import standin.Timetable.Stop;
import standin.Timetable.Wagon;

/**
 * Answers the site's page paths and layer ids from its own in-memory state instead of a live
 * ticketing system: its own timetable, a user map that starts with one fixed account, and maps of
 * sessions, captcha codes, held orders and waiting journey requests. Search and car requests first
 * get a request id, and the data comes on the poll that brings that id back. A journey request
 * stored through the secure path with layer 5375 becomes a seat hold when it is polled with layer
 * 5378.
 */
public class RzdRu implements StandIn.Site {

	static final String NO_TRAINS = "В указанную дату поезда не найдены";
	static final String UNKNOWN_STATION = "Станция не найдена";
	/** the site's short names of the cabin types */
	private static final String[] TYPES = { "Общий", "Сид", "Плац", "Купе", "Мягкий", "Люкс" };

	static final String WRONG_LOGIN = "Ошибка: Неверное имя пользователя или пароль";

	/** request ids waiting for their poll */
	private final Map<String, Boolean> rids = new ConcurrentHashMap<>();
	/** the site's users: login -> password, e-mail -> login */
	private final Map<String, String> users = new ConcurrentHashMap<>(Map.of("passenger", "Secret1"));
	private final Map<String, String> emails = new ConcurrentHashMap<>(Map.of("passenger@example.com", "passenger"));
	/** what the site remembers per JSESSIONID: the logged in user and the captcha code */
	public final Map<String, String> loggedIn = new ConcurrentHashMap<>(), captchas = new ConcurrentHashMap<>();

	/** the orders by their number */
	public final Map<String, Order> orders = new ConcurrentHashMap<>();
	private final java.util.concurrent.atomic.AtomicInteger orderNumbers = new java.util.concurrent.atomic.AtomicInteger(70012300);
	/** the journey requests waiting for their poll, by request id */
	private final Map<String, JSONObject> journeys = new ConcurrentHashMap<>();

	@Override
	public void handle(Request request) throws Exception {
		String session = request.cookies.get("JSESSIONID");
		if (session == null) {
			session = "0000" + UUID.randomUUID().toString().replace("-", "") + ":tt-app02";
			request.setCookie("JSESSIONID", session);
		}
		String layer = request.param("layer_id");
		if (request.path.startsWith("/ticket/j_security_check")) {
			if (request.param("j_password").equals(users.get(request.param("j_username")))) {
				loggedIn.put(session, request.param("j_username"));
				request.html("<p>Вход выполнен</p>");
			} else {
				request.html("<div class=\"greyBlock clr\"><b>" + WRONG_LOGIN + "</b></div>");
			}
		} else if (request.path.startsWith("/ticket/secure") && layer.equals("5375") && loggedIn.containsKey(session)) {
			String rid = newRid();
			journeys.put(rid, new JSONObject(request.param("journeyRequest")));
			request.html("<script>var glbRID = " + rid + ";</script>");
		} else if (layer.equals("5378")) {
			request.send(200, "text/html", order(journeys.remove(request.param("rid"))).toString());
		} else if (layer.equals("5377")) {
			for (Order order : orders.values()) {
				if (saleId(order).equals(request.param("id")) && !order.paid) {
					Timetable.release(order);
					orders.remove(order.id);
				}
			}
			request.html("<p>Заказ аннулирован</p>");
		} else if (layer.equals("5376")) {
			Order order = orders.get(request.param("ORDER_ID"));
			request.html("<script>window.location = 'https://paygate.transcredit.ru/index.jsp?ORDER_ID=" + order.id + "&AMOUNT=" + order.price() + "';</script>");
		} else if (layer.equals("5422")) {
			request.html(coupon(orders.get(request.param("ORDER_ID"))));
		} else if (request.path.startsWith("/ticket/code")) {
			request.send(200, "image/png", Captcha.png(request.param("ORDER_ID")));
		} else if (request.path.startsWith("/ticket/secure")) {
			request.html(loggedIn.containsKey(session) ? "<div class=\"order\">Оформление заказа: " + loggedIn.get(session) + "</div>"
					: "<form id=\"selfcare_logon_form\" action=\"/ticket/j_security_check\"></form>");
		} else if (request.path.startsWith("/selfcare/uniqueLoginSuggester")) {
			request.html(emails.containsKey(request.param("EMAIL")) ? "@" : users.containsKey(request.param("NAME"))
					? request.param("NAME") + "1, " + request.param("NAME") + "2" : "++");
		} else if (request.path.startsWith("/selfcare/captchaImage2")) {
			String code = Captcha.newCode();
			captchas.put(session, code);
			request.send(200, "image/png", Captcha.png(code));
		} else if (request.path.startsWith("/selfcare/register")) {
			if (!request.param("CAPTCHA").equals(captchas.remove(session))) {
				request.html("<div class=\"warningBlock\">Неверно указан код с картинки</div>");
			} else {
				users.put(request.param("NAME"), request.param("userpassword"));
				emails.put(request.param("EMAIL"), request.param("NAME"));
				request.html("<p>Регистрация завершена</p>");
			}
		} else if (request.path.startsWith("/tablo/public")) {
			suburbanRoute(request);
		} else if (layer.equals("5371")) {
			poll(request, () -> search(request));
		} else if (layer.equals("5373")) {
			poll(request, () -> cars(request));
		} else if (layer.equals("5451")) {
			if (request.param("rid").isEmpty()) {
				request.send(200, "text/xml", "<Response><rid>" + newRid() + "</rid></Response>");
			} else {
				request.send(200, "text/xml", route(request));
			}
		} else {
			request.html("<p>pass.rzd.ru</p>");
		}
	}

	private interface Answer {
		JSONObject get() throws Exception;
	}

	/** The first request gets a request id; the data comes on the poll with it. */
	private void poll(Request request, Answer answer) throws Exception {
		String rid = request.param("rid");
		JSONObject json;
		if (rid.isEmpty() || rids.remove(rid) == null) {
			rid = newRid();
			json = new JSONObject().put("result", "RID").put("RID", rid).put("rid", rid).put("SESSION_ID", rid);
		} else {
			json = answer.get().put("result", "OK");
		}
		request.send(200, "text/html", json.toString());
	}

	private String newRid() {
		String rid = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 100000000000L));
		rids.put(rid, true);
		return rid;
	}

	private JSONObject search(Request request) throws Exception {
		JSONObject tp = new JSONObject().put("msgList", new JSONArray()).put("list", new JSONArray());
		JSONObject answer = new JSONObject().put("tp", new JSONArray().put(tp));
		if (Timetable.station(request.param("code0")) == null || Timetable.station(request.param("code1")) == null) {
			tp.getJSONArray("msgList").put(new JSONObject().put("message", UNKNOWN_STATION));
			return answer;
		}
		LocalDate date = LocalDate.parse(request.param("dt0"), Timetable.DATE);
		boolean withSeatsOnly = !"y".equals(request.param("withoutSeats"));
		for (int suburban = 0; suburban < ("3".equals(request.param("tfl")) ? 2 : 1); suburban++) {
			for (Run run : Timetable.find(request.param("code0"), request.param("code1"), date, suburban == 1)) {
				if (suburban == 0 && withSeatsOnly && run.wagonsWithSeats().isEmpty()) {
					continue;
				}
				tp.getJSONArray("list").put(train(run));
			}
		}
		if (tp.getJSONArray("list").length() == 0) {
			tp.getJSONArray("msgList").put(new JSONObject().put("message", NO_TRAINS));
		}
		return answer;
	}

	private static JSONObject train(Run run) throws Exception {
		Stop first = run.train.stops.get(0), last = run.train.stops.get(run.train.stops.size() - 1);
		JSONObject json = new JSONObject().put("type", run.train.suburban ? 1 : 0)
				.put("route0", first.station.name.toUpperCase()).put("route1", last.station.name.toUpperCase())
				.put("trDate0", run.origin.format(Timetable.DATE)).put("trTime0", Timetable.time(first.dep))
				.put("number", run.train.number).put("number2", run.train.number).put("bEntire", true)
				.put("date0", run.depDate().format(Timetable.DATE)).put("time0", run.depTime())
				.put("date1", run.arrDate().format(Timetable.DATE)).put("time1", run.arrTime())
				.put("timeInWay", String.format("%02d:%02d", (run.to.arr - run.from.dep) / 60, (run.to.arr - run.from.dep) % 60))
				.put("elReg", run.train.elReg).put("brand", "").put("uid", run.train.number + "_" + run.origin)
				.put("train_id", run.train.number).put("day", run.origin.getDayOfWeek().getValue());
		JSONArray cars = new JSONArray();
		for (int type = 0; type < TYPES.length && !run.train.suburban; type++) {
			int seats = run.freeSeats(type);
			if (seats > 0) {
				cars.put(new JSONObject().put("type", TYPES[type]).put("tariff", run.prices(type).get(0)).put("freeSeats", seats));
			}
		}
		return json.put("cars", cars);
	}

	private JSONObject cars(Request request) throws Exception {
		Run run = null;
		for (Run candidate : Timetable.find(request.param("code0"), request.param("code1"),
				LocalDate.parse(request.param("dt0"), Timetable.DATE), false)) {
			if (candidate.train.number.equals(request.param("tnum"))) {
				run = candidate;
			}
		}
		JSONObject lst = new JSONObject();
		if (run == null || run.wagonsWithSeats().isEmpty()) {
			lst.put("error", "Мест нет");
		} else {
			JSONArray cars = new JSONArray();
			for (Wagon wagon : run.wagonsWithSeats()) {
				TreeSet<Integer> free = run.freeSeats(wagon);
				int[] counts = new int[4];
				for (int seat : free) {
					counts[wagon.category(seat)]++;
				}
				JSONArray seats = new JSONArray();
				String[] kinds = wagon.type == Timetable.SV ? new String[] { "kupe" } : wagon.categories() == 1 ? new String[] { "undef" } : new String[] { "dn", "up", "ldn", "lup" };
				for (int category = 0; category < wagon.categories(); category++) {
					seats.put(new JSONObject().put("type", kinds[category]).put("free", counts[category]));
				}
				cars.put(new JSONObject().put("cnumber", wagon.number).put("type", TYPES[wagon.type]).put("tariff", wagon.price)
						.put("seats", seats).put("places", places(free)).put("bVip", wagon.type == Timetable.SV)
						.put("letter", "Б").put("clsType", wagon.type == Timetable.SV ? "1Б" : "2Б").put("ctypei", wagon.type)
						.put("carrierId", "1").put("elReg", run.train.elReg).put("conferenceRoomFlag", false).put("deferredPayment", false));
			}
			lst.put("cars", cars);
		}
		return new JSONObject().put("lst", new JSONArray().put(lst));
	}

	/** Holds the seats of the journey request for its passengers (in the range or with the bottom and top seats asked for). */
	private JSONObject order(JSONObject journey) throws Exception {
		JSONObject wanted = journey.getJSONArray("orders").getJSONObject(0);
		int count = journey.getJSONArray("passengers").length();
		Run run = null;
		for (Run candidate : Timetable.find(String.valueOf(wanted.getInt("code0")), String.valueOf(wanted.getInt("code1")),
				LocalDate.parse(wanted.getString("datetime0").split(" ")[0], Timetable.DATE), false)) {
			if (candidate.train.number.equals(wanted.getString("number"))) {
				run = candidate;
			}
		}
		Wagon wagon = null;
		for (Wagon candidate : run == null ? List.<Wagon>of() : run.train.wagons) {
			if (candidate.number.equals(wanted.getString("cnumber"))) {
				wagon = candidate;
			}
		}
		if (wagon == null) {
			return new JSONObject().put("result", "FAIL").put("info", "NO_VACANCIES");
		}
		int from = wanted.optInt("range0", 1), to = wanted.optInt("range1", Integer.MAX_VALUE);
		String updown = wanted.optString("plUpdown", "00");
		int down = updown.charAt(0) - '0', up = updown.charAt(1) - '0';
		List<Integer> seats = Timetable.hold(run, wagon, count, from, to, down, up);
		if (seats == null) {
			return new JSONObject().put("result", "FAIL").put("info", wanted.has("range0") ? "НЕТ МЕСТ В ЗАДАННЫХ ГРАНИЦАХ" : "NOT_ENOUGH_SEATS");
		}
		Order order = new Order(String.valueOf(orderNumbers.incrementAndGet()), run, wagon, List.of(), seats);
		orders.put(order.id, order);
		return new JSONObject().put("result", "OK").put("saleOrderId", saleId(order))
				.put("orders", new JSONArray().put(new JSONObject().put("orderId", order.id)));
	}

	/** the number of the sale that the site gives an order */
	private static String saleId(Order order) {
		return "7" + order.id;
	}

	/** The paid order's boarding coupon with its bar code; an unpaid order has none. */
	private static String coupon(Order order) {
		if (order == null || !order.paid) {
			return "<div class=\"pagebody\"><div class=\"section\"><div>Заказ</div><div></div><div><span>Статус:</span><span>Не оплачен</span></div></div></div>";
		}
		Run run = order.run;
		return "<div><div class=\"order-cont\"><table class=\"topinfo\"><tbody><tr><td class=\"topinfo-ordnum\"><table><tbody><tr><td>Заказ №</td><td>"
				+ order.id + "</td></tr></tbody></table></td></tr></tbody></table>"
				+ "<h2>ПОСАДОЧНЫЙ КУПОН</h2><table><tbody><tr><td class=\"traindata-tdat\">" + run.train.number + " " + run.from.station.name.toUpperCase()
				+ " - " + run.to.station.name.toUpperCase() + "</td><td class=\"traindata-cdat\">" + order.wagon.number + " " + TYPES[order.wagon.type]
				+ "</td><td class=\"traindata-pldat\">" + order.places() + "</td></tr></tbody></table>"
				+ "<div class=\"money\"><table><tbody><tr><td><b><span class=\"tstatus\">" + (run.train.elReg ? "Пройдена электронная регистрация"
						: "Оплачен") + "</span></b></td></tr></tbody></table></div><img src=\"/ticket/code?ORDER_ID=" + order.id + "\"/></div></div>";
	}

	/** free seats as the site writes them: 001-004,007 */
	static String places(TreeSet<Integer> free) {
		StringBuilder text = new StringBuilder();
		Integer start = null, previous = null;
		for (Integer seat : free) {
			if (previous == null || seat != previous + 1) {
				appendRange(text, start, previous);
				start = seat;
			}
			previous = seat;
		}
		appendRange(text, start, previous);
		return text.toString();
	}

	private static void appendRange(StringBuilder text, Integer start, Integer end) {
		if (start != null) {
			text.append(text.length() == 0 ? "" : ",").append(String.format("%03d", start));
			if (!start.equals(end)) {
				text.append("-").append(String.format("%03d", end));
			}
		}
	}

	private String route(Request request) {
		Timetable.Train train = Timetable.train(request.param("train_num"));
		StringBuilder xml = new StringBuilder("<Response><Routes>");
		for (Stop stop : train == null ? List.<Stop>of() : train.stops) {
			xml.append("<Stop Station=\"" + stop.station.name.toUpperCase() + "\">")
					.append(stop.arr < 0 ? "" : "<ArvTime>" + Timetable.time(stop.arr) + "</ArvTime>")
					.append(stop.dep < 0 ? "" : "<DepTime>" + Timetable.time(stop.dep) + "</DepTime>")
					.append(stop.arr < 0 || stop.dep < 0 ? "" : "<WaitingTime>" + (stop.dep - stop.arr) + "</WaitingTime>")
					.append("</Stop>");
		}
		return xml.append("</Routes></Response>").toString();
	}

	private void suburbanRoute(Request request) throws Exception {
		Timetable.Train train = Timetable.train(request.param("id"));
		StringBuilder html = new StringBuilder("<table class=\"cargo_stationTable\"><tbody>");
		for (Stop stop : train.stops) {
			int since = (stop.arr < 0 ? stop.dep : stop.arr) - train.stops.get(0).dep;
			html.append("<tr class=\"trlist__trlist-row\"><td class=\"name\">" + stop.station.name + "</td><td class=\"tac\">"
					+ Timetable.time(stop.arr) + "</td><td class=\"tac\">" + since + "&nbsp;мин</td><td class=\"tac\">"
					+ Timetable.time(stop.dep) + "</td></tr>");
		}
		request.html(html.append("</tbody></table>").toString());
	}
}
