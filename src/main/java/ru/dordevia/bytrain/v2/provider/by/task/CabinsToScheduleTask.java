/*
 * Returns the provider to the schedule page. If the stored page is already the schedule, it comes
 * back unchanged. Otherwise form1's hidden fields are posted together with the back button pair.
 * The reply is stored as the schedule with the merged cookies and becomes the result.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.dordevia.bytrain.v2.provider.by.ByProvider;

public class CabinsToScheduleTask extends ByServiceTask<Document> {
	
	@Override
	protected Document getResponse() throws Exception {
		return provider.getDoc();
	}
	
	@Override
	protected Document processResponse(Document document) throws Exception {
		if (provider.getDocName() != ByProvider.DocName.SCHEDULE) {
			Element body = document.body();
			String formName = "viewns_7_48QFVAUK6P5060ISJLKGLD2007_:" + FORM1;
			if (body.getElementById(formName) == null) {
				formName = "viewns_7_48QFVAUK6HA180IQAQVJU80004_:" + FORM1;
			}
			String action = "https://poezd.rw.by" + body.getElementById(formName).attr("action");
			Element elHidePlaces = body.getElementById(formName + ":hidePlaces");
			Element elSessionId = body.getElementById(formName + ":sessionId");
			Element elLanguage1 = body.getElementById(formName + ":language1");
			Element elView = body.getElementById(FACES_VIEW);
			
			resetData();
			putData(elHidePlaces, elSessionId, elLanguage1, elView);
			putData(formName, formName);
			// This name and value pair tells the form to run its back button.
			String back = formName + ":_id159";
			putData(back, "Назад");
			Connection.Response response;
			try {
				response = Jsoup.connect(action)
						.data(getDataRequest())
						.cookies(cookies)
						.timeout(9000)
						.method(Connection.Method.POST)
						.execute();
			} catch (Exception e) {
				// A network failure is rewrapped with the connection error message.
				throw new Exception(getInternetConnectionError(), e);
			}
			cookies.putAll(response.cookies());
			Document doc = response.parse();
			provider.setDoc(doc, ByProvider.DocName.SCHEDULE);
			provider.setCookies(cookies);
			document = doc;
		}
		return document;
	}
}
