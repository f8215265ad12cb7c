/*
 * Stand-in for the Xposed framework's libxposed API (io.github.libxposed:api), which no registry
 * here serves: only the members RosePods calls. XposedFramework beside it does the framework's work.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;
import java.util.List;

public interface XposedInterface {

    /** PROTECTIVE: an interceptor's own exception is logged and the call goes on as if unhooked. */
    enum ExceptionMode { PROTECTIVE }

    /** One hooked call on its way through the interceptors to the real method. */
    interface Chain {
        Object proceed() throws Throwable;

        Object getThisObject();

        List<Object> getArgs();
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setId(String id);

        HookBuilder setExceptionMode(ExceptionMode mode);

        void intercept(Hooker hooker);
    }

    /** Calls a method past the hooks and virtual dispatch. */
    interface Invoker {
        /** Runs the method's own body on [thisObject], even where a subclass overrides it. */
        Object invokeSpecial(Object thisObject, Object... args) throws Throwable;
    }

    HookBuilder hook(Method method);

    Invoker getInvoker(Method method);

    int getApiVersion();

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable throwable);
}
