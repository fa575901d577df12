/*
 * Redoes the session step that matches the page the provider holds; getResponse does all the work
 * and returns null, so processResponse parses nothing.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.dordevia.bytrain.v2.provider.by.ByProvider;

public class SessionRefreshTask extends ByServiceTask<Void> {

	@Override
	protected Document getResponse() throws Exception {
		if (provider.getDocName() == ByProvider.DocName.REGISTRATION) {
			provider.updateRegForm();
		}
		else if (provider.getDocName() == ByProvider.DocName.LOGIN_FAILED) {
			provider.accountFormToCabins();
		}
		else {
			Document document = provider.getDoc();
			// Only the first selected tab counts, and child(0) throws if that tab has no children.
			Elements elCabins = document.body().select(".tabsl2_ch");
			Element selectedPage = elCabins.first();
			if (selectedPage == null) {
				// No selected tab on the page, refresh the payment system instead
				provider.refreshPaymentSystem();
			} else {
				// Reload the currently selected page
				String url = selectedPage.child(0).attr("href");
				reload(url);
			}
		}
		return null;
	}

	/**
	 * Переподключение: повторно получает страницу по ссылке и сохраняет её и куки в провайдере.
	 */
	private void reload(String url) throws Exception {
		// The href is appended directly to the host and sent as a POST with the current cookies;
		// the response cookies are merged in before the provider gets the map.
		Connection.Response response = Jsoup.connect("https://poezd.rw.by" + url).timeout(9000).cookies(cookies)
				.method(Connection.Method.POST).execute();
		cookies.putAll(response.cookies());
		Document document = response.parse();
		provider.setCookies(cookies);
		// The document name is kept unchanged, so the next refresh takes the same branch.
		provider.setDoc(document, provider.getDocName());
	}

	@Override
	protected Void processResponse(Document response) throws Exception {
		return null;
	}

}
