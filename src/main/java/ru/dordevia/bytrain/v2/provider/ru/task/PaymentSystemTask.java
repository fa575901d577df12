/*
 * Fetches the payment page for one order and pulls a payment gateway address out of it.
 * getResponse sends the order id with the provider's stored session cookies. It merges the cookies
 * the server returns into that map, copies them into the Android WebView cookie store for the
 * booking host, and hands the map back to the provider. processResponse then cuts the address out
 * of that page's HTML.
 */
package ru.dordevia.bytrain.v2.provider.ru.task;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.data.PaymentSystemResult;
import ru.dordevia.bytrain.v2.provider.Provider;
import ru.dordevia.bytrain.v2.provider.ru.RuProvider;
import ru.dordevia.bytrain.v2.task.AbstractServiceTask;

public class PaymentSystemTask extends AbstractServiceTask<PaymentSystemResult> {

	private static final String ORDER_ID = "ORDER_ID";

	private static final String PAYMENT_SYSTEM_SCRIPT = "https://paygate.transcredit.ru/index.jsp?";

	private static final String PAYMENT_SYSTEM_URL = "https://pass.rzd.ru/ticket/secure/ru?STRUCTURE_ID=735&layer_id=5376&refererLayerId=5375&SESSION_ID=";
	private static final String RZD_URL = "pass.rzd.ru";

	private Provider helper = RuProvider.getInstance();

	private String orderId;

	public PaymentSystemTask(String orderId) {
		this.orderId = orderId;
	}

	@Override
	protected Document getResponse() throws Exception {
		// The provider's own map is extended in place and stored back afterwards, so later
		// requests carry the session cookies returned here.
		Map<String, String> cookies = helper.getCookies();
		resetData();
		putData(ORDER_ID, orderId);
		Connection.Response response = Jsoup.connect(PAYMENT_SYSTEM_URL)
				.timeout(9000).data(getDataRequest()).cookies(cookies)
				.method(Connection.Method.GET).execute();

		// putAll lets a cookie the server just set replace an older value with the same name.
		cookies.putAll(response.cookies());
		saveBankCookies(cookies);
		helper.setCookies(cookies);

		return response.parse();
	}

	private void saveBankCookies(Map<String, String> cookies) {
		// CookieSyncManager.getInstance throws unless createInstance has run first, so this call
		// must come before the sync below.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		for (String key : cookies.keySet()) {
			// Each cookie is written as a "name=value" string for the booking host, so a WebView
			// opened on that host shares the session.
			cookieManager.setCookie(RZD_URL, key + "=" + cookies.get(key));
		}
		CookieSyncManager.getInstance().sync();
	}

	@Override
	protected PaymentSystemResult processResponse(Document response)
			throws Exception {
		String html = response.toString();
		int from = html.indexOf(PAYMENT_SYSTEM_SCRIPT);
		// The address starts at PAYMENT_SYSTEM_SCRIPT and ends at the next single quote. For
		// example, with text "...'" + PAYMENT_SYSTEM_SCRIPT + "a=1'..." the substring is
		// PAYMENT_SYSTEM_SCRIPT + "a=1", without the closing quote.
		int to = html.indexOf('\'', from);
		return new PaymentSystemResult(html.substring(from, to));
	}
}
