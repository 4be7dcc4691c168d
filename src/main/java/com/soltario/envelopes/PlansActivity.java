/*
 * Runs the subscription plans screen: onCreate shows the plans layout and, when online, queues a
 * product fetch on a background thread and builds a Play BillingClient. loadProducts reads two
 * plans from a products JSON object, connects billing, and chains a product-details query and an
 * owned-purchases query; the last step repaints the two subscribe buttons on the main thread. A
 * button tap picks currentPlan and launches the billing flow. Non-pending purchases go to
 * PostInAppOrderTask and are acknowledged; a success reply stores the plan in preferences and
 * swaps to the success layout. The callbacks share the layout, verifying and currentPlan fields.
 */
package com.soltario.envelopes;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tasks.ProductFetchTask;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.soltario.envelopes.db.HouseholdIdMissingException;
import com.soltario.envelopes.helper.SubscriptionStatusDeterminer;
import com.soltario.envelopes.manage.EditAccountsActivity;
import com.soltario.envelopes.manage.EditEnvelopesActivity;
import com.soltario.envelopes.sync.PostInAppOrderTask;
import com.soltario.envelopes.sync.SyncService;
import com.soltario.util.Product;
import com.soltario.util.RESTClient;
import com.soltario.util.WebsiteLoginUtil;
import com.google.common.collect.ImmutableList;
import com.nullwire.trace.DefaultExceptionHandler;
import com.nullwire.trace.ExceptionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own dialog click listener, so both buttons of the payment-error dialog are routed to
 * onClick.
 */
public class PlansActivity extends EEBAActivity implements DialogInterface.OnClickListener {
    public static final int ZERO = 0;

    /**
     * Built only in onCreate's online branch and stays null offline; loadProducts,
     * onSubscribeButtonClicked and the listeners use it without a null check, so they need that
     * branch to have run first, while onDestroy checks for null.
     */
    public BillingClient billingClient;
    /**
     * One worker thread, so product fetch tasks run one at a time and off the main thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used to post PlansRefreshTask when billing setup fails.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Built from options[0] and options[1] of the products JSON; the button repaint compares
     * currentPlan against these exact instances by reference, so they must not be replaced by
     * copies.
     */
    public Product firstPlan;
    public Product secondPlan;
    /**
     * Billing query entries for only those plans whose productType is "subs"; one-time plans are
     * left out, so the list holds zero, one or two entries.
     */
    public ArrayList subsProducts;
    /**
     * Null, firstPlan or secondPlan: set by the owned-purchases query or by the subscribe button
     * the user taps, and read by saveSubscription.
     */
    public Product currentPlan;
    /**
     * Text of the last payment error, kept so onClick can put it into the support email.
     */
    public String errorMessage;
    public Layout layout;
    /**
     * Set when the online branch of onCreate starts a product fetch and cleared at the top of
     * loadProducts; while it is true the back button does nothing, and offline it stays false, so
     * back works at once.
     */
    public boolean verifying;

    //which screen is currently shown
    public enum Layout { PLANS, EXISTING_HOUSEHOLD, SUBSCRIBE_SUCCESS };

    /**
     * Expects an object whose "options" array has at least two entries; if the array is missing or
     * shorter, a JSONException is reported and rethrown, and no billing connection is started. The
     * product-details query is only issued from inside the connection callback, once setup reports
     * success.
     */
    public final void loadProducts(JSONObject productsJSON) throws JSONException {
        Log.d("PlansActivity", "onProductsLoaded");
        // Cleared before parsing, so the back button works again even when parsing fails.
        verifying = false;

        subsProducts = new ArrayList();
        JSONArray pointArray;

        try {
            pointArray = productsJSON.getJSONArray("options");

            // Each entry's productType decides whether it is added to the billing query; both
            // plans are kept either way for the button labels.
            firstPlan = new Product(pointArray.getJSONObject(0));
            if(firstPlan.productType.equals("subs")) {
                subsProducts.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(firstPlan.productId).setProductType("subs").build());
            }

            secondPlan = new Product(pointArray.getJSONObject(1));
            if(secondPlan.productType.equals("subs")) {
                subsProducts.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(secondPlan.productId).setProductType("subs").build());
            }
        }
        catch (JSONException e) {
            DefaultExceptionHandler.a("PlansActivity error loading IAB products", e);
            ExceptionHandler.c(this);
            // Rethrown after reporting, so the caller sees the parse failure and nothing below
            // runs.
            throw e;
        }

        Log.d("PlansActivity", "subs = " + subsProducts.size());
        Log.d("PlansActivity", "billingClient.isReady() = " + billingClient.isReady() );
        if(!billingClient.isReady()) {
            // billingClient.startConnection() is asynchronous, so we need to specify a listener that will be called when billingClient is ready.
            billingClient.startConnection(new BillingClientStateListener() {
                //this will be executed after the connection between my app and the Google Play Store is established
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Code 0 is the billing library's OK code; every other setup result takes the
                    // else branch.
                    if (billingResult.getResponseCode() == 0) {
                        // The BillingClient is ready. Query the product details here.
                        List<QueryProductDetailsParams.Product> p = Collections.unmodifiableList(subsProducts);
                        QueryProductDetailsParams queryProductDetailsParams =
                                QueryProductDetailsParams.newBuilder().setProductList(p).build();

                        // productDetailsListener receives the result and then queries owned
                        // purchases in turn.
                        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsListener);
                    }
                    else { //IAB is not available.
                        Log.e("PlansActivity:BillingClientStateListener", "response message = " + billingResult.getDebugMessage());
                        // Setup failure ends the chain here: neither product details nor purchases
                        // are queried, so purchasesListener never repaints the buttons.
                        handler.post(new PlansRefreshTask(PlansActivity.this));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Takes the reply for a posted purchase. An empty object counts as no response and still saves
     * the plan. "success" forces a sync and then saves. "existing_household" starts the website
     * login flow with an explanatory message. Any other status, including a missing one (optString
     * gives an empty string), shows the error dialog.
     */
    public final OnPurchaseVerifiedListener verificationListener = new OnPurchaseVerifiedListener() {
        @Override
        //@param json ={"status":"success"} or
        //           ={"status": "existing_household"}
        public void onPurchaseVerified(JSONObject json) {
            Log.d("PlansActivity", "Verification finished: " + json.toString());
            if(json.length() > 0) {//verification response received.
                String status = json.optString("status");
                switch (status) {
                    case "success":
                        Log.d("PlansActivity", "Purchase successful.");
                        //Trigger a sync.
                        Intent intent = new Intent(PlansActivity.this, SyncService.class);
                        intent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
                        startService(intent);
                        // Needs currentPlan to be set, normally by the subscribe button tap that
                        // started the purchase.
                        saveSubscription(PlansActivity.this);
                        break;
                    case "existing_household":
                        Log.d("PlansActivity", "Existing household");
                        WebsiteLoginUtil.requestLoginToken(PlansActivity.this, getString(R.string.SUBSCRIBE_EXISTING_HOUSEHOLD_MESSAGE));
                        break;
                    default:
                        Log.d("PlansActivity", "ERROR");
                        showErrorDialog("Server error");
                        break;
                }
            }
            else {//no response
                Log.d("PlansActivity", "No response received.");
                //save the subscription anyway
                saveSubscription(PlansActivity.this);
            }
        }
    };

    /**
     * Registered on the BillingClient in onCreate, so it fires each time a billing flow ends. Code
     * 1 (user cancelled) is ignored. Code 0 with a null list falls through to the final else and
     * shows the error dialog with the library's debug message, like any other code.
     */
    public final PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        //called with the result of the purchase flow
        @Override
        public void onPurchasesUpdated(
                BillingResult billingResult,
                List<Purchase> purchases
        ) {
            if (billingResult.getResponseCode() == 0
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    // Pending purchases are neither posted nor acknowledged here; only purchases
                    // in another state go on.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PENDING) {//skip pending purchases
                        try {
                            // Posting and acknowledging are independent: when the household id is
                            // missing, the error dialog is shown, but the acknowledgement below
                            // still runs.
                            new PostInAppOrderTask(PlansActivity.this, verificationListener, purchase).execute();
                        } catch (HouseholdIdMissingException e) {
                            DefaultExceptionHandler.a("PlansActivity error posting purchase", e);
                            ExceptionHandler.c(PlansActivity.this);
                            showErrorDialog("ClientProtocolException");
                        }
                        if (!purchase.isAcknowledged()){
                            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken()).build();
                            // The acknowledgement result is discarded.
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> {
                            });
                        }
                    }
                }
            }
            else if (billingResult.getResponseCode() == 1) {
                // user canceled: nothing to do
            }
            else {
                showErrorDialog(billingResult.getDebugMessage());
            }
        }
    };

    /**
     * Static but takes the activity, whose currentPlan is copied field by field into the
     * "EnvelopesPreferences" file before the screen switches to the success layout. The
     * subscription level is written under both a literal key and a resource-named key. A null
     * currentPlan throws at the first put, before anything is applied or the layout changes.
     */
    public static void saveSubscription(PlansActivity context) {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("EnvelopesPreferences", MODE_PRIVATE).edit();
        prefsEditor.putInt("subscription_level", context.currentPlan.subscriptionLevelId);
        prefsEditor.putInt(context.getString(R.string.PROPERTIES_SUBSCRIPTION_LEVEL), context.currentPlan.subscriptionLevelId);
        prefsEditor.putString(context.getString(R.string.PROPERTIES_SUBSCRIPTION_SKU), context.currentPlan.productId);
        prefsEditor.putBoolean(context.getString(R.string.PROPERTIES_USE_ENVELOPES), context.currentPlan.useEnvelopes);
        prefsEditor.putBoolean(context.getString(R.string.PROPERTIES_USE_ACCOUNTS), context.currentPlan.useAccounts);
        prefsEditor.putBoolean(context.getString(R.string.PROPERTIES_USE_UNIFIED_BUDGET), context.currentPlan.useUnifiedBudget);
        prefsEditor.putBoolean(context.getString(R.string.PROPERTIES_USE_SCHEDULED_TRANSACTIONS), context.currentPlan.useScheduledTransactions);
        prefsEditor.putString(context.getString(R.string.PROPERTIES_USDA_ZONE), context.currentPlan.usdaZone);
        prefsEditor.putString(context.getString(R.string.PROPERTIES_CURRENCY_SYMBOL), context.currentPlan.currency);
        prefsEditor.putString(context.getString(R.string.PROPERTIES_CURRENCY_ISO), context.currentPlan.currency);
        prefsEditor.putString(context.getString(R.string.PROPERTIES_LANGUAGE_COUNTRY), context.currentPlan.languageCountry);
        prefsEditor.putBoolean("accounts_available", context.currentPlan.accountsAvailable);
        prefsEditor.putInt("envelope_limit", context.currentPlan.envelopeLimit);
        prefsEditor.putInt("account_limit", context.currentPlan.accountLimit);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefsEditor.apply();

        Log.d("PlansActivity", "Premium subscription purchased.");

        // The help page index changes together with the layout; onCreate uses 15 for the plans
        // layout.
        context.menuItemHandler.helpPage = 16;
        context.setContentView(R.layout.subscribe_success);
        context.setTitle(R.string.CAPTION_SUBSCRIBE_SUCCESS);
        // Moving layout away from PLANS stops purchasesListener and showOfflineError from looking
        // up plans views in the new content.
        context.layout = Layout.SUBSCRIBE_SUCCESS;
    }

    //define what happens after the products information is FULLY loaded from Google Play
    public final ProductDetailsResponseListener productDetailsListener = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
            for (ProductDetails productDetails : queryProductDetailsResult.getProductDetailsList()) {
                if (productDetails.getProductId().equals(firstPlan.productId)) {
                    firstPlan.updatePrice(productDetails);
                } else if (productDetails.getProductId().equals(secondPlan.productId)) {
                    secondPlan.updatePrice(productDetails);
                }
            }

            // Only subscriptions are queried, matching the subs-only list sent for product
            // details.
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType("subs").build();
            //query the subscriptions the user already owns
            billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesListener);
            //Once the query completes, purchasesListener is notified to handle the response.

        }
    };

    /**
     * On code 0 with a list, only acknowledged purchases count, and the last matching one in the
     * list decides currentPlan; with no match, currentPlan keeps its earlier value. The button
     * repaint is posted to the main thread whether or not the query succeeded.
     */
    public final PurchasesResponseListener purchasesListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(
                BillingResult billingResult,
                List<Purchase> list
        ) {
            if (billingResult.getResponseCode() == 0
                    && list != null) {

                for (Purchase purchase : list) {
                    Log.d("PlansActivity:Listener", purchase.getProducts().toString());
                    if (purchase.isAcknowledged()) {//already acknowledged
                        if (purchase.getProducts().contains(firstPlan.productId)) {
                            currentPlan = firstPlan;
                        } else if (purchase.getProducts().contains(secondPlan.productId)) {
                            currentPlan = secondPlan;
                        }
                    }
                }
            }

            //update the subscribe buttons in the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Skipped once the layout has changed, since findViewById would then search
                    // the new layout for the plan buttons.
                    if(layout == PlansActivity.Layout.PLANS) {
                        int colorPrimary = ContextCompat.getColor(PlansActivity.this, R.color.EEBAButtonPrimary);
                        int colorWhite = ContextCompat.getColor(PlansActivity.this, R.color.white);

                        Button subButton = findViewById(R.id.first_subscribe_button);
                        // The label pattern is found by resource name from buttonTitleIdName and
                        // then filled with the price and the frequency number, in that order; a
                        // name with no matching string gives id 0, which getString rejects with an
                        // exception.
                        String patternString = getString(PlansActivity.this.getResources().getIdentifier(PlansActivity.this.firstPlan.buttonTitleIdName, "string", PlansActivity.this.getPackageName()));
                        String title = String.format(patternString, PlansActivity.this.firstPlan.price, PlansActivity.this.firstPlan.buttonTitleFreqNumber);
                        // Reference comparison: the owned plan's button is disabled, its colours
                        // are inverted and "Current plan" is appended, so it cannot be bought
                        // again.
                        if (PlansActivity.this.currentPlan == PlansActivity.this.firstPlan) {
                            subButton.setText(title + "\n( Current plan )");
                            subButton.setEnabled(false);
                            subButton.setTextColor(colorPrimary);
                            subButton.setBackgroundColor(colorWhite);
                        }
                        else {
                            subButton.setText(title);
                            subButton.setEnabled(true);
                            subButton.setTextColor(colorWhite);
                            subButton.setBackgroundColor(colorPrimary);
                        }

                        Button subButton2 = findViewById(R.id.second_subscribe_button);
                        patternString = getString(PlansActivity.this.getResources().getIdentifier(PlansActivity.this.secondPlan.buttonTitleIdName, "string", PlansActivity.this.getPackageName()));
                        title = String.format(patternString, PlansActivity.this.secondPlan.price, PlansActivity.this.secondPlan.buttonTitleFreqNumber);
                        if (PlansActivity.this.currentPlan == PlansActivity.this.secondPlan) {
                            subButton2.setText(title + "\n( Current plan )");
                            subButton2.setEnabled(false);
                            subButton2.setTextColor(colorPrimary);
                            subButton2.setBackgroundColor(colorWhite);
                        }
                        else {
                            subButton2.setText(title);
                            subButton2.setEnabled(true);
                            subButton2.setTextColor(colorWhite);
                            subButton2.setBackgroundColor(colorPrimary);
                        }
                    }

                    // The buttons are revealed, and any offline message is hidden, only after
                    // prices and ownership have been checked.
                    if(layout == PlansActivity.Layout.PLANS) {
                        TextView errorView = findViewById(R.id.plans_loading_offline_error);
                        errorView.setVisibility(View.GONE);//hide the error msg
                        LinearLayout buttonLayout = findViewById(R.id.plans_subscribe_buttons);
                        buttonLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

        }
    };

    /**
     * Called when launchBillingFlow fails: shows a dialog and leaves a lasting short message in
     * the plans layout's error view. Outside the plans layout it does nothing, because that view
     * is part of the plans layout.
     */
    public final void showOfflineError() {
        if (layout == PlansActivity.Layout.PLANS) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.ALERT_OFFLINE_TITLE).setMessage(R.string.ALERT_OFFLINE_MESSAGE);
            builder.setNeutralButton("OK", null);

            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();

            TextView errorView = (TextView) findViewById(R.id.plans_loading_offline_error);
            errorView.setVisibility(View.VISIBLE);//show the error msg
            errorView.setText(R.string.ALERT_OFFLINE_MESSAGE_SMALL);
        }
    }

    /**
     * Both buttons route to this activity's onClick, where only the positive one acts; the stored
     * message is used later in the email body.
     */
    public final void showErrorDialog(String msg) {
        errorMessage = msg; //for use in the email
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(R.string.ALERT_PAYMENT_ERROR)
                .setPositiveButton(R.string.ALERT_PAYMENT_ERROR_SEND_LOG, this)
                .setNegativeButton(R.string.MENU_CANCEL, this);
        AlertDialog dialog = b.create();
        dialog.show();
    }

    /**
     * Builds a plain-text support email containing the time in raw epoch milliseconds, the stored
     * household name (empty if unset), the device model, the Android release and errorMessage, and
     * lets the user pick a sending app. If no app can handle it, a toast is shown instead.
     */
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        if(whichButton == DialogInterface.BUTTON_POSITIVE) {
            String msg = "Date/Time: " + System.currentTimeMillis() +
                    "\nHousehold Name: " + getSharedPreferences("EnvelopesPreferences", MODE_PRIVATE).getString("household_name", "") +
                    "\nAndroid Model: " + Build.MODEL +
                    "\nAndroid Version: " + Build.VERSION.RELEASE +
                    "\nError message: " + errorMessage;
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.ALERT_PAYMENT_ERROR_SEND_LOG_RECIPIENT) });
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ALERT_PAYMENT_ERROR_SEND_LOG_TITLE));
            email.putExtra(Intent.EXTRA_TEXT, getString(R.string.ALERT_PAYMENT_ERROR_SEND_LOG_MESSAGE) + msg);
            try {
                startActivity(email);
            } catch (ActivityNotFoundException ex) {
                ((EEBAApplication) getApplication()).showToast(R.string.ALERT_NO_EMAIL_APP);
            }
        }
    }

    //the user can't go back while the products are still loading
    @Override
    public final void onBackPressed() {
        if(!this.verifying) {
            this.finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new SubscriptionStatusDeterminer(this).getStatus();

        getSharedPreferences("EnvelopesPreferences", MODE_PRIVATE).getInt("subscription_level", 0);
        menuItemHandler.helpPage = 15;

        // The plans layout must be in place before the offline branch below looks up its error
        // view.
        setContentView(R.layout.plans);
        setTitle(R.string.CAPTION_SUBSCRIBE);

        //set defaults before tbe billing stuff
        layout = Layout.PLANS;

        // Online: start the product fetch and build billing. Offline: billing is never built, so
        // billingClient stays null.
        if(RESTClient.isOnline(this)) {
            verifying = true;

            //retrieve costs and descriptions from our website
            //There are putting things into a queue, wait for processor take them out, then EXECUTE
            String XXX_SERVER_HOST   = getString(R.string.XXX_HTTP) + getString(R.string.XXX_SERVER_HOST);
            String baseURL = XXX_SERVER_HOST + getString(R.string.XXX_PRODUCTS_URL) + "?cltVersion=180";
            // The task gets this activity and the URL and runs on the single executor thread,
            // while the BillingClient is built just after it is queued.
            executor.execute(new ProductFetchTask(this, 2, baseURL));

            // Create BillingClient and assign PurchasesUpdatedListener
            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())//register pending purchases
                    .setListener(purchaseUpdateListener) //handles what happens after the user concludes the purchase flow
                    .build();
        }
        else {
            // Always true here, since layout was just set to PLANS; it shows the initial-load
            // versions of the offline messages that showOfflineError uses.
            if (layout == PlansActivity.Layout.PLANS) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.ALERT_OFFLINE_TITLE).setMessage(R.string.ALERT_OFFLINE_MESSAGE_INITIAL);
                builder.setNeutralButton("OK", null);

                // Create the AlertDialog
                AlertDialog dialog = builder.create();
                dialog.show();

                TextView errorView = (TextView) findViewById(R.id.plans_loading_offline_error);
                errorView.setVisibility(View.VISIBLE);//show the error msg
                errorView.setText(R.string.ALERT_OFFLINE_MESSAGE_INITIAL_SMALL);
            }
        }
    }

    /**
     * When app.useAccounts is false, accounts are first turned on through the database adapter
     * with the app preferences editor; the accounts editor opens either way.
     */
    public void onAddAccountsButtonClicked(View view) {
        EEBAApplication app = this.app;
        if (!app.useAccounts) {
            SharedPreferences.Editor prefsEditor = app.appPreferences.edit();
            dbAdapter.accounts.activateAccounts(prefsEditor, this);
        }
        Intent bankAccounts = new Intent(this, EditAccountsActivity.class);
        startActivity(bankAccounts);
    }

    public void onAddEnvelopesButtonClicked(View view) {
        Intent editEnvelopes = new Intent(this, EditEnvelopesActivity.class);
        startActivity(editEnvelopes);
    }

    /**
     * Checks run in order: a -2 result from the subscriptions feature check sends the user to the
     * website login flow, and an unregistered user gets showDialog(302); only then is a plan
     * chosen. Any view other than the first button selects secondPlan.
     */
    public void onSubscribeButtonClicked(View view) {//Launch the purchase flow
        if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == -2) {
            WebsiteLoginUtil.requestLoginToken(this, getString(R.string.XXX_SUBSCRIBE_FROM_GOOGLEPLAY));
            return;
        }
        boolean registered = getSharedPreferences("EnvelopesPreferences", MODE_PRIVATE).getBoolean("is_registered", false);
        if(!registered) {
            showDialog(302);
            return;
        }

        //find out which button is pushed
        if (view.getId() == R.id.first_subscribe_button)
            currentPlan = firstPlan;
        else
            currentPlan = secondPlan;

        // Uses the first subscription offer's token; the plan's productDetails must already be
        // loaded and hold at least one offer, or this line throws.
        String offerToken = currentPlan.productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();

        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(currentPlan.productDetails)
                .setOfferToken(offerToken)
                .build();

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                com.google.common.collect.ImmutableList.of(productDetailsParams);

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // launchBillingFlow only opens the purchase UI; the outcome arrives later in
        // purchaseUpdateListener. A start that does not return code 0 is shown as the offline
        // error.
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
        if (billingResult.getResponseCode() != 0) {
            showOfflineError();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Null when the activity was created offline; the connection is ended only when it is
        // ready.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes these keys, so the default menu and search handling never runs.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH)
            return true; //ignore the menu and search keys
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Carries the verification reply from PostInAppOrderTask to verificationListener, which treats
     * an empty object as no reply.
     */
    public interface OnPurchaseVerifiedListener {
        void onPurchaseVerified(JSONObject json);
    }
}
