/*
 * Stand-in for the part of an Xposed framework that loads a module, which no registry here serves:
 * it creates the class that META-INF/xposed/java_init.list names, hands it a process's packages,
 * and runs the hot-reload sequence.
 */
package io.github.libxposed.api;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class XposedFramework {
    private XposedFramework() {
    }

    /** Starts a fresh process: no earlier hook stays, and only the first package is marked first. */
    public static XposedModule load(ClassLoader loader, String... packages) throws Exception {
        XposedModule.HOOKS.clear();
        XposedModule module = newModule(loader);
        for (int i = 0; i < packages.length; i++) {
            boolean first = i == 0;
            String name = packages[i];
            module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
                public boolean isFirstPackage() {
                    return first;
                }

                public String getPackageName() {
                    return name;
                }

                public ClassLoader getClassLoader() {
                    return loader;
                }
            });
        }
        return module;
    }

    /** Returns the new instance, or the old one when it refused to retire. */
    public static XposedModule hotReload(XposedModule old) throws Exception {
        Object[] saved = new Object[1];
        if (!old.onHotReloading(state -> saved[0] = state)) {
            return old;
        }
        List<XposedInterface.HookHandle> handles = List.copyOf(XposedModule.HOOKS);
        XposedModule next = newModule(old.getClass().getClassLoader());
        next.onHotReloaded(new XposedModuleInterface.HotReloadedParam() {
            public Object getSavedInstanceState() {
                return saved[0];
            }

            public List<XposedInterface.HookHandle> getOldHookHandles() {
                return handles;
            }
        });
        return next;
    }

    private static XposedModule newModule(ClassLoader loader) throws Exception {
        try (BufferedReader list = new BufferedReader(new InputStreamReader(
                loader.getResourceAsStream("META-INF/xposed/java_init.list"), StandardCharsets.UTF_8))) {
            return (XposedModule) loader.loadClass(list.readLine().trim()).getDeclaredConstructor().newInstance();
        }
    }
}
