/*
 * Works out the result of a ticket purchase from the page HTML that the superclass hands to
 * getPageBody through a JavaScript interface. checkPurchase chooses the WebView to check. For ERIP
 * it is a new WebView that renders the provider's stored document, and otherwise it is the visible
 * webView; both paths end in the superclass's no-argument checkPurchase(). getPageBody sorts the
 * page by its green and red spans into success, failure, still paying or retry, and it broadcasts
 * the result or clicks the confirm button again. The isErip field set in checkPurchase later
 * decides which button script clickButton runs.
 */
package ru.dordevia.bytrain.v2.provider.by.view;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.provider.by.ByProvider;
import ru.dordevia.bytrain.v2.view.PurchaseWebView;

public class ByPurchaseWebView extends PurchaseWebView {

	/**
	 * Row indices into the rows of the first "table.fields" table; each row's second cell (child
	 * 1) holds the value: order at row 0, train at 3, cabin at 11 and seats at 14.
	 */
	private static final int TRAIN_INDEX = 3;
	private static final int CABIN_INDEX = 11;
	private static final int SEATS_INDEX = 14;
	private static final int ORDER_INDEX = 0;
	/**
	 * Fragments matched with contains: the first green span against the success text, a second
	 * green span against the registration text, and the first red span against the two failure
	 * texts.
	 */
	private static final String SUCCESS_PURCHASE = "оплачен успешно";
	private static final String SUCCESS_ER = "регистрация выполнена";
	private static final String FIRST_ERROR = "не был оплачен";
	private static final String SECOND_ERROR = "был аннулирован";
	/**
	 * URL fragments, not full URLs: the card and bank pages count as payment in progress, and only
	 * the buy-ticket page is one to check.
	 */
	private static final String BUY_CARD_URL = "pay100.paysec.by/pay/pay.cfm";
	private static final String BUY_BELARUSBANK_URL = "poezd.rw.by/wps/PA_eTicketInquire/PaymentTicketResult?status";
	private static final String BUY_TICKET_URL_BY = "poezd.rw.by/wps/myportal/home/rp/buyTicket";
	/**
	 * Stored by checkPurchase and read by getButtonScriptClick, so it chooses the confirm button
	 * for every retry click that follows.
	 */
	private boolean isErip;	
	@Override
	protected String getDetailsSuccessMessage(Document doc, boolean er) {
		// Expects at least one table.fields with at least 15 rows; the four cells fill
		// purchase_details in the order train, cabin, seats, order.
		Elements infoElements = doc.select("table.fields").first().select("tr");
		String message = webView.getContext().getString(R.string.purchase_details, infoElements.get(TRAIN_INDEX)
				.child(1)
				.text()
				.trim(), infoElements.get(CABIN_INDEX)
				.child(1)
				.text()
				.trim(), infoElements.get(SEATS_INDEX)
				.child(1)
				.text()
				.trim(), infoElements.get(ORDER_INDEX)
				.child(1)
				.text()
				.trim());
		// The fixed suffix is appended only when the second green span reported the registration
		// text.
		if (er) {
			message += "withER";
		}
		return message;
	}

	@Override
	protected String getButtonScriptClick() {
		// Both scripts are javascript: URLs that click one confirm element by its id; only the
		// ERIP flag chooses between them.
		return isErip ? ByPurchaseJavaScript.SCRIPT_ERIP_CLICK : ByPurchaseJavaScript.SCRIPT_DEFAULT_CLICK;
	}
	
	@Override
	public void checkPurchase(boolean isErip) {
		super.checkPurchase(isErip);
		this.isErip = isErip;
		
		if(isErip){
			// The separate view loads the provider's stored document with the payment URL as its
			// base, so relative links resolve against that URL.
			checkingPurchaseView = new WebView(this.webView.getContext());
			setJavaScriptEnabled(checkingPurchaseView);
			ByProvider provider = ByProvider.getInstance();
			String url = provider.getPaymentUrl();
			String doc = provider.getDoc().toString();
			checkingPurchaseView.loadDataWithBaseURL(url, doc, "text/html", "UTF-8", null);
			checkingPurchaseView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// Each finished page load runs a check of the current page.
					checkPurchase();
					super.onPageFinished(view, url);
				}

				// Every navigation stays in this same view, so each page that follows also reaches
				// onPageFinished and gets checked.
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					view.loadUrl(url);
					return true;
				}
			});			
		}else {
			// Without ERIP the visible webView is checked at once, with no extra load.
			checkingPurchaseView = webView;
			checkPurchase();
		}
	}
	
	@Override
	protected void refreshReceivers() {
		
	}
	
	@Override
	protected boolean isCheckPurchaseUrl(String url) {
		return url.contains(BUY_TICKET_URL_BY);
	}

	@Override
	protected boolean isPurchaseProcessUrl(String url) {
		return url.contains(BUY_CARD_URL) || url.contains(BUY_BELARUSBANK_URL);
	}

	@Override
	protected PurchaseJavaScript getPurhchaseJavaScript() {
		return new ByPurchaseJavaScript();
	}
	
	private class ByPurchaseJavaScript implements PurchaseJavaScript {

		public static final String SCRIPT_ERIP_CLICK = "javascript:document.getElementById('viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm:_id92').click();";
		public static final String SCRIPT_DEFAULT_CLICK = "javascript:document.getElementById('viewns_7_48QFVAUK6HA180IQAQVJU80004_:confirm:_id187').click();";;		
		
		@Override
		@JavascriptInterface
		public void getPageBody(String body) {
			// A page containing the unavailable-page phrase is dropped: no broadcast and no retry
			// click.
			if (!body.contains("страница недоступна")) {
				Document doc = Jsoup.parse(body);
				Elements mes = doc.select("span.green");
				// Success needs the success text in the first green span. Example: two green
				// spans, with the registration text in the second, give a details message with the
				// suffix.
				if (!mes.isEmpty() && mes.first().text().contains(SUCCESS_PURCHASE)) {
					boolean withER = false;
					if (mes.size() > 1 && mes.get(1).text().contains(SUCCESS_ER)) {
						withER = true;
					}
					String detailsMessage = getDetailsSuccessMessage(doc, withER);
					sendPurchaseStatusBroadcast(true, detailsMessage);
				} else {
					// Only the first red span is read; a page with no red span and no green
					// success leaves everything unchanged.
					mes = doc.select("span.red");
					if (!mes.isEmpty()) {
						String text = mes.first().text();
						if (text.contains(FIRST_ERROR) || text.contains(SECOND_ERROR)) {
							sendPurchaseStatusBroadcast(false, text);
						} else if (text.contains("оплачивается")) {
							inPurchaseProcess = true;
							sendProgressBroadcast();
							clickButton();
						} else {
							// Any other red text triggers another click, unless checking was
							// cancelled; in that case the flag is cleared and polling stops.
							inPurchaseProcess = false;
							if (isCheckingCanceled) {
								isCheckingCanceled = false;
							} else {
								clickButton();
							}
						}
					}
				}
			}
		}
				
	}
}
