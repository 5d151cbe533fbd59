// Stand-in for Google's ads SDK (not served here, and ads are not rebuilt): a plain banner that shows
// "Ad" once a request is loaded into it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.GRAY);
        setTextColor(Color.BLACK);
    }

    public void loadAd(AdRequest adRequest) {
        setText("Ad");
    }
}
