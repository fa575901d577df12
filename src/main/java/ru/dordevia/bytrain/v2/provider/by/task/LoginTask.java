/*
 * Brings the session to the order page, logging in only when needed. With no element of class
 * login, the login document is already the order page. With a form1 conf checkbox, only the rules
 * confirmation is posted. Otherwise the credentials are posted and the rules confirmed afterwards.
 * Cookies stay in the provider's map, which each POST updates, and the resulting page is stored as
 * ORDER while failing pages are stored as LOGIN_FAILED.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import java.io.IOException;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.Cabin;
import ru.dordevia.bytrain.v2.provider.by.ByProvider;

public class LoginTask extends AbstractAccountTask {
    private static final String FORM = "viewns_7_48QFVAUK6HA180IQAQVJU80004_:form1";

    private final String login;
    private final String password;

    public LoginTask(String login, String password, Cabin cabin) {
        this.login = login;
        this.password = password;
        this.cabin = cabin;
    }

    @Override
    protected Document getResponse() throws Exception {
        Document loginDoc = getLoginDocument();
        // This map belongs to the provider, and each POST below merges the reply's cookies into
        // it.
        Map<String, String> cookies = provider.getCookies();
        Element loginDocBody = loginDoc.body();

        Document orderDoc;

        if (loginDoc.getElementsByClass("login").isEmpty()) {
            provider.setDoc(loginDoc, ByProvider.DocName.ORDER);
            orderDoc = provider.getDoc();
        } else if (loginDoc.getElementById(FORM + ":conf") != null){
            provider.setDoc(confirmRules(loginDoc, cookies), ByProvider.DocName.ORDER);
            orderDoc = provider.getDoc();
        } else {
            final String loginAction;
            final Element elIp;
            // Without a form#login, first() returns null, and the resulting NullPointerException
            // becomes the error_site message after the page is stored as LOGIN_FAILED.
            try {
                loginAction = "https://poezd.rw.by" + loginDocBody.select("form#login").first().attr("action");
                elIp = loginDocBody.getElementById("ip");
            } catch (NullPointerException e) {
                provider.setCookies(cookies);
                provider.setDoc(loginDoc, ByProvider.DocName.LOGIN_FAILED);
                throw new Exception(getString(R.string.error_site));
            }

            resetData();
            putData("login", login);
            putData("password", password);
            // The remember flag, the submit label and the element with id ip are posted alongside
            // the credentials, using the field names exactly as written.
            putData("_remeberUser", "on");
            putData("_login", "Войти в систему");
            putData(new Element[]{elIp});

            Connection.Response loginResponse = Jsoup.connect(loginAction)
                    .referrer(provider.getReferrer())
                    .timeout(9000)
                    .data(getDataRequest())
                    .cookies(cookies)
                    .method(Connection.Method.POST)
                    .execute();

            cookies.putAll(loginResponse.cookies());

            Document confirmDoc = loginResponse.parse();

            provider.setCookies(cookies);
            // The cookies are saved before the check, so they stay stored even when a warning
            // throws.
            checkForErrors(confirmDoc);

            orderDoc = confirmRules(confirmDoc, cookies);
            provider.setDoc(orderDoc, ByProvider.DocName.ORDER);
        }
        return orderDoc;
    }

    /**
     * Collects every warning text with a newline after each, and stores the page as LOGIN_FAILED
     * before throwing.
     */
    private void checkForErrors(Document document) throws Exception {
        Elements errors = document.body().select(".warIcon");
        if (errors.size() != 0) {
            provider.setDoc(document, ByProvider.DocName.LOGIN_FAILED);
            StringBuilder message = new StringBuilder();
            for (Element error : errors) {
                message.append(error.text());
                message.append("\n");
            }
            throw new Exception(message.toString());
        }
    }

    /**
     * Posts the conf checkbox, the nextBtn button and the com.sun.faces.VIEW input, plus the form
     * id as both name and value, and returns the parsed reply; no referrer is sent here.
     */
    private Document confirmRules(Document document, Map<String, String> cookies) throws IOException {
        Element confirmDocBody = document.body();
        final Element elForm = confirmDocBody.getElementById(FORM);
        final String confirmAction = "https://poezd.rw.by" + elForm.attr("action");
        final Element elOkCb = confirmDocBody.getElementById(FORM + ":conf");
        final Element elBtnSubmitt = confirmDocBody.getElementById(FORM + ":nextBtn");
        final Element elInputHidden = confirmDocBody.getElementById("com.sun.faces.VIEW");

        resetData();
        putData(elOkCb, elBtnSubmitt, elInputHidden);
        putData(FORM, FORM);

        Connection.Response confirmResponse = Jsoup.connect(confirmAction)
                .timeout(9000)
		        .data(getDataRequest())
		        .cookies(cookies)
		        .method(Connection.Method.POST)
		        .execute();
        cookies.putAll(confirmResponse.cookies());
        provider.setCookies(cookies);

        return confirmResponse.parse();
    }

    @Override
    public boolean haveFailedWithException() {
        return false;
    }
}
