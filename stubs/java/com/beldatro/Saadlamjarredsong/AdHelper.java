// Stand-in for the ad service the screens call: this build shows no ads, so the banner container
// stays hidden.
package com.beldatro.Saadlamjarredsong;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper
{
    public static void loadAd(Activity activity, LinearLayout container)
    {
        if ( container != null )
            container.setVisibility(View.GONE);
    }

    public static void onActivityRestart()
    {
        // No banner is loaded, so there is nothing to refresh.
    }
}
