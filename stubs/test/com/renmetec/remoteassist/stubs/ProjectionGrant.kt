/*
 * Stand-in for the system's part of a granted screen-capture dialog, for Robolectric only (the
 * tests and the start example). On a device the system keeps the projection and hands the app an
 * Intent whose extras hold its binder; here that binder is a local IMediaProjection that lets the
 * app project video. revoke() stops it as the system does when the user ends the capture, and the
 * app's own stop() does the same and sets [stopped].
 */
package com.renmetec.remoteassist.stubs

import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import java.lang.reflect.Proxy

class ProjectionGrant {
    private val binder = Binder()
    private var callback: IMediaProjectionCallback? = null
    var stopped = false
        private set

    init {
        val projection = Proxy.newProxyInstance(
            IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)
        ) { proxy, method, args ->
            when (method.name) {
                "asBinder" -> binder
                "start" -> { callback = args[0] as IMediaProjectionCallback; null }
                "stop" -> { stopped = true; revoke(); null }
                "canProjectVideo", "isValid" -> true
                "applyVirtualDisplayFlags" -> args[0]
                "equals" -> proxy === args[0]
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "ProjectionGrant"
                else -> when (method.returnType) {
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    else -> null
                }
            }
        } as IMediaProjection
        binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR)
    }

    /** The data Intent of the granted dialog, to hand to ScreenCaptureService.start. */
    fun data(): Intent = Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder)

    /** Ends the projection from the system's side. */
    fun revoke() {
        callback?.onStop()
    }
}
