// Stand-in for Google Mobile Ads' AdRequest: the test-ad network needs no targeting, so a request is empty.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {}

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
