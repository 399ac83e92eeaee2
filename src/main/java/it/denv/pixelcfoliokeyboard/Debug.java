/*
 * Writes messages to the Android debug log under a fixed tag, but only after enable has been
 * called.
 */
package it.denv.pixelcfoliokeyboard;

import android.util.Log;

public class Debug {
    private boolean debug = false;
    private final String TAG;

    public Debug(String TAG) {
        this.TAG = TAG;
    }

    public void log(final String msg) {
        if(debug) {
            Log.d(TAG, msg);
        }
    }

    public void enable() {
        debug = true;
    }
}
