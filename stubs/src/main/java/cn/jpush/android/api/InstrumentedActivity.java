/* Stand-in for the JPush push-service SDK (cn.jpush.android.api), not served by the registry: the SDK's
   base activity (it only reported activity statistics to the push service), here a plain Activity. */
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
