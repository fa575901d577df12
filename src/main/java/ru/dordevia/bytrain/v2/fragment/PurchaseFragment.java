/*
 * Runs the ticket purchase screen. It first confirms the order through the background service,
 * then asks the service for a payment system page and shows it in a shared web view. When several
 * payment systems are enabled, it adds a radio group to pick one, an info pane with a pay code,
 * and a list of ERIP entries. The two task listeners chain the steps: a confirmed order triggers a
 * load, and a load result that no longer matches the checked button triggers a reload. Receivers
 * registered in onCreate report purchase status, connectivity and email requests, and a status
 * that arrives while paused is replayed in onResume.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;

import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.Order;
import ru.dordevia.bytrain.v2.data.PaymentSystemResult;
import ru.dordevia.bytrain.v2.service.BackgroundService;
import ru.dordevia.bytrain.v2.utils.Options;
import ru.dordevia.bytrain.v2.view.PurchaseWebView;
import ru.dordevia.lifetools.service.BaseBackgroundService;
import ru.dordevia.lifetools.task.OnTaskCompleteListener;

public class PurchaseFragment extends BaseFragment {

	/**
	 * Matched as a substring of Build.MODEL in createView; a matching model gets soft input mode 0
	 * instead of adjust-pan.
	 */
	private static final String HUAWEI = "HUAWEI P";
	// ERIP entries that are opened in an external browser instead of the web view
	private static final Integer[] ERIPS_WRONG_CERTIFICATE = { 10, 18 };

	/**
	 * Comes from PurchaseWebView.getInstance and is added to the container each time the view is
	 * created.
	 */
	private PurchaseWebView webView;
	private ArrayAdapter<CharSequence> eripAdapter;
	private FrameLayout webViewContainer;
	private ImageView backToListIcon, copyToClipboard;
	private TextView orderCode;
	private Order order;
	private AdView adView;
	private RadioGroup paymentSystems;
	private LinearLayout infoPane;
	private ListView eripList;
	private ProgressBar confirmProgress, webViewProgress;
	/**
	 * hasSeveralPaymentSystems is read from Options in createView. When it is false,
	 * paymentSystems, infoPane, eripList and the icons stay null, so code touching them sits
	 * behind this flag or a null check.
	 */
	private boolean hasSeveralPaymentSystems, isOrderConfirmed;
	/**
	 * Static, so it is shared by every instance and readable through resumed() without one; it is
	 * set true at the end of onResume and false at the start of onPause.
	 */
	private static boolean resumed = false;
	private OnTaskCompleteListener<Document> confirmOrderListener = new OnTaskCompleteListener<Document>() {

		@Override
		public void success(Document result) {
			confirmProgress.setVisibility(View.GONE);
			isOrderConfirmed = true;
			// With several systems, a load starts only if a radio button is checked, because code
			// -1 means none is checked. A single system loads with code -1.
			if (hasSeveralPaymentSystems) {
				int paymentSystemCode = getPaymentSystemCode();
				if (paymentSystemCode != -1) {
					loadPaymentSystem(paymentSystemCode, true);
				}
			} else {
				loadPaymentSystem(true);
			}
		}

		@Override
		public void error(String message) {
			// Runs only while attached. It broadcasts the error, stores it in this fragment's own
			// arguments, then leaves the screen through the activity's back press.
			if (getActivity() != null) {
				Intent intent = new Intent("ru.dordevia.byTrain.v2.action.purchase.errors");
				intent.putExtra("ru.dordevia.byTrain.extra.purchase.errors", message);
				context.sendBroadcast(intent);
				getArguments().putString("ru.dordevia.byTrain.extra.purchase.errors", message);
				getActivity().onBackPressed();
			}
		}
	};
	private OnTaskCompleteListener<PaymentSystemResult> paymentSystemLoadListener = new OnTaskCompleteListener<PaymentSystemResult>() {

		@Override
		public void success(PaymentSystemResult result) {
			if (hasSeveralPaymentSystems) {
				// The checked button can change while a load is running. For example, a result for
				// code 2 arriving while ERIP (code 1) is checked is dropped, and code 1 is
				// requested again.
				if (result != null
						&& result.getPaymentSystemCode() != getPaymentSystemCode()) {
					int paymentSystemCode = getPaymentSystemCode();
					loadPaymentSystem(paymentSystemCode, true);
					return;
				} else if (getPaymentSystemCode() == 1) {
					String code = result.getPayCode();
					orderCode.setText(code);
					copyToClipboard();
					webInfoPaneVisibility(true);
					if (eripPosition != -1) {
						goToCurrentErip(false);
					}  else {
						paymentListVisibility(true);
					}
					webViewProgress.setVisibility(View.GONE);
					// The instruction message is shown once, because the preference flag is
					// switched off right after it is shown.
					if (prefs.getBoolean("ru.dordevia.byTrain.v2.pref.show.erip.instruction", true)) {
						addMessage(context.getString(R.string.erip_instruction));
						prefs.edit()
								.putBoolean("ru.dordevia.byTrain.v2.pref.show.erip.instruction",
										false).commit();
					}
				} else {
					// Other systems render the returned HTML with the payment URL as base; if the
					// view is already loaded, the call only makes it visible.
					webViewVisibility(true);
					if (isWebViewLoaded) {
						return;
					} else {
						webView.loadDataWithBaseURL(
								result.getPaymentSystemUrl(),
								result.getDocumentHtml());
					}
				}
			} else {
				webViewVisibility(true);
				if (isWebViewLoaded) {
					return;
				} else {
					// With a single system the page is loaded straight from its URL after clearing
					// any previous content.
					webView.clear();
					webView.loadUrl(result.getPaymentSystemUrl());
				}
			}
			// This is reached by the ERIP branch and by a fresh web view load, but not by the
			// early returns.
			isWebViewLoaded = true;
		}

		@Override
		public void error(String message) {
			webViewProgress.setVisibility(View.GONE);
			// hideContent(true) keeps the checked radio button so a later refresh can reload the
			// same system.
			hideContent(true);
			addMessage(message, "ru.dordevia.lifetools.action.refresh.fragment");
		}
	};
	private BroadcastReceiver purchaseStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the latest status is queued, because a newer intent replaces an older one;
			// onResume re-sends it.
			if (!isResumed()) {
				purchaseStatusQueue = intent;
			} else if (intent
					.hasExtra("ru.dordevia.byTrain.v2.extra.purchase.in.process")) {
				if (hasSeveralPaymentSystems) {
					paymentSystems.setVisibility(View.GONE);
					infoPane.setVisibility(View.GONE);
					eripList.setVisibility(View.GONE);
				}
				webViewContainer.setVisibility(View.GONE);
				webViewProgress.setVisibility(View.VISIBLE);
			} else {
				boolean isSuccess = intent.getBooleanExtra(
						"ru.dordevia.byTrain.v2.extra.purchase.status.success", false);
				String details = intent
						.getStringExtra("ru.dordevia.byTrain.v2.extra.purchase.status.details");
				webViewProgress.setVisibility(View.GONE);
				// A card error restores the web view and radio group without showing a status
				// dialog.
				if (details.equals("ru.dordevia.byTrain.v2.extra.card.error")) {
					webViewContainer.setVisibility(View.VISIBLE);
					if (hasSeveralPaymentSystems) {
						paymentSystems.setVisibility(View.VISIBLE);
					}
				} else {
					showPurchaseStatus(isSuccess, details);
					// On failure the web view is reset. With several systems the user can choose
					// again; with one system the confirmed flag is cleared so confirmOrder asks
					// the service again.
					if (!isSuccess) {
						webView.clear();
						isWebViewLoaded = false;
						if (hasSeveralPaymentSystems) {
							paymentSystems.setVisibility(View.VISIBLE);
						} else {
							isOrderConfirmed = false;
							confirmOrder(true);
						}
					}
					// Non-empty details hide the payment content and, through hideContent(false),
					// uncheck the radio group.
					if (!details.isEmpty()) {
						hideContent(false);
					}
				}
			}
		}
	};

	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		private int counter = 0;

		@Override
		public void onReceive(Context context, Intent intent) {
			// the first broadcast is delivered right on registration and is skipped
			if (counter == 0) {
				counter++;
			} else {
				// On reconnection the connectivity message is removed and the shared web view
				// reloads what failed; on loss the message is added.
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
				String message = context
						.getString(R.string.error_internet_connection);
				if (info != null && info.isConnected()) {
					removeMessage(message);
					PurchaseWebView.getInstance().reloadFailed();
				} else {
					addMessage(message);
				}
			}
		}
	};
	private BroadcastReceiver emailOpenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// getFragmentManager is null when detached. The tag check keeps a second email dialog
			// from stacking on a visible one.
			FragmentManager manager = getFragmentManager();
			if (manager != null) {
				if (!BaseDialogFragment.isDialogVisible(manager, EmailDialogFragment.TAG)) {
					new EmailDialogFragment().show(manager, EmailDialogFragment.TAG);
				}
			}
		}
	};
	/**
	 * -1 means nothing is chosen. Both positions are restored from preferences in createView and
	 * written back in onPause.
	 */
	private int paymentSystemsPosition = -1, eripPosition = -1;
	private boolean isWebViewLoaded = false, isOpenedBrowser = false;
	private Intent purchaseStatusQueue = null;

	@Override
	protected View createView(LayoutInflater inflater, Bundle savedInstanceState) {
		// Steps run in order. The restored flags and paymentSystemsPosition are read by
		// createInfoPane and createEripList. createInfoPane restores eripPosition before
		// createEripList uses it.
		View view = inflater.inflate(R.layout.fragment_purchase, null);
		order = getArguments().getParcelable("order.extra");
		confirmProgress = (ProgressBar) view
				.findViewById(R.id.purchase_progress);
		if (savedInstanceState != null) {
			isOrderConfirmed = savedInstanceState
					.getBoolean("container.purchase.state");
			isWebViewLoaded = savedInstanceState
					.getBoolean("webview.loaded.state");
			isOpenedBrowser = savedInstanceState
					.getBoolean("is.opened.browser.state");
		}
		createWebView(view, inflater, savedInstanceState);
		hasSeveralPaymentSystems = Options.getInstance()
				.hasSeveralPaymentSystems();
		if (hasSeveralPaymentSystems) {
			createPaymentSystemsRadioGroup(view, savedInstanceState);
			createInfoPane(view);
			createEripList(view);
		}
		createBanner(view);
		// A fresh start forces confirmation; recreation from saved state passes false.
		confirmOrder(savedInstanceState == null);
		boolean isHuawei = Build.MODEL.contains(HUAWEI);
		// Mode 0 means no adjustment flag is set for the matched models.
		getActivity().getWindow().setSoftInputMode(
				isHuawei ? 0 : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		return view;
	}

	private void createPaymentSystemsRadioGroup(View view,
			Bundle savedInstanceState) {
		paymentSystems = (RadioGroup) view.findViewById(R.id.payment_systems);
		// The group is hidden only when saved state says it was hidden; on a fresh start it is
		// shown.
		paymentSystems
				.setVisibility(savedInstanceState != null
						&& !savedInstanceState
								.getBoolean("payment.systems.visible.state") ? View.GONE
						: View.VISIBLE);
		paymentSystemsPosition = getSavedPosition(false);
		// The listener is removed while the saved button is checked, so restoring the selection
		// does not start a load; it is installed afterwards.
		paymentSystems.setOnCheckedChangeListener(null);
		if (paymentSystemsPosition != -1) {
			((RadioButton) paymentSystems.getChildAt(paymentSystemsPosition))
					.setChecked(true);
		}
		paymentSystems
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						int position = paymentSystems.indexOfChild(group
								.findViewById(checkedId));
						// After clearCheck, checkedId is -1 and the position becomes -1. Checking
						// is not cancelled in that case, and loadPaymentSystem gets code -1, so
						// with several systems no request is made.
						if (position != paymentSystemsPosition) {
							if (isWebViewLoaded && checkedId != -1) {
								cancelCheckingPurchase();
							}
							clearWebView();
							paymentListVisibility(false);
							paymentSystemsPosition = position;
							isWebViewLoaded = false;
							loadPaymentSystem(
									getPaymentSystemCode(checkedId), true);
						}
					}
				});
	}

	private void createWebView(View view, LayoutInflater inflater,
			Bundle savedInstanceState) {
		webViewProgress = (ProgressBar) view
				.findViewById(R.id.webview_progress);
		webViewContainer = (FrameLayout) view
				.findViewById(R.id.webView_container);
		// Container and progress visibility are restored only from saved state; otherwise the
		// layout defaults apply.
		if (savedInstanceState != null) {
			webViewContainer
					.setVisibility(savedInstanceState
							.getBoolean("container.visible.state") ? View.VISIBLE
							: View.GONE);
			webViewProgress
					.setVisibility(savedInstanceState
							.getBoolean("web.progress.visible.state") ? View.VISIBLE
							: View.GONE);
		}
		webView = PurchaseWebView.getInstance(inflater);
		webViewContainer.addView(webView.getView());
	}

	private void createEripList(View view) {
		eripList = (ListView) view.findViewById(R.id.payment_methods_list);
		// Entries come from a string array whose indices match those of payment_methods_urls,
		// which goToCurrentErip reads.
		eripAdapter = ArrayAdapter.createFromResource(context,
				R.array.payment_methods_list, R.layout.item_erip);
		eripList.setAdapter(eripAdapter);
		eripList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		eripList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos,
					long id) {
				eripPosition = pos;
				goToCurrentErip(true);
			}
		});
		// The list is shown at creation only when the order is confirmed, nothing is loading,
		// position 1 is selected and no ERIP entry is saved.
		if (isOrderConfirmed && webViewProgress.getVisibility() != View.VISIBLE
				&& paymentSystemsPosition == 1 && eripPosition == -1) {
			eripList.setVisibility(View.VISIBLE);
		}
	}

	private void goToCurrentErip(boolean force) {
		String[] currentEripLinks = context.getResources().getStringArray(
				R.array.payment_methods_urls);
		// The URL is taken by the same index as the clicked list entry.
		String url = currentEripLinks[eripPosition];
		// Listed entries open in an external browser only on a user click (force). The position is
		// reset, and isOpenedBrowser makes onResume cancel checking on return. Without force
		// nothing is opened for them.
		if (Arrays.asList(ERIPS_WRONG_CERTIFICATE).contains(eripPosition)) {
			if (force) {
				eripPosition = -1;
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivityForResult(intent, 0);
				isOpenedBrowser = true;
			}
		} else {
			paymentListVisibility(false);
			webView.loadUrl(url);
			webViewVisibility(true);
			webInfoPaneVisibility(true);
			backToListIcon.setVisibility(View.VISIBLE);
		}
		// Purchase checking starts on both paths, and the view counts as loaded even when the page
		// went to the browser.
		webView.checkPurchase(true);
		isWebViewLoaded = true;
	}

	private void createInfoPane(View view) {
		infoPane = (LinearLayout) view.findViewById(R.id.web_info_pane);
		// Restored here rather than in createEripList, because the visibility checks below and in
		// createEripList depend on it.
		eripPosition = getSavedPosition(true);
		orderCode = (TextView) view.findViewById(R.id.order_code);
		backToListIcon = (ImageView) view.findViewById(R.id.btn_back_to_list);
		copyToClipboard = (ImageView) view.findViewById(R.id.btn_copy);
		backToListIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checking is cancelled only if a page was loaded. The list then replaces the web
				// view and the saved entry is cleared.
				if (isWebViewLoaded) {
					cancelCheckingPurchase();
				}
				webViewContainer.setVisibility(View.GONE);
				paymentListVisibility(true);
				eripPosition = -1;
				v.setVisibility(View.GONE);
			}
		});
		copyToClipboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyToClipboard();
			}
		});
		// The back icon and info pane start visible only for position 1 with an entry chosen or a
		// page loaded.
		backToListIcon
				.setVisibility(paymentSystemsPosition == 1
						&& eripPosition != -1 ? View.VISIBLE : View.GONE);
		webInfoPaneVisibility(paymentSystemsPosition == 1 && isWebViewLoaded);
	}

	private void cancelCheckingPurchase() {
		webView.cancelCheckingPurchase();
		// Shows the status dialog as unsuccessful with empty details.
		showPurchaseStatus(false, "");
	}

	private void createBanner(View view) {
		adView = (AdView) view.findViewById(R.id.ad_view);
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		adView.loadAd(adRequestBuilder.build());
	}

	private void confirmOrder(final boolean force) {
		// If the order is already confirmed, only a missing page is loaded. Otherwise the service
		// confirms the order, and confirmOrderListener continues the chain.
		confirmProgress
				.setVisibility(isOrderConfirmed ? View.GONE : View.VISIBLE);
		if (isOrderConfirmed) {
			if (!isWebViewLoaded) {
				loadPaymentSystem(getPaymentSystemCode(), force);
			}
		} else {
			requestService(new BaseBackgroundService.Requester<BackgroundService>() {

				@Override
				public void requestService(BackgroundService service) {
					service.confirmOrder(order, confirmOrderListener, force);
				}
			});
		}
	}

	private void loadPaymentSystem(final int paymentSystemCode,
			final boolean force) {
		// Without a connection, a message tagged with the refresh-fragment action is added while
		// attached, and nothing is requested.
		if (!hasConnection()) {
			if (getActivity() != null) {
				addMessage(
						context.getString(R.string.error_internet_connection),
						"ru.dordevia.lifetools.action.refresh.fragment");
			}
		} else if (isOrderConfirmed
				&& (paymentSystemCode != -1 || !hasSeveralPaymentSystems)) {
			webViewVisibility(false);
			requestService(new BaseBackgroundService.Requester<BackgroundService>() {

				@Override
				public void requestService(BackgroundService service) {
					service.getPaymentSystem(paymentSystemLoadListener,
							paymentSystemCode, force);
				}
			});
		}
	}

	/**
	 * Single-system load: code -1 passes the check above because hasSeveralPaymentSystems is
	 * false.
	 */
	private void loadPaymentSystem(boolean force) {
		loadPaymentSystem(-1, force);
	}

	private int getPaymentSystemCode() {
		// Returns -1 when there is no radio group or no button is checked.
		return paymentSystems != null ? getPaymentSystemCode(paymentSystems
				.getCheckedRadioButtonId()) : -1;
	}

	/**
	 * Maps a radio button id to the service code: 0, 1 or 2, with 1 being the ERIP case handled in
	 * paymentSystemLoadListener; unknown ids give -1.
	 */
	private int getPaymentSystemCode(int id) {
		int code;
		switch (id) {
		case R.id.belarusbank:
			code = 0;
			break;
		case R.id.erip:
			code = 1;
			break;
		case R.id.bank_card:
			code = 2;
			break;
		default:
			code = -1;
			break;
		}
		return code;
	}

	private void webViewVisibility(boolean isVisible) {
		if (isVisible) {
			webViewProgress.setVisibility(View.GONE);
			webViewContainer.setVisibility(View.VISIBLE);
		} else {
			webViewProgress.setVisibility(View.VISIBLE);
			webViewContainer.setVisibility(View.GONE);
		}
	}

	private void clearWebView() {
		// The clear is posted to the UI thread and skipped when detached.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.clear();
				}
			});
		}
	}

	private void hideContent(boolean error) {
		if (hasSeveralPaymentSystems) {
			// Only a non-error hide unchecks the group. That fires the checked-change listener
			// with id -1.
			if (!error) {
				paymentSystems.clearCheck();
			}
			infoPane.setVisibility(View.GONE);
			eripList.setVisibility(View.GONE);
		}
		webViewContainer.setVisibility(View.GONE);
	}

	private void paymentListVisibility(boolean visibility) {
		// Showing the list forgets the chosen entry and clears the web view; hiding it also hides
		// the back icon. The info pane follows the list.
		if (visibility) {
			eripPosition = -1;
			clearWebView();
		} else {
			backToListIcon.setVisibility(View.GONE);
		}
		webInfoPaneVisibility(visibility);
		eripList.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	private void webInfoPaneVisibility(boolean visibility) {
		infoPane.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	private void copyToClipboard() {
		ClipboardManager clipMan = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies whatever the pay code view shows now, under the label "Order code".
		clipMan.setPrimaryClip(ClipData.newPlainText("Order code",
				orderCode.getText()));
	}

	/**
	 * ERIP and payment system positions use separate keys; -1 is stored when nothing is chosen.
	 */
	private void savePosition(int position, boolean isEripPosition) {
		String key = isEripPosition ? "ru.dordevia.byTrain.v2.pref.erip.favorite"
				: "ru.dordevia.byTrain.v2.pref.payment.system";
		prefs.edit().putInt(key, position).commit();
	}

	private int getSavedPosition(boolean isEripPosition) {
		String key = isEripPosition ? "ru.dordevia.byTrain.v2.pref.erip.favorite"
				: "ru.dordevia.byTrain.v2.pref.payment.system";
		// -1 is the default when nothing has been saved.
		return prefs.getInt(key, -1);
	}

	public static boolean resumed() {
		return resumed;
	}

	@Override
	public void onResume() {
		super.onResume();
		requestService(new BaseBackgroundService.Requester<BackgroundService>() {

			@Override
			public void requestService(BackgroundService service) {
				service.startSessionRefresher();
			}
		});
		adView.resume();
		// Returning from the external browser ends purchase checking and shows the unsuccessful
		// status dialog.
		if (isOpenedBrowser) {
			isOpenedBrowser = false;
			cancelCheckingPurchase();
		}
		if (purchaseStatusQueue != null) {
			// The queued status is re-sent with the same permission that purchaseStatusReceiver
			// was registered with, so it comes back through that receiver.
			context.sendBroadcast(purchaseStatusQueue, BROADCAST_PERMISSION);
			purchaseStatusQueue = null;
		}
		resumed = true;
	}

	@Override
	public void onPause() {
		resumed = false;
		adView.pause();
		// Positions are written to preferences on each pause, so the next createView restores them
		// even without saved state.
		savePosition(paymentSystemsPosition, false);
		savePosition(eripPosition, true);
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receivers are registered here, not with the view, so they outlive view recreation
		// until onDestroy. The status receiver only accepts senders holding BROADCAST_PERMISSION.
		context.registerReceiver(purchaseStatusReceiver, new IntentFilter(
				"ru.dordevia.byTrain.v2.action.purchase.status"), BROADCAST_PERMISSION, null);
		context.registerReceiver(networkReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		context.registerReceiver(emailOpenReceiver, new IntentFilter(
				"ru.dordevia.byTrain.v2.action.open.email.order"));
	}

	@Override
	public void onDestroy() {
		context.unregisterReceiver(purchaseStatusReceiver);
		context.unregisterReceiver(networkReceiver);
		context.unregisterReceiver(emailOpenReceiver);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Both fields stay null when the view was never built or had a single system, hence the
		// checks.
		if (paymentSystems != null) {
			paymentSystems.setOnCheckedChangeListener(null);
		}
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys match those read in createView, createWebView and
		// createPaymentSystemsRadioGroup; radio visibility is stored only when the group exists.
		outState.putBoolean("is.opened.browser.state", isOpenedBrowser);
		outState.putBoolean("container.purchase.state", isOrderConfirmed);
		outState.putBoolean("web.progress.visible.state",
				webViewProgress.getVisibility() == View.VISIBLE);
		outState.putBoolean("container.visible.state",
				webViewContainer.getVisibility() == View.VISIBLE);
		if (paymentSystems != null) {
			outState.putBoolean("payment.systems.visible.state",
					paymentSystems.getVisibility() == View.VISIBLE);
		}
		outState.putBoolean("webview.loaded.state", isWebViewLoaded);
		super.onSaveInstanceState(outState);
	}

	private void showPurchaseStatus(boolean isSuccess, String details) {
		FragmentManager fragmentManager = getFragmentManager();
		if (getActivity() != null && fragmentManager != null) {
			if (!BaseDialogFragment.isDialogVisible(fragmentManager, PurchaseStatusDialog.TAG)) {
				// The fragment's own arguments bundle is filled and handed to the dialog, which is
				// created through Fragment.instantiate using PurchaseStatusDialog.TAG as the class
				// name. The calendar flag is written only on success.
				Bundle args = getArguments();
				args.putBoolean("ru.dordevia.byTrain.extra.success.in.purchase", isSuccess);
				if (isSuccess) {
					args.putBoolean("ru.dordevia.byTrain.extra.purchase.add.event.to.calendar",
							isSuccess);
				}
				args.putString("ru.dordevia.byTrain.extra.purchase.details", details);
				DialogFragment dialog = (DialogFragment) Fragment.instantiate(
						context, PurchaseStatusDialog.TAG, args);
				dialog.show(fragmentManager, PurchaseStatusDialog.TAG);
			}
		}
	}

	@Override
	public void addMessage(String message) {
		// Plain messages carry an empty action.
		addMessage(message, "");
	}

	@Override
	protected void refresh() {
		super.refresh();
		// Reloads the checked system, or the single system when no group exists, forcing a fresh
		// request.
		loadPaymentSystem(getPaymentSystemCode(), true);
	}
}
