// Stand-in for the protection SDK's guard (not served by any registry): a plain start-up hook
// that lets the launcher run.
package com;

import android.app.Activity;
import android.util.Log;

public class SecurityGuard {
    public static void initGuard(Activity activity) {
        Log.i("SecurityGuard", "[SecurityGuard.initGuard] stand-in, activity=" + activity);
    }
}
