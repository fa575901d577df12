/*
 * Singleton provider that maps each operation (search, routes, cabins, login, captcha,
 * registration, passengers, seats, order confirmation, payment system) to a task. It runs each
 * task through the inherited executeTask with a completion listener and a force flag. It keeps the
 * current search task so the search can be cancelled, and it keeps orderId and saleOrderId, which
 * setOrderInfo sets. confirmOrder first cancels any pending sale order and then confirms. When
 * confirmation fails with one particular error token, it logs in again and retries once.
 * getPaymentSystem reads orderId, so setOrderInfo has to run before it.
 */
package ru.dordevia.bytrain.v2.provider.ru;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.Collections;
import java.util.List;

import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.SearchListener;
import ru.dordevia.bytrain.v2.data.CabinType;
import ru.dordevia.bytrain.v2.data.Order;
import ru.dordevia.bytrain.v2.data.Passenger;
import ru.dordevia.bytrain.v2.data.PaymentSystemResult;
import ru.dordevia.bytrain.v2.data.Route;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.data.User;
import ru.dordevia.bytrain.v2.provider.Provider;
import ru.dordevia.bytrain.v2.provider.ru.task.CabinsTask;
import ru.dordevia.bytrain.v2.provider.ru.task.CancelOrderTask;
import ru.dordevia.bytrain.v2.provider.ru.task.ConfirmOrderTask;
import ru.dordevia.bytrain.v2.provider.ru.task.ConfirmRegTask;
import ru.dordevia.bytrain.v2.provider.ru.task.LoginTask;
import ru.dordevia.bytrain.v2.provider.ru.task.PaymentSystemTask;
import ru.dordevia.bytrain.v2.provider.ru.task.SearchTask;
import ru.dordevia.bytrain.v2.provider.ru.task.SeatsTask;
import ru.dordevia.bytrain.v2.provider.ru.task.SuburbanRouteTask;
import ru.dordevia.bytrain.v2.provider.ru.task.TrainRouteTask;
import ru.dordevia.bytrain.v2.task.CaptchaTask;
import ru.dordevia.bytrain.v2.task.PullPassengersTask;
import ru.dordevia.bytrain.v2.utils.Options;
import ru.dordevia.lifetools.task.OnTaskCompleteListener;

public class RuProvider extends Provider {

    /**
     * Kept only so cancelSearch can reach it; each startSearch replaces it.
     */
    private SearchTask searchTask = null;
    private String orderId;
    /**
     * When non-null, confirmOrder cancels this sale order before confirming; a successful cancel
     * clears it and orderId.
     */
    private String saleOrderId;

    private static final String REG_CAPTCHA_URL = "https://pass.rzd.ru/selfcare/captchaImage2";

    @Override
    protected void initOptions() {
        Options.init(2, 16, 1);
    }

    @Override
    protected void startSearch(OnTaskCompleteListener<List<Train>> listener, int searchType) {
        // Notifies the shared SearchListener before the task starts. The task is built from the
        // current searchRoute, searchWithoutSeats and searchSuburban fields and always runs with
        // force true.
        SearchListener.getInstance().startSearch(false, searchType);
        searchTask = new SearchTask(searchRoute, searchWithoutSeats, searchSuburban);
        executeTask(searchTask, listener, true);
    }

    @Override
    public boolean cancelSearch() {
        super.cancelSearch();
        // Computed before cancel(true), which would make isCancelled true. The result is true only
        // for a task that was mid-run and not yet cancelled; a finished or missing task gives
        // false.
        boolean running = searchTask != null && searchTask.getStatus().equals(AsyncTask.Status.RUNNING) && !searchTask.isCancelled();
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        return running;
    }

    @Override
    protected void getRoute(OnTaskCompleteListener<List<Route>> listener, final String url, final boolean suburban, boolean force) {
        // The suburban flag alone picks the route task type for the same URL.
        executeTask(suburban ? new SuburbanRouteTask(url) : new TrainRouteTask(url), listener, force);
    }

    @Override
    protected void getCabins(OnTaskCompleteListener<List<CabinType>> listener, boolean force) {
        executeTask(new CabinsTask(searchRoute, train), listener, force);
    }

    @Override
    protected void executeLogin(OnTaskCompleteListener<Document> listener, boolean force) {
        // Each login attempt reads the saved login and password afresh.
        executeTask(new LoginTask(getSavedLogin(), getSavedPassword()), listener, force);
    }

    @Override
    protected String getName() {
        return "ru";
    }

    @Override
    public void refreshSession() {
    }


    /**
     * Call this before getPaymentSystem or confirmOrder; they rely on these ids.
     */
    public void setOrderInfo(String orderId, String saleOrderId) {
        this.orderId = orderId;
        this.saleOrderId = saleOrderId;
    }

    public String getOrderId() {
        return orderId;
    }

    @Override
    public void downloadCaptcha(OnTaskCompleteListener<Bitmap> listener, boolean force) {
        // The captcha task gets the registration captcha URL and this provider.
        executeTask(new CaptchaTask(RuProvider.REG_CAPTCHA_URL, this), listener, force);
    }

    @Override
    public void confirmRegistration(User user, OnTaskCompleteListener<User> listener, boolean force) {
        executeTask(new ConfirmRegTask(user), listener, force);
    }

    @Override
    protected void getPassengers(OnTaskCompleteListener<List<Passenger>> listener, boolean force) {
        // With sync off, the listener gets an empty list at once and no task runs.
        if (needSyncPassengers) {
            executeTask(new PullPassengersTask(getSavedLogin()), listener, force);
        } else {
            listener.success(Collections.<Passenger>emptyList());
        }
    }

    @Override
    public void getSeats(OnTaskCompleteListener<List<String>> listener) {
        // seatsForce works once: it forces this fetch and is then reset, so later calls run
        // unforced until it is set again.
        executeTask(new SeatsTask(cabin.getSeatsLink()), listener, seatsForce);
        if (seatsForce) {
            seatsForce = false;
        }
    }

    @Override
    public void confirmOrder(final Order order, final OnTaskCompleteListener<Document> listener, final boolean force) {
        // Cancel first. On success both ids are cleared and confirmOrder recurses with force true,
        // which now takes the else branch. On failure the error goes to the caller and no
        // confirmation is tried.
        if (saleOrderId != null) {
            executeTask(new CancelOrderTask(saleOrderId), new OnTaskCompleteListener<Document>() {

                @Override
                public void success(Document result) {
                    saleOrderId = null;
                    orderId = null;
                    confirmOrder(order, listener, true);
                }

                @Override
                public void error(String error) {
                    listener.error(error);
                }
            }, force);
        } else {
            executeTask(new ConfirmOrderTask(getSelectedPassengers(), searchRoute, train, cabin, order), new OnTaskCompleteListener<Document>() {

                @Override
                public void success(Document result) {
                    listener.success(result);
                }

                @Override
                public void error(String error) {
                    // This token alone leads to a fresh login with the saved credentials and one
                    // forced retry. The retry reports straight to the caller's listener, so a
                    // second failure is not retried. A failed login is also passed on.
                    if (error.equals("l.o.g.i.n.t.i.m.e.o.u.t.e.x.c.e.p.t.i.o.n")) {
                        executeTask(new LoginTask(getSavedLogin(), getSavedPassword()), new OnTaskCompleteListener<Document>() {
                            @Override
                            public void success(Document result) {
                                executeTask(new ConfirmOrderTask(getSelectedPassengers(), searchRoute, train, cabin,
                                        order), listener, true);
                            }

                            @Override
                            public void error(String error) {
                                listener.error(error);
                            }
                        }, true);
                    } else
                        listener.error(error);
                }
            }, force);
        }
    }

    @Override
    public void getPaymentSystem(OnTaskCompleteListener<PaymentSystemResult> listener, int paymentSystem, boolean force) {
        // Built from orderId only; it is null if setOrderInfo never ran or a cancel in
        // confirmOrder cleared it.
        executeTask(new PaymentSystemTask(orderId), listener, force);
    }

    /**
     * The holder class is initialised on the first getInstance call, so the single instance is
     * created lazily and exactly once.
     */
    private static class SingletonHolder {
        public static final RuProvider instance = new RuProvider();
    }

    public static RuProvider getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the provider.
     */
    private RuProvider() {
    }

}
