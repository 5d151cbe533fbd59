// Stand-in for Google's ads SDK (not served here, and ads are not rebuilt): it only records the app id.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static String appId;

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
