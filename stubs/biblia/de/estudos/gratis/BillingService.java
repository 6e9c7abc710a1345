/*
 * Stand-in for the app store's billing service, which is not rebuilt here: no purchase goes
 * through, every request answers that the subscription was not bought.
 */
package biblia.de.estudos.gratis;

import android.app.Activity;

public final class BillingService {

    private BillingService() {
    }

    /** Asks for the subscription; true when it was bought. */
    public static boolean purchase(Activity activity) {
        return false;
    }
}
