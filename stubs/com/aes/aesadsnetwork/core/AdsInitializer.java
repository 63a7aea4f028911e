// Stand-in for the ads network's start-up call: there is no ads network to set up.
package com.aes.aesadsnetwork.core;

import android.content.Context;

public class AdsInitializer {
    public static void init(Context context) {
    }
}
