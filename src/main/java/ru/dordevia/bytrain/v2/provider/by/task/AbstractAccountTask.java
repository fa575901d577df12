/*
 * Base for tasks that start from the page the provider has stored and submit its form to reach the
 * account page. getResponse and processResponse only pass that stored document through.
 * getLoginDocument finds the form under one of two id prefixes. It then POSTs the chosen cabin's
 * button and seats link with the shared cookies and the stored referrer. Afterwards it saves the
 * merged cookies, and it saves the action as the next referrer. Subclasses should set cabin before
 * calling it.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.dordevia.bytrain.v2.data.Cabin;
import ru.dordevia.bytrain.v2.provider.by.data.ByCabin;

public abstract class AbstractAccountTask extends ByServiceTask<Document> {
	
	protected Cabin cabin;
	
	@Override
	protected Document getResponse() throws Exception {
		return provider.getDoc();
	}
	
	@Override
	protected Document processResponse(Document loginDoc) throws Exception {
		return loginDoc;
	}
	
	protected Document getLoginDocument() throws Exception {
		Document document = provider.getDoc();
		Element body = document.body();
		
		String formName = "viewns_7_48QFVAUK6P5060ISJLKGLD2007_:form1";
		Element elForm = body.getElementById(formName);
		if (elForm == null) {
			formName = "viewns_7_48QFVAUK6HA180IQAQVJU80004_:form1";
			elForm = body.getElementById(formName);
		}
		// The form action is a path, so the host is prefixed to it.
		String action = "https://poezd.rw.by" + elForm.attr("action");
		
		byte[] indexNumbers;
		if (cabin != null)
			indexNumbers = ((ByCabin) cabin).getIndex();
		else indexNumbers = new byte[2];
		Element elButton1 = body.getElementById(formName + ":tableEx1:" + indexNumbers[0] + ":_id149:" + indexNumbers[1] + ":button1");
		
		Element elLink = body.getElementById(formName + ":link");
		Element elPlaces = body.getElementById(formName + ":Places");
		Element elHidePlaces = body.getElementById(formName + ":hidePlaces");
		Element elSessionId = body.getElementById(formName + ":sessionId");
		Element elLanguage1 = body.getElementById(formName + ":language1");
		Element elView = body.getElementById(FACES_VIEW);
		
		resetData();
		// The seats link goes out under the Places field's name. It is empty when no cabin is set.
		putData(elPlaces.attr("name"), cabin != null ? cabin.getSeatsLink() : "");
		putData(elButton1, elHidePlaces, elSessionId, elLanguage1, elView);
		putData(elLink.attr("name"), getButtonLink(elButton1));
		putData(formName, formName);
		
		Connection.Response response = Jsoup.connect(action)
				.referrer(provider.getReferrer())
				.timeout(9000)
				.data(getDataRequest())
				.cookies(cookies)
				.method(Connection.Method.POST)
				.execute();

		Document loginDoc = response.parse();
		// Cookies are merged before they are handed to the provider, so the next task's requests
		// carry this session.
		cookies.putAll(response.cookies());
		provider.setCookies(cookies);
		provider.setReferrer(action);
		
		return loginDoc;
	}
	
	/**
	 * Returns the text between the first two double quotes of onclick. For example, f("abc") gives
	 * abc.
	 */
	protected String getButtonLink(Element elButton1) {
		String link = elButton1.attr("onclick");
		int start = link.indexOf("\"") + 1;
		int end = link.indexOf("\"", start);
		return link.substring(start, end);
	}
}
