// Stand-in for the support library's android.support.v4.app.ActivityCompat: the permission calls,
// handed on to the platform's Context.checkSelfPermission and Activity.requestPermissions.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    // checkSelfPermission(Context, String) is inherited from ContextCompat.

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // The library checks the API level first.
        activity.requestPermissions(permissions, requestCode);
    }
}
