// Stand-in for the Android Support Library's android.support.v4.content.ContextCompat (not in
// support-v4:r7): permission check and foreground-service start on the framework Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat
{
    public static int checkSelfPermission(Context context, String permission)
    {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent)
    {
        // API 26 only, unlike the library.
        context.startForegroundService(intent);
    }
}
