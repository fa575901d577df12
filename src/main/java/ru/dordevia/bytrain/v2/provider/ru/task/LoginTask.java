/*
 * Logs in with a username and password and returns the order page that the session can then reach.
 * The credentials are posted to the security check, and an error element on that page becomes the
 * exception text. The cookies from each reply are merged into the map from
 * RuProvider.getCookies(), and the order page is fetched to confirm the login took effect.
 * processResponse passes the page through unchanged.
 */
package ru.dordevia.bytrain.v2.provider.ru.task;

import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.provider.ru.RuProvider;
import ru.dordevia.bytrain.v2.task.AbstractServiceTask;

public class LoginTask extends AbstractServiceTask<Document> {

	private static final String LOGIN = "j_username";
	private static final String PASSWORD = "j_password";
	private static final String ACTION = "action";
	private static final String ACTION_VALUE = "Вход";

	private static final String LOGIN_URL = "https://pass.rzd.ru/ticket/j_security_check";
	private static final String ORDER_URL = "https://pass.rzd.ru/ticket/secure/ru?STRUCTURE_ID=735&layer_id=5374&refererLayerId=5372";

	private static final String ELEMENT_ERROR = "div.greyBlock.clr > b";
	private static final String EXCEPTION_ERROR = "Ошибка: Неверное имя пользователя";

	private String login, password;

	public LoginTask(String login, String password) {
		this.login = login;
		this.password = password;
	}

	@Override
	protected Document getResponse() throws Exception {
		Map<String, String> cookies = RuProvider.getInstance().getCookies();
		Connection.Response response;

		resetData();
		putData(LOGIN, login);
		putData(PASSWORD, password);
		putData(ACTION, ACTION_VALUE);

		response = Jsoup
				.connect(LOGIN_URL)
				.timeout(9000)
				.data(getDataRequest())
				.cookies(cookies).method(Connection.Method.POST)
				.execute();

		Element error = response.parse().select(ELEMENT_ERROR).first();
		if (error != null) {
			String errorStr = error.text();
			if (errorStr.contains(EXCEPTION_ERROR)) {
				// replaceAll reads the phrase as a regex; it holds no metacharacters, so it
				// matches literally.
				errorStr = errorStr.replaceAll(EXCEPTION_ERROR, getString(R.string.wrong_login));
			}
			throw new Exception(errorStr);
		}

		// Merged before the next request so the order page is fetched with the new session
		// cookies.
		cookies.putAll(response.cookies());

		response = Jsoup
				.connect(ORDER_URL)
				.timeout(9000)
				.cookies(cookies)
				.method(Connection.Method.GET)
				.execute();

		// A logon form on the order page means the session is still not authenticated, so the
		// login is reported as failed.
		if (!response.parse().select("form#selfcare_logon_form").isEmpty()) {
			throw new Exception(getString(R.string.error_login));
		}

		cookies.putAll(response.cookies());

		return response.parse();
	}

	@Override
	protected Document processResponse(Document response) throws Exception {
		return response;
	}

}
