/*
 * Sells a single in-app upgrade through Google Play Billing and stores owned products as flags in
 * encrypted shared preferences. onCreate binds the views, builds the BillingClient and calls
 * connectBilling. Once connected, owned in-app purchases are queried: an owned product is
 * restored, otherwise the purch_pro_full details are fetched to show its price. Tapping the pro
 * card launches the billing flow for the first fetched product. Results from onPurchasesUpdated
 * and the onResume query go to acknowledgePurchase, and a successful acknowledgement leads to
 * restorePurchase, which writes aKey or pKey and switches the matching card to its owned state.
 */
package com.wellero.contactskv.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.google.common.collect.ImmutableList;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.wellero.contactskv.R;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import app.contacts.Notifier;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class ActivityBuy extends AppCompatActivity {

    /**
     * Opened inside restorePurchase; if creating the encrypted preferences throws, the error is
     * only logged and this keeps its earlier value, null on the first call.
     */
    private SharedPreferences prefs;
    /**
     * Rebuilt with the AES256_GCM scheme on every restorePurchase call that passes the file check.
     */
    private MasterKey masterKey;

    //-------------------
    Activity activity;

    //Ui Equipment
    CardView supportCard, adFreeCard, proCard;
    TextView
            proPriceText, proHeaderText, proLineText,
            adFreeValueText, adFreeHeaderText, adFreeLineText,
            resultText, resultOwn, resultHistory;


    /**
     * Set in handleOwnedPurchases to the product id of an owned purchase, which restoreFromToken
     * then passes to restorePurchase as the value for its switch.
     */
    private String purchaseToken;

    private BillingClient billingClient;
    /**
     * Filled by updatePriceText; the pro card click and onProductDetailsResponse only read index
     * 0.
     */
    List<ProductDetails> productDetailsList;
    /**
     * Created on the UI thread in onCreate, so delayed tasks posted here run on the UI thread.
     */
    Handler handler;
    Notifier notifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Entry animation that pairs with the exit animation set in onBackPressed.
        overridePendingTransition(R.anim.slide_in_left, 0);

        setContentView(R.layout.activity_buy);

        initState();

        //Get Equipment
        proCard = findViewById(R.id.procard);
        adFreeCard = findViewById(R.id.adfcard);
        supportCard = findViewById(R.id.supportCard);


        proPriceText = findViewById(R.id.pro_pval_txt);
        proHeaderText = findViewById(R.id.pro_header_txt);
        proLineText = findViewById(R.id.pro_pline_txt);

        adFreeValueText = findViewById(R.id.adf_adfval_txt);
        adFreeHeaderText = findViewById(R.id.adf_header_txt);
        adFreeLineText = findViewById(R.id.adf_pline_txt);
        //--------------------------------------------
        resultText = findViewById(R.id.resultText);
        resultOwn = findViewById(R.id.resultOwn);
        resultHistory = findViewById(R.id.resultHistory);


        // The ad-free card is hidden and disabled from the start, so the pro card is the only
        // product offered here.
        adFreeCard.setVisibility(View.GONE);
        adFreeCard.setEnabled(false);


        // enablePendingPurchases lets purchases that complete later be delivered; every purchase
        // update goes to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this::onPurchasesUpdated)
                .build();


        proCard.setOnClickListener(view -> {

            // The list is empty until updatePriceText runs one second after a successful query, so
            // an early tap is only logged.
            if (productDetailsList.isEmpty()) {
                Timber.w("No products available");
                return;
            }

            // Only purch_pro_full is queried, so index 0 is the pro product.
            launchPurchaseFlow(productDetailsList.get(0));
        });


        supportCard.setOnClickListener(view -> {

            // Opens this app's Play Store page, first in the Play Store app; if that start throws,
            // the same intent is retried without a package so any handler of the web link can take
            // it.
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(
                    Uri.parse("https://play.google.com/store/apps/details?id=" + "com.wellero.contactskv"));

            try {

                startActivity(new Intent(intent).setPackage("com.android.vending"));

            } catch (Exception e) {
                startActivity(intent);
            }

        });

        // Called after the client and views exist, because the connection callbacks use both.
        connectBilling();
    }

    private void initState() {

        activity = this;
        handler = new Handler();
        productDetailsList = new ArrayList<>();
        notifier = new Notifier(activity);
    }


    /**
     * Receives the acknowledgePurchase result; on OK it restores the first fetched product, other
     * codes are ignored.
     */
    private void onProductDetailsResponse(BillingResult billingResult) {

        int responseCode = billingResult.getResponseCode();

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // Purchase acknowledged, restore the features of the first listed product
                restorePurchase(productDetailsList.get(0).getProductId());
                break;
        }
    }


    /**
     * A non-OK code such as a user cancel, or a null list, does nothing; each delivered purchase
     * goes to acknowledgePurchase, which skips pending or already acknowledged ones.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Object purchaseObj : purchases) {
                Purchase purchase = (Purchase) purchaseObj;
                acknowledgePurchase(purchase);
            }
        }
    }

    /**
     * Result of the onResume query; only completed purchases that are still unacknowledged are
     * acknowledged, so one that finished while the screen was away is handled on return.
     */
    private void onExistingPurchases(BillingResult billingResult, List purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            for (Object purchaseObj : purchases) {

                Purchase purchase = (Purchase) purchaseObj;

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged()) {
                        acknowledgePurchase(purchase);
                    }
                }
            }
        }
    }

    /**
     * Appends the query results, then shows the formatted one-time price of the first product, or
     * a fallback text when nothing came back. requireNonNull throws if that product has no
     * one-time offer.
     */
    private void updatePriceText(List productDetails) {

        productDetailsList.addAll(productDetails);

        if (productDetailsList == null || productDetailsList.isEmpty())
            proPriceText.setText("Upgrade is Not Available");
        else {

            String price = Objects.requireNonNull(productDetailsList.get(0).getOneTimePurchaseOfferDetails()).getFormattedPrice();

            proPriceText.setText(price);
        }


    }

    /**
     * Old details are cleared at once, but filling the list and the price text waits 1000 ms on
     * the UI handler; the billing result code is not checked here.
     */
    private void onProductsQueried(BillingResult billingResult, List productDetails) {

        productDetailsList.clear();

        handler.postDelayed(() -> updatePriceText(productDetails), 1000);


    }

    /**
     * Only the three unavailable codes are shown to the user through Notifier; the grouped codes
     * are silent and any unlisted code only logs.
     */
    private void showBillingResponse(int responseCode) {

        Timber.i("-*-%s", String.valueOf(responseCode));

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Timber.i("SERVICE AVAILABLE");
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                notifier.show("SERVICE UNAVAILABLE", "L");
                Timber.w("SERVICE UNAVAILABLE");
                break;

            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                notifier.show("BILLING UNAVAILABLE", "L");

                break;

            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                notifier.show("ITEM UNAVAILABLE", "L");

                break;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.USER_CANCELED:
                break;

            default:
                Timber.i("show response code");
                break;
        }
    }


    /**
     * Starts the billing connection and, on success, queries owned in-app purchases; a disconnect
     * calls this method again right away with no delay or retry limit.
     */
    void connectBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), (billingResult1, purchases) -> handleOwnedPurchases(billingResult1, purchases));
                }
            }

            private void handleOwnedPurchases(BillingResult billingResult, List purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Each PURCHASED entry overwrites this, so with several owned purchases the
                    // first product of the last one is kept; pending ones are skipped.
                    String ownedProduct = null;
                    for (Object purchaseObj : purchases) {
                        Purchase purchase = (Purchase) purchaseObj;
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            ownedProduct = (String) purchase.getProducts().get(0);
                        }
                    }
                    // An owned product restores its unlocked UI on the UI thread; otherwise the
                    // pro product is queried so it can be bought.
                    if (ownedProduct != null) {
                        purchaseToken = ownedProduct;
                        runOnUiThread(() -> restoreFromToken());
                    } else {
                        queryProProduct();
                    }
                    // Reached only with an OK code, so this logs the available state.
                    showBillingResponse(billingResult.getResponseCode());
                }
            }

            private void restoreFromToken() {
                restorePurchase(purchaseToken);
            }

            @Override
            public void onBillingServiceDisconnected() {
                connectBilling();
            }
        });
    }


    //==============================
    //PAYMANT CORE REQUESTS

    void acknowledgePurchase(Purchase purchase) {
        // Only completed purchases that are not yet acknowledged are sent; pending ones wait for a
        // later update or the onResume check.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            // An OK result leads to onProductDetailsResponse, which restores the first fetched
            // product.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> onProductDetailsResponse(billingResult));

        }
    }

    void launchPurchaseFlow(ProductDetails productDetails) {

        // The flow takes a list of product params; here it holds only the product passed in.
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // The outcome comes back through onPurchasesUpdated, not from this call.
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    void queryProProduct() {

        // Requests only the purch_pro_full in-app product, so it ends up at index 0 of
        // productDetailsList.
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("purch_pro_full")
                        .setProductType("inapp")
                        .build()
        );

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetails) -> onProductsQueried(billingResult, productDetails));
    }


    /**
     * Sets the unlock flag for the given product id and switches its card to the owned look;
     * nothing happens unless the com.wellero.strings preference file already exists in the app's
     * shared_prefs directory.
     */
    private void restorePurchase(String purchaseToken) {

        if (!new File("/data/data/" + getPackageName() + "/shared_prefs/com.wellero.strings.xml").exists()) {
            Timber.w("shrp Not Found");

        } else {

            try {
                // A failure here or in the next block is only logged, and execution still reaches
                // the switch below.
                masterKey = new MasterKey.Builder(this)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();

            } catch (GeneralSecurityException e) {
                Timber.e(e, "ERROR ==> MKA, GSE ");

            } catch (IOException e) {
                Timber.e(e, "ERROR ==> MKA, IOE ");

            }
            
            try {

                prefs = EncryptedSharedPreferences.create(this,
                        "com.wellero.strings",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);


            } catch (GeneralSecurityException e) {
                Timber.e(e, "ERROR ==> SP, GSE  ");

            } catch (IOException e) {
                Timber.e(e, "ERROR ==> SP, IOE ");
            }


            try {

                // Only the two known product ids have an effect; any other id leaves preferences
                // and UI unchanged, and a null id throws NullPointerException, which the catch
                // below handles.
                switch (purchaseToken) {

                    case "purch_add_free":

                        // apply() saves in the background; the card update follows without waiting
                        // for the write.
                        prefs.edit().putBoolean("aKey", true).apply();

                        adFreeValueText.setVisibility(View.INVISIBLE);
                        adFreeHeaderText.setText(R.string.afth);
                        adFreeLineText.setText(R.string.afthp);
                        adFreeCard.setEnabled(false);

                        break;

                    case "purch_pro_full":

                        prefs.edit().putBoolean("pKey", true).apply();

                        proPriceText.setVisibility(View.INVISIBLE);
                        proHeaderText.setText(R.string.pth);
                        proLineText.setText(R.string.pthp);
                        proCard.setEnabled(false);

                        break;
                }

                //Check up SP------------------------------

                prefs.getBoolean("aKey", false);

                // Both flags are read back and the values discarded, so a failure while reading
                // still reaches the catch.
                prefs.getBoolean("pKey", false);

            } catch (Exception e) {

                // On any failure in this block both flags are reset to false, a fixed marker
                // string is stored under dump, and the task is finished and removed.
                prefs.edit().putBoolean("pKey", false).apply();
                prefs.edit().putBoolean("aKey", false).apply();
                prefs.edit().putString("dump", "i u se tat :)").apply();

                Timber.wtf(e, "ERROR ==> unkNown ");

                finishAndRemoveTask();
            }
        }


    }

    @Override
    protected void onDestroy() {
        // The connection is ended only when the activity is really finishing, not when it is
        // destroyed to be recreated, such as after a configuration change.
        if (isFinishing()) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Re-checks owned purchases each time the screen comes to the foreground, so purchases
        // completed while it was away get acknowledged.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), (billingResult, purchases) -> onExistingPurchases(billingResult, purchases));
    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent();
        // Request code 62135 tells the receiving screen that the result came from this screen.
        intent.putExtra("requestCode", 62135);
        setResult(Activity.RESULT_OK, intent);

        super.onBackPressed();
        // Set after super.onBackPressed has started closing the screen, so the exit uses these
        // animations.
        overridePendingTransition(R.animator.fadein_fast, R.anim.slide_up);
    }
    //==============================
}
