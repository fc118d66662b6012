// Stand-in for Google Play's billing service interface (no store runs here): only what UnityActivity calls.
package com.android.vending.billing;

import android.os.IBinder;

public interface IInAppBillingService {
    abstract class Stub {
        // the store's binder is its service; none runs here, so Android hands back null
        public static IInAppBillingService asInterface(IBinder service) {
            // Unlike the AIDL stub, which wraps binders in a proxy, this gives null.
            return service instanceof IInAppBillingService ? (IInAppBillingService) service : null;
        }
    }
}
