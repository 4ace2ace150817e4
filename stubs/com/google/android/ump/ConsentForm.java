// Stand-in for Google UMP: a consent form with no UI; show() records consent (OBTAINED)
// and reports dismissal with no error.
package com.google.android.ump;

import android.app.Activity;

public final class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    ConsentForm() {
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation.INSTANCE.recordConsent();
        if (listener != null) {
            listener.onConsentFormDismissed(null);
        }
    }
}
