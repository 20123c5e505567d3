/*
 * Installs three hooks into the SystemUI process and hands each of their callbacks to a
 * SystemUiRuntime, which holds all fold state. On first load it acts only for the first package
 * named com.android.systemui. On hot reload the old runtime is retired, and its snapshot array
 * passes to onHotReloaded. A new runtime is then built from that snapshot, and matching old hook
 * handles are reused. The runtime field is set only after every hook is bound and is cleared once
 * retirement succeeds.
 */
package io.github.tordeno.NotyIsFolded.hook;

import android.app.Application;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** libxposed entrypoint that keeps SystemUI integration confined to the process that must be hooked. */
public final class FoldModule extends XposedModule {
    /**
     * Serves as the log tag and is also the string argument the bindings pass to the coordinator's
     * list invalidation.
     */
    static final String TAG = "NotyIsFolded";
    private SystemUiRuntime runtime;

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        // isFirstPackage keeps a process that loads further packages from installing the hooks
        // twice.
        if (!param.isFirstPackage() || !"com.android.systemui".equals(param.getPackageName())) {
            return;
        }
        // Fresh start: there is no saved state and no old handles, so bind creates every hook new.
        install(param.getClassLoader(), null, List.of());
    }

    @Override
    public boolean onHotReloading(XposedModuleInterface.HotReloadingParam param) {
        SystemUiRuntime active = runtime;
        // Nothing to retire when no install has succeeded; reporting true lets the reload go
        // ahead.
        if (active == null) {
            return true;
        }
        try {
            // retire may block up to three seconds waiting for the main looper; runtime is cleared
            // only when it returns a snapshot.
            param.setSavedInstanceState(active.retire());
            runtime = null;
            return true;
        } catch (Exception e) {
            log(Log.ERROR, TAG, "Unable to retire SystemUI hooks", e);
            return false;
        }
    }

    @Override
    public void onHotReloaded(XposedModuleInterface.HotReloadedParam param) {
        Object[] saved = (Object[]) param.getSavedInstanceState();
        ClassLoader loader = saved == null ? hostLoader() : (ClassLoader) saved[SystemUiRuntime.SAVED_LOADER];
        // A null loader means no application could be found, so no hooks are installed.
        if (loader != null) {
            install(loader, saved, param.getOldHookHandles());
        }
    }

    /**
     * Reflectively calls ActivityThread.currentApplication; returns null when no application
     * exists yet or reflection fails.
     */
    private ClassLoader hostLoader() {
        try {
            Method currentApplication = Class.forName("android.app.ActivityThread")
                    .getDeclaredMethod("currentApplication");
            currentApplication.setAccessible(true);
            Application app = (Application) currentApplication.invoke(null);
            return app == null ? null : app.getClassLoader();
        } catch (ReflectiveOperationException e) {
            log(Log.ERROR, TAG, "Unable to obtain SystemUI classloader", e);
            return null;
        }
    }

    private void install(ClassLoader loader, Object[] savedState, List<XposedInterface.HookHandle> oldHandles) {
        // Copied because bind removes each handle it reuses, leaving only the unmatched ones in
        // this list.
        List<XposedInterface.HookHandle> reusable = new ArrayList<>(oldHandles);
        try {
            SystemUiRuntime next = new SystemUiRuntime(loader, getRemotePreferences("fold_settings"), savedState);
            bind(next.hooks.attach, "fold-attach", chain -> {
                // The original attach runs first, so the runtime records the coordinator and its
                // pipeline argument only after attaching completes.
                Object result = chain.proceed();
                next.onAttached(chain.getThisObject(), chain.getArg(0));
                return result;
            }, reusable);
            bind(next.hooks.dispatch, "fold-dispatch", chain -> {
                next.beforeDispatch();
                // The finally keeps beforeDispatch and afterDispatch paired, so dispatchDepth
                // returns to zero even when the original throws.
                try {
                    return chain.proceed();
                } finally {
                    next.afterDispatch();
                }
            }, reusable);
            bind(next.hooks.setFold, "fold-set", chain -> {
                Object entry = chain.getArg(0);
                boolean requested = (boolean) chain.getArg(1);
                // The runtime may replace the requested value. For example, if requested is true
                // and a rule yields false, the original proceeds with {entry, false}.
                boolean effective = next.nativeFoldChanged(entry, requested);
                if (effective == requested) {
                    return chain.proceed();
                }
                return chain.proceed(new Object[] {entry, effective});
            }, reusable);
            // Handles still here matched no current executable and id, so they are removed.
            for (XposedInterface.HookHandle obsolete : reusable) {
                obsolete.unhook();
            }
            runtime = next;
            // start runs only after all hooks are bound; it registers the preference listener and
            // posts the first rule load.
            next.start();
            log(Log.INFO, TAG, "SystemUI hooks ready, build 13");
        } catch (ReflectiveOperationException | RuntimeException e) {
            log(Log.ERROR, TAG, "Cannot initialize SystemUI", e);
        }
    }

    /**
     * Reuses an old handle only when both its executable and its id match: the new hooker is
     * swapped in and that handle is removed from the list. Otherwise a new hook is created with
     * that id in protective exception mode.
     */
    private void bind(Method origin, String id, XposedInterface.Hooker hooker,
            List<XposedInterface.HookHandle> oldHandles) {
        for (int i = 0; i < oldHandles.size(); i++) {
            XposedInterface.HookHandle old = oldHandles.get(i);
            if (origin.equals(old.getExecutable()) && id.equals(old.getId())) {
                old.replaceHook(hooker);
                oldHandles.remove(i);
                return;
            }
        }
        hook(origin).setId(id).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(hooker);
    }
}
