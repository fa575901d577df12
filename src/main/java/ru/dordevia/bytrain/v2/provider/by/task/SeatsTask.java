/*
 * Fetches the free seats of one carriage and returns their numbers. setDataRequest copies hidden
 * values from the page the provider holds into query parameters under the seat page's names, and
 * getResponse sends them as a GET without cookies. processResponse reads each block of the result
 * table and turns every listed seat into a short number through getNumber. Any failure is reported
 * as the seats error text.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.dordevia.bytrain.v2.R;

public class SeatsTask extends ByServiceTask<List<String>>
{

    private static final String HEAD = "head";
    private static final String PREFIX = "viewns_7_48QFVAUK6HA180IQAQVJU80004_:pass:";
    private static final String SEATS_LINK = "https://poezd.rw.by/wps/PA_eTicketInquire/faces/jsps/WagonInformationView.jsp";

    private static final String NAMESPACE = "viewns_7_48QFVAUK6HA180IQAQVJU80004_";

    @Override
    protected Document getResponse() throws Exception
    {
        setDataRequest();

        //GET запрос по ссылке с кучей параметров
        return Jsoup.connect(SEATS_LINK).timeout(9000).data(getDataRequest()).get();
    }

    private void setDataRequest()
    {
        resetData();

        Document doc = provider.getDoc();

        // Each of these elements must exist on the provider's page; their value attributes form
        // the query.
        Element elHead = doc.getElementById(PREFIX + HEAD);
        Element elPlacesTag = doc.getElementById(PREFIX + "placesTag");
        Element elTrName = doc.getElementById(PREFIX + "trainName");
        Element elServiceClass = doc.getElementById(PREFIX + "sc");
        Element elDateStr = doc.getElementById(PREFIX + "df");

        putData(HEAD, elHead.attr("value"));
        putData("Places", elPlacesTag.attr("value"));
        putData("trName", elTrName.attr("value"));
        putData("serviceClass", elServiceClass.attr("value"));
        putData("dateStr", elDateStr.attr("value"));
        putData("language", "ru");
        putData("selNamespace", NAMESPACE);
    }

    @Override
    protected List<String> processResponse(Document document) throws Exception
    {
        // Stays null when the table or its blocks are missing, unlike an empty list when blocks
        // exist but all are skipped.
        List<String> seatsList = null;

        Element elTable = document.body().select("table.dataTableEx").first();
        if (elTable != null)
        {
            Elements elTds = elTable.select("table > tbody > tr > td > div");
            if (!elTds.isEmpty())
            {
                seatsList = new ArrayList<>();
                // Blocks are read from last to first, so the list runs in reverse page order.
                for (int j = elTds.size() - 1; j >= 0; j--)
                {
                    Element elTd = elTds.get(j);
                    if (!elTd.child(0).text().contains(" (И)"))
                    {
                        // Seats come from the second span of the fourth paragraph as a comma
                        // separated list; each part keeps any spaces around the commas.
                        String[] seatsArray = elTd.select("p").get(3).select("span").get(1).text().split(",");
                        for (int i = 0; i < seatsArray.length; i++)
                        {
                            seatsList.add(getNumber(seatsArray[i]));
                        }
                    }
                }
            }
        }

        return seatsList;
    }

    public String getNumber(String text)
    {
        // On a cabin pattern match the result is the first number match inside it followed by the
        // lowercased prefix match, or nothing if none; otherwise the text returns unchanged.
        Matcher m = PATTERN_CABIN_NUMBER.matcher(text);
        if (m.find())
        {
            String str = m.group();
            m = PATTERN_CABIN_PREFIX.matcher(str);
            String postfix = "";
            if (m.find()) postfix = m.group();
            m = PATTERN_NUMBER.matcher(str);
            m.find();
            text = m.group() + postfix.toLowerCase();
        }
        return text;
    }

    @Override
    protected void handleException(Exception e)
    {
        super.handleException(new Exception(getString(R.string.error_seats)));
    }
}
