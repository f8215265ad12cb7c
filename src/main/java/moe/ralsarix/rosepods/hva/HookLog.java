/*
 * Writes each message to logcat under one tag and, once attach has stored a module, also forwards
 * it to that module's log method, swallowing any throwable from forwarding.
 */
package moe.ralsarix.rosepods.hva;

import android.util.Log;

import io.github.libxposed.api.XposedModule;

/**
 * Hook-module logging.
 *
 * <p>Always writes directly to android.util.Log, and additionally forwards to
 * {@link XposedModule#log} on a best-effort basis once a module is attached.
 */
final class HookLog {

    private static final String TAG = "HyperVolumeANC";
    /**
     * Volatile so a module set by attach is visible to writers on other threads; null until then.
     */
    private static volatile XposedModule module;

    private HookLog() {}

    static void attach(XposedModule m) {
        module = m;
    }

    static void d(String msg) { write(Log.DEBUG, msg, null); }

    static void i(String msg) { write(Log.INFO, msg, null); }

    static void i(String msg, Throwable t) { write(Log.INFO, msg, t); }

    static void w(String msg) { write(Log.WARN, msg, null); }

    static void w(String msg, Throwable t) { write(Log.WARN, msg, t); }

    static void e(String msg) { write(Log.ERROR, msg, null); }

    static void e(String msg, Throwable t) { write(Log.ERROR, msg, t); }

    private static void write(int priority, String msg, Throwable t) {
        if (t == null) {
            Log.println(priority, TAG, msg);
        } else {
            // Log.println takes no throwable, so the stack trace is appended to the message.
            Log.println(priority, TAG, msg + '\n' + Log.getStackTraceString(t));
        }
        // Read once into a local so a concurrent attach cannot change it between the null check
        // and the call.
        XposedModule m = module;
        if (m == null) return;
        try {
            if (t == null) {
                m.log(priority, TAG, msg);
            } else {
                m.log(priority, TAG, msg, t);
            }
        } catch (Throwable ignored) {
        }
    }
}
