/*
 * Checks that getAllPlayerPrefs turns Unity's PlayerPrefs file into one JSON object holding only
 * the int, float and string entries it keeps.
 */
package com.obtefen.customUtils;

import android.content.Context;

import com.google.gson.JsonParser;
import com.obtefen.main.CustomMainUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CustomUtilsTest {
    @Test
    public void playerPrefsComeBackAsJsonWithoutSkippedKeysAndWrongTypes() {
        CustomMainUnityActivity activity = Robolectric.buildActivity(CustomMainUnityActivity.class).setup().get();
        // the file Unity writes its PlayerPrefs to
        activity.getSharedPreferences("com.obtefen.main.v2.playerprefs", Context.MODE_PRIVATE).edit()
                .putInt("score", 10).putFloat("ratio", 1.5f).putString("name", "ann")
                .putString("CRCD_save", "1").putString("LOC_CRC_en", "2")
                .putLong("big", 5L).putBoolean("flag", true).putStringSet("set", Collections.singleton("x"))
                .commit();

        // The result is a JSON string built from the preferences file written just above.
        String json = ((CustomUtils) activity.getCustomUtils()).getAllPlayerPrefs();

        // CRCD_save and LOC_CRC_en are strings yet must be skipped. The long, boolean and
        // string-set entries must be dropped. The JSON trees are compared, so key order and number
        // formatting do not matter.
        assertEquals(JsonParser.parseString("{\"score\":10,\"ratio\":1.5,\"name\":\"ann\"}"), JsonParser.parseString(json));
    }
}
