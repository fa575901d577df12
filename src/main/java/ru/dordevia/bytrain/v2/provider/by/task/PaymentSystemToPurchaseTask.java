/*
 * Leaves the payment page the provider holds and goes back to the purchase page. The page kind is
 * found by a marker element, checked in a fixed order, and each kind gets its own target and
 * fields. The returned page and cookies are stored in the provider as PURCHASE, and the task
 * yields no value.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.dordevia.bytrain.v2.provider.by.ByProvider;

public class PaymentSystemToPurchaseTask extends ByServiceTask<Void>
{

    @Override
    protected Document getResponse() throws Exception
    {
        Document document = provider.getDoc();
        Element documentBody = document.body();
        resetData();
        String action = "";
        // When a page carries several markers, the first matching branch wins.
        if (isErip(documentBody))
        {
            putData("viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm", documentBody, "_id89", "language1", "orderId", "sessionId");
            putData("viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm", "viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm");
            putData(documentBody, "com.sun.faces.VIEW");
            action = "https://poezd.rw.by" + documentBody.getElementsByAttribute("action").get(0).attr("action");
        }
        else if (isCardPaymentSystem(documentBody))
        {
            action = provider.getPaymentUrl();
            // The card page form is replayed from its own fields plus a decline button press, sent
            // to the gateway URL saved by PaymentSystemTask.
            putData(documentBody, "ACTIONPARAM_ID_17", "g1", "g2", "g3", "g4", "ACTIONPARAM_ID_22", "ACTIONPARAM_ID_23", "ACTIONPARAM_ID_16", "ACTIONPARAM_ID_18", "ACTIONPARAM_ID_110");
            putData("oneclickdecline", "0");
            putData("Submit_Card_4", "Отказ от платежа");

        } else if(isBelarusbank(documentBody)) {
            // This branch sends no fields, as resetData has already cleared them.
            action = "https://poezd.rw.by" + "/wps/PA_eTicketInquire/PaymentTicketResult?status=1";
        }

        // If no marker matched, action is still empty and Jsoup rejects it with an exception.
        Connection.Response response = getResponse(action);
        document = response.parse();

        provider.setDoc(document, ByProvider.DocName.PURCHASE);
        provider.setCookies(cookies);

        return null;
    }

    private boolean isBelarusbank(Element documentBody)
    {
        return documentBody.getElementById("lockLoadingBackground") != null;
    }

    private boolean isErip(Element documentBody)
    {
        return documentBody.getElementById("viewns_7_48QFVAUK6HA180IQAQVJU80004_:_id58") != null;
    }

    private boolean isCardPaymentSystem(Element documentBody){
        return documentBody.getElementById("AssistLogo_right") != null;
    }

    private Connection.Response getResponse(String action) throws Exception
    {
        Connection.Response response = Jsoup.connect(action).timeout(9000).
                data(getDataRequest()).cookies(cookies).method(Connection.Method.POST).execute();
        cookies.putAll(response.cookies());
        return response;
    }

    @Override
    protected Void processResponse(Document response) throws Exception
    {
        return null;
    }
}
