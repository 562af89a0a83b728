package com.renmetec.remoteassist

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.renmetec.remoteassist.stubs.ProjectionGrant
import com.renmetec.remoteassist.stubs.ShadowH264Encoder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The start: runs the app in its host, Robolectric, against a relay, and does the host's part and
 * no more. It saves the credentials as the app's earlier setup would, sends BOOT_COMPLETED, runs
 * the service intent that the boot sent, hands ScreenCaptureService.start a granted screen capture,
 * and keeps running for -Dseconds so that the relay can start and end a session and see frames.
 * Not part of the test run: the README's command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowH264Encoder::class])
class DeviceExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val mainLooper = shadowOf(Looper.getMainLooper())
        ShadowLog.stream = System.out
        ScreenCaptureService.onGlobalStateChange = { println("capture state: $it") }
        RemoteAssistPlugin.createSecurePrefs(context).edit()
            .putString("relay_url", System.getProperty("relay.url", "ws://localhost:8765"))
            .putString("device_id", System.getProperty("device.id", "device-1"))
            .putString("jwt_token", System.getProperty("jwt.token", "token")).commit()

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        mainLooper.idle()
        val service = Robolectric.buildService(ScreenCaptureService::class.java, shadowOf(context).nextStartedService)
            .create().startCommand(0, 1)

        val dm = ScreenCaptureService.realDisplayMetrics(context)
        ScreenCaptureService.start(context, Activity.RESULT_OK, ProjectionGrant().data(),
            dm.widthPixels, dm.heightPixels, dm.densityDpi)
        service.withIntent(shadowOf(context).nextStartedService).startCommand(0, 2)

        val end = System.currentTimeMillis() + 1000L * System.getProperty("seconds", "30").toInt()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            mainLooper.idle()
        }
        ScreenCaptureService.stop(context)
        service.withIntent(shadowOf(context).nextStartedService).startCommand(0, 3)
    }
}
