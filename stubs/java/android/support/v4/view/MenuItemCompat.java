// Stand-in for the Android Support Library's android.support.v4.view.MenuItemCompat (support-v4:r7
// lacks setActionView(MenuItem, int)): action views on the framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat
{
    public static MenuItem setActionView(MenuItem item, int resId)
    {
        return item.setActionView(resId);
    }

    public static MenuItem setActionView(MenuItem item, View view)
    {
        return item.setActionView(view);
    }
}
