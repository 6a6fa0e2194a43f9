// Stand-in for AndroidX Core's ActivityCompat (its registry is not reachable here): runtime
// permission checks and requests through the platform's own calls.
package androidx.core.app;

import android.app.Activity;
import android.content.Context;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
