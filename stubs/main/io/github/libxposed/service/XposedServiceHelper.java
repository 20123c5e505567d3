/*
 * Stand-in for the libxposed service's XposedServiceHelper, which no registry here serves. The
 * host that plays the framework calls bind and died; a listener registered after a bind still
 * hears of the bound service.
 */
package io.github.libxposed.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedServiceHelper {
    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private static final List<OnServiceListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static XposedService bound;

    private XposedServiceHelper() {
    }

    public static synchronized void registerListener(OnServiceListener listener) {
        LISTENERS.add(listener);
        if (bound != null) {
            listener.onServiceBind(bound);
        }
    }

    public static synchronized void bind(XposedService service) {
        bound = service;
        LISTENERS.forEach(listener -> listener.onServiceBind(service));
    }

    public static synchronized void died() {
        XposedService service = bound;
        bound = null;
        if (service != null) {
            LISTENERS.forEach(listener -> listener.onServiceDied(service));
        }
    }
}
