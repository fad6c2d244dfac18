// Stand-in for the Google User Messaging Platform (UMP) consent SDK's entry point: reports that no consent form is required.
package com.google.android.ump;

import android.content.Context;

public final class UserMessagingPlatform {
    private static final ConsentInformation NOT_REQUIRED = new ConsentInformation() {
        @Override
        public void reset() {
            // Nothing is stored, so there is nothing to clear.
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }
    };

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return NOT_REQUIRED;
    }
}
