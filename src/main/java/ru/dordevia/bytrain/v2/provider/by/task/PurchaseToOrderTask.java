/*
 * Presses two buttons of the confirm form in turn to go from the purchase page back to the order
 * page. Each press posts the hidden form fields plus the button through dealWithForm, and the
 * second button is looked up on the page the first press returned. After a 1.5 second pause the
 * final page and cookies are stored in the provider as ORDER.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.dordevia.bytrain.v2.provider.by.ByProvider;

public class PurchaseToOrderTask extends ByServiceTask<Document>
{
    @Override
    protected Document getResponse() throws Exception
    {
        Document doc = provider.getDoc();
        Element body = doc.body();
        Element buttonBack;
        resetData();

        buttonBack = body.getElementById("viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm:_id172");
        putData(new Element[]{buttonBack});

        Connection.Response response = dealWithForm(body, "viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm", cookies);
        cookies.putAll(response.cookies());
        body = response.parse().body();

        resetData();

        buttonBack = body.select("input[name=viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm:_id175]").first();
        putData(new Element[]{buttonBack});

        response = dealWithForm(body, "viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm", cookies);
        cookies.putAll(response.cookies());
        doc = response.parse();

        try
        {
            Thread.sleep(1500);
        } finally
        {
            provider.setCookies(cookies);
            provider.setDoc(doc, ByProvider.DocName.ORDER);
        }
        return doc;
    }

    private Connection.Response dealWithForm(Element body, String formName, Map<String, String> cookies) throws Exception
    {
        Element elForm = body.getElementById(formName);
        // Only hidden inputs with a value attribute are sent, together with the form's own name as
        // a field.
        Elements hiddenElems = elForm.select("input[type=hidden][value]");
        putData(hiddenElems);
        putData(formName, formName);

        return Jsoup.connect("https://poezd.rw.by" + elForm.attr("action")).data(getDataRequest())
                .timeout(9000).cookies(cookies).method(Connection.Method.POST).execute();
    }

    @Override
    protected Document processResponse(Document document) throws Exception
    {
        return document;
    }
}
