/*
 * Stand-in for the libxposed API's XposedModuleInterface, which no registry here serves: the
 * callbacks a framework gives a module and their parameters.
 */
package io.github.libxposed.api;

import java.util.List;

public interface XposedModuleInterface {
    interface PackageReadyParam {
        boolean isFirstPackage();

        String getPackageName();

        ClassLoader getClassLoader();
    }

    interface HotReloadingParam {
        void setSavedInstanceState(Object state);
    }

    interface HotReloadedParam {
        Object getSavedInstanceState();

        List<XposedInterface.HookHandle> getOldHookHandles();
    }

    default void onPackageReady(PackageReadyParam param) {
    }

    /** Returns false to keep the old instance and cancel the reload. */
    default boolean onHotReloading(HotReloadingParam param) {
        return true;
    }

    default void onHotReloaded(HotReloadedParam param) {
    }
}
