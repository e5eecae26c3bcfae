// Stand-in for AppLovin MAX's MaxError: there is no ad service here, so no error is ever reported.
package com.applovin.mediation;

public interface MaxError {
}
