// Stand-in for AppLovin MAX's MaxError (the SDK is not served here): why a load or a show failed.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
