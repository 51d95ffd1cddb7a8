/*
 * Stand-in for androidx.preference.PreferenceManager, which is served only as an AAR. It hands on
 * to the framework's android.preference.PreferenceManager, which keeps the same default file.
 */
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
