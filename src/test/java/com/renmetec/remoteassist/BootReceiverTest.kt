package com.renmetec.remoteassist

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

    @After
    fun clearClient() {
        SignalingClientHolder.instance = null
    }

    private fun saveCredentials(relayUrl: String) {
        RemoteAssistPlugin.createSecurePrefs(context).edit().putString("relay_url", relayUrl)
            .putString("device_id", "device-1").putString("jwt_token", "token").commit()
    }

    private fun fireWatchdog() {
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun boot() {
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootStartsServiceConnectsClientAndSetsWatchdog() {
        val relay = TestRelay()
        saveCredentials(relay.url)
        boot()

        val started = shadowOf(context).nextStartedService
        assertEquals(ScreenCaptureService::class.java.name, started.component!!.className)
        assertEquals(ScreenCaptureService.ACTION_START, started.action)

        val dm = ScreenCaptureService.realDisplayMetrics(context)
        assertEquals("register device-1: screen ${dm.widthPixels}x${dm.heightPixels}, mode h264",
            relay.await("register"))
        assertEquals("device-1", SignalingClientHolder.getInstance()!!.deviceId)

        val alarm = alarms.scheduledAlarms.single()
        assertEquals(15 * 60_000L, alarm.interval)
        assertEquals(WatchdogReceiver::class.java.name,
            shadowOf(alarm.operation).savedIntent.component!!.className)
        relay.relay.stop()
    }

    @Test
    fun otherActionDoesNothing() {
        saveCredentials("ws://localhost:1")
        BootReceiver().onReceive(context, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(context).nextStartedService)
        assertNull(SignalingClientHolder.getInstance())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun missingCredentialsLeaveNoClient() {
        boot()
        assertEquals(ScreenCaptureService.ACTION_START,
            shadowOf(context).nextStartedService.action)
        assertNull(SignalingClientHolder.getInstance())
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun watchdogRestoresWhatDiedAndIsCancelled() {
        val relay = TestRelay()
        saveCredentials(relay.url)
        boot()
        relay.await("register")
        val client = SignalingClientHolder.getInstance()
        val service = Robolectric.buildService(ScreenCaptureService::class.java).create()
        shadowOf(context).clearStartedServices()

        fireWatchdog()
        assertNull(shadowOf(context).nextStartedService)
        assertSame(client, SignalingClientHolder.getInstance())

        service.destroy()
        SignalingClientHolder.instance = null
        fireWatchdog()
        assertEquals(ScreenCaptureService.ACTION_START, shadowOf(context).nextStartedService.action)
        relay.await("register device-1")
        assertNotSame(client, SignalingClientHolder.getInstance())

        BootReceiver.cancelWatchdog(context)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        relay.relay.stop()
    }
}
