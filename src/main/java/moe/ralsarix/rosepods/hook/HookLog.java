/*
 * Static wrappers write each message to logcat under one fixed tag at debug, info, warn or error
 * level, with an optional throwable for warn and error.
 */
package moe.ralsarix.rosepods.hook;

import android.util.Log;

/**
 * 统一日志入口。所有 hook 模块通过这里写 logcat，
 * 便于能直接用 logcat | grep RosePods。
 */
public final class HookLog {
    private static final String TAG = "RosePods";

    /**
     * Private constructor keeps the class static-only.
     */
    private HookLog() {}

    public static void d(String msg) { Log.d(TAG, msg); }
    public static void i(String msg) { Log.i(TAG, msg); }
    public static void w(String msg) { Log.w(TAG, msg); }
    public static void w(String msg, Throwable t) { Log.w(TAG, msg, t); }
    public static void e(String msg) { Log.e(TAG, msg); }
    public static void e(String msg, Throwable t) { Log.e(TAG, msg, t); }
}
