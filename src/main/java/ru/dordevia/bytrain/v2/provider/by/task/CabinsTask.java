package ru.dordevia.bytrain.v2.provider.by.task;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.Cabin;
import ru.dordevia.bytrain.v2.data.CabinPrice;
import ru.dordevia.bytrain.v2.data.CabinType;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.provider.by.ByProvider;
import ru.dordevia.bytrain.v2.provider.by.data.ByCabin;

/**
 * Loads one train's cabins and groups them by type and price. If the stored page shows a messages
 * element, that page is kept as the schedule and an empty list results. Otherwise the task posts
 * the back link to reach the train list. It checks the radio button at the train's position among
 * the provider's trains with seats and submits form2. It then checks the reply for warnings and
 * for a table with no buy buttons. The reply is stored as the cabins page, and each "table.fields"
 * is parsed into ByCabins attached to the train's CabinTypes. Every id is looked up under two form
 * prefixes.
 */
public class CabinsTask extends ByServiceTask<List<CabinType>> {
	
	private static final String DIV = "div2";
	private static final String TABLE_EX = "form1:tableEx1";
	private static final String MESSAGES = "form1:messages2";
	private static final String LINK_SEL = "viewFragmentT:linkSel2";
	/**
	 * These are child positions inside each cabin table: 0 holds the class and price, 1 the
	 * numbers, 2 the seats and 4 the buy buttons.
	 */
	private static final int CABIN_BUY_BUTTON = 4;
	private static final int CABIN_CLASS = 0;
	private static final int CABIN_NUMBERS = 1;
	private static final int CABIN_SEATS = 2;
	/**
	 * This page label is replaced with entry 1 of CABIN_TYPES, so that it matches one of the
	 * train's cabin types.
	 */
	private static final String REPLACEABLE_CABIN_TYPE = "Вагон с местами для сиденья";
	private static final int REPLACEABLE_CABIN_TYPE_INDEX = 1;
	
	private Train train;
	
	public CabinsTask(Train train) {
		this.train = train;
	}
	
	@Override
	protected Document getResponse() throws Exception {
		return provider.getDoc();
	}
	
	@Override
	public boolean haveFailedWithException() {
		return false;
	}

	@Override
	protected List<CabinType> processResponse(Document document) throws Exception {
		Element body = document.body();
		Element error = body.getElementById("viewns_7_48QFVAUK6P5060ISJLKGLD2007_:" + MESSAGES);
		if (error == null) error = body.getElementById("viewns_7_48QFVAUK6HA180IQAQVJU80004_:" + MESSAGES);
		List<CabinType> list;
		if (error != null) {
			// The document is kept as the schedule, so that later navigation starts from it.
			provider.setDoc(document, ByProvider.DocName.SCHEDULE);
			list = new ArrayList<CabinType>();
		} else {
			Element elemBack = body.getElementById("viewns_7_48QFVAUK6P5060ISJLKGLD2007_:" + LINK_SEL);
			if (elemBack == null) {
				elemBack = body.getElementById("viewns_7_48QFVAUK6HA180IQAQVJU80004_:" + LINK_SEL);
			}
			Connection.Response back = Jsoup.connect("https://poezd.rw.by" + elemBack.attr("href"))
					.timeout(9000)
					.cookies(cookies)
					.method(Connection.Method.POST)
					.execute();
			cookies.putAll(back.cookies());
			body = back.parse().body();
			String formName = "viewns_7_48QFVAUK6P5060ISJLKGLD2007_:" + FORM2;
			if (body.getElementById(formName) == null) {
				formName = "viewns_7_48QFVAUK6HA180IQAQVJU80004_:" + FORM2;
			}
			String action = "https://poezd.rw.by" + body.getElementById(formName).attr("action");
			Elements elRadioButtons = body.select("input.inputRowSelect");
			// The position among the provider's trains with seats must match the order of the
			// radio buttons. A result of -1 means the train is not listed.
			int trainIndex = provider.getTrainsWithSeats().indexOf(train);
			if (trainIndex == -1) {
				throw new Exception(getString(R.string.error_no_seats));
			}
			Element elSelectedRadioButton = elRadioButtons.get(trainIndex);
			Element elButton2 = body.getElementById(formName + ":button2");
			Element elSessionId = body.getElementById(formName + ":sessionId");
			Element elView = body.getElementById(FACES_VIEW);
			
			elSelectedRadioButton.attr("checked", "true");
			
			resetData();
			putData(elButton2, elSessionId, elView, elSelectedRadioButton);
			putData(formName, formName);
			Connection.Response response;
			try {
				response = Jsoup.connect(action)
						.timeout(9000)
						.data(getDataRequest())
						.cookies(cookies)
						.method(Connection.Method.POST)
						.execute();
			} catch (Exception e) {
				// A network failure is rewrapped with the connection error message.
				throw new Exception(getInternetConnectionError(), e);
			}
			
			Document resDocument = response.parse();
			cookies.putAll(response.cookies());
			provider.setCookies(cookies);
			Element elErrors = resDocument.getElementById("viewns_7_48QFVAUK6P5060ISJLKGLD2007_:" + DIV);
			if (elErrors == null) {
				elErrors = resDocument.getElementById("viewns_7_48QFVAUK6HA180IQAQVJU80004_:" + DIV);
			}
			if (elErrors != null) {
				Elements errors = elErrors.select(".warIcon");
				if (!errors.isEmpty()) {
					provider.setDoc(resDocument, ByProvider.DocName.SCHEDULE);
					String errorText = errors.first().text();
					String errorNoSeats = getString(R.string.error_no_seats);
					// The first warning decides the message. If its text contains the no-seats
					// string, it is reduced to just that string.
					throw new Exception(errorText.contains(errorNoSeats) ? errorNoSeats : errorText);
				}
			}
			// The page and its action are stored before parsing, so account tasks later post from
			// this page with the action as referrer.
			provider.setDoc(resDocument, ByProvider.DocName.CABINS);
			provider.setReferrer(action);
			provider.setCabinsAction(action);
			
			Element buttonsContainer = resDocument.getElementById("viewns_7_48QFVAUK6P5060ISJLKGLD2007_:" + TABLE_EX);
			if (buttonsContainer == null) {
				buttonsContainer = resDocument.getElementById("viewns_7_48QFVAUK6HA180IQAQVJU80004_:" + TABLE_EX);
			}
			// If the container exists but has no submit inputs, buying is unavailable. If the
			// container is missing, the check is skipped.
			if (buttonsContainer != null && buttonsContainer.select("input[type=submit]").isEmpty()) {
				throw new Exception(getString(R.string.error_purchase_not_vailable));
			}
			Elements sources = resDocument.select("table.fields");
			list = getCabinTypes(sources);
		}
		return list;
	}
	
	private List<CabinType> getCabinTypes(Elements sources) {
		if (isCancelled()) return null;
		List<CabinType> cabinTypes = train.getCabinTypes();
		// Price lists are cleared first, so running the task again does not duplicate cabins.
		for (CabinType cabinType : cabinTypes) cabinType.clearPricesList();
		for (int k = 0; k < sources.size(); k++) {
			Element source = sources.get(k).child(0).child(0);
			Element cabinClass = source.child(CABIN_CLASS).select("tr").first().select("td").first();
			String type = cabinClass.child(0).child(1).text();
			if (type.equals(REPLACEABLE_CABIN_TYPE)) {
				type = CABIN_TYPES.get(REPLACEABLE_CABIN_TYPE_INDEX);
			}
			String price = getPrice(cabinClass.child(1));
			List<Cabin> cabins = new ArrayList<Cabin>();
			Elements elsNumbers = source.child(CABIN_NUMBERS).select("tbody").first().children();
			int cabinCount = elsNumbers.size();
			for (int i = 0; i < cabinCount; i++) {
				// A row gets index {k,i} only when buy row i has an input. The third table's sixth
				// row gives {2,5}. The cast to byte wraps values above 127.
				byte[] index = {-1,-1};
				if (!source.child(CABIN_BUY_BUTTON).select("tbody").first().children().get(i).children().select("input").isEmpty()) {
					index[0] = (byte) k;
					index[1] = (byte) i;
				}
				// Row i of the seats column is taken to line up with row i of the numbers column.
				Elements elSeats = source.child(CABIN_SEATS).select("tbody").first().children().get(i).children();
				SparseArray<String> seats = getSeatsArray(elSeats);
				Element elNumber = elsNumbers.get(i);
				String number = elNumber.text();
				String seatsLink = "";
				if (!elNumber.select("a").isEmpty()) seatsLink = getSeatsLink(elNumber.select("a").first().attr("onclick"));
				cabins.add(new ByCabin(index, number, type, price, seats, seatsLink));
			}
			CabinPrice cabinPrice = new CabinPrice(price, cabins);
			CabinType cabinType = train.getCabinTypeByType(type);
			cabinType.addCabinPrice(cabinPrice);
			// The train's cabins are sorted again after each table is added.
			train.sortCabins();
		}
		return cabinTypes;
	}
	
	private String getPrice(Element res) {
		// With more than two children the fourth child holds the price, otherwise the second does.
		// For example, four children give index 3.
		return res.child(res.children().size() > 2 ? 3 : 1).text();
	}
	
	/**
	 * Takes the text from "(" up to but not including ")", splits it on commas, and strips the
	 * first and last character of the second part. For example, f('a','b') gives ('a','b', then
	 * 'b', then b.
	 */
	private String getSeatsLink(String onClick) {
		int start = onClick.indexOf("(");
		int end = onClick.indexOf(")");
		String seatsLink = onClick.substring(start, end).split(",")[1];
		return seatsLink.substring(1, seatsLink.length() - 1);
	}
	
	/**
	 * Cell 0 goes to key 0 and cell 1 to key 1. When there are three or more cells, cells 2 and 3
	 * go to keys 2 and 3. At least one cell is required, and four once there are more than two.
	 */
	private SparseArray<String> getSeatsArray(Elements elSeats) {
		SparseArray<String> seats = new SparseArray<String>();
		String bottomNums = elSeats.get(0).text();
		seats.append(0, bottomNums);
		if (elSeats.size() > 1) {
			String topNums = elSeats.get(1).text();
			seats.append(1, topNums);
			if (elSeats.size() > 2) {
				String bottomSideNums = elSeats.get(2).text();
				seats.append(2, bottomSideNums);
				String topSideNums = elSeats.get(3).text();
				seats.append(3, topSideNums);
			}
		}
		return seats;
	}
}
