/*
 * Stand-in for the libxposed API's XposedInterface, which no registry here serves: the hook types
 * that a module uses. XposedModule in this folder carries them out inside one process.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;

public interface XposedInterface {
    enum ExceptionMode { DEFAULT, PROTECTIVE, PASSTHROUGH }

    /** Runs in place of a hooked method; chain.proceed runs the next hooker or the original. */
    @FunctionalInterface
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        Object getThisObject();

        Object getArg(int index);

        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setId(String id);

        HookBuilder setExceptionMode(ExceptionMode mode);

        HookHandle intercept(Hooker hooker);
    }

    interface HookHandle {
        Method getExecutable();

        String getId();

        void replaceHook(Hooker hooker);

        void unhook();
    }
}
