/*
 * Loads the account's saved passenger list and turns its table rows into Passenger objects.
 * getResponse reads the user and session ids from a link on the page the provider already holds,
 * posts to the passenger page with the shared cookies, and merges back any new cookies.
 * processResponse reads each row through getPassenger, which shortens known document type names
 * via Corrector. Any failure is reported with the text from getError, which subclasses replace.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.app.ByTrainApp;
import ru.dordevia.bytrain.v2.data.Passenger;

public class PassengersTask extends ByServiceTask<List<Passenger>>
{
    private static final String FIRST_URL_PART = "/wps/PA_eTicketInquire/faces/jsps/SelectPassenger.jsp?userId=";
    private static final String SECOND_URL_PART = "&name=viewns_7_48QFVAUK6HA180IQAQVJU80004_:pass:tableEx1:0:pp&type=0&language=ru&sessionId=";

    protected static final String VIEW_FORM = "view:form1";
    protected static final String VIEW_FORM_PASSENGERS = VIEW_FORM + ":passengers";

    /**
     * Filled once in its constructor and not changed afterwards, so one instance serves every row.
     */
    private Corrector corrector = new Corrector();

    @Override
    protected Document getResponse() throws Exception
    {

        // The provider's current page must contain this link; its onclick text carries both ids.
        String attr = provider.getDoc().body().getElementById("viewns_7_48QFVAUK6HA180IQAQVJU80004_:pass:tableEx1:0:pp").attr("onclick");
        String userId = getItemId(attr, "userId");
        String sessionId = getItemId(attr, "sessionId");
        String action = "https://poezd.rw.by" + FIRST_URL_PART + userId + SECOND_URL_PART + sessionId;

        // Earlier cookies keep the site session, and new ones are merged back so later tasks send
        // them too.
        Connection.Response response = Jsoup.connect(action).cookies(cookies).timeout(9000).method(Connection.Method.POST).execute();
        cookies.putAll(response.cookies());

        return response.parse();
    }

    private String getItemId(String attr, String item)
    {
        // Skips the key plus the three characters after it and cuts at the next single quote; e.g.
        // text holding userId:='7a' gives 7a.
        String start = attr.substring(attr.indexOf(item) + item.length() + 3);
        return start.substring(0, start.indexOf("'"));
    }

    @Override
    protected List<Passenger> processResponse(Document document) throws Exception
    {
        Element elTable = document.body().getElementById(VIEW_FORM_PASSENGERS);
        List<Passenger> passengers = new ArrayList<>();
        if (elTable != null)
        {
            Elements rows = elTable.select("tbody").first().select("tr");
            for (Element item : rows)
            {
                Passenger newPassenger = getPassenger(item);
                boolean isDuplicate = false;
                // A row whose document matches an earlier kept row by isDocumentEquals is dropped,
                // so the first occurrence wins and page order is kept.
                for (Passenger passenger : passengers)
                {
                    if (passenger.isDocumentEquals(newPassenger))
                    {
                        isDuplicate = true;
                        break;
                    }
                }
                if (!isDuplicate)
                {
                    passengers.add(newPassenger);
                }


            }

            return passengers;
        }

        // Reached when the table is absent, giving an empty list rather than null.
        return passengers;
    }

    private Passenger getPassenger(Element item)
    {
        // Columns are fixed by position: surname sits inside a nested element of the first cell,
        // then name, patronymic, document type and number in cells one to four.
        String surname = ByTrainApp.correctCaseLettors(item.child(0).child(0).text());
        String name = ByTrainApp.correctCaseLettors(item.child(1).text());
        String patronymic = ByTrainApp.correctCaseLettors(item.child(2).text());
        String documentType = item.child(3).text();
        documentType = corrector.correct(documentType);
        String documentNumber = item.child(4).text();

        return new Passenger(surname, name, patronymic, documentType, documentNumber);
    }

    private static final class Corrector extends HashMap<String, String>
    {
        private Corrector()
        {
            super(3);
            put("Паспорт Республики Беларусь", "Паспорт РБ");
            put("Паспорт Российской Федерации (новый)", "Паспорт РФ (новый)");
            put("Заграничный паспорт Российской Федерации", "Заграничный паспорт РФ");
        }

        public String correct(String value)
        {
            return containsKey(value) ? get(value) : value;
        }
    }

    @Override
    protected void handleException(Exception e)
    {
        // The original exception is dropped; only the text from getError reaches the base handler.
        super.handleException(new Exception(getError()));
    }

    protected String getError()
    {
        return getString(R.string.error_passengers);
    }
}
