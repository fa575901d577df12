/*
 * Returns from the order page to the cabins page by posting the backF form with the view-state
 * input and the back button's value. The reply is stored in the provider as CABINS together with
 * the merged cookies, and processResponse returns it unchanged.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.dordevia.bytrain.v2.provider.by.ByProvider;

public class OrderToCabinsTask extends ByServiceTask<Document>{
    @Override
    protected Document getResponse() throws Exception {
        Element body = provider.getDoc().body();
        String linkName = "viewns_7_48QFVAUK6HA180IQAQVJU80004_:backF";
        String action = "https://poezd.rw.by" + body.getElementById(linkName).attr("action");
        Element elView = body.getElementById("com.sun.faces.VIEW");
        resetData();
        putData(new Element[]{elView});
        // The form id is sent as both name and value, and _id253 carries the button label.
        putData(linkName, linkName);
        putData(linkName + ":_id253", "Назад");

        Connection.Response response = Jsoup.connect(action)
				.data(getDataRequest())
				.timeout(9000)
				.cookies(cookies)
				.method(Connection.Method.POST)
				.execute();
	    Document doc = response.parse();
        cookies.putAll(response.cookies());

	    provider.setDoc(doc,ByProvider.DocName.CABINS);
        provider.setCookies(cookies);
        return doc;
    }

    @Override
    protected Document processResponse(Document document) throws Exception {
        return document;
    }
}
