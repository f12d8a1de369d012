/*
 * Stand-in for SDL's engine activity, which is not part of this project. It holds only what the
 * importer calls: the running instance, remembered when it is created, returned by getContext.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class SDLActivity extends Activity {
    private static SDLActivity sSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sSingleton = this;
    }

    public static Context getContext() {
        return sSingleton;
    }
}
