/*
 * Takes a logged-in order through the purchase screen to payment against the Belarusian and
 * Russian sites, under Robolectric. browse acts as the device's web view: it fetches pages with
 * Jsoup, follows redirects by hand, and feeds the app's WebViewClient and JavaScript interface the
 * events the app waits for. pay submits a gateway's payment form through browse. The tests add an
 * order id to a Banks site's approved set before the payment that is expected to succeed. The
 * status dialog then reports the result. RenderingWebView is the shadow the Russian test installs
 * so that capturing the page gives a picture.
 */
package ru.dordevia.bytrain.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.util.TreeSet;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.FormElement;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import ru.dordevia.bytrain.v2.activity.MainActivity;
import ru.dordevia.bytrain.v2.adapter.PassengersAdapter;
import ru.dordevia.bytrain.v2.fragment.OrderFragment;
import ru.dordevia.bytrain.v2.fragment.PurchaseFragment;
import ru.dordevia.bytrain.v2.fragment.PurchaseStatusDialog;
import ru.dordevia.bytrain.v2.view.PurchaseWebView;
import standin.RwBy;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/** Buys for the order's first passenger: the purchase screen confirms the order on the site. */
	static PurchaseFragment buy(MainActivity activity, OrderFragment order) {
		// Buy replaces the fragments container's fragment with PurchaseFragment.
		order.getView().findViewById(R.id.buy_button).performClick();
		Host.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.fragments_container) instanceof PurchaseFragment);
		PurchaseFragment purchase = (PurchaseFragment) activity.getFragmentManager().findFragmentById(R.id.fragments_container);
		// purchase_progress turning GONE is taken as the point at which the purchase screen has
		// confirmed the order.
		Host.idleUntil(() -> purchase.getView().findViewById(R.id.purchase_progress).getVisibility() == View.GONE);
		return purchase;
	}

	static WebView webView(PurchaseFragment purchase) {
		// The purchase web view is the first child of webView_container.
		return (WebView) ((ViewGroup) purchase.getView().findViewById(R.id.webView_container)).getChildAt(0);
	}

	/**
	 * The device's web view: it loads the page (following redirects; the app watches each request and the page's
	 * images), the page finishes loading and, when the app asks for it, its script hands the page's body to the app.
	 */
	static Document browse(WebView view, Connection connection) throws Exception {
		WebViewClient client = view.getWebViewClient();
		Connection.Response response;
		while (true) {
			// The app's client sees each hop first. Any cookies the CookieManager holds for that
			// URL go with the request, so sessions set through the web view reach Jsoup.
			String url = connection.request().url().toString();
			client.shouldInterceptRequest(view, url);
			if (CookieManager.getInstance().getCookie(url) != null) {
				connection.header("Cookie", CookieManager.getInstance().getCookie(url));
			}
			// Redirects are followed by hand so that every hop passes through the client. Only a
			// 302 continues, with a new connection to the Location header; any other status, 301
			// included, ends the loop with that response.
			response = connection.followRedirects(false).execute();
			if (response.statusCode() != 302) {
				break;
			}
			connection = Jsoup.connect(response.header("Location"));
		}
		Document page = response.parse();
		// Image URLs are resolved against the page's address and shown to the client as well.
		for (org.jsoup.nodes.Element image : page.select("img[src]")) {
			client.shouldInterceptRequest(view, image.absUrl("src"));
		}
		// Host.idle runs what those requests queued. onPageFinished then gets the final URL, after
		// any redirects.
		Host.idle();
		client.onPageFinished(view, response.url().toString());
		// If the app answered by loading the page-reading script, the HTMLOUT interface gets the
		// body's HTML, as that script would pass it. The last idle lets the app act on it.
		if (shadowOf(view).getLastLoadedUrl().equals(PurchaseWebView.PurchaseJavaScript.SCRIPT_GETTING_PAGE)) {
			((PurchaseWebView.PurchaseJavaScript) shadowOf(view).getJavascriptInterface("HTMLOUT")).getPageBody(page.body().html());
		}
		Host.idle();
		return page;
	}

	/** The user pays on the gateway's page that the web view shows. */
	static void pay(Document gateway, WebView view) throws Exception {
		// Submits the first form named pay with its fields, and the result goes through browse.
		browse(view, ((FormElement) gateway.select("form[name=pay]").first()).submit());
	}

	static PurchaseStatusDialog statusDialog(MainActivity activity) {
		Host.idleUntil(() -> activity.getFragmentManager().findFragmentByTag(PurchaseStatusDialog.TAG) != null);
		PurchaseStatusDialog dialog = (PurchaseStatusDialog) activity.getFragmentManager().findFragmentByTag(PurchaseStatusDialog.TAG);
		Host.idleUntil(() -> dialog.getView() != null);
		return dialog;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void belarusianPurchaseIsConfirmedPaidByEripCardOrBankAndShowsItsStatus() throws Exception {
		OrderTest.syncDeclined();
		MainActivity activity = Host.startApp("BELARUS");
		OrderFragment order = OrderTest.loggedInOrder(activity, "минск-пассажирский", "брест-центральный", "607", "passenger", "Secret_1");
		PassengersAdapter adapter = OrderTest.passengers(order);
		Host.idleUntil(() -> adapter.getCount() > 0);
		ListView list = (ListView) order.getView().findViewById(R.id.passengers_list);
		list.performItemClick(adapter.getView(0, null, list), 0, 0);

		// another buyer has just taken the wagon's seats: the site offers no bottom seat and the order screen says so
		RwBy site = StandIn.site("poezd.rw.by");
		TreeSet<Integer> free = OrderTest.freeSeatsOf607(order);
		TreeSet<Integer> taken = new TreeSet<>(free);
		free.clear();
		order.getView().findViewById(R.id.buy_button).performClick();
		// Buying while the set is empty comes back to the order screen with the site's message
		// that allows 0 bottom seats. The seats are put back before the real buy.
		Host.idleUntil(() -> order.isResumed() && Host.messages(order).contains("Нижних мест не больше: 0"));
		free.addAll(taken);

		PurchaseFragment first = buy(activity, order);
		// At this point the site's only order is the first purchase's.
		String firstId = site.orders.keySet().iterator().next();
		first.getView().findViewById(R.id.erip).performClick();
		// The first payment button shows the order code on screen and copies it to the clipboard,
		// as the next assert checks.
		Host.idleUntil(() -> text(first.getView(), R.id.order_code).equals(firstId));
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(firstId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(View.VISIBLE, first.getView().findViewById(R.id.payment_methods_list).getVisibility());

		// back to the order and buying again: the site is walked back and the order made anew, paid by the remembered ERIP
		activity.onBackPressed();
		Host.idleUntil(order::isResumed);
		PurchaseFragment purchase = buy(activity, order);
		// Buying again leaves a single order on the site, under a new id. The wagon has one seat
		// fewer than the saved copy: 20 saved seats leave 19 free.
		assertEquals(1, site.orders.size());
		String id = site.orders.keySet().iterator().next();
		assertTrue(!id.equals(firstId) && taken.size() - 1 == free.size());
		Host.idleUntil(() -> text(purchase.getView(), R.id.order_code).equals(id));

		purchase.getView().findViewById(R.id.bank_card).performClick();
		// leaving ERIP stops watching for its payment and says so
		statusDialog(activity).getView().findViewById(R.id.background).performClick();
		Host.idle();
		WebView view = webView(purchase);
		// The bank card page arrives as data with a base URL, and its marker text tells it apart.
		// It is parsed with that base so that the form's relative action resolves.
		Host.idleUntil(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null
				&& shadowOf(view).getLastLoadDataWithBaseURL().data.contains("AssistLogo_right"));
		pay(Jsoup.parse(shadowOf(view).getLastLoadDataWithBaseURL().data, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl), view);
		PurchaseStatusDialog status = statusDialog(activity);
		// Without approval the payment fails, and the details argument names the order id.
		assertEquals(activity.getString(R.string.purchase_error), text(status.getView(), R.id.main_status));
		assertEquals("Заказ № " + id + " не был оплачен", status.getArguments().getString("ru.dordevia.byTrain.extra.purchase.details"));
		assertEquals(View.VISIBLE, purchase.getView().findViewById(R.id.payment_systems).getVisibility());
		status.getView().findViewById(R.id.background).performClick();
		Host.idle();

		((standin.Banks) StandIn.site("ibank.asb.by")).approved.add(id);
		// The id was approved at the bank site just before, so this payment succeeds.
		purchase.getView().findViewById(R.id.belarusbank).performClick();
		Host.idleUntil(() -> shadowOf(view).getLastLoadDataWithBaseURL().data.contains("lockLoadingBackground"));
		pay(Jsoup.parse(shadowOf(view).getLastLoadDataWithBaseURL().data, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl), view);
		PurchaseStatusDialog paid = statusDialog(activity);
		assertEquals(activity.getString(R.string.purchase_success), text(paid.getView(), R.id.main_status));
		assertTrue(text(paid.getView(), R.id.details_info).contains(id));
		assertEquals(View.VISIBLE, paid.getView().findViewById(R.id.electronic_registration).getVisibility());
		// The first insert the app made goes to calendar events.
		assertEquals(CalendarContract.Events.CONTENT_URI,
				shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
		paid.getView().findViewById(R.id.btn_to_start).performClick();
		// The to-start button finishes the activity. Host.app then takes it through pause, stop
		// and destroy.
		assertTrue(activity.isFinishing());
		Host.app.pause().stop().destroy();
	}

	/** The device's web view draws the page it shows. */
	@Implements(WebView.class)
	public static class RenderingWebView extends ShadowWebView {
		@Implementation
		protected android.graphics.Picture capturePicture() {
			// Returns a 480 by 640 picture filled with white, so code that captures the page gets
			// a non-empty image.
			android.graphics.Picture picture = new android.graphics.Picture();
			picture.beginRecording(480, 640).drawColor(android.graphics.Color.WHITE);
			picture.endRecording();
			return picture;
		}
	}

	@Test
	@Config(shadows = RenderingWebView.class)
	public void russianPurchaseLogsInAgainConfirmsAnewWhenUnpaidAndMailsThePaidOrder() throws Exception {
		OrderTest.syncDeclined();
		MainActivity activity = Host.startApp("RUSSIA");
		OrderFragment order = OrderTest.loggedInOrder(activity, "москва", "санкт-петербург", "029А", "passenger", "Secret1");
		View form = OrderTest.form(order);
		OrderTest.type(form, R.id.surname, "Смирнов");
		OrderTest.type(form, R.id.name, "Иван");
		OrderTest.type(form, R.id.document_number, "4500123456");
		OrderTest.type(form, R.id.birth_place, "Москва");
		form.findViewById(R.id.adding_button_in_form).performClick();
		ListView list = (ListView) order.getView().findViewById(R.id.passengers_list);
		list.performItemClick(OrderTest.passengers(order).getView(0, null, list), 0, 0);

		// the site's session has timed out: the app logs in again and confirms the order
		standin.RzdRu site = StandIn.site("pass.rzd.ru");
		// Clearing loggedIn drops every session on the site, so the order confirmation has to log
		// in again. Afterwards, "passenger" is among its values.
		site.loggedIn.clear();
		PurchaseFragment purchase = buy(activity, order);
		WebView view = webView(purchase);
		Host.idleUntil(() -> String.valueOf(shadowOf(view).getLastLoadedUrl()).startsWith("https://paygate.transcredit.ru/index.jsp"));
		// The order id is read from RuProvider's instance once the gateway page has loaded.
		String id = ru.dordevia.bytrain.v2.provider.ru.RuProvider.getInstance().getOrderId();
		assertTrue(site.orders.containsKey(id) && site.loggedIn.containsValue("passenger"));

		pay(browse(view, Jsoup.connect(shadowOf(view).getLastLoadedUrl())), view);
		PurchaseStatusDialog status = statusDialog(activity);
		assertEquals(activity.getString(R.string.purchase_error), text(status.getView(), R.id.main_status));
		status.getView().findViewById(R.id.background).performClick();
		// the unpaid order is cancelled and confirmed anew
		Host.idleUntil(() -> !site.orders.containsKey(id) && shadowOf(view).getLastLoadedUrl().startsWith("https://paygate.transcredit.ru/index.jsp?ORDER_ID="
				+ ru.dordevia.bytrain.v2.provider.ru.RuProvider.getInstance().getOrderId()));
		String paidId = ru.dordevia.bytrain.v2.provider.ru.RuProvider.getInstance().getOrderId();
		assertTrue(site.orders.containsKey(paidId));
		((standin.Banks) StandIn.site("paygate.transcredit.ru")).approved.add(paidId);
		// After the payment, the next gateway page is loaded once more through browse.
		pay(browse(view, Jsoup.connect(shadowOf(view).getLastLoadedUrl())), view);
		browse(view, Jsoup.connect(shadowOf(view).getLastLoadedUrl()));
		// Runs the main looper one second ahead, so work that the app posted with a delay runs
		// before the status dialog is looked for.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		PurchaseStatusDialog paid = statusDialog(activity);
		assertEquals(activity.getString(R.string.purchase_success), text(paid.getView(), R.id.main_status));
		assertTrue(text(paid.getView(), R.id.details_info).contains(paidId));

		((android.widget.CheckBox) paid.getView().findViewById(R.id.email)).setChecked(true);
		Host.idleUntil(() -> activity.getFragmentManager().findFragmentByTag(ru.dordevia.bytrain.v2.fragment.EmailDialogFragment.TAG) != null);
		DialogFragment email = (DialogFragment) activity.getFragmentManager().findFragmentByTag(ru.dordevia.bytrain.v2.fragment.EmailDialogFragment.TAG);
		Host.idleUntil(() -> email.getView() != null);
		android.widget.EditText address = (android.widget.EditText) email.getView().findViewById(R.id.email);
		// An address with nothing after the @ leaves the dialog added and stores no email
		// preference.
		address.setText("traveller@");
		email.getView().findViewById(R.id.left_button).performClick();
		assertTrue(email.isAdded() && !PreferenceManager.getDefaultSharedPreferences(activity).contains("ru.dordevia.byTrain.v2.pref.email.order"));
		address.setText("traveller@example.com");
		email.getView().findViewById(R.id.left_button).performClick();
		// A full address starts an activity whose EXTRA_INTENT holds the mail, with that address
		// first in EXTRA_EMAIL.
		Host.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		android.content.Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertEquals("traveller@example.com", sent.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)[0]);
		assertEquals(View.VISIBLE, paid.getView().findViewById(R.id.email_status).getVisibility());

		// the gateway's page led on to another: one press of the back key (down, then up) goes back one page
		for (String page : new String[] { "index.jsp", "help.jsp", "help.jsp#fees" }) {
			// Puts three entries in the web view's history, so a back press has a page to go back
			// to.
			shadowOf(view).pushEntryToHistory("https://paygate.transcredit.ru/" + page);
		}
		// View has no getter for its OnKeyListener, so the listener is read by reflection from the
		// view's private listener info.
		View.OnKeyListener keys = org.robolectric.util.ReflectionHelpers.getField(
				org.robolectric.util.ReflectionHelpers.getField(view, "mListenerInfo"), "mOnKeyListener");
		for (int action : new int[] { android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP }) {
			// A down and then an up of the back key must add up to a single goBack.
			keys.onKey(view, android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK));
		}
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		// a page that times out in the web view that the cabins screen has let go of is loaded again
		PurchaseWebView.resetInstance();
		// After resetInstance, a timeout reported for the status page makes this view load that
		// same URL again.
		view.getWebViewClient().onReceivedError(view, WebViewClient.ERROR_TIMEOUT, "", "https://paygate.transcredit.ru/status.jsp");
		assertEquals("https://paygate.transcredit.ru/status.jsp", shadowOf(view).getLastLoadedUrl());
	}
}
