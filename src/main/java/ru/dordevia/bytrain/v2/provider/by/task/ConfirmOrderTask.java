/*
 * Submits a ticket order in three POSTs, starting from the document the shared provider holds. The
 * first POST sends the passenger count from form1. The second fills the passenger form with names,
 * document codes and seat preferences. The third presses the confirm button on the details page.
 * Each request carries the current form's hidden inputs and the task's cookie map, and merges the
 * reply's cookies back into that map. Warning icons in a reply become exceptions, and the final
 * purchase page is stored in the provider and returned unchanged by processResponse.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.Order;
import ru.dordevia.bytrain.v2.data.Passenger;
import ru.dordevia.bytrain.v2.provider.by.ByProvider;

public class ConfirmOrderTask extends ByServiceTask<Document> {
    /**
     * checkForErrors swaps this site text for the localized error_train_left message, and
     * replaceAll reads it as a regex.
     */
    private static final String EXCEPTION_ERROR = "ДАННУЮ ОПЕРАЦИЮ ВЫПОЛНЯТЬ ПОЗДНО";
    /**
     * Any error text containing this substring is replaced as a whole by the generic
     * error_try_again message.
     */
    private static final String WRONG_ERROR = "java.lang";

    private List<Passenger> passengers;

    /**
     * These seat range bounds come from the order, and the range is posted only when both are
     * non-null and both contain a nonzero number.
     */
    private String selectedSeatsFrom;
    private String selectedSeatsTo;
    private boolean inSameCompartmentCheck;
    /**
     * These are the requested lower and upper seat counts, and a value of zero or less posts no
     * preference.
     */
    private int botomSeatsCount;
    private int topSeatsCount;

    public ConfirmOrderTask(List<Passenger> passengers, Order order) {
        this.passengers = passengers;

        selectedSeatsFrom = order.getSelectedSeatsFrom();
        selectedSeatsTo = order.getSelectedSeatsTo();
        inSameCompartmentCheck = order.inSameCompartment();

        botomSeatsCount = order.getBottomSeatsCount();
        topSeatsCount = order.getTopSeatsCount();
    }

    @Override
    protected Document getResponse() throws Exception {
        // An empty list fails before any request, so a zero passenger count is never posted.
        if (passengers.isEmpty()) {
            throw new Exception(getString(R.string.error_no_passengers));
        }
        Document document = provider.getDoc();
        Element body = document.body();

        String formName = "viewns_7_48QFVAUK6HA180IQAQVJU80004_:form1";

        Element form = body.getElementById(formName);
        Elements hiddenElems = form.select("input[type=hidden]");
        Element countAdults = form.getElementById(formName + ":countAdults");
        Element countChildren = form.getElementById(formName + ":countChildren");
        Element countChildrenNoPlaces = form.getElementById(formName + ":countChildrenNoPlaces");

        // resetData clears the pending fields, so each POST carries only the inputs of the form it
        // submits.
        resetData();

        putData(hiddenElems);
        // countAdults gets the list size, so three passengers post "3"; both children counts are
        // always "0".
        putData(countAdults.attr("name"), passengers.size() + "");
        putData(countChildren.attr("name"), "0");
        putData(countChildrenNoPlaces.attr("name"), "0");

        Connection.Response response = getResponse("https://poezd.rw.by" + form.attr("action"));

        document = response.parse();
        body = document.body();

        formName = "viewns_7_48QFVAUK6HA180IQAQVJU80004_:pass";

        form = body.getElementById(formName);
        hiddenElems = form.select("input[type=hidden]");
        Element elConf = form.getElementById(formName + ":conf");
        Element elNextBtn = form.getElementById(formName + ":nextBtn");

        resetData();

        putData(hiddenElems);

        // Each passenger's row prefix uses the list position, and selectPlCount is set to 1 only
        // when the page has it for that row.
        for (Passenger passenger : passengers) {
            int index = passengers.indexOf(passenger);
            putPassengerData(passenger, formName + ":tableEx1:" + index);
            Element elSelectPlCount = form.getElementById(formName + ":tableEx1:" + index + ":selectPlCount");
            if (elSelectPlCount != null) {
                putData(elSelectPlCount.attr("name"), "1");
            }
        }

        // The same-compartment checkbox is sent only for two or more passengers, and
        // selectInOnePart is set to 1 when it exists.
        if (inSameCompartmentCheck && passengers.size() > 1) {
            putData(formName + ":cbox2", "on");
            Element inSameCompartment = form.getElementById(formName + ":selectInOnePart");
            if (inSameCompartment != null) {
                putData(inSameCompartment.attr("name"), "1");
            }
        }

        if (selectedSeatsFrom != null && selectedSeatsTo != null) {
            // Takes the first run of digits not starting with zero from each bound, so "seat 012"
            // gives "12"; if either bound has no such run, no range is sent.
            Pattern p = Pattern.compile("[1-9]\\d*");//non-zero seat number
            Matcher m1 = p.matcher(selectedSeatsFrom);
            Matcher m2 = p.matcher(selectedSeatsTo);
            if (m1.find() && m2.find()) {
                putData(formName + ":cbox1", "on");
                putData(formName + ":fromPlaces", "" + m1.group());
                putData(formName + ":toPlaces", "" + m2.group());
            }
        }

        // Tries downPlaces, then downPlaces1, and stops with the option count in the message when
        // fewer options exist than requested, for example 3 requested with 2 options. When neither
        // element exists, the count is posted under the downPlaces id.
        if (botomSeatsCount > 0) {
            Element downPlaces = form.getElementById(formName + ":downPlaces");
            if (downPlaces == null) {
                downPlaces = form.getElementById(formName + ":downPlaces1");
            }
            if (downPlaces != null && downPlaces.children().size() < botomSeatsCount) {
                saveDocAndCookies(document, provider.getDocName());
                throw new Exception(getString(R.string.error_max_bot_seats) + downPlaces.children().size());
            }
            putData(formName + ":cbox3", "on");
            putData(downPlaces != null ? downPlaces.attr("name") : formName + ":downPlaces", botomSeatsCount + "");
        }

        // Upper seats check only upPlaces1 and are always posted under that id, after the same
        // option-count check.
        if (topSeatsCount > 0) {
            Element upPlaces1 = form.getElementById(formName + ":upPlaces1");
            if (upPlaces1 != null && upPlaces1.children().size() < topSeatsCount) {
                saveDocAndCookies(document, provider.getDocName());
                throw new Exception(getString(R.string.error_max_top_seats) + upPlaces1.children().size());
            }
            putData(formName + ":cbox5", "on");
            putData(formName + ":upPlaces1", topSeatsCount + "");
        }

        // typeMW is set only when the page offers that field.
        if (form.getElementById(formName + ":typeMW") != null) {
            putData(formName + ":typeMW", "S");
        }

        putData(elConf.attr("name"), "on");
        putData(new Element[]{elNextBtn});

        response = getResponse("https://poezd.rw.by" + form.attr("action"));
        document = response.parse();

        // A warning on the passenger step stops the task before the confirm step is posted.
        checkForErrors(document);

        return checkDetails(document);
    }

    /**
     * Posts the pending data with a 9-second timeout, then merges the reply's cookies into the
     * shared map so that later POSTs in this task send them.
     */
    private Connection.Response getResponse(String action) throws Exception {
        Connection.Response response = Jsoup.connect(action)
                .timeout(9000)
                .data(getDataRequest())
                .cookies(cookies)
                .method(Connection.Method.POST)
                .execute();
        cookies.putAll(response.cookies());
        return response;
    }

    /**
     * Each warning text is prefixed by the text of the first child of its icon's grandparent, and
     * the lines are joined by newlines with the last newline removed. A page with no icons returns
     * normally.
     */
    private void checkForErrors(Document document) throws Exception {
        Elements errors = document.body().select(".warIcon");
        StringBuilder error = new StringBuilder();
        if (errors.size() != 0) {
            for (Element element : errors) {
                String errorType = element.parent().parent().child(0).text();
                error.append(errorType).append(" ").append(element.text()).append("\n");
            }
            error.deleteCharAt(error.length() - 1);
            String errorStr = error.toString().replaceAll(EXCEPTION_ERROR, getString(R.string.error_train_left));
            if (errorStr.contains(WRONG_ERROR)) {
                errorStr = getString(R.string.error_try_again);
            }
            throw new Exception(errorStr);
        }
    }

    /**
     * Posts the confirm form's hidden inputs plus the _id131 element, and saves the reply as
     * PURCHASE only when it shows no warning.
     */
    private Document checkDetails(Document document) throws Exception {
        Element body = document.body();

        Element elForm = body.getElementById("viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm");
        Elements hiddenElems = elForm.select("input[type=hidden]");
        Element elConf = body.getElementById("viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm:_id131");


        resetData();

        putData(hiddenElems);
        putData(new Element[]{elConf});

        Connection.Response response = getResponse("https://poezd.rw.by" + elForm.attr("action"));
        Document purchaseDoc = response.parse();

        checkForErrors(purchaseDoc);

        saveDocAndCookies(purchaseDoc, ByProvider.DocName.PURCHASE);

        return purchaseDoc;
    }

    /**
     * Returns the code at the label's position in the document_types_by resource array. The label
     * must be in that array, and both arrays must keep the same order, or indexOf gives -1 and the
     * array access throws.
     */
    private String convertDocTypeToValue(String docType) {
        ArrayList<String> docTypes = new ArrayList<>();
        Collections.addAll(docTypes, context.getResources().getStringArray(R.array.document_types_by));
        String[] docValues = {"ПБ", "ПН", "ЗП", "ЗЗ", "ПМ", "СР", "ВБ", "УЛ", "СУ", "СЗ", "ВЖ"};
        return docValues[docTypes.indexOf(docType)];
    }

    @Override
    protected Document processResponse(Document response) throws Exception {
        return response;
    }

    /**
     * Hands the task's cookies and the given page to the provider, so a failing step leaves the
     * page that caused it stored.
     */
    private void saveDocAndCookies(Document doc, ByProvider.DocName docName) {
        provider.setCookies(cookies);
        provider.setDoc(doc, docName);
    }

    /**
     * Each field name is the row prefix plus a suffix, such as ...:tableEx1:0:lastname for the
     * first passenger.
     */
    protected void putPassengerData(Passenger passenger, String form) {
        putData(form + ":lastname", passenger.getSurname());
        putData(form + ":name", passenger.getName());
        putData(form + ":patronymic", passenger.getPatronymic());
        putData(form + ":selectType", convertDocTypeToValue(passenger.getDocType()));
        putData(form + ":docNum", passenger.getDocNumber());
    }
}
