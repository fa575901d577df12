/*
 * Keeps one WebView purchase page per process, built by the subclass for the current provider, and
 * turns what the page loads into purchase status broadcasts. getInstance(LayoutInflater) creates
 * the view only once; on every call it updates the shared context and has the subclass refresh its
 * receivers. Loads that time out are remembered and retried. Page HTML reaches Java through the
 * HTMLOUT JavaScript interface that the subclass supplies.
 */
package ru.dordevia.bytrain.v2.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.ProviderType;
import ru.dordevia.bytrain.v2.provider.by.view.ByPurchaseWebView;
import ru.dordevia.bytrain.v2.provider.ru.view.RuPurchaseWebView;
import ru.dordevia.bytrain.v2.service.BackgroundService;

@SuppressLint("SetJavaScriptEnabled")
public abstract class PurchaseWebView implements Constants {

	private static final String CARD_ERROR_URL = "paymentrack.cfm";
	private static final String BY_TIME_OUT = "время оплаты истекло";
	private static final String BY_HOME_URL = "poezd.rw.by/wps/portal/home/rp";
	protected static final String PAGE_IS_NOT_AVAILABLE = "страница недоступна";

	private static PurchaseWebView instance;
	protected static Context context;

	private static final int DELAY = 3000;

	public static final PurchaseWebView getInstance(LayoutInflater layoutInflater) {
		if (instance == null) {
			// The subclass is chosen from the provider type at first creation and is kept until
			// resetInstance, even if that type changes.
			instance = BackgroundService.getProviderType().equals(ProviderType.BELARUS) ? new ByPurchaseWebView()
					: new RuPurchaseWebView();
			instance.createWebView(layoutInflater);
		}
		PurchaseWebView.context = layoutInflater.getContext();
		instance.refreshReceivers();
		return instance;
	}

	protected abstract void refreshReceivers();

	public static final PurchaseWebView getInstance() {
		return instance;
	}

	/**
	 * Set in shouldInterceptRequest, which WebView calls off the UI thread. Cleared by
	 * sendPurchaseStatusBroadcast.
	 */
	protected volatile boolean inPurchaseProcess;
	protected boolean isCheckingCanceled;

	protected WebView webView;
	protected WebView checkingPurchaseView;

	/**
	 * URL of the last load that timed out. While it is set, other load errors are not reported. It
	 * is cleared when a status is broadcast or checking is cancelled.
	 */
	private volatile String failingUrl = null;

	protected PurchaseWebView() {
	}

	private void createWebView(LayoutInflater layoutInflater) {
		webView = (WebView) layoutInflater.inflate(R.layout.view_web, null);
		webView.setFocusableInTouchMode(true);
		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				// Back moves within the page history unless the previous entry is about:blank,
				// which clear leaves behind. Both key down and key up are consumed but only key up
				// navigates, so one press goes back once. Returning false passes the key on to the
				// host.
				if ((keyCode == KeyEvent.KEYCODE_BACK)) {
					WebBackForwardList list = webView.copyBackForwardList();
					if (list != null) {
						String urlIfCanGoBack = "";
						if (list.getCurrentIndex() > 0)
							urlIfCanGoBack = list.getItemAtIndex(list.getCurrentIndex() - 1).getUrl();
						if (webView.canGoBack() && !"about:blank".equals(urlIfCanGoBack)) {
							if (keyEvent.getAction() == KeyEvent.ACTION_UP) webView.goBack();
							return true;
						}
					}
					return false;
				}
				return false;
			}
		});
		setJavaScriptEnabled(webView);
		webView.getSettings().setUseWideViewPort(true);
		// A wide viewport at scale 1 shows the whole page width zoomed out. Pinch zoom stays
		// enabled while the on-screen zoom buttons are hidden.
		webView.setInitialScale(1);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// The checks run in this order, so a URL counted as purchase progress is never
				// tested as a card error or a return home.
				if (isPurchaseProcessUrl(url)) { // in purchase process
					inPurchaseProcess = true;
					sendProgressBroadcast();
				} else if (hasCardError(url)) { // card error
					sendPurchaseStatusBroadcast(false, "ru.dordevia.byTrain.v2.extra.card.error");
				} else if (wasBackedToHome(url)) { // back to home
					sendPurchaseStatusBroadcast(false, BY_TIME_OUT);
				}
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling stops any page whose certificate has an error from loading.
				handler.cancel();
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Example: a timeout on URL u stores u and reloads it, so a later error is ignored
				// until failingUrl is cleared. SSL handshake and unknown errors are never
				// broadcast.
				if (errorCode == WebViewClient.ERROR_TIMEOUT) {
					PurchaseWebView.this.failingUrl = failingUrl;
					reloadFailed();
				} else if (PurchaseWebView.this.failingUrl == null && errorCode != WebViewClient.ERROR_FAILED_SSL_HANDSHAKE && errorCode != WebViewClient.ERROR_UNKNOWN) {
					sendPurchaseStatusBroadcast(false, PAGE_IS_NOT_AVAILABLE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link opens inside this WebView instead of being passed to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (isCheckPurchaseUrl(url)) {
					// In this class, checkPurchase(false) only clears isCheckingCanceled.
					checkPurchase(false);
				}
				super.onPageFinished(view, url);
			}

		});
	}

	protected void clickButton() {
		// After DELAY (3000 ms), the subclass's click script runs in checkingPurchaseView and then
		// the page body is requested. checkingPurchaseView must already be set at that point.
		webView.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkingPurchaseView.loadUrl(getButtonScriptClick());
				checkPurchase();
			}
		}, DELAY);
	}

	private boolean wasBackedToHome(String url) { // back to home page
		// Only an exact match counts, so a trailing slash or a query string does not.
		return url.equals("http://" + BY_HOME_URL) || url.equals("https://" + BY_HOME_URL);
	}

	private boolean hasCardError(String url) {
		return url.contains(CARD_ERROR_URL);
	}

	protected abstract boolean isPurchaseProcessUrl(String url);

	protected abstract boolean isCheckPurchaseUrl(String url);

	public static interface PurchaseJavaScript {
		/**
		 * The script calls getPageBody under the name registered in setJavaScriptEnabled, so both
		 * places must use "HTMLOUT".
		 */
		public final static String SCRIPT_GETTING_PAGE = "javascript:window.HTMLOUT.getPageBody(document.body.innerHTML);";

		/**
		 * On API 17 and later, page scripts can call only methods that carry this annotation.
		 */
		@JavascriptInterface
		void getPageBody(String html);
	}

	public void reloadFailed() {
		if (failingUrl != null) {
			webView.loadUrl(failingUrl);
		}
	}

	protected void setJavaScriptEnabled(WebView webView) {
		webView.addJavascriptInterface(getPurhchaseJavaScript(), "HTMLOUT");
		webView.getSettings().setJavaScriptEnabled(true);
	}

	protected abstract PurchaseJavaScript getPurhchaseJavaScript();

	public static final void resetInstance() {
		// Stops the current load. The next getInstance(LayoutInflater) then builds a fresh view
		// and subclass.
		if (instance != null) {
			instance.webView.stopLoading();
		}
		instance = null;
	}

	public WebView getView() {
		// A view can have only one parent, so the WebView is detached here so the caller can add
		// it to a new layout.
		ViewGroup group = (ViewGroup) webView.getParent();
		if (group != null) {
			group.removeView(webView);
		}
		return webView;
	}

	public boolean inPurchaseProcess() {
		return inPurchaseProcess;
	}

	protected void sendPurchaseStatusBroadcast(boolean success, String msg) {
		Intent intent = new Intent("ru.dordevia.byTrain.v2.action.purchase.status");
		intent.putExtra("ru.dordevia.byTrain.v2.extra.purchase.status.success", success);
		intent.putExtra("ru.dordevia.byTrain.v2.extra.purchase.status.details", msg);
		// Only receivers that hold BROADCAST_PERMISSION get the broadcast. Afterwards the progress
		// flag and any pending retry are reset, so the next attempt starts clean.
		webView.getContext().sendBroadcast(intent, BROADCAST_PERMISSION);
		inPurchaseProcess = false;
		failingUrl = null;
	}

	protected void sendProgressBroadcast() {
		Intent intent = new Intent("ru.dordevia.byTrain.v2.action.purchase.status");
		intent.putExtra("ru.dordevia.byTrain.v2.extra.purchase.in.process", true);
		webView.getContext().sendBroadcast(intent, BROADCAST_PERMISSION);
	}

	protected abstract String getButtonScriptClick();

	protected void checkPurchase() {
		checkingPurchaseView.loadUrl(PurchaseJavaScript.SCRIPT_GETTING_PAGE);

	}

	public void checkPurchase(boolean checkErip) {
		isCheckingCanceled = false;
	}

	protected abstract String getDetailsSuccessMessage(Document document, boolean errorChecking);

	public void cancelCheckingPurchase() {
		isCheckingCanceled = true;
		failingUrl = null;
	}

	public void loadUrl(final String url) {
		// Posted so the load runs on the WebView's thread no matter which thread calls this.
		// loadDataWithBaseURL below runs directly on the caller's thread.
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}

	public void loadDataWithBaseURL(String baseURL, String data) {
		webView.loadDataWithBaseURL(baseURL, data, "text/html", "UTF-8", null);
	}

	public void clear() {
		// Loading about:blank before clearing history leaves it as the first entry, which the back
		// handler will not return to.
		webView.loadUrl("about:blank");
		webView.clearHistory();
	}


}
