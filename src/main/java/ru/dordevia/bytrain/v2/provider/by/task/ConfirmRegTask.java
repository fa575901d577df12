/*
 * Completes account registration from the registration page held by the provider. It fetches an IP
 * string from a servlet, posts the user's details with the captcha answer and a time value cut
 * from the captcha image URL, and stores the reply as SUCCESSFUL_REG with the cookies and a new
 * referrer. processResponse treats the reply as a success only if it has an h4 element, and
 * otherwise throws the first error message it finds.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.User;
import ru.dordevia.bytrain.v2.provider.by.ByProvider;

public class ConfirmRegTask extends ByServiceTask<User> {
    private User user;

    public ConfirmRegTask(User user) {
        this.user = user;
    }

    @Override
    protected Document getResponse() throws Exception {
        Element regFormBody = provider.getDoc().body();
        String action = "https://poezd.rw.by" + regFormBody.getElementById("userReg").attr("action");
        Element elementIp = regFormBody.getElementById("ip");
        Element currentTime = regFormBody.getElementById("currentTime");
        String time = regFormBody.getElementById("captchaImage").attr("src");
        // The servlet reply must contain '*', and only the text before the first '*' is posted as
        // the ip field.
        String ip = Jsoup.connect("https://poezd.rw.by/wps/PA_eTicket/IpLoggerServlet").timeout(9000).get().body().text().toString();

        resetData();

        putUserData();

        putData("_finish", "Зарегистрировать");
        putData(elementIp.attr("name"), ip.substring(0, ip.indexOf('*')));
        // The time field is the captcha src text between the first '=' and the first '&', so
        // "img?t=123&x=1" gives "123".
        putData(currentTime.attr("name"), time.substring(time.indexOf('=') + 1, time.indexOf('&')));

        // The referrer comes from the provider, and this action URL is stored as the next
        // referrer.
        Connection.Response confirmResponse = Jsoup.connect(action)
                .referrer(provider.getReferrer())
                .timeout(9000)
                .data(getDataRequest())
                .cookies(cookies)
                .method(Connection.Method.POST)
                .execute();

        Document regComplete = confirmResponse.parse();
        cookies.putAll(confirmResponse.cookies());

        // The reply is stored before processResponse decides whether registration succeeded.
        provider.setDoc(regComplete, ByProvider.DocName.SUCCESSFUL_REG);
        provider.setReferrer(action);
        provider.setCookies(cookies);

        return regComplete;
    }

    /**
     * patronymic, country and address are posted empty, sex and age are posted as fixed values,
     * and the password is sent twice, as password and appPassword.
     */
    private void putUserData() {
        putData("lastname", user.getLastName());
        putData("firstname", user.getFirstName());
        putData("patronymic", "");
        putData("phone", user.getPhone());
        putData("country", "");
        putData("address", "");
        putData("email", user.getEmail());
        putData("sex", "male");
        putData("age", "26-35");
        putData("captcha", user.getCaptcha());
        putData("login", user.getLogin());
        putData("password", user.getPassword());
        putData("appPassword", user.getPassword());
    }

    @Override
    protected User processResponse(Document document) throws Exception {
        Element body = document.body();
        // Error elements are checked in the order captcha, login, email, system, and only the
        // first one present is reported; with none present, the generic retry message is used.
        if (body.getElementsByTag("h4").first() == null) {
            Element captchaError = body.getElementById("captcha.errors");
            Element loginError = body.getElementById("login.errors");
            Element emailError = body.getElementById("email.errors");
            Element systemError = body.getElementById("system.errors");
            String error;
            if (captchaError != null) {
                error = captchaError.text();
            } else if (loginError != null) {
                error = loginError.text();
            } else if (emailError != null) {
                error = emailError.text();
            } else if (systemError != null) {
                error = systemError.text();
            } else {
                error = getString(R.string.error_try_again);
            }
            throw new Exception(error);
        } else {
            return user;
        }

    }

}
