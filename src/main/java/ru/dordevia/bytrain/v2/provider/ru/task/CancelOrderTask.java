/*
 * Sends a GET request to the secure ticket endpoint for one sale order id with stage CHECKORDER,
 * reusing the cookies last stored on RuProvider. All other request fields are fixed constants. The
 * parsed page is returned after a pause in processResponse.
 */
package ru.dordevia.bytrain.v2.provider.ru.task;

import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.provider.ru.RuProvider;
import ru.dordevia.bytrain.v2.task.AbstractServiceTask;

public class CancelOrderTask extends AbstractServiceTask<Document> {
	private static final String CANCEL_ORDER_URL = "https://pass.rzd.ru/ticket/secure/ru";
	private static final String SALE_ORDER = "id";
	private static final String SESSION_VALUE = "";
	private static final String STRUCTURE = "STRUCTURE_ID";
	private static final String STRUCTURE_VALUE = "735";
	private static final String REFERER_LAYER = "refererLayerId";
	private static final String REFERER_LAYER_VALUE = "5375";
	private static final String LAYER = "layer_id";
	private static final String LAYER_VALUE = "5377";
	private static final String STAGE = "stage";
	private static final String STAGE_VALUE = "CHECKORDER";
	private String saleOrderId;
	/**
	 * Taken from the RuProvider singleton at construction; its cookies are read only when
	 * getResponse runs.
	 */
	private RuProvider helper = RuProvider.getInstance();

	public CancelOrderTask(String saleOrderId) {
		this.saleOrderId = saleOrderId;
	}

	@Override
	protected Document getResponse() throws Exception {
		// These are the cookies a preceding task, such as CabinsTask, stored through setCookies.
		Map<String, String> cookies = helper.getCookies();
		resetData();
		putData("SESSION_ID", SESSION_VALUE);
		putData(STRUCTURE, STRUCTURE_VALUE);
		putData(REFERER_LAYER, REFERER_LAYER_VALUE);
		putData(LAYER, LAYER_VALUE);
		putData(SALE_ORDER, saleOrderId);
		putData(STAGE, STAGE_VALUE);
		Connection.Response response = Jsoup.connect(CANCEL_ORDER_URL).timeout(9000).data(getDataRequest())
				.cookies(cookies).method(Connection.Method.GET).execute();
		return response.parse();
	}

	/**
	 * synchronized is required because wait needs this object's monitor; without it wait throws
	 * IllegalMonitorStateException. The call pauses up to three seconds, less if notified, then
	 * returns the document unchanged.
	 */
	@Override
	protected synchronized Document processResponse(Document document) throws Exception {
		wait(3000L);
		return document;
	}

}
