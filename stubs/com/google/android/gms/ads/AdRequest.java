// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (not served): an empty request
// made through its Builder.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
