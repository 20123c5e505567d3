/*
 * Stand-in for the libxposed API's XposedModule, which no registry here serves. It also does the
 * framework's part of a hook inside one process: a stand-in of a hooked class runs its method
 * body through call, which passes it along the hookers registered for that method.
 */
package io.github.libxposed.api;

import android.app.ActivityThread;
import android.content.SharedPreferences;
import android.util.Log;

import io.github.libxposed.service.XposedService;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    /** Every hook in force in this process, in the order it was made. */
    static final List<Hook> HOOKS = new CopyOnWriteArrayList<>();

    /** The body of a hooked method, run with the arguments that reach it. */
    @FunctionalInterface
    public interface Original {
        Object run(Object[] args) throws Throwable;
    }

    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public void log(int priority, String tag, String message, Throwable throwable) {
        Log.println(priority, tag, message + '\n' + Log.getStackTraceString(throwable));
    }

    public HookBuilder hook(Method origin) {
        return new Hook(this, origin);
    }

    /** The store that the app side reaches through XposedService under the same name. */
    public SharedPreferences getRemotePreferences(String group) {
        return new XposedService(ActivityThread.currentApplication()).getRemotePreferences(group);
    }

    /** Runs the hooked method owner.name on thisObject: hookers first, the body last. */
    public static Object call(Class<?> owner, String name, Object thisObject, Object[] args, Original body) {
        List<Hook> hooks = HOOKS.stream().filter(hook -> hook.origin.getDeclaringClass() == owner
                && hook.origin.getName().equals(name)).toList();
        try {
            return new Invocation(hooks, 0, thisObject, body).proceed(args);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private static final class Invocation implements Chain {
        private final List<Hook> hooks;
        private final int index;
        private final Object thisObject;
        private final Original body;
        private Object[] args;
        private boolean proceeded;
        private Object result;

        Invocation(List<Hook> hooks, int index, Object thisObject, Original body) {
            this.hooks = hooks;
            this.index = index;
            this.thisObject = thisObject;
            this.body = body;
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] args) throws Throwable {
            if (this.args == null) {
                this.args = args;
                if (index < hooks.size()) {
                    return hooks.get(index).run(this);
                }
            }
            proceeded = true;
            result = index < hooks.size() ? new Invocation(hooks, index + 1, thisObject, body).proceed(args)
                    : body.run(args);
            return result;
        }
    }

    static final class Hook implements HookBuilder, HookHandle {
        private final XposedModule module;
        final Method origin;
        private String id;
        private ExceptionMode mode = ExceptionMode.DEFAULT;
        private volatile Hooker hooker;

        Hook(XposedModule module, Method origin) {
            this.module = module;
            this.origin = origin;
        }

        @Override
        public HookBuilder setId(String id) {
            this.id = id;
            return this;
        }

        @Override
        public HookBuilder setExceptionMode(ExceptionMode mode) {
            this.mode = mode;
            return this;
        }

        @Override
        public HookHandle intercept(Hooker hooker) {
            this.hooker = hooker;
            HOOKS.add(this);
            return this;
        }

        /** In protective mode a hooker that throws is logged, and the original still runs once. */
        Object run(Invocation chain) throws Throwable {
            try {
                return hooker.intercept(chain);
            } catch (Throwable error) {
                if (mode != ExceptionMode.PROTECTIVE) {
                    throw error;
                }
                module.log(Log.ERROR, "XposedModule", "Hooker of " + origin + " threw", error);
                return chain.proceeded ? chain.result : chain.proceed(chain.args);
            }
        }

        @Override
        public Method getExecutable() {
            return origin;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void replaceHook(Hooker hooker) {
            this.hooker = hooker;
        }

        @Override
        public void unhook() {
            HOOKS.remove(this);
        }
    }
}
