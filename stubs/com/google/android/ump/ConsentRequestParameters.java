// Stand-in for Google UMP: consent request parameters (only the under-age flag).
package com.google.android.ump;

public final class ConsentRequestParameters {
    /**
     * Stored, but nothing here reads it.
     */
    private final boolean underAge;

    private ConsentRequestParameters(boolean underAge) {
        this.underAge = underAge;
    }

    public static final class Builder {
        private boolean underAge;

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            this.underAge = underAge;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(underAge);
        }
    }
}
