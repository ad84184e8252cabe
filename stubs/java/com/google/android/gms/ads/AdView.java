package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads banner view (not served here): it loads no ad, so it stays
 * out of sight and takes no room.
 */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
        setVisibility(GONE);
    }
}
