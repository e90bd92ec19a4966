// Stand-in for AndroidX's FragmentActivity, which is not served here: play-services-basement asks
// whether an activity is one (Task listeners scoped to an activity); CoronaActivity is not.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
