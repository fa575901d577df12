/*
 * Plain stand-ins for the payment gateways (billing, not rebuilt): ibank.asb.by (Belarusbank) and
 * pay100.paysec.by (bank cards) for poezd.rw.by, paygate.transcredit.ru for pass.rzd.ru. They show the
 * order's payment page and answer that it was not paid; only an order that a test's own call put in
 * `approved` is paid.
 */
package standin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandIn.Request;

public class Banks implements StandIn.Site {

	/** orders whose payment the bank approves: set by a test's own call only */
	public final Set<String> approved = ConcurrentHashMap.newKeySet();

	@Override
	public void handle(Request request) throws Exception {
		String order = request.param("orderId");
		if (request.path.equals("/wls/PaymentInfo")) {
			request.html("<form name=\"goToProcessAction\" method=\"post\" action=\"/wls/goToProcess\">" + hidden("orderId", order)
					+ hidden("amount", request.param("amount")) + "</form>");
		} else if (request.path.equals("/wls/goToProcess")) {
			request.html("<div id=\"lockLoadingBackground\"></div><h3>Оплата заказа № " + order + ": " + request.param("amount") + " руб.</h3>"
					+ "<form name=\"pay\" method=\"post\" action=\"https://ibank.asb.by/wls/pay\">" + hidden("orderId", order)
					+ "<input type=\"submit\" value=\"Оплатить\"/></form>");
		} else if (request.path.equals("/wls/pay")) {
			back(request, "https://poezd.rw.by/wps/PA_eTicketInquire/PaymentTicketResult?status=" + (pay(order) ? 0 : 1) + "&orderId=" + order);
		} else if (request.path.equals("/pay/order.cfm") && request.params.containsKey("Submit_Card_4")) {
			back(request, "https://poezd.rw.by" + RwBy.SCHEDULE + "?page=purchase");
		} else if (request.path.equals("/pay/order.cfm")) {
			request.html("<div id=\"AssistLogo_right\"></div><h3>Оплата заказа № " + order + ": " + request.param("amount") + " руб.</h3>"
					+ "<form name=\"pay\" method=\"post\" action=\"https://pay100.paysec.by/pay/pay.cfm\">" + hidden("ACTIONPARAM_ID_17", order)
					+ "<input type=\"text\" id=\"g1\" name=\"g1\"/><input type=\"text\" id=\"g2\" name=\"g2\"/><input type=\"text\" id=\"g3\" name=\"g3\"/>"
					+ "<input type=\"text\" id=\"g4\" name=\"g4\"/><input type=\"submit\" name=\"Submit_Card_1\" value=\"Оплатить\"/></form>");
		} else if (request.path.equals("/pay/pay.cfm")) {
			// The card fields g1 to g4 are never read. Unlike a real card gateway, no card is
			// checked or charged, and the payment rests on the approved set alone.
			order = request.param("ACTIONPARAM_ID_17");
			pay(order);
			back(request, "https://poezd.rw.by" + RwBy.BUY_TICKET + "?orderId=" + order);
		} else if (request.path.equals("/index.jsp")) {
			request.html("<h3>Оплата заказа № " + request.param("ORDER_ID") + ": " + request.param("AMOUNT") + " руб.</h3>"
					+ "<form name=\"pay\" method=\"post\" action=\"https://paygate.transcredit.ru/mpirun.jsp?action=mpi\">"
					+ hidden("ORDER_ID", request.param("ORDER_ID")) + "<input type=\"submit\" value=\"Оплатить\"/></form>");
		} else if (request.path.equals("/mpirun.jsp")) {
			Timetable.Order paid = ((RzdRu) StandIn.site("pass.rzd.ru")).orders.get(request.param("ORDER_ID"));
			if (paid != null && approved.remove(paid.id)) {
				paid.paid = true;
				request.html("<div class=\"j-order-list\">Заказ № " + paid.id + " оплачен</div>");
			} else {
				request.html("<div class=\"pagebody\"><div class=\"section\"><div>Заказ № " + request.param("ORDER_ID")
						+ "</div><div></div><div><span>Статус:</span><span>Отклонен</span></div></div></div>");
			}
		} else {
			request.send(404, "text/plain", "not found");
		}
	}

	/** The bank tells the railway when it approves the payment. */
	private boolean pay(String order) {
		Timetable.Order paid = ((RwBy) StandIn.site("poezd.rw.by")).orders.get(order);
		if (paid != null && approved.remove(order)) {
			paid.paid = true;
		}
		return paid != null && paid.paid;
	}

	private static void back(Request request, String url) throws Exception {
		request.redirectHeader(url);
		request.send(302, "text/html", "");
	}

	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" id=\"" + name + "\" name=\"" + name + "\" value=\"" + value + "\"/>";
	}
}
