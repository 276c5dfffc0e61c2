// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (not served): the callback an
// AdView calls once an ad has loaded.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
