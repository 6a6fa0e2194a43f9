// Stand-in for AndroidX AppCompat's AppCompatActivity (its registry is not reachable here): a plain
// framework Activity, which is all that the app's screens use of it.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
