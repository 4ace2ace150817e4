// Stand-in for Google UMP: one consent state per process, no network. An update makes a
// status that is not OBTAINED become REQUIRED with a form available.
package com.google.android.ump;

import android.app.Activity;

public final class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    static final ConsentInformation INSTANCE = new ConsentInformation();

    private int status = ConsentStatus.UNKNOWN;
    private boolean formAvailable;

    private ConsentInformation() {
    }

    /**
     * Success is reported at once and failure never; real UMP asks a server and answers later,
     * possibly with failure.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        synchronized (this) {
            if (status != ConsentStatus.OBTAINED) {
                status = ConsentStatus.REQUIRED;
                formAvailable = true;
            }
        }
        success.onConsentInfoUpdateSuccess();
    }

    public synchronized int getConsentStatus() {
        return status;
    }

    public synchronized boolean isConsentFormAvailable() {
        return formAvailable;
    }

    synchronized void recordConsent() {
        status = ConsentStatus.OBTAINED;
    }
}
