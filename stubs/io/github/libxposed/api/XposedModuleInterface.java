/*
 * Stand-in for the Xposed framework's libxposed API (io.github.libxposed:api): the module's
 * lifecycle callbacks and their parameters, only the members RosePods calls.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {

    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageLoadedParam {
        String getPackageName();

        ClassLoader getDefaultClassLoader();
    }

    interface PackageReadyParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {}

    default void onPackageLoaded(PackageLoadedParam param) {}

    default void onPackageReady(PackageReadyParam param) {}
}
