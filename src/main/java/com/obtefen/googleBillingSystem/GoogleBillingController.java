/*
 * Wraps the Play Billing client and reports every outcome through a response handler that must be
 * set before connecting, since startConnection and the billing callbacks call it without a null
 * check. The expected order is setResponseHandler, createBillingClient, startConnection, then
 * queryAllProductsDetails before any purchase. Product details are cached by product ID and read
 * by purchase. Purchases from onPurchasesUpdated and queryPurchases are cached by purchase token,
 * read by acknowledgePurchase and trimmed by consumePurchase. Connection retries and per-product
 * timers run as delayed main-looper Handlers; the activity lifecycle callbacks cancel them on
 * pause, restore the timers on resume and disconnect on destroy.
 */
package com.obtefen.googleBillingSystem;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.obtefen.activityeventsbridge.IActivityEventsBridge;
import com.obtefen.activityeventsbridge.IActivityEventsListener;
import com.obtefen.googleBillingSystem.customDataContracts.CustomProductDetails;
import com.obtefen.googleBillingSystem.customDataContracts.CustomPurchase;
import com.obtefen.googleBillingSystem.customDataContracts.CustomResponseCode;
import com.obtefen.unitybuildoptionsreader.UnityBuildOptionsReader;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as its own purchases-updated listener (set on the client builder), its own connection-state
 * listener (passed to every startConnection) and, through the constructor, a lifecycle listener on
 * the events bridge.
 */
public class GoogleBillingController implements IActivityEventsListener, PurchasesUpdatedListener, BillingClientStateListener {
    public static final String LOG_TAG = "EdkonNativePlugin";
    /**
     * Every connection retry is scheduled under this one key, so scheduling a new retry cancels
     * any retry still pending.
     */
    public static final String START_CONNECTION_HANDLER_KEY = "startConnection";

    private final Activity _activity;
    private BillingClient _billingClient;
    /**
     * Holds the product ID of the purchase in flight; while it is non-null, purchase() refuses to
     * start another. It is cleared by onPurchasesUpdated, by purchase's early failures, and by
     * create, start, disconnect, service-lost and destroy handling.
     */
    private String _currentProductIDToPurchase;


    private IGoogleBillingSystemResponseHandler _responseHandler;
    /**
     * Filled only by queryAllProductsDetails and never cleared here, so it accumulates across
     * queries and a later query overwrites entries with the same product ID.
     */
    private final HashMap<String, CustomProductDetails> _productsDetails;
    /**
     * Keyed by purchase token. queryPurchases clears and refills it, onPurchasesUpdated adds the
     * single reported purchase, and a successful consume removes its token.
     */
    private final HashMap<String, CustomPurchase> _purchasesProducts;
    /**
     * Counts startConnection calls that passed the state checks; it resets on client creation and
     * after the limit is reported.
     */
    private int _startConnectionCallingAttempt = 0;
    /**
     * With 20 attempts spaced 10000 ms apart, exception-driven retries span about 200 seconds
     * before MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD is reported.
     */
    public final static int MSEC_TO_WAIT_BEFORE_NEXT_ATTEMPT_CALL_START_CONNECTION_METHOD = 10000;
    public final static int MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD = 20;
    /**
     * Incremented on each failed setup result and reset only in createBillingClient, so it carries
     * over between manual startConnection calls on the same client.
     */
    private int _connectAttempt = 0;
    public final static int MSEC_TO_WAIT_BEFORE_ATTEMPT_TO_CONNECT = 10000;
    public final static int MAX_ATTEMPTS_TO_CONNECT_TO_BILLING_SYSTEM = 20;
    /**
     * Reset to zero on each successful setup, and incremented only when a scheduled reconnect
     * actually runs, so a reconnect cancelled by onPause does not use up an attempt.
     */
    private int _connectAttemptAfterOnBillingServiceDisconnectedCallback = 0;
    public final static int MAX_ATTEMPTS_TO_RECONNECT_ON_BILLING_SERVICE_DISCONNECTED_CALLBACK = 100;
    /**
     * One pending timer per product ID; starting a new timer for the same ID cancels the old one.
     */
    private final ConcurrentHashMap<String, Handler> _queryPurchasesTimersHandlers = new ConcurrentHashMap<>();
    /**
     * Survives onPause, unlike the handlers, so onResume can restart each timer with its remaining
     * time.
     */
    private final ConcurrentHashMap<String, QueryPurchasesTimersHandlersBackup> _queryPurchasesTimersHandlersBackups = new ConcurrentHashMap<>();
    /**
     * Pending delayed operations keyed by name; startNewHandler keeps at most one per name.
     */
    private final ConcurrentHashMap<String, Handler> _handlers = new ConcurrentHashMap<>();

    /**
     * Registers with the bridge so lifecycle callbacks reach this object. No billing client is
     * created here; createBillingClient must be called separately.
     */
    public GoogleBillingController(Activity activity, IActivityEventsBridge activityEventsBridge) {
        Log.i(LOG_TAG, "[GoogleBillingController.ctor]");
        this._activity = activity;
        activityEventsBridge.registerListener(this);
        _productsDetails = new HashMap<>();
        _purchasesProducts = new HashMap<>();
    }


    /**
     * The check helper reports RESPONSE_HANDLER_IS_NULL while this is unset. Operations that
     * report through the handler then stay silent, because there is nothing to call.
     */
    public void setResponseHandler(IGoogleBillingSystemResponseHandler responseHandler) {
        _responseHandler = responseHandler;
        Log.i(LOG_TAG, String.format("[GoogleBillingController.setResponseHandler] responseHandler=%s", responseHandler));
    }

    /**
     * Builds the client only once and returns OK. While a reference exists it returns
     * BILLING_CLIENT_IS_ALREADY_CREATED, so after disconnect() nulls the field a fresh client can
     * be built. Both attempt counters restart at zero for the new client.
     */
    public int createBillingClient() {
        // Frees the purchase slot even when a client already exists, so a stale in-flight ID
        // cannot block purchases after re-initialising.
        _currentProductIDToPurchase = null;
        if (_billingClient == null) {
            Log.i(LOG_TAG, "[GoogleBillingController.createBillingClient]");
            _connectAttempt = 0;
            _startConnectionCallingAttempt = 0;

            // Pending purchases are enabled for one-time products, so purchases not yet paid can
            // be delivered to onPurchasesUpdated in the pending state.
            _billingClient = BillingClient
                    .newBuilder(_activity)
                    .setListener(this)
                            .enablePendingPurchases(
                                    PendingPurchasesParams.newBuilder()
                                            .enableOneTimeProducts()
                                            .build()
                            )
                    .build();
            return CustomResponseCode.OK;
        }

        Log.e(LOG_TAG, String.format("[GoogleBillingController.createBillingClient] BillingClient is already created! _billingClient=%s", _billingClient));
        return CustomResponseCode.BILLING_CLIENT_IS_ALREADY_CREATED;
    }

    /**
     * Reports through the handler whether the connect request was issued. onStartConnectionSuccess
     * only means startConnection returned without throwing; the real setup result arrives later in
     * onBillingSetupFinished.
     */
    public void startConnection() {
        _currentProductIDToPurchase = null;
        if (_billingClient != null) {
            // A client that is connected or connecting is never asked to connect again; the caller
            // is told to wait or is told it is already connected.
            int currentState = _billingClient.getConnectionState();
            if (currentState == BillingClient.ConnectionState.CONNECTED) {
                Log.e(LOG_TAG, "[GoogleBillingController.startConnection] BillingClient is already connected!");
                _responseHandler.onStartConnectionFailure("[GoogleBillingController.startConnection] BillingClient is already connected!", CustomResponseCode.BILLING_CLIENT_IS_ALREADY_CONNECTED);
            } else if (currentState == BillingClient.ConnectionState.CONNECTING) {
                Log.e(LOG_TAG, "[GoogleBillingController.startConnection] BillingClient is connecting right now! Just wait for response!");
                _responseHandler.onStartConnectionFailure("[GoogleBillingController.startConnection] BillingClient is connecting right now! Just wait for response!", CustomResponseCode.BILLING_CLIENT_IS_CONNECTING_RIGHT_NOW);
            } else {
                if (_startConnectionCallingAttempt < MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD) {
                    try {
                        Log.i(LOG_TAG, String.format("[GoogleBillingController.startConnection] _startConnectionCallingAttempt=%s", _startConnectionCallingAttempt));
                        // Counted before the call, so an attempt that throws still uses up one of
                        // the 20.
                        ++_startConnectionCallingAttempt;
                        // The connect is asynchronous; this object receives onBillingSetupFinished
                        // or onBillingServiceDisconnected.
                        _billingClient.startConnection(this);
                        _responseHandler.onStartConnectionSuccess();

                    } catch (Exception e) {
                        Log.e(LOG_TAG, String.format("[GoogleBillingController.startConnection] Exception! Type=%s, Message=%s, _startConnectionCallingAttempt=%s", e.getClass().getName(), e.getMessage(), _startConnectionCallingAttempt));
                        e.printStackTrace();

                        Log.e(LOG_TAG, String.format("[GoogleBillingController.startConnection] In %s msec will be another try to call startConnection method... _startConnectionCallingAttempt=%s, MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD=%s", MSEC_TO_WAIT_BEFORE_NEXT_ATTEMPT_CALL_START_CONNECTION_METHOD, _startConnectionCallingAttempt, MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD));
                        // The retry re-enters this method after 10000 ms, so it goes through the
                        // same state checks and counter again.
                        startNewHandler(START_CONNECTION_HANDLER_KEY, this::startConnection, MSEC_TO_WAIT_BEFORE_NEXT_ATTEMPT_CALL_START_CONNECTION_METHOD);
                    }
                } else {
                    String errMsg = String.format("[GoogleBillingController.startConnection] Can't call startConnection method! MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD=%s, _startConnectionCallingAttempt=%s", MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD, _startConnectionCallingAttempt);
                    Log.e(LOG_TAG, errMsg);
                    _responseHandler.onStartConnectionFailure(errMsg, CustomResponseCode.MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD);
                    // Resetting lets a later manual call get a full new set of attempts after the
                    // failure has been reported.
                    _startConnectionCallingAttempt = 0;
                }
            }

        } else {
            Log.e(LOG_TAG, "[GoogleBillingController.startConnection] Need to create BillingClient first!");
            _responseHandler.onStartConnectionFailure("[GoogleBillingController.startConnection] Need to create BillingClient first!", CustomResponseCode.NEED_TO_CREATE_BILLING_CLIENT_FIRST);
        }
    }

    /**
     * Returns false when no client exists instead of throwing, so it can be polled at any time.
     */
    public boolean isReady() {
        if (_billingClient != null) {
            return _billingClient.isReady();
        } else {
            return false;
        }
    }

    /**
     * On OK only the service-disconnected counter is reset. On failure, a retry is scheduled
     * unless the client is already CONNECTING, in which case another attempt is in progress and
     * its own result will arrive.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        String debugMessage = billingResult.getDebugMessage();
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            _connectAttemptAfterOnBillingServiceDisconnectedCallback = 0;
            Log.i(LOG_TAG, String.format("[GoogleBillingController.onBillingSetupFinished] debugMsg=%s, responseCode=%s(%s)", debugMessage, getResponseCodeString(responseCode), responseCode));
            _responseHandler.onConnectionSuccess();

        } else {
            int connectionState = _billingClient.getConnectionState();
            Log.e(LOG_TAG, String.format("[GoogleBillingController.onBillingSetupFinished] debugMsg=%s, responseCode=%s(%s), connectionState=%s, _connectAttempt=%s", debugMessage, getResponseCodeString(responseCode), responseCode, connectionState, _connectAttempt));
            if (connectionState != BillingClient.ConnectionState.CONNECTING) {
                ++_connectAttempt;
                // Worked count: the first failure makes _connectAttempt 1, and failures 1 through
                // 19 schedule a retry. The 20th failure reaches 20 and reports
                // onConnectionFailure, so there are 20 setup attempts in total.
                if (_connectAttempt < MAX_ATTEMPTS_TO_CONNECT_TO_BILLING_SYSTEM) {
                    Log.e(LOG_TAG, String.format("[GoogleBillingController.onBillingSetupFinished] In %s msec will be another try to connect... _connectAttempt=%s, MAX_ATTEMPTS_TO_CONNECT_TO_BILLING_SYSTEM=%s", MSEC_TO_WAIT_BEFORE_ATTEMPT_TO_CONNECT, _connectAttempt, MAX_ATTEMPTS_TO_CONNECT_TO_BILLING_SYSTEM));
                    // Each retry goes through startConnection, which also spends one
                    // _startConnectionCallingAttempt and calls onStartConnectionSuccess again;
                    // from zero, both counters reach 20 together.
                    startNewHandler(START_CONNECTION_HANDLER_KEY, this::startConnection, MSEC_TO_WAIT_BEFORE_ATTEMPT_TO_CONNECT);

                } else {
                    _responseHandler.onConnectionFailure(debugMessage, responseCode);
                }
            }
        }
    }

    /**
     * Schedules a reconnect 10000 ms later, up to 100 times; the counter resets only after a
     * successful setup. Once all attempts are used, only a log line is written and the handler is
     * not told.
     */
    @Override
    public void onBillingServiceDisconnected() {
        _currentProductIDToPurchase = null;
        if (_connectAttemptAfterOnBillingServiceDisconnectedCallback < MAX_ATTEMPTS_TO_RECONNECT_ON_BILLING_SERVICE_DISCONNECTED_CALLBACK) {
            Log.e(LOG_TAG, String.format("[GoogleBillingController.onBillingServiceDisconnected] attemptsToReconnectLeft=%s/%s", _connectAttemptAfterOnBillingServiceDisconnectedCallback, MAX_ATTEMPTS_TO_RECONNECT_ON_BILLING_SERVICE_DISCONNECTED_CALLBACK));
            // The branch depends on whether a client exists now, but the runnable checks again
            // when it runs, because disconnect() may null the field during the delay.
            if (_billingClient != null) {
                startNewHandler(START_CONNECTION_HANDLER_KEY, () -> {
                    ++_connectAttemptAfterOnBillingServiceDisconnectedCallback;
                    if (_billingClient != null) {
                        // Calls the client directly, so it skips startConnection's state checks,
                        // its attempt counter and the onStartConnectionSuccess notification.
                        _billingClient.startConnection(this);

                    } else {
                        // Runs only if the client was dropped during the delay. Creating it resets
                        // _connectAttempt and _startConnectionCallingAttempt before connecting
                        // through the normal path.
                        int billingClientCreation = createBillingClient();
                        if (billingClientCreation == CustomResponseCode.OK) {
                            startConnection();

                        } else {
                            Log.e(LOG_TAG, String.format("[GoogleBillingController.onBillingServiceDisconnected handler_1] billingClientCreation=%s(%s)", getResponseCodeString(billingClientCreation), billingClientCreation));
                        }
                    }

                }, MSEC_TO_WAIT_BEFORE_ATTEMPT_TO_CONNECT);

            } else {
                startNewHandler(START_CONNECTION_HANDLER_KEY, () -> {
                    ++_connectAttemptAfterOnBillingServiceDisconnectedCallback;
                    int billingClientCreation = createBillingClient();
                    if (billingClientCreation == CustomResponseCode.OK) {
                        startConnection();

                    } else {
                        Log.e(LOG_TAG, String.format("[GoogleBillingController.onBillingServiceDisconnected handler_2] billingClientCreation=%s(%s)", getResponseCodeString(billingClientCreation), billingClientCreation));
                    }

                }, MSEC_TO_WAIT_BEFORE_ATTEMPT_TO_CONNECT);
            }

        } else {
            Log.e(LOG_TAG, String.format("[GoogleBillingController.onBillingServiceDisconnected] All attempts failed! attemptsToReconnectLeft=%s/%s", _connectAttemptAfterOnBillingServiceDisconnectedCallback, MAX_ATTEMPTS_TO_RECONNECT_ON_BILLING_SERVICE_DISCONNECTED_CALLBACK));
        }
    }

    /**
     * Disconnect BillingClient and clean it.
     */
    public int disconnect() {
        // Only a CONNECTED client is ended and dropped. In any other state the reference is kept,
        // so createBillingClient keeps returning already-created until a connected client is
        // disconnected.
        _currentProductIDToPurchase = null;
        if (_billingClient != null) {
            int currentState = _billingClient.getConnectionState();
            if (currentState == BillingClient.ConnectionState.CONNECTED) {
                Log.i(LOG_TAG, "[GoogleBillingController.disconnect] Calling billingClient.endConnection()!");
                _billingClient.endConnection();
                // Nulling the field lets createBillingClient build a new client, and makes a
                // pending service-disconnected reconnect create one too.
                _billingClient = null;
                return CustomResponseCode.OK;

            } else {
                Log.e(LOG_TAG, String.format("[GoogleBillingController.disconnect] Wrong BillingClient connection state! connectionState=%s(%s) but must be %s(%s).", getConnectionStateString(currentState), currentState, getConnectionStateString(BillingClient.ConnectionState.CONNECTED), BillingClient.ConnectionState.CONNECTED));
                return CustomResponseCode.BILLING_CLIENT_STATE_IS_NOT_CONNECTED;
            }
        } else {
            Log.e(LOG_TAG, "[GoogleBillingController.disconnect] Billing client is not created!");
            return CustomResponseCode.NEED_TO_CREATE_BILLING_CLIENT_FIRST;
        }

    }

    /**
     * Disconnect BillingClient WITHOUT cleaning it.
     */
    public void disconnect_DEBUG() {
        // Ends the connection but keeps the reference, so createBillingClient still reports
        // already-created and the later calls see the client's new connection state.
        if (_billingClient != null) {
            int currentState = _billingClient.getConnectionState();
            if (currentState == BillingClient.ConnectionState.CONNECTED) {
                Log.i(LOG_TAG, "[GoogleBillingController.disconnect_DEBUG] Calling billingClient.endConnection()!");
                _billingClient.endConnection();

            } else {
                Log.e(LOG_TAG, String.format("[GoogleBillingController.disconnect_DEBUG] Wrong BillingClient connection state! connectionState=%s(%s) but must be %s(%s).", getConnectionStateString(currentState), currentState, getConnectionStateString(BillingClient.ConnectionState.CONNECTED), BillingClient.ConnectionState.CONNECTED));
            }
        } else {
            Log.e(LOG_TAG, "[GoogleBillingController.disconnect_DEBUG] Billing client is not created!");
        }
    }

    /**
     * Returns either the billing library's response code for the feature or a custom code from the
     * connection check; both are ints, so callers tell them apart only by value. A null handler
     * also yields RESPONSE_HANDLER_IS_NULL here, even though this method never calls the handler.
     */
    public int isFeatureSupported(String feature) {
        ResponseInfo responseInfo = checkIfBillingClientIsCreatedAndConnected("isFeatureSupported", String.format("feature=%s", feature));
        if (responseInfo.responseCode == CustomResponseCode.OK) {
            BillingResult br = _billingClient.isFeatureSupported(feature);
            String debugMessage = br.getDebugMessage();
            int responseCode = br.getResponseCode();
            String message = String.format("[GoogleBillingController.isFeatureSupported] feature=%s, debugMsg=%s, responseCode=%s(%s)", feature, debugMessage, getResponseCodeString(responseCode), responseCode);
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                Log.i(LOG_TAG, message);
            } else {
                Log.e(LOG_TAG, message);
            }
            return responseCode;
        } else {
            return responseInfo.responseCode;
        }
    }

    /**
     * Start query for all products details
     */
    public void queryAllProductsDetails(String[] skuInAppProductsIDs, String[] skuSubsProductsIDs) {
        // Queries in-app details first and starts the subscription query only inside that
        // callback, so both lists are at hand together. Both array arguments must be non-null,
        // because their lengths are read for the log message before any check.
        ResponseInfo responseInfo = checkIfBillingClientIsCreatedAndConnected("queryAllProductsDetails", String.format("inAppIDs.length=%s, subsIDs.length=%s", skuInAppProductsIDs.length, skuSubsProductsIDs.length));
        if (responseInfo.responseCode == CustomResponseCode.OK) {
            queryProductsDetails(skuInAppProductsIDs, BillingClient.ProductType.INAPP, (rcInApp, inAppDetailsList) -> {
                String inAppDebugMsg = rcInApp.getDebugMessage();
                int inAppResponseCode = rcInApp.getResponseCode();

                queryProductsDetails(skuSubsProductsIDs, BillingClient.ProductType.SUBS, (rcSubs, subsDetailsList) -> {
                    String subsDebugMsg = rcSubs.getDebugMessage();
                    int subsResponseCode = rcSubs.getResponseCode();

                    // The cache is updated only when both queries succeed. If both fail, only the
                    // in-app error is reported.
                    if (inAppResponseCode == BillingClient.BillingResponseCode.OK && subsResponseCode == BillingClient.BillingResponseCode.OK) {
                        Log.i(LOG_TAG, String.format("[GoogleBillingController.queryAllProductsDetails callback] inAppDebugMsg=%s, inAppResponseCode=%s(%s), inAppDetailsList.size=%s, subsDebugMsg=%s, subsResponseCode=%s(%s) subsDetailsList.size=%s", inAppDebugMsg, getResponseCodeString(inAppResponseCode), inAppResponseCode, inAppDetailsList.size(), subsDebugMsg, getResponseCodeString(subsResponseCode), subsResponseCode, subsDetailsList.size()));

                        for (int i = 0; i < inAppDetailsList.size(); ++i) {
                            ProductDetails pd = inAppDetailsList.get(i);
                            // Keyed by product ID. An ID present in both lists ends up holding the
                            // subscription details, because that loop runs second.
                            _productsDetails.put(pd.getProductId(), new CustomProductDetails(pd));
                        }

                        for (int i = 0; i < subsDetailsList.size(); ++i) {
                            ProductDetails pd = subsDetailsList.get(i);
                            _productsDetails.put(pd.getProductId(), new CustomProductDetails(pd));
                        }

                        try {
                            // Serialises every cached entry, including products from earlier calls
                            // that are not in this request.
                            String productsJson = new Gson().toJson(_productsDetails.values().toArray());
                            _responseHandler.onProductsDetailsReceived(productsJson);
                        } catch (Exception ex) {
                            String errMsg = String.format("[GoogleBillingController.queryAllProductsDetails callback] Exception while converting HashMap<String, CustomProductDetails> to json! %s. Message=%s", ex.getClass().getName(), ex.getMessage());
                            Log.e(LOG_TAG, errMsg);
                            ex.printStackTrace();
                            _responseHandler.onProductsDetailsReceivingFailure(errMsg, CustomResponseCode.EXCEPTION_WHILE_CONVERTING_DATA_TO_JSON);
                        }

                    } else if (inAppResponseCode != BillingClient.BillingResponseCode.OK) {
                        String errMsg = String.format("[GoogleBillingController.queryAllProductsDetails callback] inAppDebugMsg=%s, inAppResponseCode=%s(%s)", inAppDebugMsg, getResponseCodeString(inAppResponseCode), inAppResponseCode);
                        Log.e(LOG_TAG, errMsg);
                        _responseHandler.onProductsDetailsReceivingFailure(errMsg, inAppResponseCode);

                    } else {
                        String errMsg = String.format("[GoogleBillingController.queryAllProductsDetails callback] subsDebugMsg=%s, subsResponseCode=%s(%s)", subsDebugMsg, getResponseCodeString(subsResponseCode), subsResponseCode);
                        Log.e(LOG_TAG, errMsg);
                        _responseHandler.onProductsDetailsReceivingFailure(errMsg, subsResponseCode);
                    }
                });
            });
        } else if (responseInfo.responseCode != CustomResponseCode.RESPONSE_HANDLER_IS_NULL) {
            _responseHandler.onProductsDetailsReceivingFailure(responseInfo.debugMsg, responseInfo.responseCode);
        }
    }

    /**
     * Starting query of list of details of products.
     *
     * @param productIDs - product IDs to query
     * @param productType - BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS.
     * @param productsDetailsResponseListener - when the query is finished then received details will be send to this callback.
     */
    private void queryProductsDetails(String[] productIDs, String productType, ProductDetailsResponseListener productsDetailsResponseListener) {
        // Builds one Product entry per ID, all with the same type, and hands the result to the
        // listener asynchronously. It assumes the client is non-null, which every caller checks
        // first.
        Log.i(LOG_TAG, String.format("[GoogleBillingController.queryProductsDetails] productsIDs.length=%s", productIDs.length));

        List<QueryProductDetailsParams.Product> queryProductList = new ArrayList<>();
        for (int i = 0; i < productIDs.length; ++i) {
            // Create one Product object for each product ID.
            QueryProductDetailsParams.Product queryProduct =
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productIDs[i])
                            .setProductType(productType)
                            .build();
            queryProductList.add(queryProduct);
        }

        // Build the required QueryProductDetailsParams Object
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(ImmutableList.copyOf(queryProductList))
                        .build();

        // Query the product details
        _billingClient.queryProductDetailsAsync(queryProductDetailsParams, productsDetailsResponseListener);
    }

    /**
     * Purchase a product with one of IDs from skuInAppProductsIDs or skuSubsProductsIDs lists.
     *
     * @param productID       - product ID to purchase
     * @param subsOfferToken  - Offer Token when purchasing a subscription.
     */
    public int purchase(String productID, String subsOfferToken) {
        // Claims the purchase slot before any other check. The early returns for a failed
        // connection check or missing details release it; after a launch the slot stays held until
        // onPurchasesUpdated clears it.
        if (_currentProductIDToPurchase == null) {
            _currentProductIDToPurchase = productID;
        } else {
            Log.e(LOG_TAG, String.format("[GoogleBillingController.purchase] Prev purchase isn't finished! _currentProductIDToPurchase=%s, productID=%s, subsOfferToken=%s", _currentProductIDToPurchase, productID, subsOfferToken));
            return CustomResponseCode.PREV_PURCHASING_ISNT_FINISHED;
        }

        ResponseInfo responseInfo = checkIfBillingClientIsCreatedAndConnected("purchase", String.format("productID=%s, subsOfferToken=%s", productID, subsOfferToken));
        if (responseInfo.responseCode == CustomResponseCode.OK) {
            // Details exist only for IDs returned by an earlier successful
            // queryAllProductsDetails; any other ID returns CUSTOM_PRODUCT_DETAILS_IS_NULL.
            CustomProductDetails cpd = _productsDetails.get(productID);
            if (cpd != null) {
                ProductDetails productDetails = cpd.getOriginalDetails();

                if (productDetails != null) {
                    BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();

                    productDetailsParamsBuilder.setProductDetails(productDetails);

                    // for subscription items
                    if (cpd.productType.equals(BillingClient.ProductType.SUBS)) {
                        productDetailsParamsBuilder.setOfferToken(subsOfferToken);
                    }

                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                            ImmutableList.of(productDetailsParamsBuilder.build());

                    // Set the parameters for the purchase
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

                    // start purchase
                    BillingResult br = _billingClient.launchBillingFlow(_activity, billingFlowParams);
                    String debugMessage = br.getDebugMessage();
                    int responseCode = br.getResponseCode();
                    String message = String.format("[GoogleBillingController.purchase] productID=%s, debugMsg=%s, responseCode=%s(%s), subsOfferToken=%s", productID, debugMessage, getResponseCodeString(responseCode), responseCode, subsOfferToken);
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.i(LOG_TAG, message);
                    } else {
                        Log.e(LOG_TAG, message);
                    }
                    // Returns the billing library's own code, so a non-OK launch result reaches
                    // the caller unchanged.
                    return responseCode;

                } else {
                    _currentProductIDToPurchase = null;
                    Log.e(LOG_TAG, String.format("[GoogleBillingController.purchase] ProductDetails is null for productID=%s. _productDetails.size()=%s, cpd=%s, subsOfferToken=%s", productID, _productsDetails.size(), cpd, subsOfferToken));
                    return CustomResponseCode.PRODUCT_DETAILS_IS_NULL;
                }
            } else {
                _currentProductIDToPurchase = null;
                Log.e(LOG_TAG, String.format("[GoogleBillingController.purchase] Can't find ProductDetails for productID=%s. _productDetails.size()=%s, subsOfferToken=%s", productID, _productsDetails.size(), subsOfferToken));
                return CustomResponseCode.CUSTOM_PRODUCT_DETAILS_IS_NULL;
            }
        } else {
            _currentProductIDToPurchase = null;
            return responseInfo.responseCode;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        String debugMessage = billingResult.getDebugMessage();
        int responseCode = billingResult.getResponseCode();
        String message = String.format("[GoogleBillingController.onPurchasesUpdated] _currentProductIDToPurchase=%s, debugMsg=%s, responseCode=%s(%s), list.length=%s", _currentProductIDToPurchase, debugMessage, getResponseCodeString(responseCode), responseCode, list != null ? list.size() : "null");
        if (list != null) {
            if (list.size() == 1) {
                Log.i(LOG_TAG, message);
                CustomPurchase cp = new CustomPurchase(list.get(0));
                // Cached by token so acknowledgePurchase can later find it without a fresh
                // queryPurchases.
                _purchasesProducts.put(cp.purchaseToken, cp);
                _responseHandler.onPurchaseUpdated(new Gson().toJson(cp));
                // The slot is freed only after the handler returns, so a purchase() started from
                // inside onPurchaseUpdated is still rejected as unfinished.
                _currentProductIDToPurchase = null;

            } else {
                Log.e(LOG_TAG, message);
                // The ID is copied before the slot is freed, so the failure callback names the
                // attempted product while a purchase started from that callback is accepted.
                String productID = _currentProductIDToPurchase;
                _currentProductIDToPurchase = null;
                _responseHandler.onPurchaseUpdatingFailure(productID, debugMessage, CustomResponseCode.PURCHASES_UPDATE_LIST_HAS_MORE_THEN_ONE_PURCHASE);
            }
        } else {
            Log.e(LOG_TAG, message);
            String productID = _currentProductIDToPurchase;
            _currentProductIDToPurchase = null;
            _responseHandler.onPurchaseUpdatingFailure(productID, debugMessage, responseCode);
        }
    }

    /**
     * Consuming early bought item. Becomes a source for buying.
     */
    public void consumePurchase(String productID, String purchaseTokenToConsume) {
        // Consumes by the given token. On success, the cache entry under the argument token is
        // dropped and the handler receives the token echoed by the library. Nothing is reported
        // when the handler is null.
        ResponseInfo responseInfo = checkIfBillingClientIsCreatedAndConnected("consumePurchase", String.format("productID=%s, purchaseTokenToConsume=%s", productID, purchaseTokenToConsume));
        if (responseInfo.responseCode == CustomResponseCode.OK) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseTokenToConsume).build();
            _billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                String debugMessage = billingResult.getDebugMessage();
                int responseCode = billingResult.getResponseCode();
                String message = String.format("[GoogleBillingController.consumePurchase callback] productID=%s, debugMsg=%s, responseCode=%s(%s), purchaseToken=%s", productID, debugMessage, getResponseCodeString(responseCode), responseCode, purchaseToken);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(LOG_TAG, message);
                    // Removes by the argument token rather than the callback's token, matching the
                    // key that onPurchasesUpdated and queryPurchases used.
                    _purchasesProducts.remove(purchaseTokenToConsume);
                    _responseHandler.onPurchaseConsumed(productID, purchaseToken);

                } else {
                    Log.e(LOG_TAG, message);
                    _responseHandler.onPurchaseConsumingFailure(productID, purchaseToken, debugMessage, responseCode);
                }
            });

        } else if (responseInfo.responseCode != CustomResponseCode.RESPONSE_HANDLER_IS_NULL) {
            _responseHandler.onPurchaseConsumingFailure(productID, purchaseTokenToConsume, responseInfo.debugMsg, responseInfo.responseCode);
        }
    }

    /**
     * Acknowledges a non-consumable in-app purchase, an active subscription.
     */
    public void acknowledgePurchase(String productID, String purchaseTokenToAcknowledge) {
        // Acknowledges only a purchase already cached under this token, in PURCHASED state and not
        // yet marked acknowledged; each other case goes to onPurchaseAcknowledgingFailure with its
        // own local code.
        ResponseInfo responseInfo = checkIfBillingClientIsCreatedAndConnected("acknowledgePurchase", String.format("productID=%s, purchaseTokenToAcknowledge=%s", productID, purchaseTokenToAcknowledge));
        if (responseInfo.responseCode == 0) {
            // Only purchases cached by onPurchasesUpdated or queryPurchases can be found, so a
            // token from elsewhere fails until queryPurchases has refreshed the cache.
            CustomPurchase customPurchase = _purchasesProducts.get(purchaseTokenToAcknowledge);
            if (customPurchase != null) {
                if (customPurchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (!customPurchase.isAcknowledged) {
                        // The cached entry's isAcknowledged is not updated after a successful
                        // acknowledge; only a later queryPurchases refreshes it.
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(customPurchase.purchaseToken).build();
                        _billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                                    String debugMessage = billingResult.getDebugMessage();
                                    int responseCode = billingResult.getResponseCode();
                                    String message = String.format("[GoogleBillingController.acknowledgePurchase callback] productID=%s, debugMsg=%s, responseCode=%s(%s), customPurchase=%s", productID, debugMessage, getResponseCodeString(responseCode), responseCode, customPurchase);
                                    if (billingResult.getResponseCode() == 0) {
                                        Log.i(LOG_TAG, message);
                                        _responseHandler.onPurchaseAcknowledged(productID, purchaseTokenToAcknowledge);
                                    } else {
                                        Log.e(LOG_TAG, message);
                                        _responseHandler.onPurchaseAcknowledgingFailure(productID, purchaseTokenToAcknowledge, debugMessage, responseCode);
                                    }
                                }
                        );
                    } else {
                        String errMsg = String.format("[GoogleBillingController.acknowledgePurchase] Purchase is already acknowledged! customPurchase=%s", customPurchase);
                        Log.e(LOG_TAG, errMsg);
                        _responseHandler.onPurchaseAcknowledgingFailure(productID, purchaseTokenToAcknowledge, errMsg, -109);
                    }
                } else {
                    String errMsg = String.format("[GoogleBillingController.acknowledgePurchase] Wrong purchase state! purchaseState=%s(%s) but must be Purchase.PurchaseState.PURCHASED(%s). customPurchase=%s", getConnectionStateString(customPurchase.purchaseState), customPurchase.purchaseState, Purchase.PurchaseState.PURCHASED, customPurchase);
                    Log.e(LOG_TAG, errMsg);
                    _responseHandler.onPurchaseAcknowledgingFailure(productID, purchaseTokenToAcknowledge, errMsg, -110);
                }
            } else {
                String errMsg = String.format("[GoogleBillingController.acknowledgePurchase] Can't find purchase by order ID! productID=%s, purchaseTokenToAcknowledge=%s", productID, purchaseTokenToAcknowledge);
                Log.e(LOG_TAG, errMsg);
                _responseHandler.onPurchaseAcknowledgingFailure(productID, purchaseTokenToAcknowledge, errMsg, -111);
            }
        } else if (responseInfo.responseCode != -112) {
            _responseHandler.onPurchaseAcknowledgingFailure(productID, purchaseTokenToAcknowledge, responseInfo.debugMsg, responseInfo.responseCode);
        }
    }

    /**
     * Checking already purchased items.
     */
    public void queryPurchases() {
        // Clears the cache, then queries in-app purchases and, inside that callback,
        // subscriptions. Until both return the cache stays empty, so acknowledgePurchase cannot
        // find anything in between.
        ResponseInfo responseInfo = checkIfBillingClientIsCreatedAndConnected("queryPurchases", null);
        if (responseInfo.responseCode == CustomResponseCode.OK) {
            // The clear happens before the queries, so if either query fails the cache is left
            // empty.
            _purchasesProducts.clear();
            QueryPurchasesParams queryInAppPurchases = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            QueryPurchasesParams queryActiveSubscriptions = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

            _billingClient.queryPurchasesAsync(queryInAppPurchases, (rcInAppPurchase, inAppPurchases) -> {
                String inAppDebugMsg = rcInAppPurchase.getDebugMessage();
                int inAppPurchaseResponseCode = rcInAppPurchase.getResponseCode();

                _billingClient.queryPurchasesAsync(queryActiveSubscriptions, (rcActiveSubscriptions, activeSubscriptions) -> {
                    String subsDebugMsg = rcActiveSubscriptions.getDebugMessage();
                    int subsResponseCode = rcActiveSubscriptions.getResponseCode();

                    // As with product details, the cache is filled only when both queries succeed,
                    // and an in-app failure takes precedence in the report.
                    if (inAppPurchaseResponseCode == BillingClient.BillingResponseCode.OK && subsResponseCode == BillingClient.BillingResponseCode.OK) {
                        Log.i(LOG_TAG, String.format("[GoogleBillingController.queryPurchases callback] inAppDebugMsg=%s, inAppResponseCode=%s(%s), inAppPurchases.size=%s, subsDebugMsg=%s, subsResponseCode=%s(%s) subsPurchases.size=%s", inAppDebugMsg, getResponseCodeString(inAppPurchaseResponseCode), inAppPurchaseResponseCode, inAppPurchases.size(), subsDebugMsg, getResponseCodeString(subsResponseCode), subsResponseCode, activeSubscriptions.size()));

                        for (int i = 0; i < inAppPurchases.size(); ++i) {
                            CustomPurchase cp = new CustomPurchase(inAppPurchases.get(i));
                            // Tokens are unique per purchase, so the two loops do not overwrite
                            // each other's entries.
                            _purchasesProducts.put(cp.purchaseToken, cp);
                        }

                        for (int i = 0; i < activeSubscriptions.size(); ++i) {
                            CustomPurchase cp = new CustomPurchase(activeSubscriptions.get(i));
                            _purchasesProducts.put(cp.purchaseToken, cp);
                        }

                        try {
                            // The handler receives a JSON array of every cached purchase, in-app
                            // and subscription together.
                            String purchasesJson = new Gson().toJson(_purchasesProducts.values().toArray());
                            _responseHandler.onPurchasesReceived(purchasesJson);
                        } catch (Exception ex) {
                            String errMsg = String.format("[GoogleBillingController.queryPurchases callback] Exception while converting HashMap<String, CustomPurchase> to json! %s. Message=%s", ex.getClass().getName(), ex.getMessage());
                            Log.e(LOG_TAG, errMsg);
                            ex.printStackTrace();
                            _responseHandler.onPurchasesReceivingFailure(errMsg, CustomResponseCode.EXCEPTION_WHILE_CONVERTING_DATA_TO_JSON);
                        }

                    } else if (inAppPurchaseResponseCode != BillingClient.BillingResponseCode.OK) {
                        String errMsg = String.format("[GoogleBillingController.queryPurchases callback] inAppDebugMsg=%s, inAppResponseCode=%s(%s)", inAppDebugMsg, getResponseCodeString(inAppPurchaseResponseCode), inAppPurchaseResponseCode);
                        Log.e(LOG_TAG, errMsg);
                        _responseHandler.onPurchasesReceivingFailure(errMsg, inAppPurchaseResponseCode);

                    } else {
                        String errMsg = String.format("[GoogleBillingController.queryPurchases callback] subsDebugMsg=%s, subsResponseCode=%s(%s)", subsDebugMsg, getResponseCodeString(subsResponseCode), subsResponseCode);
                        Log.e(LOG_TAG, errMsg);
                        _responseHandler.onPurchasesReceivingFailure(errMsg, subsResponseCode);
                    }
                });
            });

        } else if (responseInfo.responseCode != CustomResponseCode.RESPONSE_HANDLER_IS_NULL) {
            _responseHandler.onPurchasesReceivingFailure(responseInfo.debugMsg, responseInfo.responseCode);
        }
    }

    /**
     * Checks an RSA signature with SHA-1 over the trimmed data, using a Base64 X.509-encoded
     * public key from UnityBuildOptionsReader. Any exception, such as bad Base64, an unparsable
     * key or a null argument, is logged and returns false.
     */
    public boolean verifySignature(String signature, String data) {
        try {
            String public_key = UnityBuildOptionsReader.getInstance().getDecryptedPublicKey();
            // Both inputs are trimmed, so leading or trailing whitespace in the signature or
            // signed data does not affect the result.
            String signature_modified = signature.trim();
            String data_modified = data.trim();
            byte[] keyData = Base64.decode(public_key, Base64.DEFAULT);
            byte[] signatureData = Base64.decode(signature_modified, Base64.DEFAULT);

            // Signature and KeyFactory come from the standard Java security providers.
            Signature signatureSignature = Signature.getInstance("SHA1withRSA");
            /* Create a new PublicKey object from the key data */
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(keyData));
            /* Initialize the signature object for verification with the public key */
            signatureSignature.initVerify(publicKey);

            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            signatureSignature.update(data_modified.getBytes());
            if (signatureSignature.verify(signatureData)) {
                Log.i(LOG_TAG, "[GoogleBillingController.verifySignature] Signature is valid!");
                return true;
            } else {
                Log.e(LOG_TAG, "[GoogleBillingController.verifySignature] Signature is not valid!");
                return false;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[GoogleBillingController.verifySignature] Exception! Can't verify signature! %s. Message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posts the runnable on a new main-looper Handler and registers it under the name. A
     * previously registered handler with that name has its pending callbacks removed, so only the
     * newest run per name can fire, on the main thread.
     */
    private void startNewHandler(String operationName, Runnable runnable, int delayMSec) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            handler.removeCallbacksAndMessages(null);
            // Unregistering before running means a runnable that reschedules itself under the same
            // name, as startConnection does, registers a fresh handler instead of cancelling one.
            _handlers.remove(operationName);
            runnable.run();

        }, delayMSec);

        // The handler is registered after posting; put returns the displaced handler so it can be
        // cancelled.
        Handler prevHandler = _handlers.put(operationName, handler);
        if (prevHandler != null) {
            prevHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Starts a per-product countdown that only calls
     * onTimerToQueryPurchasesToCheckActiveSubscriptionsFinished when it ends; it does not query
     * purchases itself. Example: with 60000 ms and a pause at 45 s, onPause cancels the timer, and
     * onResume restarts it with about 15000 ms from its backup.
     */
    public void startTimerToQueryPurchasesToCheckActiveSubscriptions(String productID, long msecToWait) {
        Log.i(LOG_TAG, String.format("[GoogleBillingController.startTimerToQueryPurchasesToCheckActiveSubscriptions] msecToWait=%s", msecToWait));
        Handler handler = new Handler(Looper.getMainLooper());

        // A second call for the same product cancels the earlier countdown, so only the latest
        // duration counts.
        if (_queryPurchasesTimersHandlers.containsKey(productID)) {
            Handler prevHandler = _queryPurchasesTimersHandlers.remove(productID);
            if (prevHandler != null) {
                prevHandler.removeCallbacksAndMessages(null);
            }
        }

        handler.postDelayed(() -> {
            handler.removeCallbacksAndMessages(null);
            _queryPurchasesTimersHandlers.remove(productID);
            _queryPurchasesTimersHandlersBackups.remove(productID);
            // The handler may have been cleared while the timer ran, so it is checked before the
            // call.
            if(_responseHandler != null)
            {
                _responseHandler.onTimerToQueryPurchasesToCheckActiveSubscriptionsFinished();
            }
        }
        , msecToWait);

        _queryPurchasesTimersHandlers.put(productID, handler);
        // The backup records this duration and the current time, replacing any older backup for
        // the product.
        _queryPurchasesTimersHandlersBackups.put(productID, new QueryPurchasesTimersHandlersBackup(productID, msecToWait));
    }

    /**
     * Checks the handler first, then the client, then the CONNECTED state, and returns the first
     * failure as a message and code. Callers that report through the handler skip
     * RESPONSE_HANDLER_IS_NULL, because there is nothing to report to.
     */
    private ResponseInfo checkIfBillingClientIsCreatedAndConnected(String methodName, String parameters) {
        if (_responseHandler != null) {
            if (_billingClient != null) {
                int currentState = _billingClient.getConnectionState();
                if (currentState == BillingClient.ConnectionState.CONNECTED) {
                    return new ResponseInfo("OK", CustomResponseCode.OK);

                } else {
                    String errMsg = String.format("[GoogleBillingController.%s] Wrong BillingClient connection state! connectionState=%s(%s) but must be %s(%s). %s", methodName, getConnectionStateString(currentState), currentState, getConnectionStateString(BillingClient.ConnectionState.CONNECTED), BillingClient.ConnectionState.CONNECTED, parameters);
                    Log.e(LOG_TAG, errMsg);
                    return new ResponseInfo(errMsg, CustomResponseCode.BILLING_CLIENT_STATE_IS_NOT_CONNECTED);
                }
            } else {
                String errMsg = String.format("[GoogleBillingController.%s] Need to create BillingClient first! %s", methodName, parameters == null ? "" : parameters);
                Log.e(LOG_TAG, errMsg);
                return new ResponseInfo(errMsg, CustomResponseCode.NEED_TO_CREATE_BILLING_CLIENT_FIRST);
            }
        }

        // Reached only when the handler is null; an unset handler is reported before any client
        // problem.
        String errMsg = String.format("[GoogleBillingController.%s] Response handler is null! %s", methodName, parameters == null ? "" : parameters);
        Log.e(LOG_TAG, errMsg);
        return new ResponseInfo(errMsg, CustomResponseCode.RESPONSE_HANDLER_IS_NULL);
    }

    /**
     * Used only to make log and error messages readable; unknown values yield an error text
     * instead of throwing.
     */
    public static String getConnectionStateString(int connectionState) {
        switch (connectionState) {
            case BillingClient.ConnectionState.DISCONNECTED:
                return "DISCONNECTED";
            case BillingClient.ConnectionState.CONNECTING:
                return "CONNECTING";
            case BillingClient.ConnectionState.CONNECTED:
                return "CONNECTED";
            case BillingClient.ConnectionState.CLOSED:
                return "CLOSED";

            default:
                return "ERROR! Unknown connection state!";
        }
    }

    /**
     * Names both the library's response codes and the custom ones through CustomResponseCode
     * constants. Java rejects duplicate case labels, so every constant listed here has a distinct
     * value.
     */
    public static String getResponseCodeString(int responseCode) {
        switch (responseCode) {
            case CustomResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case CustomResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case CustomResponseCode.OK:
                return "OK";
            case CustomResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case CustomResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case CustomResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case CustomResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case CustomResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case CustomResponseCode.ERROR:
                return "ERROR";
            case CustomResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case CustomResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case CustomResponseCode.NETWORK_ERROR:
                return "NETWORK_ERROR";

            case CustomResponseCode.BILLING_CLIENT_IS_ALREADY_CREATED:
                return "BILLING_CLIENT_IS_ALREADY_CREATED";
            case CustomResponseCode.NEED_TO_CREATE_BILLING_CLIENT_FIRST:
                return "NEED_TO_CREATE_BILLING_CLIENT_FIRST";
            case CustomResponseCode.BILLING_CLIENT_IS_ALREADY_CONNECTED:
                return "BILLING_CLIENT_IS_ALREADY_CONNECTED";
            case CustomResponseCode.BILLING_CLIENT_IS_CONNECTING_RIGHT_NOW:
                return "BILLING_CLIENT_IS_CONNECTING_RIGHT_NOW";
            case CustomResponseCode.BILLING_CLIENT_STATE_IS_NOT_CONNECTED:
                return "BILLING_CLIENT_STATE_IS_NOT_CONNECTED";
            case CustomResponseCode.PRODUCT_DETAILS_IS_NULL:
                return "PRODUCT_DETAILS_IS_NULL";
            case CustomResponseCode.MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD:
                return "MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD";
            case CustomResponseCode.CUSTOM_PRODUCT_DETAILS_IS_NULL:
                return "CUSTOM_PRODUCT_DETAILS_IS_NULL";
            case CustomResponseCode.EXCEPTION_WHILE_CONVERTING_DATA_TO_JSON:
                return "EXCEPTION_WHILE_CONVERTING_DATA_TO_JSON";
            case CustomResponseCode.PURCHASE_IS_ALREADY_ACKNOWLEDGE:
                return "PURCHASE_IS_ALREADY_ACKNOWLEDGE";
            case CustomResponseCode.WRONG_PURCHASE_STATE:
                return "WRONG_PURCHASE_STATE";
            case CustomResponseCode.CANT_FIND_PURCHASE:
                return "CANT_FIND_PURCHASE";
            case CustomResponseCode.PURCHASES_UPDATE_LIST_HAS_MORE_THEN_ONE_PURCHASE:
                return "PURCHASES_UPDATE_LIST_HAS_MORE_THEN_ONE_PURCHASE";
            case CustomResponseCode.PREV_PURCHASING_ISNT_FINISHED:
                return "PREV_PURCHASING_ISNT_FINISHED";
            case CustomResponseCode.UNKNOWN_ERROR:
                return "UNKNOWN_ERROR";
            case CustomResponseCode.RESPONSE_HANDLER_IS_NULL:
                return "RESPONSE_HANDLER_IS_NULL";

            default:
                return "ERROR! Unknown response code!";
        }
    }

    /**
     * Reconnects when the client exists but is neither connected nor connecting. This goes through
     * startConnection, so it spends an attempt and calls the handler, which must therefore be set.
     * Timers saved at pause are then restarted.
     */
    @Override
    public void onResume() {

        if (_billingClient != null)
        {
            int connectionState = _billingClient.getConnectionState();
            if(connectionState != BillingClient.ConnectionState.CONNECTED && connectionState != BillingClient.ConnectionState.CONNECTING)
            {
                Log.i(LOG_TAG, "[GoogleBillingController.onResume] BillingClient isn't connected! connectionState=" + connectionState);
                // Connection retries cancelled in onPause are not stored, so this check is what
                // restarts the connection after a pause.
                startConnection();
            }
            else
            {
                Log.i(LOG_TAG, "[GoogleBillingController.onResume] BillingClient is already connected or connecting! connectionState=" + connectionState);
            }
        }
        else
        {
            Log.e(LOG_TAG, "[GoogleBillingController.onResume] BillingClient is null!");
        }

        try {
            // Backups survive onPause, so each timer cancelled there is started again here with
            // its remaining time. They are taken out of the map first, as each restart writes its
            // own fresh backup for the next pause.
            final List<QueryPurchasesTimersHandlersBackup> backups = new ArrayList<>(_queryPurchasesTimersHandlersBackups.values());
            _queryPurchasesTimersHandlersBackups.clear();
            for (QueryPurchasesTimersHandlersBackup backup : backups) {
                long msecToWaitLeft = backup.getMSecToWaitLeft();
                Log.i(LOG_TAG, String.format("[GoogleBillingController.onResume TimerToQueryPurchasesToCheckActiveSubscriptions] productID=%s, msecToWaitLeft=%s, creationTimeNanoTime=%s, System.nanoTime()=%s", backup.productID, msecToWaitLeft, backup.creationTimeNanoTime, System.nanoTime()));
                // A timer that ran out during the pause is dropped without notifying the handler.
                // Example: a 60000 ms backup with 70 s paused gives -10000, so no restart and no
                // finished callback.
                if (msecToWaitLeft > 0) {
                    startTimerToQueryPurchasesToCheckActiveSubscriptions(backup.productID, msecToWaitLeft);
                }
            }

        } catch (Exception ignored) {}
    }

    /**
     * Cancels every pending timer and connection retry. Timer backups stay for onResume, but
     * connection retries are discarded and their attempts are not counted.
     */
    @Override
    public void onPause() {
        Log.i(LOG_TAG, "[GoogleBillingController.onPause]");

        try {
            for (Handler handler : _queryPurchasesTimersHandlers.values()) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
            // Clearing means a timer that fires after resume cannot find a stale handler of its
            // own in the map.
            _queryPurchasesTimersHandlers.clear();
        } catch (Exception ignored) {}

        try {
            for (Handler handler : _handlers.values()) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
            _handlers.clear();
        } catch (Exception ignored) {}
    }

    /**
     * Nothing happens on stop; cancelling is done in onPause and teardown in onDestroy.
     */
    @Override
    public void onStop() {
    }

    /**
     * Frees the purchase slot, cancels all timers and retries and discards the timer backups, so
     * nothing restarts. disconnect() then ends and drops the client only if it is CONNECTED.
     */
    @Override
    public void onDestroy() {
        _currentProductIDToPurchase = null;
        try {
            for (Handler handler : _queryPurchasesTimersHandlers.values()) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
            _queryPurchasesTimersHandlers.clear();
        } catch (Exception ignored) {}

        try
        {
            // Dropping backups here, unlike onPause, means no timer can be restored after destroy.
            _queryPurchasesTimersHandlersBackups.clear();
        } catch (Exception ignored) {}

        try
        {
            for (Handler handler : _handlers.values()) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
            _handlers.clear();
        } catch (Exception ignored) {}

        Log.i(LOG_TAG, "[GoogleBillingController.onDestroy]");
        // Called last, after all delayed work is cancelled, so no pending retry can reconnect the
        // client after it is ended.
        disconnect();
    }

    /**
     * The window-focus and pointer-capture events are not needed and are left empty.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {}

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}

    /**
     * Stores a timer's product ID, full duration and start time so the remaining wait can be
     * worked out after a pause.
     */
    private class QueryPurchasesTimersHandlersBackup {
        public final String productID;
        public final long msecToWait;
        public final long creationTimeNanoTime;

        /**
         * Remaining time is the duration minus the elapsed nanoTime, converted to ms with
         * truncating division. Example: 30000 ms and 12_500_000_000 ns elapsed give 12500 ms
         * elapsed and 17500 ms left. nanoTime is monotonic, so changes to the wall clock do not
         * affect it.
         */
        public long getMSecToWaitLeft() {
            return msecToWait - (System.nanoTime() - creationTimeNanoTime) / 1_000_000;
        }

        /**
         * The start time is stamped on construction, and startTimer builds the backup right after
         * posting, so elapsed time is measured from that restart.
         */
        public QueryPurchasesTimersHandlersBackup(String productID, long msecToWait) {
            this.productID = productID;
            this.msecToWait = msecToWait;
            this.creationTimeNanoTime = System.nanoTime();
        }
    }
}
