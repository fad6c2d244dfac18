// Stand-in for the Google User Messaging Platform (UMP) consent SDK's ConsentInformation: no consent form is ever required.
package com.google.android.ump;

public interface ConsentInformation {
    void reset();

    PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();

    enum PrivacyOptionsRequirementStatus {
        NOT_REQUIRED,
        REQUIRED
    }
}
