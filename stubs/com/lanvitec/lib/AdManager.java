// Stand-in for the ad library's banner and interstitial manager: it takes its settings and never
// loads or shows an ad.
package com.lanvitec.lib;

import android.content.Context;

public class AdManager {
    public static AdManager from(Context context) {
        return new AdManager();
    }

    public AdManager setBannerEnabled(boolean enabled) {
        return this;
    }

    public AdManager setInterstitialEnabled(boolean enabled) {
        return this;
    }

    public AdManager setAdUnitId(String adUnitId) {
        return this;
    }

    public void load() {
    }

    public void show() {
    }
}
