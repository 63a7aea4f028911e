// Stand-in for the Google Mobile Ads listener: onAdFailedToLoad and onAdLoaded, as the app
// overrides them.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
