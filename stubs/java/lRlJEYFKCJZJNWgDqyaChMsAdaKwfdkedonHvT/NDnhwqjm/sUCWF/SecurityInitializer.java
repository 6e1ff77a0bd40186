// Stand-in for the protection SDK's initializer (not served by any registry): a plain start-up
// hook that lets the launcher run.
package lRlJEYFKCJZJNWgDqyaChMsAdaKwfdkedonHvT.NDnhwqjm.sUCWF;

import android.content.Context;
import android.util.Log;

public class SecurityInitializer {
    public static void initialize(Context context) {
        Log.i("SecurityInitializer", "[SecurityInitializer.initialize] stand-in, context=" + context);
    }
}
