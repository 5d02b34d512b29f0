/*
 * Stand-in for the IAB Open Measurement SDK (OMSDK, com.iab.omid.library.*), which is not served
 * on Maven Central. Only the classes and members the SDK calls are here. Sessions accept the calls
 * and record them (AdSession#events) instead of measuring.
 */
package com.iab.omid.library.zmaticoo.adsession;

import java.net.URL;

public final class VerificationScriptResource {
    public final String vendorKey;
    public final URL resourceUrl;
    public final String verificationParameters;

    private VerificationScriptResource(String vendorKey, URL resourceUrl, String verificationParameters) {
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.verificationParameters = verificationParameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(
            String vendorKey, URL resourceUrl, String verificationParameters) {
        if (vendorKey == null || vendorKey.isEmpty() || resourceUrl == null
                || verificationParameters == null || verificationParameters.isEmpty()) {
            throw new IllegalArgumentException("vendorKey, resourceUrl and parameters are required");
        }
        return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(URL resourceUrl) {
        if (resourceUrl == null) {
            throw new IllegalArgumentException("resourceUrl is required");
        }
        return new VerificationScriptResource(null, resourceUrl, null);
    }
}
