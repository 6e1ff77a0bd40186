/*
 * Callback contract for passing activity results and permission results, matched by the request
 * code of each.
 */
package com.obtefen.activityeventsbridge;

import android.content.Intent;

public interface IActivityRequestEventsListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
