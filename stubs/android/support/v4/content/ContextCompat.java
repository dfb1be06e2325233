// Stand-in for the Android Support Library's android.support.v4.content.ContextCompat, which no
// registry serves: only the member that this project calls, handing on to android.content.Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }
}
