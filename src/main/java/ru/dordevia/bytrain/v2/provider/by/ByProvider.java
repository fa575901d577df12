/*
 * Runs a multi-step ticket booking flow on a remote site where each step is an HTML page, stored
 * with its DocName stage. Each public operation records the stage it needs and the caller's
 * listener. It then either runs that step's task directly or, when forceUpdate is set and the
 * stored page is already past the step, calls goBack repeatedly until the stage fits.
 * correctNavigation replays a fresh search and chains goForward steps until the recorded target
 * stage is reached, then reports to the stored listener. Order confirmation and payment-system
 * requests share the inProcess/inPending flags, so a request that arrives during another is queued
 * and replayed.
 */
package ru.dordevia.bytrain.v2.provider.by;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.SearchListener;
import ru.dordevia.bytrain.v2.data.CabinType;
import ru.dordevia.bytrain.v2.data.Order;
import ru.dordevia.bytrain.v2.data.Passenger;
import ru.dordevia.bytrain.v2.data.PaymentSystemResult;
import ru.dordevia.bytrain.v2.data.Route;
import ru.dordevia.bytrain.v2.data.SearchRoute;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.data.User;
import ru.dordevia.bytrain.v2.fragment.OrderFragment;
import ru.dordevia.bytrain.v2.provider.Provider;
import ru.dordevia.bytrain.v2.provider.by.task.AccountFormToCabinsTask;
import ru.dordevia.bytrain.v2.provider.by.task.CabinsTask;
import ru.dordevia.bytrain.v2.provider.by.task.CabinsToScheduleTask;
import ru.dordevia.bytrain.v2.provider.by.task.ConfirmOrderTask;
import ru.dordevia.bytrain.v2.provider.by.task.ConfirmRegTask;
import ru.dordevia.bytrain.v2.provider.by.task.LoginTask;
import ru.dordevia.bytrain.v2.provider.by.task.OrderToCabinsTask;
import ru.dordevia.bytrain.v2.provider.by.task.PassengersTask;
import ru.dordevia.bytrain.v2.provider.by.task.PaymentSystemTask;
import ru.dordevia.bytrain.v2.provider.by.task.PaymentSystemToPurchaseTask;
import ru.dordevia.bytrain.v2.provider.by.task.PurchaseToOrderTask;
import ru.dordevia.bytrain.v2.provider.by.task.RegFormTask;
import ru.dordevia.bytrain.v2.provider.by.task.RemovePassengersTask;
import ru.dordevia.bytrain.v2.provider.by.task.SeatsTask;
import ru.dordevia.bytrain.v2.provider.by.task.SessionRefreshTask;
import ru.dordevia.bytrain.v2.provider.by.task.SuburbanRouteTask;
import ru.dordevia.bytrain.v2.provider.by.task.SuburbansSearchTask;
import ru.dordevia.bytrain.v2.provider.by.task.TrainRouteTask;
import ru.dordevia.bytrain.v2.provider.by.task.TrainsSearchTask;
import ru.dordevia.bytrain.v2.task.CaptchaTask;
import ru.dordevia.bytrain.v2.task.PullPassengersTask;
import ru.dordevia.bytrain.v2.utils.Options;
import ru.dordevia.lifetools.task.OnTaskCompleteListener;

/**
 * A single instance is shared through getInstance, so every caller sees the same page, stage,
 * target and queue state.
 */
public class ByProvider extends Provider {

    private Document doc;
    /**
     * Stays null until the first setDoc; isNeedGoBack treats null as "nothing to undo", so the
     * first request runs its task directly.
     */
    private DocName docName = null;
    /**
     * Target stage of the latest request, compared by ordinal with docName in correctNavigation
     * and used by handleQueue to pick which queued request to replay.
     */
    private DocName needDocName = DocName.SCHEDULE;
    /**
     * Listener of the latest request; it receives the final result of correctNavigation and errors
     * from the queued order/payment path, rather than the listener of the task that failed.
     */
    private OnTaskCompleteListener currentListener;
    private String referrer;
    private String cabinsAction;
    private String paymentUrl;
    /**
     * While true, the stage-changing requests only record their target and listener and start no
     * task, so the running replay ends at the newest target.
     */
    private boolean inCorrecting = false;
    private TrainsSearchTask trainsSearchTask = null;
    private SuburbansSearchTask suburbansSearchTask = null;
    /**
     * Passengers removed in the app but not yet removed on the site; flushed by
     * RemovePassengersTask directly or before the next forced order confirmation.
     */
    private List<Passenger> removingPassengers = new ArrayList<>();

    /**
     * user, order and paymentSystemCode are kept so goForward and handleQueue can repeat the
     * registration, order and payment steps without the caller.
     */
    private User user;
    private Order order;
    private int paymentSystemCode;

    /**
     * Set while an order confirmation or payment-system request runs, including its go-back and
     * removal steps; cleared when its final task reports.
     */
    private boolean inProcess;
    /**
     * Set when a second order/payment request arrives during inProcess; that request is replayed
     * instead of reporting the finished one.
     */
    private boolean inPending;

    public static ByProvider getInstance() {
        return SingletonHolder.instance;
    }

    private ByProvider() {
    }

    @Override
    protected void initOptions() {
        Options.init(3, 256, 4096);
    }

    /**
     * Stores the current HTML page and its type
     *
     * @param document current page
     * @param docTag   type of document
     */
    public void setDoc(Document document, DocName docTag) {
        docName = docTag;
        doc = document;
    }

    public Document getDoc() {
        return doc;
    }

    public DocName getDocName() {
        return docName;
    }

    /**
     * Besides the target stage, this chooses which listener correctNavigation and the queue will
     * report to.
     */
    private <T> void setNeedDocNameAndListener(DocName need, OnTaskCompleteListener<T> listener) {
        needDocName = need;
        currentListener = listener;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setCabinsAction(String action) {
        cabinsAction = action;
    }

    public String getCabinsAction() {
        return cabinsAction;
    }

    /**
     * @param url payment system url
     */
    public void setPaymentUrl(String url) {
        paymentUrl = url;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    @Override
    protected String getName() {
        return "by";
    }

    /**
     * Clears the queue flags and reruns the search, then moves forward one stage per callback. For
     * example, with target CABINS and stage SCHEDULE, 0 < 1 so goForward starts CabinsTask with
     * this same listener. When it reports with stage CABINS, 1 < 1 fails and the cabins result
     * goes to currentListener.
     */
    public void correctNavigation() {
        inCorrecting = true;
        inProcess = false;
        inPending = false;
        startSearch(new OnTaskCompleteListener<List<Train>>() {

            @Override
            public void success(List<Train> result) {
                // The same listener serves every step, so on the cabins stage the result is cast
                // to cabin types and also fed to the carousel adapter if one is set.
                if (docName == DocName.CABINS && carouselAdapter != null) carouselAdapter.success((List<CabinType>) (List) result);
                if (docName.ordinal() < needDocName.ordinal())
                    goForward(this);
                else {
                    if (currentListener != null) currentListener.success(result);
                    inCorrecting = false;
                }
            }

            @Override
            public void error(String message) {
                if (currentListener != null) {
                    // A search failure is reported to the waiting caller as a connection error,
                    // because at that point the caller asked for a later step, not a search.
                    if (message != null && message.contains(service.getString(R.string.error_search)))
                        currentListener.error(service.getString(R.string.error_internet_connection));
                    else currentListener.error(message);
                }
                inCorrecting = false;
            }
        }, 2);
    }

    /**
     * Starts the task that advances from the current stage. From CABINS it opens the registration
     * form when the target is a registration stage, and otherwise logs in with the saved
     * credentials. For stages without a branch, no task starts.
     */
    private void goForward(OnTaskCompleteListener listener) {
        if (docName == DocName.SCHEDULE)
            executeTask(new CabinsTask(train), listener, true);
        else if (docName == DocName.CABINS) {
            if (needDocName == DocName.REGISTRATION || needDocName == DocName.SUCCESSFUL_REG)
                getRegFrorm(listener, true);
            else executeTask(new LoginTask(getSavedLogin(), getSavedPassword(), cabin), listener, true);
        } else if (docName == DocName.REGISTRATION)
            executeTask(new ConfirmRegTask(user), listener, true);
        else if (docName == DocName.ORDER)
            executeTask(new ConfirmOrderTask(getSelectedPassengers(), order), listener, true);
        else if (docName == DocName.PURCHASE)
            executeTask(new PaymentSystemTask(paymentSystemCode), listener, true);
    }

    /**
     * True only when a page is stored and its stage comes later than the given one. For example,
     * stored PURCHASE (6) against ORDER (5) gives true, while ORDER against ORDER gives false.
     */
    private boolean isNeedGoBack(DocName currentDocTag) {
        return docName != null && currentDocTag.ordinal() < docName.ordinal();
    }

    /**
     * Each branch runs the task that returns to the page before the current one. The three
     * account-form stages all return to cabins, and SCHEDULE has no branch.
     */
    private void goBack(OnTaskCompleteListener listener) {
        if (docName == DocName.PAYMENT_SYSTEM)
            paymentSystemToPurchase(listener);
        else if (docName == DocName.PURCHASE)
            purchaseToOrder(listener);
        else if (docName == DocName.ORDER)
            orderToCabins(listener);
        else if (docName == DocName.LOGIN_FAILED || docName == DocName.REGISTRATION || docName == DocName.SUCCESSFUL_REG)
            accountFormToCabins(listener);
        else if (docName == DocName.CABINS)
            cabinsToSchedule(listener);
    }

    private void paymentSystemToPurchase(OnTaskCompleteListener<Void> listener) {
        executeTask(new PaymentSystemToPurchaseTask(), listener, true);
    }

    private void purchaseToOrder(OnTaskCompleteListener<Document> listener) {
        executeTask(new PurchaseToOrderTask(), listener, true);
    }

    private void orderToCabins(OnTaskCompleteListener<Document> listener) {
        executeTask(new OrderToCabinsTask(), listener, true);
    }

    private void accountFormToCabins(OnTaskCompleteListener<Document> listener) {
        executeTask(new AccountFormToCabinsTask(), listener, true);
    }

    private void cabinsToSchedule(OnTaskCompleteListener<Document> listener) {
        executeTask(new CabinsToScheduleTask(), listener, true);
    }

    @Override
    public void search(SearchRoute route, boolean withSeat, boolean isSuburbanIncluded) {
        // A new search must not be treated as part of a replay, so the flag that blocks step
        // requests is dropped first.
        inCorrecting = false;
        super.search(route, withSeat, isSuburbanIncluded);
    }

    /**
     * Both search tasks report to the same listener, so it may be called once for trains and once
     * for suburban trains. Their handles are kept so cancelSearch can reach them.
     */
    @Override
    protected void startSearch(OnTaskCompleteListener<List<Train>> listener, int flags) {
        SearchListener.getInstance().startSearch(searchSuburban, flags);
        trainsSearchTask = new TrainsSearchTask(searchRoute, searchWithoutSeats, flags);
        executeTask(trainsSearchTask, listener, true);
        if (searchSuburban) {
            suburbansSearchTask = new SuburbansSearchTask(searchRoute, flags);
            executeTask(suburbansSearchTask, listener, true);
        }
    }

    @Override
    public boolean cancelSearch() {
        super.cancelSearch();
        // Computed before cancelling, because cancel(true) makes isCancelled true and would hide
        // whether a task was actually running.
        boolean wasRunning = (trainsSearchTask != null && trainsSearchTask.getStatus().equals(AsyncTask.Status.RUNNING) && !trainsSearchTask.isCancelled())
                || (suburbansSearchTask != null && suburbansSearchTask.getStatus().equals(AsyncTask.Status.RUNNING) && !suburbansSearchTask.isCancelled());
        if (trainsSearchTask != null) trainsSearchTask.cancel(true);
        if (suburbansSearchTask != null) suburbansSearchTask.cancel(true);
        return wasRunning;
    }

    @Override
    protected void getRoute(OnTaskCompleteListener<List<Route>> listener, String link, boolean isSuburban, boolean forceUpdate) {
        executeTask(isSuburban ? new SuburbanRouteTask(link) : new TrainRouteTask(link), listener, forceUpdate);
    }

    @Override
    protected void getCabins(final OnTaskCompleteListener<List<CabinType>> listener, final boolean forceUpdate) {
        // The target is recorded even during a replay, so correctNavigation delivers the cabins to
        // this listener when it gets there.
        setNeedDocNameAndListener(DocName.CABINS, listener);
        if (!inCorrecting) {
            if (forceUpdate && isNeedGoBack(DocName.SCHEDULE)) {
                // Forces CabinsTask to refetch, then steps back and calls itself again until the
                // stored stage is no later than SCHEDULE.
                service.setForceUpdate(CabinsTask.class);
                goBack(new OnTaskCompleteListener<Document>() {
                    @Override
                    public void success(Document result) {
                        getCabins(listener, true);
                    }

                    @Override
                    public void error(String message) {
                        listener.error(message);
                    }
                });
            } else
                executeTask(new CabinsTask(train), listener, forceUpdate);
        }
    }

    /**
     * Steps back to cabins without a caller: an empty listener takes the target slot and the task
     * itself gets none.
     */
    public void accountFormToCabins() {
        setNeedDocNameAndListener(DocName.CABINS, getEmptyListener());
        accountFormToCabins(null);
    }

    @Override
    protected void executeLogin(final OnTaskCompleteListener<Document> listener, final boolean forceUpdate) {
        // While an order/payment request is in progress, the target and listener are left alone so
        // the queue still replays the right request.
        if (!inProcess) setNeedDocNameAndListener(DocName.ORDER, listener);
        if (!inCorrecting) {
            if (forceUpdate && isNeedGoBack(DocName.CABINS))
                goBack(new OnTaskCompleteListener<Document>() {
                    @Override
                    public void success(Document result) {
                        executeLogin(listener, true);
                    }

                    @Override
                    public void error(String message) {
                        listener.error(message);
                    }
                });
            else
                executeTask(new LoginTask(getSavedLogin(), getSavedPassword(), cabin), listener, forceUpdate);
        }
    }

    /**
     * Steps back until the stage is no later than CABINS, then loads the registration form and its
     * captcha. The error path checks for null because updateRegForm passes no listener.
     */
    @Override
    public void downloadCaptcha(OnTaskCompleteListener<Bitmap> listener, final boolean forceUpdate) {
        setNeedDocNameAndListener(DocName.REGISTRATION, listener);
        if (!inCorrecting) {
            if (forceUpdate && isNeedGoBack(DocName.CABINS))
                goBack(new OnTaskCompleteListener<Document>() {
                    @Override
                    public void success(Document result) {
                        downloadCaptcha(listener, true);
                    }

                    @Override
                    public void error(String message) {
                        if (listener != null) listener.error(message);
                    }
                });
            else
                getRegFrorm(listener, forceUpdate);
        }
    }

    /**
     * Loads the registration form, finds the captchaImage element, and downloads the image from
     * its src attribute resolved against the site's host. With a null listener only the form is
     * loaded, and no captcha request is made.
     */
    private void getRegFrorm(final OnTaskCompleteListener<Bitmap> listener, final boolean forceUpdate) {
        OnTaskCompleteListener<Document> captchaListener = listener == null ? null : new OnTaskCompleteListener<Document>() {
            @Override
            public void success(Document doc) {
                Element el = doc.getElementById("captchaImage");
                if (el == null) {
                    // A form page without the captcha element is reported as an error with a null
                    // message.
                    error(null);
                } else {
                    String captchaUrl = "https://poezd.rw.by" + el.attr("src");
                    executeTask(new CaptchaTask(captchaUrl, ByProvider.this), listener, forceUpdate);
                }
            }

            @Override
            public void error(String message) {
                listener.error(message);
            }
        };
        executeTask(new RegFormTask(), captchaListener, forceUpdate);
    }

    public void updateRegForm() {
        // Reloads the form with force, so the captcha is refreshed on the site even though no
        // image is delivered here.
        downloadCaptcha(null, true);
    }

    @Override
    public void confirmRegistration(User user, OnTaskCompleteListener<User> listener, boolean forceUpdate) {
        this.user = user;
        setNeedDocNameAndListener(DocName.SUCCESSFUL_REG, listener);
        // The user is stored before the check so that, during a replay, goForward can repeat
        // ConfirmRegTask with these details.
        if (!inCorrecting) executeTask(new ConfirmRegTask(user), listener, forceUpdate);
    }

    @Override
    protected void getPassengers(final OnTaskCompleteListener<List<Passenger>> listener, final boolean forceUpdate) {
        // Unlike the stage-changing requests, this leaves the target and listener alone and only
        // steps back until the stage is no later than ORDER.
        if (forceUpdate && isNeedGoBack(DocName.ORDER)) {
            goBack(new OnTaskCompleteListener<Document>() {
                @Override
                public void success(Document result) {
                    getPassengers(listener, true);
                }

                @Override
                public void error(String message) {
                    listener.error(message);
                }
            });
        } else {
            // When syncing, both tasks share one wrapper that waits for two reports before
            // answering the caller.
            WrapperPassengersListener wrapperListener = new WrapperPassengersListener(listener, needSyncPassengers);
            executeTask(new PassengersTask(), wrapperListener, forceUpdate);
            if (needSyncPassengers)
                executeTask(new PullPassengersTask(getSavedLogin()), wrapperListener, forceUpdate);
        }
    }

    @Override
    public void removePassenger(final Passenger passenger, final OrderFragment.RemovePassengerListener listener) {
        super.removePassenger(passenger, listener);
        // The passenger is queued first. It is sent right away only when the stored page is not
        // past ORDER; otherwise it waits for executeConfirmOrder to flush it.
        removingPassengers.add(passenger);
        if (!isNeedGoBack(DocName.ORDER))
            executeTask(new RemovePassengersTask(removingPassengers), new OnTaskCompleteListener<List<Passenger>>() {
                @Override
                public void success(List<Passenger> result) {
                    // The task received the whole queue, so success clears every queued passenger,
                    // while failure requeues only this one and reports it.
                    removingPassengers.clear();
                }

                @Override
                public void error(String message) {
                    removingPassengers.remove(passenger);
                    listener.error(message, passenger);
                }
            }, true);
    }

    @Override
    public void getSeats(final OnTaskCompleteListener<List<String>> listener) {
        // seatsForce applies to one call only and is reset after the forced SeatsTask is started.
        if (seatsForce && isNeedGoBack(DocName.ORDER)) {
            goBack(new OnTaskCompleteListener<Document>() {
                @Override
                public void success(Document result) {
                    getSeats(listener);
                }

                @Override
                public void error(String message) {
                    listener.error(message);
                }
            });
        } else {
            executeTask(new SeatsTask(), listener, seatsForce);
            if (seatsForce) seatsForce = false;
        }
    }

    @Override
    public void confirmOrder(Order order, OnTaskCompleteListener<Document> listener, boolean forceUpdate) {
        this.order = order;
        // If another order/payment request is running, this one is only marked pending.
        // handleQueue later replays it with force, using the order, target and listener stored
        // here.
        setNeedDocNameAndListener(DocName.PURCHASE, listener);
        if (!inCorrecting) {
            if (inProcess) {
                inPending = true;
            } else executeConfirmOrder(listener, forceUpdate);
        }
    }

    /**
     * Runs in a fixed order: step back to ORDER, send any queued removals, and only then confirm,
     * so the order page the site confirms reflects the removals. Each step calls this method again
     * with inProcess kept true.
     */
    private void executeConfirmOrder(final OnTaskCompleteListener<Document> listener, final boolean forceUpdate) {
        inProcess = true;
        if (forceUpdate && isNeedGoBack(DocName.ORDER)) {
            goBack(new OnTaskCompleteListener<Document>() {
                @Override
                public void success(Document result) {
                    executeConfirmOrder(listener, forceUpdate);
                }

                @Override
                public void error(String message) {
                    handleErrorWithQueue(message);
                }
            });
        } else if (forceUpdate && !removingPassengers.isEmpty()) {
            executeTask(new RemovePassengersTask(removingPassengers), new OnTaskCompleteListener<List<Passenger>>() {
                @Override
                public void success(List<Passenger> result) {
                    removingPassengers.clear();
                    executeConfirmOrder(listener, forceUpdate);
                }

                @Override
                public void error(String message) {
                    handleErrorWithQueue(message);
                }
            }, true);
        } else executeTask(new ConfirmOrderTask(getSelectedPassengers(), order), getListenerWithQueue(listener), forceUpdate);
    }

    @Override
    public void getPaymentSystem(final OnTaskCompleteListener<PaymentSystemResult> listener, int paySysId, boolean forceUpdate) {
        // Same queueing as confirmOrder, with the chosen payment system code stored for replay.
        paymentSystemCode = paySysId;
        setNeedDocNameAndListener(DocName.PAYMENT_SYSTEM, listener);
        if (!inCorrecting) {
            if (inProcess) {
                inPending = true;
            } else  executeGettingPaymentSystem(listener, forceUpdate);
        }
    }

    private void executeGettingPaymentSystem(final OnTaskCompleteListener<PaymentSystemResult> listener, final boolean forceUpdate) {
        inProcess = true;
        // Steps back until the stage is no later than PURCHASE before requesting the payment
        // system page.
        if (forceUpdate && isNeedGoBack(DocName.PURCHASE)) {
            goBack(new OnTaskCompleteListener<Document>() {
                @Override
                public void success(Document result) {
                    executeGettingPaymentSystem(listener, forceUpdate);
                }

                @Override
                public void error(String message) {
                    handleErrorWithQueue(message);
                }
            });
        } else {
            executeTask(new PaymentSystemTask(paymentSystemCode), getListenerWithQueue(listener), forceUpdate);
        }
    }

    /**
     * If a newer request is pending, this error is dropped and the newer request runs instead.
     * Otherwise the error goes to currentListener.
     */
    private void handleErrorWithQueue(String message) {
        inProcess = false;
        if (inPending) handleQueue();
        else if (currentListener != null) currentListener.error(message);
    }

    /**
     * The replay is always forced and follows the latest target; for any target other than
     * PURCHASE or PAYMENT_SYSTEM, it only clears the pending flag.
     */
    private void handleQueue() {
        inPending = false;
        if (needDocName == DocName.PURCHASE) executeConfirmOrder(currentListener, true);
        else if (needDocName == DocName.PAYMENT_SYSTEM) executeGettingPaymentSystem(currentListener, true);
    }

    /**
     * Wraps a final order/payment task. A success reaches the given listener only when no newer
     * request is pending; otherwise the result is discarded and the queue runs.
     */
    private <T> OnTaskCompleteListener<T> getListenerWithQueue(final OnTaskCompleteListener<T> listener) {
        return new OnTaskCompleteListener<T>() {
            @Override
            public void success(T result) {
                inProcess = false;
                if (inPending) handleQueue();
                else if (listener != null) listener.success(result);
            }

            @Override
            public void error(String message) {
                handleErrorWithQueue(message);
            }
        };
    }

    public void refreshPaymentSystem() {
        // A null listener means the refreshed page is fetched and stored but no result is
        // delivered.
        getPaymentSystem(null, paymentSystemCode, true);
    }

    @Override
    public void refreshSession() {
        executeTask(new SessionRefreshTask(), null, true);
    }

    /**
     * The declaration order is the flow order, and ordinals are compared in isNeedGoBack and
     * correctNavigation, so reordering the constants changes navigation.
     */
    public enum DocName {
        SCHEDULE, CABINS, LOGIN_FAILED, REGISTRATION, SUCCESSFUL_REG, ORDER, PURCHASE, PAYMENT_SYSTEM
    }

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily,
     * and JVM class initialisation makes that creation happen once.
     */
    private static class SingletonHolder {
        public static final ByProvider instance = new ByProvider();
    }

    /**
     * Merges one or two passenger reports into one answer, with count as the number still
     * expected. With sync, a first success is kept and a second success sends joinLists(first,
     * second). Success then error sends the first list and then the error, and error then success
     * sends the second list and then the first error. If both fail, only the second message is
     * reported.
     */
    private class WrapperPassengersListener implements OnTaskCompleteListener<List<Passenger>> {
        private OnTaskCompleteListener<List<Passenger>> listener;
        private int count;
        private String error;
        private List<Passenger> firstResult;

        private WrapperPassengersListener(OnTaskCompleteListener<List<Passenger>> listener, boolean needSync) {
            this.listener = listener;
            count = needSync ? 2 : 1;
        }

        @Override
        public void success(List<Passenger> result) {
            if (--count == 0) {
                if (error != null) {
                    listener.success(result);
                    listener.error(error);
                } else listener.success(Passenger.joinLists(firstResult, result));
            } else firstResult = result;
        }

        @Override
        public void error(String message) {
            if (--count == 0) {
                if (firstResult != null) listener.success(firstResult);
                listener.error(message);
            } else error = message;
        }
    }
}
