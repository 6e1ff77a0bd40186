// Plain stand-in for Google's User Messaging Platform (UMP) consent SDK: only what the plugin calls.
package com.google.android.ump;

/** Options of one consent info request; the stand-in only keeps them. */
public final class ConsentRequestParameters {
    /**
     * Never read back: the UMP class offers isTagForUnderAgeOfConsent(), and this stub has no
     * getter.
     */
    private final boolean tagForUnderAgeOfConsent;

    private ConsentRequestParameters(boolean tagForUnderAgeOfConsent) {
        this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
    }

    public static final class Builder {
        private boolean tagForUnderAgeOfConsent;

        public Builder setTagForUnderAgeOfConsent(boolean tag) {
            tagForUnderAgeOfConsent = tag;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(tagForUnderAgeOfConsent);
        }
    }
}
