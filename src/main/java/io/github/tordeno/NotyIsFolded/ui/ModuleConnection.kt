/*
 * Keeps one process-wide XposedService handle and a single observer callback. The listener is
 * registered when the object is first accessed. Bind and death notices are posted to the main
 * looper, so the stored handle changes and observer calls happen there. A newer observe call
 * replaces the previous observer.
 */
package io.github.tordeno.NotyIsFolded.ui

import android.os.Handler
import android.os.Looper
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper

/**
 * 保持 libxposed service 句柄在 Activity 重建后仍可用。
 *
 * helper 只在该对象初始化时注册一次，页面生命周期与 service 生命周期因此解耦。
 * 连接变化在主线程上分发给当前观察者。
 */
internal object ModuleConnection : XposedServiceHelper.OnServiceListener {
    private val main = Handler(Looper.getMainLooper())
    private var service: XposedService? = null
    private var observer: ((XposedService?) -> Unit)? = null

    init {
        XposedServiceHelper.registerListener(this)
    }

    /** 立即把当前句柄交给新页面，随后持续接收连接变化。 */
    fun observe(observer: (XposedService?) -> Unit) {
        this.observer = observer
        // Delivers the current handle, possibly null, synchronously on the caller's thread.
        observer(service)
    }

    /** 只在当前页面仍持有回调时移除，避免清除较新页面的回调。 */
    fun remove(observer: (XposedService?) -> Unit) {
        if (this.observer === observer) this.observer = null
    }

    override fun onServiceBind(service: XposedService) {
        main.post {
            this.service = service
            observer?.invoke(service)
        }
    }

    override fun onServiceDied(service: XposedService) {
        main.post {
            // Identity check so a late death notice for an older service does not clear a newer
            // bound one.
            if (this.service === service) {
                this.service = null
                observer?.invoke(null)
            }
        }
    }
}
