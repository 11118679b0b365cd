package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.licenses.intents.GetGooglePlayProductIds;
import com.talratec.android.tracker.licenses.intents.ReserveLicenseCodeAndActivate;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buy inapp license purchase items activity.
 * Display available products for inapp purchase. Inventory is queried and user can buy 
 * products from inventory. Once a purchase has been made, it is activated as a license 
 * code in the background. 
 */
public class BuyLicenseActivity extends BaseFragmentActivity implements View.OnClickListener, IabHelper.SetupListener, 
        IabHelper.InventoryListener, IabHelper.PurchaseListener, IabHelper.LicenseListener, IabHelper.ConsumeListener
{
    /** Logging information. */
    private final Logger log;
    
    /** IAB services helper. */
    private IabHelper billingHelper = null;
    /** Whether to release the helper on destroy; false once state is saved so it survives rotation. */
    private boolean releaseHelperOnDestroy;
    
    /** Request code handled by the billing helper. */
    private final int requestIabHelper = 1;
    /** Request for using IAB Helper service failed. */
    private final int requestSetupFailed = 2;
    /** Request for inventory query failed. */
    private final int requestInventoryFailed = 3;
    /** Request for purchase succeeded. */
    private final int requestPurchaseComplete = 4;
    /** Request for retrieving product IDs failed. */
    private final int requestProductIdsFailed = 5;
    /** Request for activating product failed. */
    private final int requestActivationFailed = 6;
    /** Activation succeeded notification. */
    private final int requestActivationSucceeded = 7;
    
    
    /** List of available products for purchase. */
    private ArrayList<String> skus;
    /** Available products inventory. */
    private Inventory inventory;
    
    /** Helper purchase object. */
    private Purchase purchase;
    
    
    /**
     * Initialize license.
     */
    public BuyLicenseActivity()
    {
        super();
        // The logger is created only when logging is enabled, so every use of log must stay behind
        // the same loggingEnabled check.
        log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("BuyLicenseActivity") : null;
        
        billingHelper = null;
        skus = new ArrayList<String>();
        inventory = null;
        purchase = null;
        // Defaults to true so a plain finish releases the shared helper; onSaveInstanceState
        // clears it and onActivityResult sets it again.
        releaseHelperOnDestroy = true;
    }

    
    /*
     * Called when the activity is first created.
    */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.buy_license);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);        
        toolbar.showOverflowMenu();
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);        
        getSupportActionBar().setTitle(R.string.general_buy);
        intentFilter.addAction("com.talratec.android.license.GET_GOOGLE_PLAY_PRODUCT_IDS");
        intentFilter.addAction("com.talratec.android.license.RESERVE_CODE_AND_ACTIVATE");
             
        // The helper is kept by the application across a rotation, so the inventory, pending
        // purchase and SKU list are restored here to match it.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("inventory"))
            {
                inventory = (Inventory) savedInstanceState.getSerializable("inventory");
            }
            if (savedInstanceState.containsKey("purchase"))
            {
                purchase = (Purchase) savedInstanceState.getSerializable("purchase");
            }
            if (savedInstanceState.containsKey("skus"))
            {
                skus = savedInstanceState.getStringArrayList("skus");
            }
        }
        
        // SKUs are not static; they are retrieved by GetGooglePlayProductIds once setup has finished
        billingHelper = TRSWApplication.getBillingService();
        // A helper left by the application means setup already ran and the restored state is
        // current, so only the buttons are rebuilt; otherwise setup starts and the buttons come
        // after the inventory query.
        if (billingHelper == null)
        {
            billingHelper = new IabHelper(BuyLicenseActivity.this, 
            "BASE64_PUBLIC_KEY_PLACEHOLDER");

            // Stored before setup so a recreated instance reuses this helper instead of starting a
            // second setup.
            TRSWApplication.setBillingService(billingHelper);

            try
            {
                showProgressDialog(getString(R.string.progress_loading));
                
                // Start setup, onIabSetupFinished is called when done
                billingHelper.startSetup(BuyLicenseActivity.this);
            }
            catch (IllegalStateException e)
            {
                if (TrackerConstants.loggingEnabled)
                {
                    log.debug("startSetup exception :" + e.toString());
                }
            }
        }
        else
        {
            rebuildBuyButtons();
        }    
    }

    /*
     * This callback is called when the Activity loses focus.
     */
    @Override
    protected void onPause() 
    {
        super.onPause();
    }
    
    /*
     * This callback is called when the Activity gains focus. This it is also called just after onCreate() callback if the activity
     * gets started.
     */
    @Override
    protected void onResume() 
    {
        super.onResume();
    }
    
    /**
     * Handles results of the billing helper and of the shown alerts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {         
        super.onActivityResult(requestCode, resultCode, data); 
         
        // Returning from any launched activity means the instance is live again, so the shared
        // helper is once more owned by this activity and must be released when it is destroyed for
        // good.
        releaseHelperOnDestroy = true;
        
        switch (requestCode)
        {
        case requestIabHelper:
        {
            // Purchase flow results arrive under this request code and are passed to the helper,
            // which then calls onIabPurchaseFinished.
            billingHelper.handleActivityResult(requestCode, resultCode, data);
            break;
        }
        case requestSetupFailed:
        case requestInventoryFailed:
        case requestProductIdsFailed:
        case requestActivationFailed:
        case requestActivationSucceeded:
        {
            // Every alert except the purchase receipt ends the screen once it is dismissed,
            // whether it reported an error or a success.
            finish();
            break;
        }
        case requestPurchaseComplete:
        {
            // The receipt alert is built with the purchase token as its extra, so this string is
            // the token passed to activation, not the order ID shown in the dialog.
            String orderId = data.getStringExtra("extraString");

            if (orderId != null && purchase != null) 
            {
                showProgressDialog(getString(R.string.progress_activating_products));
                // False marks a purchase made in this session, which routes the outcome to the
                // non-consume branch of onLicenseActivationFinished.
                startService(new ReserveLicenseCodeAndActivate(this, toPurchaseJson(purchase), false));
            }
            break;
        }
        default:
        {}
        }
    }     
        
    /*
     * Cleans up resources.
     */
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        
        if (releaseHelperOnDestroy)
        {
            // Skipped when state was saved, so the helper outlives a configuration change; after a
            // real finish it is disposed and the application reference cleared.
            billingHelper.dispose();
            TRSWApplication.setBillingService(null);
        }
    }   
    
    /*
     * Save this state in case activity is restarted
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);

        // Saving state means the activity may be recreated, so the helper must survive this
        // onDestroy.
        releaseHelperOnDestroy = false;
        
        outState.putSerializable("inventory", inventory);
        outState.putSerializable("purchase", purchase);
        outState.putStringArrayList("skus", skus);
    }    
    
    /** Callback method for invoking query of Inventory. 
     * 
     * Override this method from IabHelper.InventoryListener interface to receive the result from 
     * starting query inventory async and checking the validity of purchase.
     *  
     * @param result Result of query inventory operation (getting inventory object)
     * @param inventory Inventory object
     * 
     */    
    @Override
    public final void onQueryInventoryFinished(final IabResult result, final Inventory inventory)  
    {   
        dismissProgress();
              
        if (result.isSuccess()) 
        {
            // Hold onto the inventory
            BuyLicenseActivity.this.inventory = inventory;
            // Buttons are rebuilt before activations start, so products already owned get no
            // button.
            rebuildBuyButtons();
            
            if (skus != null && this.inventory != null)
            {
                // Loop through buyable items
                boolean loadingShown = true;
                for (int i = 0; i < skus.size(); i++) 
                {
                    // Check if this product is for purchase and is already owned
                    if (this.inventory.getSkuDetails(skus.get(i)) != null &&
                    this.inventory.hasPurchase(skus.get(i)))
                    {
                        // Retrieve this product purchase details
                        Purchase billableItem = this.inventory.getPurchase(skus.get(i));
                        if (billableItem != null)
                        {
                            if (loadingShown)
                            {
                                // Wait message
                                showProgressDialog(getString(R.string.progress_activating_products));
                                loadingShown = false;
                            }
                            
                            // Start service activation in background
                            startService(new ReserveLicenseCodeAndActivate(BuyLicenseActivity.this, toPurchaseJson(billableItem), true));
                        }
                    } 
                }
            }
        } 
        else 
        {
            // Query failed, show the error and finish once it is dismissed
            if (TrackerConstants.loggingEnabled)
            {
                log.debug("onQueryInventoryFinished : queryInventoryAsync failed: " + result);
            }
            startActivityForResult(new AlertIntent(this, 1, result.getMessage(), null), requestInventoryFailed);
        }      
    }  
    
    /**
     * Callback for setting up inapp billing service complete.
     * Send query for product IDs.
     */
    @Override
    public final void onIabSetupFinished(final IabResult setupResult) 
    {
        // Check setup
        if (setupResult.isSuccess()) 
        {
            // Query server for the product IDs
            startService(new GetGooglePlayProductIds(this));
        }
        else
        {
            dismissProgress();
            // Oh noes, there was a problem.
            if (TrackerConstants.loggingEnabled)
            {
                log.debug("onIabSetupFinished : setting up In-app Billing failed: " + setupResult);
            }
            startActivityForResult(new AlertIntent(this, 1, setupResult.getMessage(), null), requestSetupFailed);         
        }
    }  
    
    /*
     * Callback method for button clicks. 
     * 
     * @param v View that was clicked
     * 
     */
    @Override
    public void onClick(View v) 
    {    
        if (skus != null)
        {
            // Button IDs are indexes into skus set in rebuildBuyButtons, so skus must not be
            // reordered or shortened while those buttons are shown.
            String sku = skus.get(v.getId());
            // Owned products are skipped so a second purchase of the same SKU is never launched.
            if(sku != null && inventory != null && !inventory.hasPurchase(sku))
            {
                // Start purchase intent
                billingHelper.launchPurchaseFlow(this, sku, this);          
            }
        }    
    }
    
    /** Callback method for invoking purchase order activity. 
     * 
     * Override this method from IabHelper.PurchaseListener interface to receive the result from 
     * starting purchase intent.
     * 
     * @param result Result of start intent operation
     * @param purchase Purchase object
     * 
     */   
    @Override
    public final void onIabPurchaseFinished(final IabResult result, final Purchase purchase) 
    {
        // If IAB purchase is successful
        if (result.isSuccess()) 
        {
            // Kept so activation can fall back to it when the inventory, queried before the
            // purchase, has no entry for this SKU.
            BuyLicenseActivity.this.purchase = purchase;
            
            SkuDetails details = null;
            if (inventory != null)
            {
                details = inventory.getSkuDetails(purchase.getSku());
            }
            
            StringBuffer note = new StringBuffer();
            
            note.append(getString(R.string.note_buy_product_ok));
            note.append("\n\n");
            
            if (details != null) 
            {
                note.append(getString(R.string.general_full_name));
                note.append(" : ");
                note.append(details.getTitle());
                note.append("\n\n");    
                
                note.append(getString(R.string.general_price));
                note.append(" : ");
                note.append(details.getPrice());
                note.append("\n\n");    
            }
            
            note.append(getString(R.string.general_order_id));
            note.append(" : ");
            note.append(purchase.getOrderId());
            note.append("\n\n");
            
            // Show dialog, activation starts once it is dismissed
            startActivityForResult(new AlertIntent(this, 1,
                    getString(R.string.general_purchase_transaction), note.toString(),
                    purchase.getToken()), requestPurchaseComplete);
        }
        else 
        {
            // Handle error
            if (TrackerConstants.loggingEnabled)
            {
                log.debug("onIabPurchaseFinished : License purchase failed: " + result);
            }
        }
    }              
    
    /**
     * Callback method for invoking activation of license extensions. 
     * 
     * Override this method from IabHelper.LicenseListener interface to receive the result from 
     * starting service or consuming product call. Update and show license activation results.
     * 
     * @param purchase Original purchase object
     * @param result Result of starting license activation service or consuming product erase
     * @param consume True if the purchase was found by the inventory query, false if it was bought in this session
     * 
     */   
    @Override
    public final void onLicenseActivationFinished(final Purchase purchase, final IabResult result, final boolean consume)
    {
        // Purchase was found by the inventory query
        if (consume)
        {
            if (skus != null)
            {
                if (!result.isSuccess())
                {
                    int index = skus.indexOf(purchase.getSku());
                    if (index != -1)
                    {
                        // A failed consume drops the SKU so the inventory query below does not
                        // find and activate it again in a loop.
                        skus.remove(index);
                    }
                }
                else
                {
                    // Status for main application to know license updated
                    Intent activityResult = new Intent();
                    activityResult.putExtra("updateLicense", true);
                    setResult(RESULT_OK, activityResult);
                        
                    Toast.makeText(getApplicationContext(), getString(R.string.note_license_activation_succeed), Toast.LENGTH_LONG).show();
                }
    
                // Query inventory again for the remaining products
                if (skus.size() > 0)
                {
                    billingHelper.queryInventoryAsync(skus, this);
                }
            }
        }
        else
        {
            dismissProgress();
            
            // Cleared so a later activation result cannot reuse a purchase that was already
            // handled.
            BuyLicenseActivity.this.purchase = null;
            
            if(result.isSuccess()) 
            {
                // Status for main application to know license updated
                Intent activityResult = new Intent();
                activityResult.putExtra("updateLicense", true);
                setResult(RESULT_OK, activityResult);
                
                // Notify success and finish once it is dismissed
                startActivityForResult(new AlertIntent(this, 1, getString(R.string.general_activate_license),
                        getString(R.string.note_license_activation_succeed), null), requestActivationSucceeded);
            }
            else 
            {
                // Handle failure.
                startActivityForResult(new AlertIntent(this, 1, getString(R.string.error_purchase_activation_failed),
                        null), requestActivationFailed);
            }
        }
    }
    
    /**
     * Callback method once multiple products are consumed. 
     * Override this method from IabHelper.ConsumeListener interface to receive the result from 
     * starting multiple product consume operations.
     * 
     * @param purchases Multiple erased purchases and data.
     * @param results Result of starting multiple product consume operations
     *  
     */    
    @Override
    public final void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) 
    {
        if (skus != null)
        {
            for (int i = 0; i < results.size(); i++)
            {
                if(!results.get(i).isSuccess()) 
                {
                    Purchase purchase = purchases.get(i);
                    // Same rule as on activation: a SKU whose consume failed leaves the list so
                    // the requery cannot retry it forever.
                    int index = skus.indexOf(purchase.getSku());
                    if (index != -1)
                    {
                        skus.remove(index);
                    }
                }
            }
            
            if (skus.size() > 0)
            {
                billingHelper.queryInventoryAsync(skus, this);
            }
        }
    }
    
    
    /**
     * The purchase as LicenseService reads it for activation: productId, packageName and
     * purchaseToken.
     */
    private String toPurchaseJson(Purchase item)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("productId", item.getSku());
            json.put("packageName", getPackageName());
            json.put("purchaseToken", item.getToken());
        }
        catch (JSONException e)
        {
            if (TrackerConstants.loggingEnabled)
            {
                log.debug("toPurchaseJson : " + e.toString());
            }
        }
        return json.toString();
    }
    
    /**
     * Recreates one button per SKU that has details and is not owned; the button ID is the SKU
     * index, for example a third SKU gives ID 2.
     */
    private void rebuildBuyButtons()
    {
        LinearLayout buyLayout = (LinearLayout) findViewById(R.id.buyLicenseLayout);
        buyLayout.removeAllViews();
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);       
        params.setMargins(5, 5, 5, 5);
        
        // Build buttons
        if (skus != null && inventory != null)
        {
            for (int i = 0; i < skus.size(); i++) 
            {
                SkuDetails details = inventory.getSkuDetails(skus.get(i));   
                if (details != null && !inventory.hasPurchase(skus.get(i)))
                {
                    String buttonLabel = details.getTitle() + "\n" + details.getPrice();
                    Button button = new Button(this);
                    button.setOnClickListener(this);
                    button.setText(buttonLabel);
                    // onClick reads the SKU back by this index, so IDs follow positions in skus
                    // and not a resource ID.
                    button.setId(i); 
                    buyLayout.addView(button, params);     
                }
            } 
        }     
    }
    
    
    @Override
    public final boolean handleBroadcast(int action, Context context, Intent intent) 
    {
        if (!super.handleBroadcast(action, context, intent))
        {
            switch(action)
            {
            // Product IDs retrieved
            case 306:        
            {
                String result = intent.getStringExtra("content");
    
                // A missing success extra counts as success, and a null content then does nothing,
                // leaving any progress dialog open.
                if (intent.getBooleanExtra("success", true))
                {
                    // Need to check for web service errors
                    if (result != null)
                    {
                        try 
                        {       
                            JSONObject jObject = new JSONObject(result);
                            // Error code parsing
                            if (!jObject.has("errorCode") 
                            ||  jObject.get("errorCode").equals("0"))
                            {
                                // Parse all product IDs
                                if (jObject.has("productIds")) 
                                {      
                                    JSONArray products = jObject.getJSONArray("productIds");
                                    for (int i = 0; i < products.length(); i++) 
                                    {
                                        // IDs are appended without clearing, so a repeated
                                        // broadcast adds duplicate SKUs.
                                        skus.add(products.getString(i));
                                    }
                                    
                                    // Query inventory for the retrieved products
                                    billingHelper.queryInventoryAsync(skus, this);     
                                }
                            }
                            else if (jObject.has("errorCode")) 
                            {  
                                String errorCode = jObject.getString("errorCode");

                                int code = -1;
                                if (errorCode != null)
                                {
                                    // A non-numeric errorCode throws NumberFormatException, which
                                    // the JSONException handler does not catch.
                                    code = Integer.parseInt(errorCode);
                                }
                                
                                String errorMessage;
                                switch(code)
                                {
                                case 1:
                                {
                                    errorMessage = getString(R.string.error_unknown);
                                    break;
                                }
                                case 2:
                                {
                                    errorMessage = getString(R.string.error_application_not_registered);
                                    break;
                                }
                                case 3:
                                {
                                    errorMessage = getString(R.string.error_no_products_available);
                                    break;
                                }
                                default:
                                {
                                    errorMessage = getString(R.string.error_unknown);
                                }
                                }
                                
                                dismissProgress();
                            
                                // Notify for error and finish on ok
                                if (TrackerConstants.loggingEnabled)
                                {
                                    log.error("ACTION_ID_LICENSE_GET_GOOGLE_PLAY_PRODUCT_IDS : FAILED. Error Code : " + String.valueOf(code));
                                }
                                
                                startActivityForResult(new AlertIntent(this, 1, errorMessage, null), 
                                        requestProductIdsFailed);
                            }  
                        }
                        catch (JSONException e) 
                        {
                            dismissProgress();
                            
                            // Get Product IDs failed. Notify for error.
                            startActivityForResult(new AlertIntent(this, 1, "Get google play products failed. Data parsing failed.",
                                    null), requestProductIdsFailed);
                        }
                    }
                }
                else
                {
                    dismissProgress();
                    
                    String errorMessage = getString(R.string.error_connection_failed);
                    
                    // Notify for error and finish on ok
                    startActivityForResult(new AlertIntent(this, 1, errorMessage, null), requestProductIdsFailed);
                }
                return true;
            }
            // License code reserved and activated
            case 307:       
            {
                String result = intent.getStringExtra("content");
    
                if (intent.getBooleanExtra("success", true))
                {
                    // Need to check for web service errors
                    if (result != null)
                    {
                        try 
                        {     
                            JSONObject jObject = new JSONObject(result);
                            // Error code parsing
                            if (!jObject.has("errorCode")
                            ||  jObject.get("errorCode").equals("0")) 
                            {  
                                // Remove item from list of purchase items in Google account
                                String googlePlayProductId = intent.getStringExtra("googlePlayProductId");
                                // This assumes the inventory query finished; the pending purchase
                                // covers products bought in this session.
                                Purchase billableItem = inventory.getPurchase(googlePlayProductId);
  
                                // Product purchased on this activity session
                                if (billableItem == null)
                                {
                                    billableItem = purchase;
                                }
                                if (billableItem != null)
                                {
                                    // The queryInventory extra selects whether this consume ends
                                    // in the inventory requery path.
                                    billingHelper.consumeAsync(billableItem, this, 
                                            intent.getBooleanExtra("queryInventory", false));
                                }
                            }
                            else if (jObject.has("errorCode"))
                            {  
                                String errorCode = jObject.getString("errorCode");

                                String errorMessage = null;
                                
                                String token = null;
                                if (jObject.has("token")) 
                                {
                                    token = jObject.getString("token");
                                }
                                
                                int code = -1;
                                if (errorCode != null)
                                {
                                    code = Integer.parseInt(errorCode);
                                }
                                
                                switch(code)
                                {
                                case 1:
                                {
                                    errorMessage = getString(R.string.error_unknown);
                                    break;
                                }
                                case 2:
                                {
                                    errorMessage = getString(R.string.error_application_not_registered);
                                    break;
                                }
                                case 3:
                                {
                                    errorMessage = getString(R.string.error_no_products_available);
                                    break;
                                }
                                case 7: 
                                {
                                    errorMessage = getString(R.string.error_purchase_activation_failed);
                                    break;
                                }
                                case 8: 
                                {
                                    // Handle the purchase as on success, then report the error with the token
                                    Purchase purchaseInvalid = inventory.getPurchase(intent.getStringExtra("googlePlayProductId"));
                                    if (purchaseInvalid == null)
                                    {
                                        purchaseInvalid = purchase;
                                    }
                                    if (purchaseInvalid != null)
                                    {
                                        billingHelper.consumeAsync(purchaseInvalid, this, 
                                                intent.getBooleanExtra("queryInventory", false));
                                    }
                                    errorMessage = getString(R.string.error_purchase_activation_failed) + ": " + token;
                                    break;
                                }
                                default:
                                {
                                    errorMessage = getString(R.string.error_unknown);
                                }
                                }
                                
                                dismissProgress();
                                
                                // Notify for error and finish on ok
                                if (TrackerConstants.loggingEnabled)
                                {
                                    log.error("ACTION_ID_LICENSE_RESERVE_CODE_AND_ACTIVATE : FAILED. Error Code : " + String.valueOf(code));
                                }
                                
                                startActivityForResult(new AlertIntent(this, 1, errorMessage, null), requestActivationFailed);
                            }   
                        } 
                        catch (JSONException e) 
                        {
                            dismissProgress();
                        
                            // Activation data parsing failed. Notify for error.
                            startActivityForResult(new AlertIntent(this, 1, "Activating google play products failed. Data parsing failed.",
                                    null), requestActivationFailed);
                        }
                    }
                }
                else
                {
                    // Unlike the product ID branch, the progress dialog is not dismissed before
                    // this alert.
                    String errorMessage = getString(R.string.error_connection_failed);
                    
                    // Error from bad reception
                    startActivityForResult(new AlertIntent(this, 1, errorMessage, null), requestActivationFailed);
                }
                return true;
            }
                default:
                {
                }
            }    
        }
        else
        {
            return true;
        }
        return false;
    }
    
    
    /**
     * Home navigates back to the license activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
        case android.R.id.home:
        {
            // Clear top returns to an existing license screen instead of stacking a new one.
            Intent targetEditorIntent = new Intent(BuyLicenseActivity.this, LicenseActivity.class);
            targetEditorIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(targetEditorIntent);
            finish();
            return true;
        }
        default: 
        {
            return super.onOptionsItemSelected(item);
        }
        }
    }
}
