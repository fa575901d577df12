/*
 * Takes the booking from the confirmation page to the chosen payment gateway and packages what the
 * gateway returned. getResponse may first step back from an already confirmed page, then posts the
 * confirm form with the chosen payment system and follows up to two auto-posted forms. Each such
 * post goes through getResponse(String), which records the final URL and puts cookies into one of
 * two jars. The page, URL and cookies then go to the provider and into the WebView cookie store,
 * and processResponse builds the result, with a pay code only for code 1.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.dordevia.bytrain.v2.data.PaymentSystemResult;
import ru.dordevia.bytrain.v2.provider.by.ByProvider;

public class PaymentSystemTask extends ByServiceTask<PaymentSystemResult>
{
    /**
     * Overwritten by every post, so after the redirects it holds the URL of the last page reached.
     */
    private String paymentUrl;
    private final String BELARUSBANK_PAY = "ibank.asb.by";
    private final String CARDS_PAY = "pay100.paysec.by";
    private final String BELARUSBANK_URL = "https://ibank.asb.by";
    private final String REDIRECT_1 = "PaymentInfoForm";
    private final String REDIRECT_2 = "goToProcessAction";
    private int paymentSystemCode;
    /**
     * Cookies for the gateway hosts, kept apart from the inherited cookie map of the railway site.
     */
    private HashMap<String,String> paymentCookies = new HashMap<String,String>();

    public PaymentSystemTask(int paymentSystemCode)
    {
        this.paymentSystemCode = paymentSystemCode;
    }

    @Override
    protected Document getResponse() throws Exception
    {
        Document document = provider.getDoc();
        Element documentBody = document.body();
        //если пришла страница подтверждения, нужно нажать Изменить
        Element refresh = documentBody.getElementById("viewns_7_48QFVAUK6HA180IQAQVJU80004_:viewFragmentT:linkSel7");
        if (refresh != null)
        {
            // Fields from earlier steps are cleared first, since every post sends all collected
            // data.
            resetData();
            putData("viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm", documentBody, "_id89", "language1", "orderId", "sessionId");
            putData("viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm", "viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm");
            putData(documentBody, "com.sun.faces.VIEW");

            Connection.Response response = Jsoup.connect("https://poezd.rw.by" + documentBody.getElementsByAttribute("action").get(0).attr("action")).timeout(9000).
                    data(getDataRequest()).cookies(cookies).method(Connection.Method.POST).execute();
            cookies.putAll(response.cookies());
            documentBody = response.parse().body();
        }

        //2 шага до платежного шлюза


        Element form = documentBody.getElementById("viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm");
        resetData();
        // The value names the row of the chosen system; e.g. code 2 gives a value ending in
        // ":confirm:form1:2:paymentSystem".
        putData("paymentSystem", "viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm:form1:" + paymentSystemCode + ":paymentSystem");
        putData(documentBody, "com.sun.faces.VIEW");
        putData("viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm", documentBody, "_id173", "regFlagInfo", "allowRegistration", "confirmMess", "ptime", "sessionId", "showConfirmMess2", "confirmMess2");
        putData("viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm:registrationNeeded", "on");
        putData("viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm", "viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm");

        String action = "https://poezd.rw.by" + form.attr("action");
        Connection.Response response = getResponse(action);
        document = response.parse();

        // Each redirect call returns the page unchanged when the named form is absent, so a page
        // that skips one hop still passes through.
        document = redirect(document, REDIRECT_1);
        document = redirect(document, REDIRECT_2);

        Element error = document.select("span.red.warIcon").first();
        // A red warning containing оплачивается aborts the task with an exception.
        if(error != null && error.text().contains("оплачивается")) {
            throw new Exception();
        }

        provider.setDoc(document, ByProvider.DocName.PAYMENT_SYSTEM);
        provider.setPaymentUrl(paymentUrl);
        provider.setCookies(cookies);
        syncCookies();
        return document;
    }

    private void syncCookies() {
        // Code 1 skips this; code 0 stores gateway cookies under BELARUSBANK_PAY and any other
        // code under CARDS_PAY, and the railway cookies are written too so a WebView can carry
        // both sessions.
        if(paymentSystemCode != 1) {
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            String page = paymentSystemCode == 0 ? BELARUSBANK_PAY : CARDS_PAY;
            for(String key : paymentCookies.keySet()) {
                cookieManager.setCookie(page,  key + "=" + paymentCookies.get(key));
            }
            for(String key : cookies.keySet()) {
                cookieManager.setCookie("poezd.rw.by",  key + "=" + cookies.get(key));
            }
            // createInstance has to run before getInstance is called.
            CookieSyncManager.getInstance().sync();
        }
    }

    private Connection.Response getResponse(String action) throws Exception {
        Connection.Response response = Jsoup.connect(action).timeout(9000).
                data(getDataRequest()).cookies(isIbankAsbBy(action) ? paymentCookies : cookies).method(Connection.Method.POST).execute();
        paymentUrl = response.url().toString();
        if(isIbankAsbBy(action))
            paymentCookies.putAll(response.cookies());
        else
            cookies.putAll(response.cookies());
        return response;
    }

    private Document redirect(Document document, String value) throws Exception {
        Elements elements = document.body().getElementsByAttributeValue("name", value);
        if (elements.size() != 0)
        {
            Element element = elements.get(0);
            String action = element.attr("action");
            if (REDIRECT_2.equals(value))
            {
                // The second form's action is a path, so the gateway origin is prepended; the
                // first form's action is used as given.
                action = BELARUSBANK_URL + action;
            }
            Elements imputs = element.getElementsByTag("input");
            resetData();
            putData(imputs);

            Connection.Response response = getResponse(action);
            document = response.parse();
        }
        return document;
    }

    private boolean isIbankAsbBy(String action) {
        // Finds either host anywhere in the URL, not only at its start.
        Pattern p = Pattern.compile(BELARUSBANK_URL + "|" + CARDS_PAY);
        Matcher m = p.matcher(action);
        return m.find();
    }

    @Override
    protected PaymentSystemResult processResponse(Document response) throws Exception
    {
        return getResult(response);
    }

    private PaymentSystemResult getResult(Document document) throws Exception
    {
        String html = document.html();

        if(html == null) {
            throw new Exception();
        }

        return new PaymentSystemResult(paymentUrl, html, getPayCode(document), paymentSystemCode);
    }

    private String getPayCode(Document document) throws Exception
    {
        String payCodeText;
        if (paymentSystemCode == 1)
        {
            // For code 1 the pay code is the second span in the first block_blue element; text
            // with a dot or бланк заказа in any case fails the task, and other codes give null.
            payCodeText = document.body().getElementsByAttributeValue("class", "block_blue").get(0).getElementsByTag("span").get(1).text();
            StringBuilder builder = new StringBuilder(payCodeText);
            String payCode = builder.toString().toLowerCase();
            if(payCode.contains(".") || payCode.contains("бланк заказа")) {
                throw new Exception();
            }
        }
        else payCodeText = null;
        return payCodeText;
    }
}
