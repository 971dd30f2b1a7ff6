/*
 * A plugin with id "vr" whose register call sets the package-visible static REGISTERED flag.
 */
package com.branovex.sdk.threesixty;

import androidx.annotation.NonNull;

import com.branovex.android.Plugin;

public class ThreesixtyPlugin extends Plugin {

    static boolean REGISTERED = false;

    @Override
    protected void register() {
        REGISTERED = true;
    }

    @NonNull
    @Override
    public String getId() {
        return "vr";
    }
}
