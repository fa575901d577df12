/*
 * Opens the registration form: takes the ip field from the login page, posts it to the
 * registration URL with the provider's referrer and cookies, and stores the returned page as
 * REGISTRATION.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.dordevia.bytrain.v2.provider.by.ByProvider;

public class RegFormTask extends AbstractAccountTask
{

    private static final String REG_URL = "https://poezd.rw.by/wps/portal/home/main_registration";

    @Override
    protected Document getResponse() throws Exception
    {
        Document loginDoc = getLoginDocument();
        Element elIp = loginDoc.body().getElementById("ip");
        resetData();
        putData(new Element[]{elIp});
        // This step waits up to 15 seconds, where the other tasks use 9.
        Connection.Response loginResponse = Jsoup.connect(REG_URL).referrer(provider.getReferrer())
                .timeout(15000).data(getDataRequest()).cookies(cookies).method(Connection.Method.POST).execute();
        cookies.putAll(loginResponse.cookies());
        Document regForm = loginResponse.parse();
        provider.setDoc(regForm, ByProvider.DocName.REGISTRATION);
        provider.setCookies(cookies);
        // Later requests send this URL as their referrer.
        provider.setReferrer(REG_URL);
        return regForm;
    }
}
