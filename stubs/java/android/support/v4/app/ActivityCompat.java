// Stand-in for the Android Support Library's android.support.v4.app.ActivityCompat (Maven Central's
// support-v4:r7 lacks the permission members): runtime permission calls on the framework Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat
{
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission)
    {
        // Needs API 23, unlike the library.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }
}
