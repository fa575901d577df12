/*
 * Goes from the login page back to the cabins page through three chained POSTs that share one
 * cookie map. The first POST goes to the login URL with the stored cabins action as referrer. The
 * back link is read from a fixed position inside the login form and posted. The cabins link is
 * then read from that response and posted. The final page, the cookies and the action are stored
 * in the provider, with the page marked as the cabins page.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.provider.by.ByProvider;

public class AccountFormToCabinsTask extends ByServiceTask<Document> {
	
	private static final String LOGIN_URL = "https://poezd.rw.by/wps/portal/home/login";
	private static final String LINK_NAME = "viewns_7_48QFVAUK6P5060ISJLKGLD2007_:viewFragmentT:linkSel3";

	@Override
	protected Document getResponse() throws Exception {
		Connection.Response response = getResponse(LOGIN_URL, provider.getCabinsAction());
		// The back link is found by a fixed chain of child positions. A change in the page layout
		// throws here.
		String actionBack = response.parse().select("form#login").first().child(0).child(0).child(8).child(0).select("a").first().attr("href");
		response = getResponse(actionBack);
		String cabinsAction = "https://poezd.rw.by" + response.parse().getElementById(LINK_NAME).attr("href");
		Document document = getResponse(cabinsAction).parse();
		provider.setCookies(cookies);
		provider.setCabinsAction(cabinsAction);
		provider.setDoc(document, ByProvider.DocName.CABINS);
		return document;
	}
	
	private Connection.Response getResponse(String action) throws Exception {
		return getResponse(action, "");
	}

	private Connection.Response getResponse(String action, String referrer) throws Exception {
		Connection.Response response = Jsoup.connect(action)
				.referrer(referrer)
				.timeout(9000)
				.cookies(cookies)
				.method(Connection.Method.POST)
				.execute();
		// Cookies are merged after every request, so each later request sends them.
		cookies.putAll(response.cookies());
		return response;
	}

	@Override
	protected Document processResponse(Document document) throws Exception {
		return document;
	}
}
