/*
 * Stand-in for the libxposed service's XposedService, which no registry here serves: the app's
 * handle on the framework. Its remote preferences are one store per name, shared with the
 * module's XposedModule.getRemotePreferences in this process.
 */
package io.github.libxposed.service;

import android.content.Context;
import android.content.SharedPreferences;

public class XposedService {
    private final Context context;

    public XposedService(Context context) {
        this.context = context;
    }

    public SharedPreferences getRemotePreferences(String group) {
        return context.getSharedPreferences("xposed_remote_" + group, Context.MODE_PRIVATE);
    }
}
