/*
 * Drives the Russian provider's ticket purchase inside a web view and turns the loaded pages into
 * purchase status broadcasts. URL checks from the base view decide when to click the page's
 * Complete button or run the purchase check again. The page HTML that comes back through the
 * JavaScript bridge is parsed with jsoup to find errors, refusals or the finished boarding coupon.
 * On a coupon, the page is captured as a bitmap, saved to the gallery and emailed, either at once
 * to a saved address or once an email-chosen broadcast arrives.
 */
package ru.dordevia.bytrain.v2.provider.ru.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.provider.ru.RuProvider;
import ru.dordevia.bytrain.v2.utils.OrderSender;
import ru.dordevia.bytrain.v2.view.PurchaseWebView;

public class RuPurchaseWebView extends PurchaseWebView {

	private static final String ORDER_CONFIRMED_URL = "/ticket/secure/ru?STRUCTURE_ID=735&layer_id=5400&refererLayerId=5376";
	private static final String ORDER_LOADED_URL = "https://pass.rzd.ru/ticket/code";
	private static final String BUY_TICKER_URL_RU = "https://paygate.transcredit.ru/mpirun.jsp?action=mpi";
	private static final String CARD_CHECKER_URL_RU = "https://paygate.transcredit.ru/runtran.jsp";
	private static final String CARD_CHECKER_URL_RU_SECOND = "https://paygate.transcredit.ru/ShopBridge/holdercheck.jsp";

	private static final String TRAIN_SELECTOR = "td.traindata-tdat";
	private static final String CABIN_SELECTOR = "td.traindata-cdat";
	private static final String SEATS_SELECTOR = "td.traindata-pldat";
	private static final String ORDER_SELECTOR = "div > div.order-cont > table.topinfo > tbody > tr > td.topinfo-ordnum > table > tbody > tr > td";
	
	private static final String ORDER_URL = "https://pass.rzd.ru/ticket/secure/ru?STRUCTURE_ID=5235&layer_id=5422&ORDER_ID=";
	
	/**
	 * Filled when the coupon page is parsed, with orderImage set 500 ms later on the UI thread;
	 * sendOrder reads these fields when its task runs.
	 */
	private Document orderDocument;
	private Bitmap orderImage;
	private String orderId;
	
	/**
	 * Registered only after a coupon was parsed without a saved email; it unregisters itself after
	 * the first intent carrying the email extra.
	 */
	private BroadcastReceiver emailReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("ru.dordevia.byTrain.v2.extra.email.order")) {
				sendOrder(intent.getStringExtra("ru.dordevia.byTrain.v2.extra.email.order"));
				unregisterReceiver();
			}
		}
	};
	
	/**
	 * OrderSender runs off the UI thread, and image and order number are read from the fields at
	 * execution time.
	 */
	private void sendOrder(final String email) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				OrderSender.getInstance().sendOrder(context, orderImage, orderId, email);
				return null;
			}
		}.execute();
	}

	@Override
	protected String getDetailsSuccessMessage(Document doc, boolean withER) {
        // Fills purchase_details from the first train, cabin and seat cells and the second
        // ORDER_SELECTOR cell (the order number); each selector must match, because first() yields
        // null otherwise. Every " -" is removed, so "Moscow - Minsk" becomes "Moscow Minsk".
        String details = context.getString(
				R.string.purchase_details,
				doc.select(TRAIN_SELECTOR).first().text().trim().replaceAll(" -", ""),
				doc.select(CABIN_SELECTOR).first().text().trim(),
				doc.select(SEATS_SELECTOR).first().text().trim(),      		
				doc.select(ORDER_SELECTOR).get(1).text().trim());
        // The ER flag travels as a literal "withER" suffix on the message, not as a separate
        // value.
        if (withER) {
        	details += "withER";
        }
        return details;
	}
	
	@Override
	public void clear() {
		super.clear();
		unregisterReceiver();
	}
	
	private void unregisterReceiver() {
		// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; swallowing it lets clear and the receiver call this either way.
		try {
			context.unregisterReceiver(emailReceiver);
		} catch (Exception e) {
		}
	}
	
	private void registerReceiver() {
		// Without an order number there is nothing to email, so nothing is registered before a
		// coupon is parsed.
		if (orderId != null) {
			context.registerReceiver(emailReceiver, new IntentFilter("ru.dordevia.byTrain.v2.action.email.order.chosen"));
		}
	}
	
	@Override
	public void checkPurchase(boolean fromERIP) {
		super.checkPurchase(fromERIP);
		// The view is recorded before the no-argument check, so later posts and the coupon capture
		// use this web view.
		checkingPurchaseView = webView;
		checkPurchase();
	}
	
	@Override
	protected boolean isCheckPurchaseUrl(String url) {
		// Exact equality, so a gateway URL with extra query parameters does not match.
		return BUY_TICKER_URL_RU.equals(url) || CARD_CHECKER_URL_RU.equals(url) || CARD_CHECKER_URL_RU_SECOND.equals(url);
	}
	
	@Override
	protected String getButtonScriptClick() {
		return "javascript:document.getElementById('Complete').click();";
	}

	@Override
	protected boolean isPurchaseProcessUrl(String url) {
		// The order page queues a new purchase check on the UI thread, and the confirmed page
		// clicks Complete; only the confirmed URL is reported as a purchase-process URL.
		if (url.contains(ORDER_LOADED_URL)) {
			checkingPurchaseView.post(new Runnable() {
				
				@Override
				public void run() {
					checkPurchase(false);
				}
			});
		} else if (url.contains(ORDER_CONFIRMED_URL)) {
			clickButton();
		}
		return url.contains(ORDER_CONFIRMED_URL);
	}
	
	@Override
	protected PurchaseJavaScript getPurhchaseJavaScript() {
		return new RuPurchaseJavaScript();
	}
	
	private class RuPurchaseJavaScript implements PurchaseWebView.PurchaseJavaScript{
		private static final String SCRIPT_BUTTON_CLICK = "javascript:document.getElementById('Complete').click();";
		private static final String SUCCESS_ER = "Пройдена электронная";
		private static final String WRONG_CARD_NUMBER_EXCEPTION = "Preffix not found";
		private static final String WRONG_ORDER_STATUS = "Error Orderstatus";
		private static final String ORDER_CANCELED = "Переход на страницу отмены";
		private static final String ORDER_REFUSED = "Отклонен";
		private static final String ORDER_BLANK = "ПОСАДОЧНЫЙ КУПОН";
		private static final String ORDER_CONFIRMED_SELECTOR = "div.j-order-list";
		private static final String ORDER_CONFIRM_BUTTON = "button#Complete";
		private static final String ORDER_STATUS_CONTAINER = "div.pagebody > div.section";
		private static final String ER_STATUS_SELECTOR = "div.money > table > tbody > tr > td > b > span.tstatus";
		
		@Override
		@JavascriptInterface
		public void getPageBody(String value) {
			// Runs on the bridge thread. Navigation and status checks are independent, so one page
			// can both click or load and broadcast.
			Document doc = Jsoup.parse(value);
			// This marker text ends handling without clicking, loading or broadcasting.
			if (value.contains("страница недоступна")) {
				return;
			} else if (!doc.select(ORDER_CONFIRM_BUTTON).isEmpty()) {
				clickButton();
			} else if (!doc.select(ORDER_CONFIRMED_SELECTOR).isEmpty()) {
				loadUrl(ORDER_URL + RuProvider.getInstance().getOrderId());
			}
			// All three failure markers report the same WRONG_CARD_NUMBER_EXCEPTION text, so the
			// receiver cannot tell which one matched.
			if (value.contains(WRONG_CARD_NUMBER_EXCEPTION) || value.contains(ORDER_CANCELED) || value.contains(WRONG_ORDER_STATUS)) {
				sendPurchaseStatusBroadcast(false, WRONG_CARD_NUMBER_EXCEPTION);
			} else if (value.contains(ORDER_BLANK)) {
				orderDocument = doc;
				orderId = orderDocument.select(ORDER_SELECTOR).get(1).text().trim();
				// The 500 ms delay lets the coupon render before capturePicture copies the whole
				// page into an ARGB_8888 bitmap.
				checkingPurchaseView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						Picture picture = checkingPurchaseView.capturePicture();
						orderImage = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
						picture.draw(new Canvas(orderImage));
						MediaStore.Images.Media.insertImage(context.getContentResolver(), orderImage,
								context.getString(R.string.app_name) + " " + orderId, null);
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
						// A saved address sends at once, and otherwise the receiver waits. Success
						// is broadcast in both cases, with the ER flag set when the status span
						// contains SUCCESS_ER.
						if (sharedPreferences.contains("ru.dordevia.byTrain.v2.pref.email.order")) {
							String email = sharedPreferences.getString("ru.dordevia.byTrain.v2.pref.email.order", "");
							sendOrder(email);
						} else {
							registerReceiver();
						}
						sendPurchaseStatusBroadcast(true, 
								getDetailsSuccessMessage(orderDocument, orderDocument.select(ER_STATUS_SELECTOR).text().contains(SUCCESS_ER)));
					}
				}, 500);
			} else { 
				// Any other page is checked for a refusal in the second child of the third child
				// of the first status section; only text containing ORDER_REFUSED is broadcast as
				// a failure.
				Element container = Jsoup.parse(value).select(ORDER_STATUS_CONTAINER).first();
				if (container != null) {
					String status = container.child(2).child(1).text();
					if (status.contains(ORDER_REFUSED)) {
						sendPurchaseStatusBroadcast(false, status);
					}
				}
			}
		}
	}
	
	@Override
	protected void refreshReceivers() {
		// Does nothing until an order number exists.
		registerReceiver();
	}

}
