package it.synotix.fenophoto;

import android.support.v7.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import it.synotix.fenophoto.io.SessionMan;

/**
 * Base of the screens that can sell premium: it owns the billing processor and stores premium
 * once billing reports the product purchased.
 */
public class BaseBillingActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    protected BillingProcessor bp;

    /**
     * Connects to the store. No licence key is given, so purchases are not verified against one.
     */
    protected void initBilling() {
        bp = new BillingProcessor(this, null, this);
    }

    /**
     * Stores premium only when billing reports the premium product purchased.
     */
    public void updateToPremium() {
        if (bp.isPurchased(Constant.PRODUCT_ID)) {
            new SessionMan(this).storeHavePremium(true);
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        updateToPremium();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        updateToPremium();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onBillingInitialized() {
    }
}
