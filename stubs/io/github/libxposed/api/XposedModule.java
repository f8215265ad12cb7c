/*
 * Stand-in for the Xposed framework's libxposed API (io.github.libxposed:api): the base class of a
 * module's entry. Logs go to android.util.Log; hooks are kept by XposedFramework.
 */
package io.github.libxposed.api;

import android.util.Log;

import java.lang.reflect.Method;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    public XposedModule() {}

    @Override
    public int getApiVersion() {
        return XposedFramework.API_VERSION;
    }

    @Override
    public HookBuilder hook(Method method) {
        return XposedFramework.builder(this, method);
    }

    @Override
    public Invoker getInvoker(Method method) {
        return XposedFramework.invoker(method);
    }

    @Override
    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable throwable) {
        Log.println(priority, tag, msg + '\n' + Log.getStackTraceString(throwable));
    }
}
