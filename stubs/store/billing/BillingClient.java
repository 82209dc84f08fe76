package store.billing;

import android.app.Activity;

/**
 * Stand-in for the app store's billing service, which no registry here serves. It answers unpaid:
 * the connection succeeds, no item is owned and every purchase ends unpaid.
 */
public class BillingClient {

    /**
     * Every answer of the store: connected, owned or paid.
     */
    public interface Listener {
        void onResult(boolean ok);
    }

    public void connect(Listener listener) {
        listener.onResult(true);
    }

    public void isOwned(String item, Listener listener) {
        listener.onResult(false);
    }

    public void purchase(Activity activity, String item, Listener listener) {
        listener.onResult(false);
    }
}
