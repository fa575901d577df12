/*
 * Submits a ticket purchase for the chosen train, cabin and passengers and returns the final
 * server page. getResponse builds the journeyRequest JSON with getJsonOrder and posts it to the
 * first purchase URL. It reads the request id that the reply embeds in a script, then polls the
 * second URL until the reply is no longer pending. A gender-related failure triggers one rebuilt
 * request with a single-gender value held in compartmentGenderType; other failures are translated
 * by Corrector. On success the cookies go back to RuProvider, and processResponse stores the order
 * ids from the final JSON body there as well.
 */
package ru.dordevia.bytrain.v2.provider.ru.task;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.Cabin;
import ru.dordevia.bytrain.v2.data.Order;
import ru.dordevia.bytrain.v2.data.Passenger;
import ru.dordevia.bytrain.v2.data.SearchRoute;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.provider.ru.RuProvider;
import ru.dordevia.bytrain.v2.provider.ru.data.RuCabin;
import ru.dordevia.bytrain.v2.provider.ru.data.RuTrain;
import ru.dordevia.bytrain.v2.task.AbstractServiceTask;

public class ConfirmOrderTask extends AbstractServiceTask<Document> {

	/**
	 * First purchase step; its reply page carries the request id that PURCHASE_URL_SECOND is then
	 * polled with.
	 */
	private static final String PURCHASE_URL = "https://pass.rzd.ru/ticket/secure/ru?STRUCTURE_ID=735&layer_id=5375&refererLayerId=5374";
	private static final String PURCHASE_URL_SECOND = "https://pass.rzd.ru/ticket/secure/ru?STRUCTURE_ID=735&layer_id=5378&refererLayerId=5375";

	private static final String DATA = "journeyRequest";
	private static final String ERR = "err";
	private static final String ERR_VALUE = "y";
	private static final String GLBRID = "var glbRID = ";

	/**
	 * Compartment gender codes sent as plGender; COMPARTMENT_GENDER_MIXED also marks, in
	 * compartmentGenderType, passengers whose sexes differ.
	 */
	private static final String COMPARTMENT_GENDER_MAN = "\u041c";
	private static final String COMPARTMENT_GENDER_MIXED = "\u0421";
	private static final String COMPARTMENT_GENDER_WOMEN = "\u0416";
	/**
	 * Substring looked for in the server's failure info to detect a compartment gender conflict.
	 */
	private static final String GENDER_TYPE_EXCEPTION = "\u041c/\u0416";

	private static final int DIR_VALUE = 1;
	private static final String TEEMA = "Teema";
	private static final int TEEAM_VALUE = 0;
	private static final String ENTIRE_COMPARTMENT_FLAG = "entireCompartmentFlag";
	private static final int ENTIRE_COMPARTMENT_FLAG_VALUE = 0;
	private static final String TARIFF = "tariff";
	private static final String TARIFF_VALUE = "Adult";
	private static final String VOLUNTEER = "volunteer";
	private static final String VOLUNTEER_VALUE = "0";

	private List<Passenger> passengers;
	private SearchRoute searchRoute;
	private RuTrain train;
	private RuCabin cabin;
	private Order order;
	
	private RuProvider provider = RuProvider.getInstance();
	/**
	 * Null on the first attempt; after a gender failure it holds either the sex string shared by
	 * all passengers or COMPARTMENT_GENDER_MIXED. It keeps its value across the recursive retry,
	 * which is what limits retries to one.
	 */
	private String compartmentGenderType;

	/**
	 * The casts throw ClassCastException unless the train and cabin are the Ru-specific
	 * subclasses.
	 */
	public ConfirmOrderTask(List<Passenger> passengers, SearchRoute searchRoute, Train train, Cabin cabin, Order order) {
		this.passengers = passengers;
		this.searchRoute = searchRoute;
		this.train = (RuTrain) train;
		this.cabin = (RuCabin) cabin;
		this.order = order;
	}

	@Override
	protected synchronized Document getResponse() throws Exception{
		// Also guards getCompartmentGenderType, which reads passengers.get(0).
		if (passengers.isEmpty()) {
			throw new Exception(getString(R.string.error_no_passengers));
		}

		Map<String, String> cookies = provider.getCookies();
		Connection.Response response; 

		resetData();
		putData(DATA, getJsonOrder());

		response = Jsoup
				.connect(PURCHASE_URL)
				.data(getDataRequest())
				.timeout(9000).cookies(cookies)
				.method(Connection.Method.POST)
				.execute();

		// A logon form in the reply means the session is not authenticated; the exception carries
		// a fixed marker text rather than a localized message.
		if (!response.parse().select("form#selfcare_logon_form").isEmpty()) {
			throw new Exception("l.o.g.i.n.t.i.m.e.o.u.t.e.x.c.e.p.t.i.o.n");
		}

		cookies.putAll(response.cookies());
		resetData();

		// The request id is the text between GLBRID and the next semicolon in the page scripts,
		// e.g. "var glbRID = 4711;" gives "4711". A page without the marker throws an exception
		// with no message; a marker with no later semicolon makes indexOf return -1 and substring
		// throw.
		String scripts = response.parse().select("script").toString();
		if (!scripts.contains(GLBRID))
			throw new Exception();
		int start = scripts.indexOf(GLBRID) + GLBRID.length();
		int end = scripts.indexOf(';', start);
		putData("rid", scripts.substring(start, end));
		putData(ERR, ERR_VALUE);

		startTrackTime();

		// Poll the server while it still reports the request as pending
		JSONObject jsonResponse;
		String jsonResult;
		// Each round waits 500 ms, posts the same rid parameters and merges any new cookies. A
		// reply without a result key makes getString throw JSONException and ends the loop.
		do {
			waitForResponse(500);
			response = Jsoup
					.connect(PURCHASE_URL_SECOND)
					.data(getDataRequest())
					.timeout(9000)
					.cookies(cookies)
					.method(Connection.Method.POST)
					.execute();
			cookies.putAll(response.cookies());
			jsonResponse = new JSONObject(response.parse().body().text());
			jsonResult = jsonResponse.getString("result");			
		} while ("RID".equals(jsonResult));

		Document document;
		if ("FAIL".equals(jsonResult)) {
			String error = jsonResponse.getString("info");
			if (error.contains(GENDER_TYPE_EXCEPTION)) {
				// A single-gender value was already sent and still rejected, so give up instead of
				// retrying again.
				if (compartmentGenderType != null && !COMPARTMENT_GENDER_MIXED.equals(compartmentGenderType)) {
					throw new Exception(getString(R.string.error_comp_gender_type));
				}
				// E.g. two passengers with the same man string give that string, and the retry
				// sends COMPARTMENT_GENDER_MAN; a man and a woman give MIXED, which cannot be
				// retried.
				compartmentGenderType =  getCompartmentGenderType();
				if (COMPARTMENT_GENDER_MIXED.equals(compartmentGenderType)) {
					throw new Exception(getString(R.string.error_mixed_comp_gender_type));					
				}
				// Reruns both steps with journeyRequest rebuilt for the new plGender; synchronized
				// is reentrant, and the check above stops a second retry.
				document = getResponse();
			} else {
				throw new Exception(Corrector.getInstance(context).correct(error));
			}
		} else {
			// Only a non-failing purchase writes the merged cookies back to the provider.
			provider.setCookies(cookies);
			document = response.parse();
		}
		return document;
	}

	@Override
	protected Document processResponse(Document response) throws Exception {
		// The final body is JSON: orderId comes from the first entry of orders, saleOrderId from
		// the top level.
		JSONObject order = new JSONObject(response.body().text());
		provider.setOrderInfo(
				order.getJSONArray("orders")
				.getJSONObject(0)
				.getString("orderId"),
				order.getString("saleOrderId"));
		return response;
	}

	/**
	 * Builds one order plus the passenger list into the journeyRequest JSON. Station codes, class
	 * type id and carrier group go through Integer.valueOf, so non-numeric values throw
	 * NumberFormatException.
	 */
	private String getJsonOrder() throws JSONException{
		JSONObject purchase = new JSONObject();

		JSONArray orders = new JSONArray();
		JSONObject jsonOrder = new JSONObject();
		jsonOrder.put("dir", DIR_VALUE);
		jsonOrder.put("code0", Integer.valueOf(searchRoute.getFromStation().getCode()));
		jsonOrder.put("code1", Integer.valueOf(searchRoute.getToStation().getCode()));
		jsonOrder.put("route0", train.getRouteFrom());
		jsonOrder.put("route1", train.getRouteTo());
		jsonOrder.put("datetime0", train.getSelectedDate() + " " + train.getTime().getDep());
		jsonOrder.put("number", train.getNumber());
		jsonOrder.put("number2", train.getNewNumber());
		jsonOrder.put("letter", cabin.getLetter());
		jsonOrder.put(TEEMA, TEEAM_VALUE);
		jsonOrder.put("ctype", Integer.valueOf(cabin.getClassTypeId()));
		jsonOrder.put("cnumber", cabin.getNumber());
		jsonOrder.put("clsType", cabin.getClassType());
		jsonOrder.put("carrierGroupId", Integer.valueOf(cabin.getCarrierGroupId()));
		jsonOrder.put("elReg", cabin.isElReg());
		jsonOrder.put("conferenceRoomFlag", cabin.isConferenceRoomFlag());
		jsonOrder.put(ENTIRE_COMPARTMENT_FLAG, ENTIRE_COMPARTMENT_FLAG_VALUE);
		jsonOrder.put("carVipFlag", cabin.isVip() ? 1 : 0);
		// Joins trDate and trTime with spaces and appends a fixed " 00:00".
		jsonOrder.put("trainDepartureDate",
				train.getTrDate() + " " + train.getTrTime() + " 00:00");
		// Same-compartment placement is requested only when there is more than one passenger.
		if (order.inSameCompartment() && passengers.size() > 1) {
			jsonOrder.put("plComp", "\u041a");
		}
		// On the first attempt compartmentGenderType is null, so the mixed code is sent; a gender
		// retry sends MAN or WOMEN.
		jsonOrder.put("plGender", convertCompartmentGenderType());
		String from = order.getSelectedSeatsFrom();
		String to = order.getSelectedSeatsTo();
		int bottom = order.getBottomSeatsCount();
		int top = order.getTopSeatsCount();
		// An explicit seat range takes precedence over the upper/lower counts. Each bound is cut
		// to its first PATTERN_NUMBER match; if nothing matches, the raw text goes to
		// Integer.valueOf.
		if (from != null && to != null) {
			Matcher matcher = PATTERN_NUMBER.matcher(from);
			if (matcher.find()) {
				from = matcher.group();
			}
			matcher = PATTERN_NUMBER.matcher(to);
			if (matcher.find()) {
				to = matcher.group();
			}
			int fromInt = Integer.valueOf(from);
			int toInt = Integer.valueOf(to);
			// In a VIP cabin a single seat is widened to its pair: even 6 becomes 5..6, odd 7
			// becomes 7..8.
			if (cabin.isVip() && fromInt == toInt) {
				if ((fromInt & 1) == 0) {
					fromInt--;
				} else {
					toInt++;
				}
			}
			jsonOrder.put("range0", fromInt);
			jsonOrder.put("range1", toInt);
		} else if (top > 0 || bottom > 0) {
			// Lower count then upper count as text, e.g. 2 lower and 1 upper give "21".
			jsonOrder.put("plUpdown", bottom + "" + top);
		}

		if (!train.getBrand().isEmpty()) {
			jsonOrder.put("brand", train.getBrand());
		}

		orders.put(0, jsonOrder);
		purchase.put("orders", orders);

		JSONArray jsonPassengers = new JSONArray();
		List<String> documentTypes = Arrays.asList(context.getResources().getStringArray(R.array.document_types_ru));

		for (int i = 0; i < passengers.size(); i++) {
			Passenger passenger = passengers.get(i);
			JSONObject jsonPassenger = new JSONObject();
			jsonPassenger.put("lastName", passenger.getSurname());
			jsonPassenger.put("firstName", passenger.getName());
			jsonPassenger.put("midName", passenger.getPatronymic());
			jsonPassenger.put(TARIFF, TARIFF_VALUE);
			jsonPassenger.put("docType", getDocumentId(documentTypes, passenger.getDocType()));
			jsonPassenger.put("docNumber", passenger.getDocNumber());
			// 2 for the localized man string, 1 for any other value.
			jsonPassenger.put("gender", convertPassengerGender(passenger.getSex()));
			jsonPassenger.put("country", passenger.getDocCountryId());
			jsonPassenger.put("birthdate", passenger.getBirthDate());
			jsonPassenger.put("birthplace", passenger.getBirthPlace());
			jsonPassenger.put(VOLUNTEER, VOLUNTEER_VALUE);
			if (cabin.isVip()) {
				jsonPassenger.put("vipEx", 1);
			}
			// Passenger ids are the 0-based positions in the list.
			jsonPassenger.put("id", i);
			jsonPassengers.put(i, jsonPassenger);
		}
		purchase.put("passengers", jsonPassengers);

		purchase.put("deferredPayment", cabin.isDeferredPayment());

		return purchase.toString();
	}

	/**
	 * Maps the stored type: null to mixed, the localized man string to MAN, any other value to
	 * WOMEN.
	 */
	private String convertCompartmentGenderType(){
		return compartmentGenderType == null ? COMPARTMENT_GENDER_MIXED : 
			compartmentGenderType.equals(getString(R.string.sex_man)) ? COMPARTMENT_GENDER_MAN : COMPARTMENT_GENDER_WOMEN;
	}
	
	private int convertPassengerGender(String gender) {
		return gender.equals(getString(R.string.sex_man)) ? 2 : 1;
	}

	/**
	 * Returns the first passenger's sex if every passenger matches it, otherwise
	 * COMPARTMENT_GENDER_MIXED; the list must not be empty.
	 */
	private String getCompartmentGenderType() {
		String genderType = passengers.get(0).getSex();
		for (int i = 1; i < passengers.size(); i++) {
			if (!passengers.get(i).getSex().equals(genderType)) {
				genderType = COMPARTMENT_GENDER_MIXED;
				break;
			}
		}
		return genderType;
	}

	/**
	 * 1-based position in document_types_ru; a type not in the array gives 0.
	 */
	private int getDocumentId(List<String> documentTypes, String documentType) {
		return documentTypes.indexOf(documentType) + 1;
	}

	/**
	 * Translates server failure text into localized messages. The instance is created lazily with
	 * the first Context passed in and kept in a static field, so its strings come from that
	 * context's resources.
	 */
	static class Corrector{

		private static Corrector instance;
		private HashMap<String, String> corrector;

		public static synchronized Corrector getInstance(Context context){
			if(instance == null){
				instance = new Corrector(context);
			}
			return instance;
		}

		private Corrector(final Context context){
			corrector = new HashMap<String, String>(8) {{
				put("INCORRECT_DEPARTURE_DATE", context.getString(R.string.error_button_buy));
				put("NOT_ENOUGH_SEATS", context.getString(R.string.error_not_enought_seats));
				put("В ЗАДАННЫХ ГРАНИЦАХ", context.getString(R.string.error_no_seats_within_limits));
				put("НИЖНИХ НЕТ", context.getString(R.string.error_no_bottom_seats));
				put("ВЕРХНИХ НЕТ", context.getString(R.string.error_no_top_seats));
				put("ОПЕРАЦИЮ ВЫПОЛНЯТЬ ПОЗДНО", context.getString(R.string.error_train_left));
				put("NO_VACANCIES", context.getString(R.string.error_no_seats));
				put("НЕКОРРЕКТНЫЙ НАБОР ДОК-ТА", context.getString(R.string.error_incorrect_docnumber));
				put("UNABLE_TO_CONNECT", "");
			}};
		}

		/**
		 * Returns the message for the first key found as a substring of error, or error itself if
		 * none match. HashMap order is unspecified, so when several keys occur the choice among
		 * them is not fixed. UNABLE_TO_CONNECT yields an empty message.
		 */
		public String correct(String error){
			String result = error;
			for (String item : corrector.keySet()) {
				if(error.contains(item)){
					result = corrector.get(item);
					break;
				}
			}
			return result;
		}

	}

}
