/*
 * Runs the order screen for one train and cabin: a list of passengers with inline forms for adding
 * them, seat requirements given either as upper/lower seat counts on a seek bar or as a seat range
 * picked in a grid, and a buy button that opens the purchase screen. createView wires the views
 * and registers HeightListeners; once the scroll container, the add-passenger footer and one form
 * have been measured, login starts. Login success shows the seat requirements and loads seats, and
 * seat loading (success or error) then loads passengers, whose listener fills the list and the
 * forms. The static needRefresh holds work that arrived while the fragment was not resumed, and
 * onResume carries it out. The arguments bundle keeps the saved Order and pending purchase errors
 * across these steps. Many selection changes re-run the buy button click so that a resumed
 * purchase screen sees the new state.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.activity.TwoPaneActivity;
import ru.dordevia.bytrain.v2.adapter.PassengersAdapter;
import ru.dordevia.bytrain.v2.data.Cabin;
import ru.dordevia.bytrain.v2.data.Order;
import ru.dordevia.bytrain.v2.data.Passenger;
import ru.dordevia.bytrain.v2.data.ProviderType;
import ru.dordevia.bytrain.v2.data.Train;
import ru.dordevia.bytrain.v2.data.TrainDecorator;
import ru.dordevia.bytrain.v2.provider.ru.task.CountriesTask;
import ru.dordevia.bytrain.v2.service.BackgroundService;
import ru.dordevia.bytrain.v2.utils.Options;
import ru.dordevia.bytrain.v2.utils.TrainStyler;
import ru.dordevia.bytrain.v2.view.PurchaseWebView;
import ru.dordevia.bytrain.v2.view.UndoBarController;
import ru.dordevia.lifetools.service.BaseBackgroundService;
import ru.dordevia.lifetools.task.OnTaskCompleteListener;
import ru.dordevia.lifetools.tools.DeviceScreen;

public class OrderFragment extends BaseFragment {

   /**
    * Values for needRefresh, naming what onResume must redo: REFRESH_ALL restarts login, which
    * reloads seats and then passengers; the two passenger codes only reload passengers. createView
    * clears REFRESH_PASSENGERS_AND_SEATS_REQUIREMENTS because a new view goes through measuring
    * and login again anyway.
    */
   private static final int REFRESH_NONE = 0;
   private static final int REFRESH_ALL = 1;
   private static final int REFRESH_PASSENGERS_AND_SEATS_REQUIREMENTS = 2;
   private static final int REFRESH_PASSENGERS = 3;
   /**
    * Tell a HeightListener which view it measures; SCROLL_CONTAINER is handled by the default
    * branch of its switch.
    */
   private static final int FOOTER_ADDING_PASSENGER = 1;
   private static final int FOOTER_FORMS = 2;
   private static final int SCROLL_CONTAINER = 0;
   private static final int DEFAULT_YEAR = 1990;
   private static final int DEFAULT_MONTH = 0;
   private static final int DEFAULT_DAY = 1;
   
   /**
    * Static, so a pending refresh set by one instance is seen by the next one. It is set when a
    * result arrives while the fragment is not resumed, and onResume resets it to REFRESH_NONE
    * after acting on it.
    */
   private static int needRefresh = REFRESH_NONE;
   /**
    * Copied from the cabin in createSeatsRequirements; hasSeatsGrid is cleared when seats can't be
    * loaded and set again by refresh() to retry.
    */
   private boolean hasSeatsGrid;
   private boolean hasParams;
   private boolean hasInSameCompartmentCheck;

   private Train train;
   private Cabin cabin;
   private CountriesTask.Countries countries;
   /**
    * An external request to log in again; force=true is passed through to the service.
    */
   private BroadcastReceiver loginExecuteReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         executeLogin(true);
      }
   };

   /**
    * The sync flag defaults to false when the broadcast omits it, and the provider is not
    * refreshed first.
    */
   private BroadcastReceiver syncExecuteReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         boolean needSync = intent.getBooleanExtra("ru.dordevia.byTrain.v2.extra.need.passengers.sync", false);
         getPassengers(needSync, false);
      }
   };
   /**
    * Only stores the error; onResume shows it and removes it, and onPause drops it so a stale
    * error is not shown later.
    */
   private BroadcastReceiver purchaseErrorsReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         getArguments().putString("ru.dordevia.byTrain.extra.purchase.errors",
               intent.getStringExtra("ru.dordevia.byTrain.extra.purchase.errors"));
      }
   };
   private BroadcastReceiver syncErrorsReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         addMessage(intent.getStringExtra("ru.dordevia.byTrain.extra.synch.errors"), "");
      }
   };
   /**
    * birthDate points at the date field of the form created last with extended params, so the
    * chosen date always lands in that form.
    */
   private BroadcastReceiver birthDateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (birthDate != null) birthDate.setText(intent.getStringExtra("ru.dordevia.byTrain.v2.extra.birth.date"));
      }
   };

   /**
    * Forms created before the countries arrive get no country adapter, and their passengers get
    * country id -1.
    */
   private OnTaskCompleteListener<CountriesTask.Countries> stationsListener = new OnTaskCompleteListener<CountriesTask.Countries>() {
      @Override
      public void success(CountriesTask.Countries result) {
         countries = result;
      }

      @Override
      public void error(String message) {
         addMessage(message, "");
      }
   };
   /**
    * On success the seat block is shown and seat loading starts; on error the sign-in dialog is
    * shown, or a full refresh is deferred if the fragment is paused.
    */
   private OnTaskCompleteListener<Document> loginExecutedListener = new OnTaskCompleteListener<Document>() {
      @Override
      public void success(Document result) {
         showSeatsRequirements();
      }

      @Override
      public void error(String message) {
         showLoginDialog(message);
      }
   };

   /**
    * Passengers still in adding state go back into editable forms, and the others go into the
    * list. The forms container is cleared first, so forms from an earlier load don't pile up.
    */
   private OnTaskCompleteListener<List<Passenger>> passengersListener = new OnTaskCompleteListener<List<Passenger>>() {
      @Override
      public void success(List<Passenger> passengers) {
         progress.setVisibility(View.INVISIBLE);
         passengersAdapter.clear();
         formsContainer.removeAllViews();
         if (passengers != null && !passengers.isEmpty()) {
            for (Passenger passenger : passengers) {
               if (passenger.inAddingState()) {
                  movePassengerToForm(passenger);
               } else {
                  passengersAdapter.add(passenger);
               }
            }
         }

         // Posted to the list so that sizing runs after the views added above have been laid out.
         // An empty list opens a form (SHOW); otherwise forms open only if they fit (IF_ROOM). A
         // saved order overrides both with the form visibility it recorded.
         passengersList.post(new Runnable() {

            @Override
            public void run() {
               progress.setVisibility(View.GONE);
               ShowType showType = passengersAdapter.isEmpty() ? ShowType.SHOW : ShowType.IF_ROOM;
               Order order = (Order) getArguments().getParcelable("order.extra");
               if (order != null) {
                  showType = order.isFormsContainerVisible() ? ShowType.SHOW : ShowType.HIDE;
               }
               refreshPassengersListAndFooter(showType);
            }
         });
      }

      @Override
      public void error(String message) {
         progress.setVisibility(View.GONE);
         // A null message is treated as a request for passenger sync: the sync dialog is shown
         // now, or REFRESH_PASSENGERS is left for onResume. A real error is only shown when the
         // list is empty, and it also opens a blank form.
         if (message == null) {
            if (isResumed()) {
               new SyncDialogFragment().show(getFragmentManager(), SyncDialogFragment.TAG);
            } else {
               needRefresh = REFRESH_PASSENGERS;
            }
         } else if (passengersAdapter.isEmpty()) {
            refreshPassengersListAndFooter(ShowType.SHOW);
            addMessage(message, "ru.dordevia.lifetools.action.refresh.fragment");
         }
      }
   };
   
   /**
    * Both outcomes end in getPassengers, so passengers are always loaded after the seats, never at
    * the same time.
    */
   private OnTaskCompleteListener<List<String>> seatsListener = new OnTaskCompleteListener<List<String>>() {
      @Override
      public void success(List<String> result) {
         // An empty or null seat list is handled like a failure: the grid is replaced by the "not
         // found" text.
         if (result != null && !result.isEmpty()) {
            seatsAdapter.clear();
            seatsAdapter.addAll(result);
            seatsGridProgress.setVisibility(View.GONE);
            showRequirements(true);
            // The grid is sized after its items are added, because the height is taken from the
            // first rendered cell.
            setSeatsGridHeight();
         } else {
            hideSeatsGrid();
         }
         getPassengers();
      }

      @Override
      public void error(String message) {
         hideSeatsGrid();
         addMessage(message, "ru.dordevia.lifetools.action.refresh.fragment");
         getPassengers();
      }

      // Clearing hasSeatsGrid makes refresh() retry loading seats. The params container is shown
      // first, and then the grid area is replaced by the explanatory text.
      private void hideSeatsGrid() {
         hasSeatsGrid = false;
         showRequirements(false);
         hideRequirements(true);
      }
   };

   private View cabinInfo;
   private View trainInfo;
   private View paramsContainer;

   private ProgressBar progress;
   private ScrollView scrollContainer;
   private ContainerTouchListener containerTouchListener;


   private TextView up;
   private TextView down;
   private SeekBar seatsSeekBar;

   private PassengersAdapter passengersAdapter;
   private ListView passengersList;
   private TextView addingPassengerBtn;
   private LinearLayout formsContainer;

   private TextView birthDate;
   private View seatsRequirements;
   private CheckBox inSameCompartmentCheck;

   private DeviceScreen deviceScreen;
   private GridView seatsGrid;
   private ArrayAdapter<String> seatsAdapter;
   private ProgressBar seatsGridProgress;
   private View seatsGridContainer;
   private SeatsGridTouchListener seatsTouchListener;
   private Switch requirementsSwitch;
   private TextView seatsRequirementsText;

   private Button buyButton;
   private UndoBarController undoBarController;

   /**
    * Set once by the scroll-container HeightListener when the width is over 500 dp; forms then put
    * paired fields side by side.
    */
   private boolean isFormFieldsLand = false;
   /**
    * Pixels from the scroll container's top to the bottom of the window's decor view. Zero means
    * not measured yet, and several methods check that before saving or starting login.
    */
   private int fullHeight = 0;
   /**
    * Computed lazily on the first list resize, then reused.
    */
   private int emptySpace = 0;
   /**
    * Heights of the add button footer and of one form, each measured once by a HeightListener. A
    * non-zero footerFormHeight tells onPause that setup finished.
    */
   private int footerAddingPassengerHeight = 0;
   private int footerFormHeight = 0;
   /**
    * Height of the seat block with the grid at its final size; set in setSeatsGridHeight and used
    * both for free-space math and as a sign that the grid is ready.
    */
   private int seatsRequirementsHieght = 0;

   @Override
   protected View createView(LayoutInflater inflater, Bundle savedInstanceState) {
      // Order of setup matters: train and cabin are read before the seat section that queries the
      // cabin, and the footer views must exist before the HeightListeners are attached to them.
      View view = inflater.inflate(R.layout.fragment_order, null);

      if (needRefresh == REFRESH_PASSENGERS_AND_SEATS_REQUIREMENTS) {
         needRefresh = REFRESH_NONE;
      }

      deviceScreen = new DeviceScreen(context);
      progress = (ProgressBar) view.findViewById(R.id.progress);
      scrollContainer = (ScrollView) view.findViewById(R.id.scroll_container);
      containerTouchListener = new ContainerTouchListener(context);
      scrollContainer.setOnTouchListener(containerTouchListener);
      createTrainAndCabinInfo(view);
      createPassengersList(view);
      createSeatsRequirements(view);
      createBuyButton(view);
      parseCountries();
      // Each listener waits for a non-zero height, acts once and then detaches itself; the
      // forms-container listener is the one that normally starts login.
      scrollContainer.getViewTreeObserver().addOnGlobalLayoutListener(new HeightListener(SCROLL_CONTAINER));
      addingPassengerBtn.getViewTreeObserver().addOnGlobalLayoutListener(new HeightListener(FOOTER_ADDING_PASSENGER));
      formsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new HeightListener(FOOTER_FORMS));
      registerReceivers();

      // fullHeight is only non-zero when this instance measured its screen in an earlier view.
      // Login then starts right away, unless a sign-in dialog is up or onResume has work pending.
      if (!isAuthorizationDialogVisible() && fullHeight != 0 && needRefresh == REFRESH_NONE) {
         executeLogin(false);
      }

      // Undo puts the removed passenger back and collapses the forms so the list shows it.
      undoBarController = new UndoBarController(view.findViewById(R.id.undobar), new UndoBarController.UndoListener() {

         @Override
         public void onUndo(Passenger token) {
            passengersAdapter.add(token);
            refreshPassengersListAndFooter(ShowType.HIDE);
         }
      });
      undoBarController.onRestoreInstanceState(savedInstanceState);
      return view;
   }

   /**
    * True if either the login or the registration dialog is showing; both block automatic login.
    */
   private boolean isAuthorizationDialogVisible() {
      return BaseDialogFragment.isDialogVisible(getFragmentManager(), LoginDialogFragment.TAG)
            || BaseDialogFragment.isDialogVisible(getFragmentManager(), RegisterDialogFragment.TAG);
   }

   private void parseCountries() {
      requestService(new BaseBackgroundService.Requester<BackgroundService>() {
         @Override
         public void requestService(BackgroundService service) {
            service.parseCountries(stationsListener);
         }
      });
   }

   /**
    * Shows the progress bar, which stays until the passengers listener or a login error hides it.
    * force is passed to the service together with whether the user was authorized before.
    */
   private void executeLogin(final boolean force) {
      progress.setVisibility(View.VISIBLE);
      requestService(new BaseBackgroundService.Requester<BackgroundService>() {

         @Override
         public void requestService(BackgroundService service) {
            service.executeLogin(cabin, BackgroundService.wasAuthorized(), loginExecutedListener, force);
         }
      });
   }

   /**
    * Skipped while the sync dialog is open, since that dialog drives the next load. needSync stays
    * null when the preference was never stored, and otherwise holds its stored value.
    */
   private void getPassengers() {
      if (!BaseDialogFragment.isDialogVisible(getFragmentManager(), SyncDialogFragment.TAG)) {
         Boolean needSync = null;
         if (prefs.contains("ru.dordevia.byTrain.v2.pref.need.passengers.sync")) {
            needSync = prefs.getBoolean("ru.dordevia.byTrain.v2.pref.need.passengers.sync", false);
         }
         getPassengers(needSync, false);
      } else {
         progress.setVisibility(View.GONE);
      }
   }

   /**
    * With force the provider is refreshed before passengers are requested, as refresh() does when
    * the list is empty.
    */
   private void getPassengers(final Boolean needSync, final boolean force) {
      progress.setVisibility(View.VISIBLE);
      requestService(new BaseBackgroundService.Requester<BackgroundService>() {

         @Override
         public void requestService(BackgroundService service) {
            if (force) {
               service.getProvider().refresh(service);
            }
            service.getPassengers(passengersListener, needSync);
         }
      });
   }

   private void getSeats() {
      requestService(new BaseBackgroundService.Requester<BackgroundService>() {

         @Override
         public void requestService(BackgroundService service) {
            service.getSeats(seatsListener);
         }
      });
   }

   /**
    * Train and cabin must be present in the arguments; the info views and the seat section
    * dereference them.
    */
   private void createTrainAndCabinInfo(View view) {
      Bundle args = getArguments();

      TextView price = (TextView) view.findViewById(R.id.price);

      train = args.getParcelable("train.extra");
      cabin = args.getParcelable("cabin.extra");

      trainInfo = view.findViewById(R.id.train_info);
      TrainDecorator decorator = new TrainDecorator(trainInfo, train);
      decorator.decorateSmallView();
      TrainStyler.get(train.getType()).applyBackground(trainInfo);

      cabinInfo = view.findViewById(R.id.cabin_info);
      ((TextView) cabinInfo.findViewById(R.id.cabin)).setText(cabin.getNumberAndType());

      price.setText(cabin.getPrice());
   }

   private void createPassengersList(View view) {
      // Set before the adapter is created, so passengers built from here on use the current
      // provider type.
      Passenger.setProviderType(BackgroundService.getProviderType());

      passengersAdapter = new PassengersAdapter(context, R.layout.item_passenger, this, new RemovePassengerListener());
      passengersList = (ListView) view.findViewById(R.id.passengers_list);

      // Whenever the nested list can still scroll in the direction paired with the finger's
      // movement, the outer ScrollView is told not to intercept, so the list gets the drag.
      // Returning false keeps the list's own handling.
      passengersList.setOnTouchListener(new View.OnTouchListener() {
         private float lastY;

         @Override
         public boolean onTouch(View v, MotionEvent event) {
            float newY = event.getRawY();
            if (lastY - newY < 0 && passengersList.canScrollVertically(1)
             || lastY - newY > 0 && passengersList.canScrollVertically(-1)) {
               scrollContainer.requestDisallowInterceptTouchEvent(true);
            }
            lastY = newY;
            return false;
         }
      });

      // The footer holds the add button and the forms container and scrolls with the list rows.
      View footer = getLayoutInflater().inflate(R.layout.footer_passengers_list, null);

      addingPassengerBtn = (TextView) footer.findViewById(R.id.adding_passenger_btn);
      addingPassengerBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            refreshPassengersListAndFooter(ShowType.SHOW);
         }
      });

      formsContainer = (LinearLayout) footer.findViewById(R.id.forms_container);

      passengersList.addFooterView(footer);
      passengersList.setAdapter(passengersAdapter);

      passengersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions at or past the adapter count belong to the footer, which handles its own
            // clicks.
            if (position >= passengersAdapter.getCount()) return;
            Passenger item = passengersAdapter.getItem(position);
            CheckBox check = (CheckBox) view.findViewById(R.id.checkbox);

            // Deselecting clears any grid range and resets the seek bar to half of the remaining
            // selected passengers on upper seats; the purchase screen is told through the buy
            // click.
            if (check.isChecked()) {
               item.setSelected(false);
               check.toggle();
               view.setBackgroundColor(Color.WHITE);
               seatsTouchListener.resetState();
               initializeSeekBar(passengersAdapter.getSelectedPassengersCount() / 2);
               performClickByBuyButton();
            } else {
               // Up to four selected passengers, or two when cabin.isLuxKupe() is true; past that
               // limit only a message is shown and nothing changes.
               int maxPassCount = 4;
               if (cabin.isLuxKupe()) maxPassCount = 2;
               if (passengersAdapter.getSelectedPassengersCount() < maxPassCount) {
                  item.setSelected(true);
                  check.toggle();
                  view.setBackgroundColor(context.getResources().getColor(R.color.transparent_green));

                  // Upper seats default to half the selection, rounded down: 3 selected passengers
                  // give 1 upper and 2 lower.
                  initializeSeekBar(passengersAdapter.getSelectedPassengersCount() / 2);
                  performClickByBuyButton();
               } else {
                  addMessage(context.getString(R.string.error_max_passengers, maxPassCount), "");
               }
            }
         }

      });
   }

   /**
    * Builds one blank form for a new passenger. Its fields share containerTouchListener so a
    * downward pull on them can collapse the forms.
    */
   private View createFormAddingPassenger() {
      View form = getLayoutInflater().inflate(R.layout.form_adding_passenger, null);

      form.findViewById(R.id.surname).setOnTouchListener(containerTouchListener);
      form.findViewById(R.id.name).setOnTouchListener(containerTouchListener);

      EditText patronymic = (EditText) form.findViewById(R.id.patronymic);
      // Without extended params the birth place field is hidden, so focus jumps straight to the
      // document number.
      patronymic.setNextFocusDownId(Options.getInstance().hasExtendedPassengersFormParams() ? R.id.birth_place : R.id.document_number);
      patronymic.setOnTouchListener(containerTouchListener);

      form.findViewById(R.id.document_number).setOnTouchListener(containerTouchListener);

      Spinner document = (Spinner) form.findViewById(R.id.spinner_document);
      document.setOnTouchListener(containerTouchListener);
      // The document type list depends on the provider type; checkDocument uses the same array to
      // map the chosen text to an index.
      document.setAdapter(createSimpleSpinnerAdapter((BackgroundService.getProviderType().equals(ProviderType.RUSSIA))
            ? R.array.document_types_ru : R.array.document_types_by));

      Spinner documentCountry = (Spinner) form.findViewById(R.id.spinner_passport_country);
      documentCountry.setOnTouchListener(containerTouchListener);

      Spinner sex = (Spinner) form.findViewById(R.id.spinner_sex);
      sex.setAdapter(createSimpleSpinnerAdapter(R.array.sex_types));

      if (countries != null) {
         documentCountry.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
               countries.getCountryNames()));
      }

      // Extended params reveal sex, passport and birth fields. Without them birthDate is not set
      // for this form, so the birth date receiver has no target from it.
      if (Options.getInstance().hasExtendedPassengersFormParams()) {
         sex.setOnTouchListener(containerTouchListener);

         sex.setVisibility(View.VISIBLE);
         form.findViewById(R.id.passport_params).setVisibility(View.VISIBLE);
         form.findViewById(R.id.birth_params).setVisibility(View.VISIBLE);

         birthDate = (TextView) form.findViewById(R.id.birth_date);
         // Parses the current text as three dot-separated numbers, day.month.year, and turns the
         // month into the dialog's zero-based month, so month 3 becomes 2. Any parse failure means
         // the dialog simply does not open.
         birthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               try {
                  String date = getText(birthDate);
                  StringTokenizer st = new StringTokenizer(date, ".");

                  int day = Integer.parseInt(st.nextToken());
                  int month = Integer.parseInt(st.nextToken()) - 1;
                  int year = Integer.parseInt(st.nextToken());

                  DatePickerDialogFragment frag = new DatePickerDialogFragment(year, month, day);
                  frag.show(getFragmentManager(), DatePickerDialogFragment.TAG);
               } catch (Exception imposible) {
               }
            }
         });
      }

      createAddingButtonInForm(form);
      return form;
   }

   private ArrayAdapter<CharSequence> createSimpleSpinnerAdapter(int arrayRes) {
      return ArrayAdapter.createFromResource(context, arrayRes, android.R.layout.simple_spinner_item);
   }

   /**
    * Validates a form when its own add button is clicked; only a fully valid form becomes a list
    * passenger.
    */
   private void createAddingButtonInForm(final View form) {
      form.findViewById(R.id.adding_button_in_form).setOnClickListener(new View.OnClickListener() {
         private static final String MESSAGES_SEPARATOR_FIRST = ", ";
         private static final String MESSAGES_SEPARATOR_SECOND = "\n";

         // Rebuilt on each click, so errors from an earlier attempt never carry over.
         private StringBuilder errorMessage;
         private StringBuilder lengthErrors;

         // Missing-field names are joined with ", " into one sentence later.
         private void addError(int stringId) {
            if (errorMessage.length() != 0) errorMessage.append(MESSAGES_SEPARATOR_FIRST);
            errorMessage.append(context.getString(stringId));
         }

         // Each length error goes on its own line and names the field and its limit.
         private void addLengthError(int fieldId, int maxLength) {
            if (lengthErrors.length() != 0) lengthErrors.append(MESSAGES_SEPARATOR_SECOND);
            lengthErrors.append(context.getString(R.string.error_wrong_field_length,
                                    context.getString(fieldId), maxLength));
         }

         @Override
         public void onClick(View v) {
            // The button's direct parent is taken as the form, so the button must sit directly in
            // the form's root layout.
            View form = (View) v.getParent();
            errorMessage = new StringBuilder();
            lengthErrors = new StringBuilder();
            String documentError = "";

            String text = getText(form, R.id.surname);
            if (text.isEmpty()) addError(R.string.error_enter_surname);
            // Limits are 32 characters for the surname and 20 for the name and patronymic; the
            // patronymic may be empty.
            if (text.length() > 32)
               addLengthError(R.string.row_registration_surname, 32);

            text = getText(form, R.id.name);
            if (text.isEmpty()) addError(R.string.error_enter_name);
            if (text.length() > 20)
               addLengthError(R.string.row_registration_name, 20);

            text = getText(form, R.id.patronymic);
            if (text.length() > 20)
               addLengthError(R.string.row_registration_patronymic, 20);

            // The document number format is only checked once a number is entered, so one form
            // never shows both "enter number" and "wrong number".
            if (getText(form, R.id.document_number).isEmpty()) {
               addError(R.string.error_enter_number_doc);
            } else {
               Spinner document = (Spinner) form.findViewById(R.id.spinner_document);
               documentError = checkDocument(document.getSelectedItem().toString(),
                     getText(form, R.id.document_number));
            }

            // Birth place is required only when the extended fields are shown.
            if (Options.getInstance().hasExtendedPassengersFormParams() && getText(form, R.id.birth_place).isEmpty()) {
               addError(R.string.error_enter_birth_place);
            }

            // On success the form is removed and its passenger added to the list. If that was the
            // last form, forms reopen only if they fit (IF_ROOM).
            if (errorMessage.length() == 0 && lengthErrors.length() == 0 && documentError.isEmpty()) {
               Passenger passenger = getPassengerFromForm(form, true);
               int position = formsContainer.indexOfChild(form);
               formsContainer.removeViewAt(position);
               passengersAdapter.add(passenger);
               refreshPassengersListAndFooter(formsContainer.getChildCount() == 0 ? ShowType.IF_ROOM : ShowType.SHOW);
            } else {
               // The message lists the missing fields first, then length errors, then the document
               // error, each on a new line.
               StringBuilder error = new StringBuilder();
               if (errorMessage.length() != 0)
                  error.append(context.getString(R.string.error_empty_fields, errorMessage));
               if (lengthErrors.length() != 0) {
                  if (error.length() != 0) error.append(MESSAGES_SEPARATOR_SECOND);
                  error.append(lengthErrors);
               }
               if (!documentError.isEmpty()) {
                  if (error.length() != 0) error.append(MESSAGES_SEPARATOR_SECOND);
                  error.append(documentError);
               }
               addMessage(error.toString(), "");
            }
         }
      });
   }

   /**
    * Returns an empty string when the number passes or its type has no pattern, and otherwise an
    * error text. The number is first normalized by Passenger.correctDocNumber. An empty result
    * sets the general error, but a failing pattern below replaces it with the type-specific one.
    */
   private String checkDocument(String selectedDoc, String docNumber) {
      String s = Passenger.correctDocNumber(selectedDoc, docNumber);
      String documentError = "";
      if (s.isEmpty()) documentError = getString(R.string.error_wrong_number_doc_general);

      Matcher m;
      // The document type is found by matching the selected text against the provider's resource
      // array. Text that matches nothing falls back to index 0, the first type.
      if (BackgroundService.getProviderType().equals(ProviderType.BELARUS)) {
         String[] types = context.getResources().getStringArray(R.array.document_types_by);
         int index = 0;
         for (int i = 0; i < types.length; i++) {
            if (selectedDoc.equals(types[i])) {
               index = i;
               break;
            }
         }

         // For this provider only indexes 0, 1, 2 and 4 are checked; any other type is accepted as
         // entered.
         switch (index) {
            case 0: {
               m = PATTERN_PASSPORT_BY.matcher(s);
               if (!m.matches()) {
                  documentError = getString(R.string.error_wrong_number_doc_by);
               }
               break;
            }
            case 1: {
               m = PATTERN_PASSPORT_RU.matcher(s);
               if (!m.matches()) {
                  documentError = getString(R.string.error_wrong_number_doc_ru);
               }
               break;
            }
            case 2: {
               m = PATTERN_PASSPORT_RU_OLD.matcher(s);
               if (!m.matches()) {
                  documentError = getString(R.string.error_wrong_number_doc_ru_old);
               }
               break;
            }
            case 4: {
               m = PATTERN_PASSPORT_SEEMAN_BY.matcher(s);
               if (!m.matches()) {
                  documentError = getString(R.string.error_wrong_number_doc_seeman_by);
               }
               break;
            }
            default:
               break;
         }
      } else {
         String[] types = context.getResources().getStringArray(R.array.document_types_ru);
         int index = 0;
         for (int i = 0; i < types.length; i++) {
            if (selectedDoc.equals(types[i])) {
               index = i;
               break;
            }
         }

         // For the other provider indexes 1 and 5 share one pattern, and index 3 and anything past
         // 5 are not checked.
         switch (index) {
            case 0: {
               m = PATTERN_PASSPORT_RU.matcher(s);
               if (!m.matches()) {
                  documentError = getString(R.string.error_wrong_number_doc_ru);
               }
               break;
            }
            case 1:
            case 5: {
               m = PATTERN_PASSPORT_USSR_AND_BIRTH_DOC_RU.matcher(s);
               if (!m.matches()) {
                  documentError = getString(R.string.error_wrong_number_doc_ussr);
               }
               break;
            }
            case 2: {
               m = PATTERN_PASSPORT_RU_OLD.matcher(s);
               if (!m.matches()) {
                  documentError = getString(R.string.error_wrong_number_doc_ru_old);
               }
               break;
            }
            case 4: {
               m = PATTERN_PASSPORT_SEEMAN_RU.matcher(s);
               if (!m.matches()) {
                  documentError = getString(R.string.error_wrong_number_doc_seeman_ru);
               }
               break;
            }
            default:
               break;
         }
      }
      return documentError;
   }

   /**
    * The seat section offers two modes chosen by requirementsSwitch: counts of upper/lower seats
    * on the seek bar (off), or a seat range in the grid (on).
    */
   private void createSeatsRequirements(View view) {
      hasSeatsGrid = cabin.hasSeats();
      hasParams = cabin.hasSeatsParams();
      hasInSameCompartmentCheck = cabin.hasInSameCompartmentCheck();
      seatsRequirements = view.findViewById(R.id.seats_requirements);

      inSameCompartmentCheck = (CheckBox) view.findViewById(R.id.in_same_compartment_check);
      // The checkbox only shows when the cabin supports it; toggling it updates a resumed purchase
      // screen.
      if (hasInSameCompartmentCheck) {
         inSameCompartmentCheck.setVisibility(View.VISIBLE);
         inSameCompartmentCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               performClickByBuyButton();
            }
         });
      }

      seatsRequirementsText = (TextView) view.findViewById(R.id.seats_requirements_text);
      seatsGridContainer = view.findViewById(R.id.seats_grid_container);
      seatsGridProgress = (ProgressBar) view.findViewById(R.id.seats_grid_progress);
      seatsGrid = (GridView) view.findViewById(R.id.seats_grid);

      seatsAdapter = new ArrayAdapter<String>(view.getContext(), R.layout.item_seats_grid);
      seatsGrid.setAdapter(seatsAdapter);
      seatsGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

      paramsContainer = view.findViewById(R.id.params);

      up = (TextView) view.findViewById(R.id.up);
      down = (TextView) view.findViewById(R.id.down);

      // The seek bar has 20 progress steps per selected passenger
      seatsSeekBar = (SeekBar) view.findViewById(R.id.seek);
      seatsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         // Read once, when the listener is created.
         int minCountPassengersToBottomSeats = Options.getInstance().getMinCountPassengersToBottomSeats();

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
            int passengersCount = passengersAdapter.getSelectedPassengersCount();
            if (passengersCount == 0) {
               addMessage(context.getString(R.string.error_no_passengers), "");
            } else {
               // Progress is rounded to the nearest whole seat and the thumb snaps there. For
               // example, 51 gives 51/20 = 2 with remainder 11 > 10, so 3 upper seats and progress
               // 60.
               int topSeats = seekBar.getProgress() / 20;
               if (seekBar.getProgress() % 20 > 10) topSeats += 1;
               setParamProgress(topSeats);

               int bottomSeats = passengersCount - topSeats;
               // Lower seats may be at most 1 when the passengers number fewer than the option's
               // minimum, and at most 2 otherwise. With 4 passengers and 1 upper seat, the 3 lower
               // seats break the rule, so a message is shown and the bar returns to 4/2 = 2 upper
               // seats.
               if ((passengersCount < minCountPassengersToBottomSeats && bottomSeats > 1) || bottomSeats > 2) {
                  int i = passengersCount > 2 ? R.string.error_seats_params_second : R.string.error_seats_params_first;
                  addMessage(context.getString(i), "");
                  setParamProgress(passengersCount / 2);
               } else {
                  performClickByBuyButton();
               }
            }
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         // Same rounding and rule as on release, but a split that breaks the rule only leaves the
         // labels at the last valid split.
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int i = progress / 20;
            if (progress % 20 > 10) i += 1;
            int passengersCount = passengersAdapter.getSelectedPassengersCount();
            int bottomSeats = passengersCount - i;
            if (((passengersCount < minCountPassengersToBottomSeats && bottomSeats > 1) || bottomSeats > 2)) return;
            up.setText(i + "");
            down.setText(bottomSeats + "");
         }
      });

      // On means grid mode and off means counts mode; the purchase screen is told either way.
      requirementsSwitch = (Switch) view.findViewById(R.id.parameters_switch);
      requirementsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            showRequirements(isChecked);
            performClickByBuyButton();
         }
      });

      seatsTouchListener = new SeatsGridTouchListener();
      seatsGrid.setOnTouchListener(seatsTouchListener);
   }

   /**
    * Checks run in order: the train must not have left, at least one passenger must be selected, a
    * grid range must match the passenger count, and no purchase may be in progress. The first
    * failure shows its message and stops.
    */
   private void createBuyButton(View view) {
      buyButton = (Button) view.findViewById(R.id.buy_button);
      buyButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View arg0) {
            TwoPaneActivity activity = getBaseActivity();
            if (activity != null) {
               if (train.isLeft()) {
                  addMessage(context.getString(R.string.error_train_left), "");
               } else if (passengersAdapter.getSelectedPassengersCount() == 0) {
                  String error = context.getString(R.string.error_no_passengers);
                  // While the purchase screen is resumed, the error is sent as a purchase-errors
                  // broadcast, the same action purchaseErrorsReceiver listens for, and the
                  // activity's back handling runs.
                  if (PurchaseFragment.resumed()) {
                     Intent intent = new Intent("ru.dordevia.byTrain.v2.action.purchase.errors");
                     intent.putExtra("ru.dordevia.byTrain.extra.purchase.errors", error);
                     context.sendBroadcast(intent);
                     activity.onBackPressed();
                  } else {
                     addMessage(error, "");
                  }
               } else if (requirementsSwitch.isChecked() && !isCountOfSelectedPlacesRight()) {
                  addMessage(context.getString(R.string.error_min_seats_count), "");
               } else if (PurchaseWebView.getInstance() != null && PurchaseWebView.getInstance().inPurchaseProcess()) {
                  addMessage(context.getString(R.string.error_in_process_purchase), "");
               } else {
                  // Selected passengers with empty fields go back into forms. Filled forms are
                  // first moved into the list so they aren't lost when the container is rebuilt.
                  List<Passenger> incorrectPassengers = getIncorrectPassengers();
                  if (!incorrectPassengers.isEmpty()) {
                     addMessage(context.getString(R.string.error_not_all_fields), "");
                     movePassengersFromFormsToList();
                     for (Passenger passenger : incorrectPassengers) {
                        passengersAdapter.remove(passenger);
                        movePassengerToForm(passenger);
                     }
                     refreshPassengersListAndFooter(ShowType.SHOW);
                  } else {
                     // The saved order rides in the arguments that go to the purchase screen, and
                     // the web view singleton is reset before the new purchase starts.
                     saveOrder();
                     PurchaseWebView.resetInstance();
                     clearMessages();
                     activity.showFragment(OrderFragment.this, PurchaseFragment.class, getArguments());
                  }
               }
            }
         }
      });
   }

   /**
    * Only selected passengers matter here; unselected ones with empty fields are not reported.
    */
   private List<Passenger> getIncorrectPassengers() {
      List<Passenger> incorrectPassengers = new ArrayList<Passenger>();
      for (Passenger passenger : passengersAdapter.getItems()) {
         if (passenger.isSelected() && passenger.hasEmptyFields()) incorrectPassengers.add(passenger);
      }
      return incorrectPassengers;
   }

   /**
    * Forms holding none of name, surname or document number are dropped rather than added as empty
    * passengers. Each pass removes child 0, so the loop ends when the container is empty.
    */
   private void movePassengersFromFormsToList() {
      if (getFormCount() != 0) {
         while (getFormCount() != 0) {
            View form = formsContainer.getChildAt(0);
            Passenger passenger = getPassengerFromForm(form, true);
            if (passenger.hasNameOrSurnameOrDocNumber()) {
               passengersAdapter.add(passenger);
            }
            formsContainer.removeView(form);
         }
      }
   }

   /**
    * Sends the list passengers together with every open form to the service; form passengers are
    * built with forAddingToList false, unlike those added through the form button. Forms are read
    * when the service request runs.
    */
   private void pushPassengers() {
      requestService(new BaseBackgroundService.Requester<BackgroundService>() {
         @Override
         public void requestService(BackgroundService service) {
            List<Passenger> passengers = passengersAdapter.getItems();
            for (int i = 0; i < getFormCount(); i++) {
               Passenger passenger = getPassengerFromForm(formsContainer.getChildAt(i), false);
               passengers.add(passenger);
            }
            service.pushPassengers(passengers);
         }
      });
   }

   private int getFormCount() {
      return formsContainer.getChildCount();
   }

   /**
    * Re-runs the buy checks only when this fragment and the purchase screen are both resumed, so
    * selection changes reach a visible purchase screen.
    */
   private void performClickByBuyButton() {
      if (isResumed() && PurchaseFragment.resumed()) {
         buyButton.performClick();
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      Bundle args = getArguments();
      // A purchase error stored by the receiver is shown once and then removed.
      if (args.containsKey("ru.dordevia.byTrain.extra.purchase.errors")) {
         addMessage(args.getString("ru.dordevia.byTrain.extra.purchase.errors"), "");
         args.remove("ru.dordevia.byTrain.extra.purchase.errors");
      }
      if (needRefresh == REFRESH_ALL) {
         executeLogin(false);
      } else if (needRefresh == REFRESH_PASSENGERS || needRefresh == REFRESH_PASSENGERS_AND_SEATS_REQUIREMENTS) {
         getPassengers();
      }

      // Cleared whatever was done, so each pending refresh runs at most once.
      needRefresh = REFRESH_NONE;
      // Saved seat choices are restored only after the grid has been sized; before that
      // setSeatsGridHeight restores them itself.
      if (seatsRequirementsHieght != 0) {
         setDataFromOrder();
      }

      requestService(new BaseBackgroundService.Requester<BackgroundService>() {
         @Override
         public void requestService(BackgroundService service) {
            service.startSessionRefresher();
         }
      });
   }

   /**
    * Saving and pushing happen only once the form height is known and no load is in progress, so a
    * half-loaded screen doesn't overwrite stored data.
    */
   @Override
   public void onPause() {
      getArguments().remove("ru.dordevia.byTrain.extra.purchase.errors");
      if (!isViewVisible(progress) && footerFormHeight != 0) {
         saveOrder();
         pushPassengers();
      }
      super.onPause();
   }

   @Override
   public void onDestroyView() {
      // The keyboard is hidden first, while the focused view still exists.
      hideKeyboard();
      unregisterReceivers();
      super.onDestroyView();
   }

   /**
    * Saves only after the screen was measured. The mark makes the next resume reload passengers,
    * and createView clears it if a new view is built instead.
    */
   @Override
   public void onBackPressed() {
      if (fullHeight != 0) {
         saveOrder();
         needRefresh = REFRESH_PASSENGERS_AND_SEATS_REQUIREMENTS;
      }
      super.onBackPressed();
   }

   /**
    * Registered in createView and unregistered in onDestroyView, so they live exactly as long as
    * the view.
    */
   private void registerReceivers() {
      context.registerReceiver(loginExecuteReceiver, new IntentFilter("ru.dordevia.byTrain.v2.action.execute.login"));
      context.registerReceiver(purchaseErrorsReceiver, new IntentFilter("ru.dordevia.byTrain.v2.action.purchase.errors"));
      context.registerReceiver(syncExecuteReceiver, new IntentFilter("ru.dordevia.byTrain.v2.action.execute.passengers.sync"));
      context.registerReceiver(syncErrorsReceiver, new IntentFilter("ru.dordevia.byTrain.v2.action.synch.errors"));
      context.registerReceiver(birthDateReceiver, new IntentFilter("ru.dordevia.byTrain.v2.action.birth.date.chosen"));
   }

   /**
    * An IllegalArgumentException from the platform ends the loop and is logged rather than thrown.
    */
   private void unregisterReceivers() {
      try {
         context.unregisterReceiver(loginExecuteReceiver);
         context.unregisterReceiver(purchaseErrorsReceiver);
         context.unregisterReceiver(syncExecuteReceiver);
         context.unregisterReceiver(syncErrorsReceiver);
         context.unregisterReceiver(birthDateReceiver);
      } catch (IllegalArgumentException e) {
         Log.e("Error", e.getMessage());
      }
   }

   /**
    * Records only one of the two modes. In grid mode the seat values and positions are kept and
    * the counts stay -1; in counts mode the counts are kept and the seat fields stay null/-1. The
    * checkbox state and whether the forms are visible are saved too.
    */
   private void saveOrder() {
      String selectedSeatsFrom = null;
      String selectedSeatsTo = null;
      int selectedSeatsFromPosition = -1;
      int selectedSeatsToPosition = -1;
      int bottomSeatsCount = -1;
      int topSeatsCount = -1;

      if (requirementsSwitch.isChecked()) {
         selectedSeatsFrom = seatsTouchListener.getMinElemValue();
         selectedSeatsTo = seatsTouchListener.getMaxElemValue();
         selectedSeatsFromPosition = seatsTouchListener.getMinPosition();
         selectedSeatsToPosition = seatsTouchListener.getMaxPosition();
      } else {
         bottomSeatsCount = getBottomSeats();
         topSeatsCount = getTopSeats();
      }

      Order order = new Order(selectedSeatsFrom, selectedSeatsTo, bottomSeatsCount, topSeatsCount,
            selectedSeatsFromPosition, selectedSeatsToPosition, inSameCompartmentCheck.isChecked(),
            isViewVisible(formsContainer));
      getArguments().putParcelable("order.extra", order);
   }

   /**
    * The country id is -1 while countries are not loaded. The last constructor flag is the inverse
    * of forAddingToList.
    */
   private Passenger getPassengerFromForm(final View form, final boolean forAddingToList) {
      Passenger passenger = new Passenger(
            getText(form, R.id.surname), getText(form, R.id.name), getText(form, R.id.patronymic),
            ((Spinner) form.findViewById(R.id.spinner_document)).getSelectedItem().toString(),
            getText(form, R.id.document_number),
            countries == null ? -1 : countries.getCountryId(getSpinnerSelectedItem((Spinner) form.findViewById(R.id.spinner_passport_country))),
            ((Spinner) form.findViewById(R.id.spinner_sex)).getSelectedItem().toString(),
            getText(form, R.id.birth_date), getText(form, R.id.birth_place), !forAddingToList
      );
      return passenger;
   }

   /**
    * An empty string when the spinner has no adapter items.
    */
   private String getSpinnerSelectedItem(Spinner spinner) {
      Object item = spinner.getSelectedItem();
      return item != null ? item.toString() : "";
   }

   private String getText(View form, int id) {
      return getText((TextView) form.findViewById(id));
   }

   /**
    * Counts mode is restored when the cabin has params and the order sent counts. Otherwise grid
    * mode restores the saved range, sets the seek bar to the default half split, and scrolls to
    * the range start.
    */
   private void setDataFromOrder() {
      Order order = (Order) getArguments().getParcelable("order.extra");
      if (order != null) {
         inSameCompartmentCheck.setChecked(order.inSameCompartment());

         if (hasParams && order.isSendSeatsCount()) {
            requirementsSwitch.setChecked(false);
            initializeSeekBar(order.getTopSeatsCount());
            seatsTouchListener.resetState();
            showRequirements(false);
         } else if (hasSeatsGrid) {
            requirementsSwitch.setChecked(true);
            int from = order.getSelectedSeatsFromPosition();
            int to = order.getSelectedSeatsToPosition();
            seatsTouchListener.setState(from, to);
            initializeSeekBar(passengersAdapter.getSelectedPassengersCount() / 2);
            showRequirements(true);
            if (seatsTouchListener.getMinPosition() != -1) {
               seatsGrid.smoothScrollToPosition(seatsTouchListener.getMinPosition());
            }
         }
      }
   }

   /**
    * A null passenger yields a blank form; otherwise its fields are copied in. The form is added
    * as the last child of the forms container.
    */
   private void movePassengerToForm(Passenger passenger) {
      View form = createFormAddingPassenger();
      if (passenger != null) {
         ((EditText) form.findViewById(R.id.surname)).setText(passenger.getSurname());
         ((EditText) form.findViewById(R.id.name)).setText(passenger.getName());
         ((EditText) form.findViewById(R.id.patronymic)).setText(passenger.getPatronymic());
         ((EditText) form.findViewById(R.id.document_number)).setText(passenger.getDocNumber());

         String birthDate = passenger.getBirthDate();
         // A missing birth date gets the default text, so the date click handler can still parse
         // something.
         if (birthDate == null || birthDate.isEmpty()) birthDate = getString(R.string.birth_date_default);
         ((TextView) form.findViewById(R.id.birth_date)).setText(birthDate);

         ((EditText) form.findViewById(R.id.birth_place)).setText(passenger.getBirthPlace());
         setSpinnerPosition((Spinner) form.findViewById(R.id.spinner_sex), passenger.getSex());
         setSpinnerPosition((Spinner) form.findViewById(R.id.spinner_document), passenger.getDocType());
         // The country can only be chosen when the countries are loaded, because the spinner has
         // no adapter otherwise.
         if (countries != null) {
            String country = countries.getCountryName(passenger.getDocCountryId());
            setSpinnerPosition((Spinner) form.findViewById(R.id.spinner_passport_country), country);
         }
      }
      // Layout changes are applied before the form is added, so it is measured in its final shape.
      setConfigurationForFormFields(form);
      formsContainer.addView(form);
   }

   /**
    * On wide screens the rows holding the listed fields become horizontal, and every field gets
    * width 0 with weight 1 so the two in a row share the width equally.
    */
   private void setConfigurationForFormFields(final View form) {
      if (isFormFieldsLand) {
         ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
         setOrientation(LinearLayout.HORIZONTAL, form, R.id.surname, R.id.patronymic, R.id.spinner_document, R.id.birth_place, R.id.spinner_passport_country);
         setLayoutParams(params, form, R.id.surname, R.id.name, R.id.spinner_document, R.id.document_number,
               R.id.patronymic, R.id.spinner_sex, R.id.birth_date, R.id.birth_place, R.id.spinner_passport_country,
               R.id.passport_county_text);
      }
   }

   private void setLayoutParams(ViewGroup.LayoutParams params, final View form, int... ids) {
      for (int id : ids) {
         form.findViewById(id).setLayoutParams(params);
      }
   }

   private void setOrientation(int orientation, final View form, int... ids) {
      for (int id : ids) {
         ((LinearLayout) form.findViewById(id).getParent()).setOrientation(orientation);
      }
   }

   /**
    * Selects the first item equal to meaning; with no match the spinner keeps its current
    * selection. meaning must not be null.
    */
   private void setSpinnerPosition(Spinner sp, String meaning) {
      for (int i = 0; i < sp.getAdapter().getCount(); i++) {
         if (meaning.equals(sp.getAdapter().getItem(i))) {
            sp.setSelection(i);
            break;
         }
      }
   }

   /**
    * True when no range is chosen, or when the range has as many seats as selected passengers; for
    * example, positions 3 to 5 fit exactly 3 passengers.
    */
   private boolean isCountOfSelectedPlacesRight() {
      int minPosition = seatsTouchListener.getMinPosition();
      int maxPosition = seatsTouchListener.getMaxPosition();
      return maxPosition == -1 || minPosition == -1
              || maxPosition - minPosition + 1 == passengersAdapter.getSelectedPassengersCount();
   }

   /**
    * The message goes into the arguments handed to the dialog. If paused, a full refresh is left
    * for onResume instead.
    */
   private void showLoginDialog(String message) {
      progress.setVisibility(View.GONE);
      Bundle args = getArguments();
      args.putString("ru.dordevia.byTrain.v2.extra.authorization.error", message);
      if (isResumed()) {
         if (!isAuthorizationDialogVisible()) {
            DialogFragment fragment = (DialogFragment) Fragment.instantiate(context, LoginDialogFragment.TAG, args);
            fragment.show(getFragmentManager(), LoginDialogFragment.TAG);
         }
      } else {
         needRefresh = REFRESH_ALL;
      }
   }

   /**
    * progress is the number of upper seats, not a raw bar value. With 3 selected passengers and
    * progress 1: max 60, bar at 20, up 1, down 2. With no selection everything is zero.
    */
   private void initializeSeekBar(int progress) {
      int selectedPassengersCount = passengersAdapter.getSelectedPassengersCount();
      if (selectedPassengersCount == 0) {
         seatsSeekBar.setMax(0);
         seatsSeekBar.setProgress(0);
         down.setText("0");
         up.setText("0");
      } else {
         seatsSeekBar.setMax(selectedPassengersCount * 20);
         setParamProgress(progress);
         down.setText((selectedPassengersCount - progress) + "");
         up.setText(progress + "");
      }
   }
   
   private void setParamProgress(int progress) {
      seatsSeekBar.setProgress(progress * 20);
   }

   /**
    * The grid stays invisible until a posted task, running after layout, can read a real cell
    * height.
    */
   private void setSeatsGridHeight() {
      seatsGrid.setVisibility(View.INVISIBLE);
      seatsGrid.post(new Runnable() {

         @Override
         public void run() {
            if (seatsGrid.getChildAt(0) != null) {
               int seatsGridColumns = seatsGrid.getNumColumns();
               int seatsCount = seatsAdapter.getCount();
               // Rows are rounded up and capped at the resource maximum. For example, 37 seats in
               // 10 columns give 3 rows plus 1 for the remainder, so 4 rows when the cap allows
               // it.
               int seatsGridRows = seatsCount / seatsGridColumns;
               if (seatsCount > (seatsGridRows * seatsGridColumns)) seatsGridRows++;
               int maxRows = context.getResources().getInteger(R.integer.seats_grid_rows_count);
               int height = seatsGrid.getChildAt(0).getHeight();
               height *= (seatsGridRows > maxRows) ? maxRows : seatsGridRows;
               // The block height is derived as the whole block minus the grid container's current
               // height plus the new grid height.
               seatsRequirementsHieght = seatsRequirements.getHeight() - seatsGridContainer.getHeight() + height;
               setViewHeight(seatsGrid, height);
               setDataFromOrder();
            } else {
               // Without a rendered cell the size can't be known, so a full reload is left for
               // onResume.
               needRefresh = REFRESH_ALL;
            }
         }
      });
   }

   private void setViewHeight(View view, int height) {
      ViewGroup.LayoutParams lp = view.getLayoutParams();
      lp.height = height;
      view.setLayoutParams(lp);
      view.setVisibility(View.VISIBLE);
   }
   
   /**
    * Sizes the nested list to show all rows plus its footer, since it sits inside a ScrollView.
    * HIDE shows the add button and caps the height at the free space. SHOW and IF_ROOM open a form
    * if there is none and add one form height per form. IF_ROOM falls back to HIDE when that is
    * taller than the free space, e.g. 400 px of rows plus a 300 px form exceeds 600 px.
    */
   private void refreshPassengersListAndFooter(ShowType showType) {

      if (emptySpace == 0) {
         emptySpace = getEmptySpaceForList();
      }
      int listHeight = getListHeight();
      if (showType == ShowType.HIDE) {
         formsContainer.setVisibility(View.GONE);
         addingPassengerBtn.setVisibility(View.VISIBLE);
         hideKeyboard();
         listHeight += footerAddingPassengerHeight;
         setViewHeight(passengersList, (emptySpace > listHeight) ? listHeight : emptySpace);
      } else {
         if (getFormCount() == 0) movePassengerToForm(null);
         addingPassengerBtn.setVisibility(View.GONE);
         listHeight += footerFormHeight * getFormCount();
         if (showType == ShowType.IF_ROOM && emptySpace < listHeight) {
            refreshPassengersListAndFooter(ShowType.HIDE);
         } else {

            formsContainer.setVisibility(View.VISIBLE);
            setViewHeight(passengersList, listHeight);
            requestFocus();
         }
      }
   }

   /**
    * Each row is inflated by the adapter and measured at most the list width with free height; one
    * divider per row is added.
    */
   private int getListHeight() {
      int listHeight = 0;
      int desiredWidth = View.MeasureSpec.makeMeasureSpec(passengersList.getWidth(), View.MeasureSpec.AT_MOST);
      int count = passengersAdapter.getCount();
      for (int i = 0; i < count; i++) {
         View listItem = passengersAdapter.getView(i, null, passengersList);
         listItem.measure(desiredWidth, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
         listHeight += listItem.getMeasuredHeight();
      }
      listHeight += passengersList.getDividerHeight() * count;
      return listHeight;
   }

   /**
    * Only on screens at least 400 dp tall. The first form's surname gets focus and the keyboard,
    * and focus is requested again after 750 ms.
    */
   private void requestFocus() {
      if (deviceScreen.getHeightDp() >= 400 && formsContainer.getChildCount() != 0) {
         final EditText surname = (EditText) formsContainer.getChildAt(0).findViewById(R.id.surname);
         surname.post(new Runnable() {

            @Override
            public void run() {
               surname.clearFocus();
               surname.requestFocus();
               InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.showSoftInput(surname, InputMethodManager.SHOW_IMPLICIT);

               surname.postDelayed(new Runnable() {

                  @Override
                  public void run() {
                     surname.clearFocus();
                     surname.requestFocus();
                  }
               }, 750);
            }
         });
      }
   }

   /**
    * Free space is fullHeight minus the train and cabin blocks, the seat block, the buy button and
    * one default margin for each child of the scroll content.
    */
   private int getEmptySpaceForList() {
      int occupiedSpace = trainInfo.getHeight() + cabinInfo.getHeight() + seatsRequirementsHieght + buyButton.getHeight();
      float margin = context.getResources().getDimensionPixelSize(R.dimen.default_margin);
      occupiedSpace += ((LinearLayout) scrollContainer.getChildAt(0)).getChildCount() * margin;
      return fullHeight - occupiedSpace;
   }

   /**
    * If both modes exist the grid ends up shown and params wait for the switch; a missing mode is
    * replaced by its "not found" text.
    */
   private void showSeatsRequirements() {
      seatsRequirements.setVisibility(View.VISIBLE);
      if (hasParams) {
         showRequirements(false);
         initializeSeekBar(passengersAdapter.getSelectedPassengersCount() / 2);
      } else {
         hideRequirements(false);
      }
      if (hasSeatsGrid) {
         showRequirements(true);
         getSeats();
      } else {
         hideRequirements(true);
      }
   }

   private void showRequirements(boolean isSeatsGrid) {
      if (isSeatsGrid) {
         paramsContainer.setVisibility(View.GONE);
         seatsGridContainer.setVisibility(View.VISIBLE);
      } else {
         paramsContainer.setVisibility(View.VISIBLE);
         seatsGridContainer.setVisibility(View.GONE);
      }
   }

   /**
    * The switch gives way to text, since with one mode missing there is nothing to switch between.
    */
   private void hideRequirements(boolean isSeatsGrid) {
      seatsRequirementsText.setVisibility(View.VISIBLE);
      requirementsSwitch.setVisibility(View.GONE);
      int textRes;
      if (isSeatsGrid) {
         seatsGridContainer.setVisibility(View.GONE);
         textRes = R.string.not_found_seats;
      } else {
         paramsContainer.setVisibility(View.GONE);
         textRes = R.string.not_found_parameters;
      }
      seatsRequirementsText.setText(context.getString(textRes));
   }

   private void hideKeyboard() {
      Activity activity = getActivity();
      if (activity != null) {
         View view = activity.getCurrentFocus();
         if (view != null) {
            view.clearFocus();
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
         }
      }
   }

   /**
    * The bar's max is 20 per passenger, so both values are whole seat counts by integer division.
    */
   private int getBottomSeats() {
      return (seatsSeekBar.getMax() - seatsSeekBar.getProgress()) / 20;
   }

   private int getTopSeats() {
      return seatsSeekBar.getProgress() / 20;
   }

   /**
    * Passed to PassengersAdapter and invoked with a passenger to delete.
    */
   public class RemovePassengerListener {
      public void remove(final Passenger item) {
         // A selected passenger can't be removed while a purchase is running.
         if (PurchaseWebView.getInstance() != null && PurchaseWebView.getInstance().inPurchaseProcess() && item.isSelected()) {
            addMessage(context.getString(R.string.error_in_process_purchase), "");
         } else {
            undoBarController.showUndoBar(false, item);
            passengersAdapter.remove(item);
            refreshPassengersListAndFooter(passengersAdapter.isEmpty() ? ShowType.SHOW : ShowType.IF_ROOM);
            // Removing a selected passenger changes the seat count, so the range and seek bar are
            // reset and the purchase screen told.
            if (item.isSelected()) {
               seatsTouchListener.resetState();
               initializeSeekBar(passengersAdapter.getSelectedPassengersCount() / 2);
               performClickByBuyButton();
            }
            // The service is called after the local removal; the service reports failures through
            // error below.
            requestService(new BaseBackgroundService.Requester<BackgroundService>() {
               @Override
               public void requestService(BackgroundService service) {
                  service.removePassenger(item, RemovePassengerListener.this);
               }
            });
         }
      }

      /**
       * Puts the passenger back when the service could not remove it and resets the seek bar for
       * the new count.
       */
      public void error(String error, Passenger passenger) {
         addMessage(error, "");
         passengersAdapter.add(passenger);
         initializeSeekBar(passengersAdapter.getSelectedPassengersCount() / 2);
      }
   }

   /**
    * Lets a downward pull on the screen, while the forms are open and the container is at its top,
    * collapse the forms. While loading progress is visible every touch is consumed.
    */
   private class ContainerTouchListener implements View.OnTouchListener {
      private int oldY = 0;
      /**
       * The pull distance that collapses the forms is a sixth of the screen height, e.g. 320 px on
       * a 1920 px screen.
       */
      private int maxDelta = deviceScreen.getHeight() / 6;

      public ContainerTouchListener(Context context) {
      }

      @Override
      public boolean onTouch(View view, MotionEvent event) {
         boolean isListScrolled = true;
         if (!isViewVisible(progress)) {
            if (isViewVisible(formsContainer) && scrollContainer.getScrollY() == 0) {
               passengersList.requestDisallowInterceptTouchEvent(true);
               int action = event.getAction();
               if (action == MotionEvent.ACTION_MOVE) {
                  // The first move only records where the pull started and pins the content to the
                  // top.
                  if (oldY == 0) {
                     scrollContainer.fullScroll(View.FOCUS_UP);
                     oldY = (int) event.getRawY();
                  } else {
                     int newY = (int) event.getRawY();
                     int delta = newY - oldY;
                     // Moving up, or having more than one form open, leaves the touch to normal
                     // scrolling.
                     if (delta < 0 || getFormCount() > 1) {
                        isListScrolled = false;
                     } else if (delta > maxDelta) {
                        refreshPassengersListAndFooter(ShowType.HIDE);
                        cancel();
                     } else {
                        // Shorter pulls only move the content with the finger; cancel() on release
                        // snaps it back.
                        scrollContainer.setTranslationY(delta);
                     }
                  }
               } else {
                  if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                     cancel();
                  }
                  isListScrolled = false;
               }
            } else {
               isListScrolled = false;
            }
         }
         return isListScrolled;
      }

      private void cancel() {
         oldY = 0;
         scrollContainer.setTranslationY(0);
      }
   }

   /**
    * Picks a seat range in the grid and records it as positions minPosition..maxPosition. With no
    * passengers selected, a tap shows an error and a drag is left to scrolling. Otherwise a press
    * starts or extends the range, a move extends it within the row, and release fixes it to the
    * passenger count.
    */
   private class SeatsGridTouchListener implements View.OnTouchListener {

      private float pressY;
      private GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
         @Override
         public boolean onSingleTapConfirmed(MotionEvent e) {
            addMessage(context.getString(R.string.error_no_passengers), "");
            return true;
         }
      });

      private int minPosition = -1;
      private int maxPosition = -1;
      /**
       * Direction of the last extension; selectChilds grows or shrinks the range from the end it
       * started at.
       */
      private boolean leftToRight;

      @Override
      public boolean onTouch(View view, MotionEvent event) {
         scrollContainer.requestDisallowInterceptTouchEvent(true);
         GridView seatsGrid = (GridView) view;
         int selectedPassengers = passengersAdapter.getSelectedPassengersCount();
         int itemPosition = seatsGrid.pointToPosition((int) event.getX(), (int) event.getY());
         boolean isSingleClick = true;
         if (selectedPassengers == 0 && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)) {
            seatsGrid.clearChoices();
            seatsGrid.setItemChecked(-1, true);
            minPosition = -1;
            maxPosition = -1;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
               pressY = event.getRawY();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
               // A release within 10 px of the press counts as a tap; anything longer is passed on
               // as a scroll.
               isSingleClick = Math.abs(pressY - event.getRawY()) <= 10;
            }
            if (isSingleClick) {
               isSingleClick = detector.onTouchEvent(event);
            } else {
               return false;
            }
         } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
               // A new press starts over unless exactly one seat is already chosen with more than
               // one passenger. In that case it extends from that seat, left or right.
               if (minPosition != maxPosition || selectedPassengers == 1) {
                  minPosition = maxPosition = -1;
               }
               if (minPosition == -1) {
                  seatsGrid.clearChoices();
                  minPosition = itemPosition;
                  maxPosition = itemPosition;
               } else if (minPosition > itemPosition) {
                  minPosition = itemPosition;
                  leftToRight = false;
               } else {
                  maxPosition = itemPosition;
                  leftToRight = true;
               }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
               selectChilds();
               performClickByBuyButton();
            } else if (event.getAction() != MotionEvent.ACTION_MOVE || selectedPassengers == 0 || minPosition / seatsGrid.getNumColumns() != itemPosition / seatsGrid.getNumColumns()) {
               return false;
            } else {
               seatsGrid.setItemChecked(itemPosition, true);
               if (itemPosition < minPosition) {
                  minPosition = itemPosition;
                  leftToRight = false;
               }
               if (itemPosition > maxPosition) {
                  maxPosition = itemPosition;
                  leftToRight = true;
               }
            }
         }
         return isSingleClick;
      }

      /**
       * A range of the wrong size with more than one seat is resized to the passenger count from
       * its starting end, then shifted back inside the grid. For example, 3 passengers with 40
       * seats and a left-to-right start at 38 give 38..40, which becomes 37..39.
       */
      private void selectChilds() {
         seatsGrid.clearChoices();
         seatsGrid.setItemChecked(-1, true);
         if (minPosition != -1 && maxPosition != -1) {
            if (!isCountOfSelectedPlacesRight() && maxPosition != minPosition) {
               int selectedPassengersCount = passengersAdapter.getSelectedPassengersCount();
               int lastPosition = seatsAdapter.getCount() - 1;
               if (leftToRight) {
                  maxPosition = minPosition + selectedPassengersCount - 1;
                  if (maxPosition > lastPosition) {
                     minPosition -= maxPosition - lastPosition;
                     if (minPosition < 0) minPosition = 0;
                     maxPosition = lastPosition;
                  }
               } else {
                  minPosition = maxPosition - selectedPassengersCount + 1;
                  if (minPosition < 0) {
                     maxPosition -= minPosition;
                     if (maxPosition > lastPosition) maxPosition = lastPosition;
                     minPosition = 0;
                  }
               }
            }
            for (int i = minPosition; i <= maxPosition; i++) {
               seatsGrid.setItemChecked(i, true);
            }
         }
      }

      public int getMinPosition() {
         return minPosition;
      }

      public int getMaxPosition() {
         return maxPosition;
      }

      /**
       * Swaps the ends so min is never above max; (-1, -1) clears the selection.
       */
      public void setState(int minPosition, int maxPosition) {
         if (minPosition > maxPosition) {
            int temp = maxPosition;
            maxPosition = minPosition;
            minPosition = temp;
         }
         this.minPosition = minPosition;
         this.maxPosition = maxPosition;
         leftToRight = (maxPosition > minPosition);
         selectChilds();
      }

      public void resetState() {
         setState(-1, -1);
      }

      /**
       * Null for no selection or a position beyond the current adapter.
       */
      public String getMinElemValue() {
         return (minPosition >= 0 && minPosition < seatsAdapter.getCount())
                 ? seatsAdapter.getItem(minPosition) : null;
      }

      public String getMaxElemValue() {
         return (maxPosition >= 0 && maxPosition < seatsAdapter.getCount())
                 ? seatsAdapter.getItem(maxPosition) : null;
      }
   }

   /**
    * Measures one view once it has a real height, then removes itself. The scroll container
    * records fullHeight and width-based layout choices. The add button records its height, then
    * inflates a blank form so the forms container can be measured. The forms container records one
    * form's height, removes the blank form, shows the buy button and starts login.
    */
   private class HeightListener implements ViewTreeObserver.OnGlobalLayoutListener {
      private int heightOwner;

      public HeightListener(int heightOwner) {
         this.heightOwner = heightOwner;
      }

      @Override
      public void onGlobalLayout() {
         View view;
         if (heightOwner == FOOTER_ADDING_PASSENGER) {
            view = addingPassengerBtn;
         } else if (heightOwner == FOOTER_FORMS) {
            view = formsContainer;
         } else {
            view = scrollContainer;
         }
         int height = view.getHeight();
         if (height > 0) {
            switch (heightOwner) {
               case FOOTER_ADDING_PASSENGER:
                  footerAddingPassengerHeight = height;
                  addingPassengerBtn.setVisibility(View.GONE);
                  formsContainer.setVisibility(View.INVISIBLE);
                  movePassengerToForm(null);
                  break;
               case FOOTER_FORMS:
                  footerFormHeight = height;
                  passengersList.setVisibility(View.GONE);
                  formsContainer.removeAllViews();
                  formsContainer.setVisibility(View.GONE);
                  buyButton.setVisibility(View.VISIBLE);
                  if (!isAuthorizationDialogVisible() && needRefresh == REFRESH_NONE) {
                     executeLogin(false);
                  }
                  break;
               default:
                  // Uses the decor view so the action bar above the container is left out of the
                  // usable height.
                  int heightWithActionBar = getActivity().getWindow().getDecorView().getHeight();
                  int[] location = new int[2];
                  view.getLocationOnScreen(location);
                  fullHeight = heightWithActionBar - location[1]; // 1 -> y
                  // Below 320 dp the switch gets its shorter label, and above 500 dp the forms use
                  // side-by-side fields.
                  int fullWidthDp = (int) (view.getWidth() / deviceScreen.getDensity());
                  requirementsSwitch.setTextOff(context.getString(fullWidthDp >= 320
                          ? R.string.order_seats_parameters : R.string.order_seats_parameters_small));
                  isFormFieldsLand = fullWidthDp > 500;
                  addingPassengerBtn.setVisibility(View.INVISIBLE);
                  passengersList.setVisibility(View.INVISIBLE);
                  break;
            }
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
         }
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      undoBarController.onSaveInstanceState(outState);
   }

   /**
    * If seats failed earlier, seat loading is retried, and that loads passengers after it.
    * Otherwise an empty list triggers a forced sync load.
    */
   @Override
   protected void refresh() {
      super.refresh();
      if (!hasSeatsGrid) {
         hasSeatsGrid = true;
         seatsGridProgress.setVisibility(View.VISIBLE);
         showRequirements(true);
         seatsRequirementsText.setVisibility(View.GONE);
         requirementsSwitch.setVisibility(View.VISIBLE);
         getSeats();
      } else if (passengersAdapter.isEmpty()){
         progress.setVisibility(View.VISIBLE);
         getPassengers(true, true);
      }
   }
   /**
    * SHOW opens the forms, IF_ROOM opens them only if everything fits in the free space, and HIDE
    * collapses them behind the add button.
    */
   private enum ShowType {
      SHOW, IF_ROOM, HIDE;
   }
}
