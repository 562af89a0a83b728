package com.renmetec.remoteassist

import android.app.Activity
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Looper
import com.renmetec.remoteassist.stubs.ProjectionGrant
import com.renmetec.remoteassist.stubs.ShadowH264Encoder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowH264Encoder::class])
class ScreenCaptureServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val states = LinkedBlockingQueue<CaptureState>()
    private val controller = Robolectric.buildService(ScreenCaptureService::class.java)
    private val service: ScreenCaptureService get() = controller.get()

    init {
        ScreenCaptureService.onGlobalStateChange = { states.add(it) }
    }

    @After
    fun stopCapture() {
        SignalingClientHolder.instance = null
        controller.destroy()
    }

    /** Runs the intent that the service was last sent through the service controller. */
    private fun runSentIntent() {
        controller.withIntent(shadowOf(context).nextStartedService).startCommand(0, 1)
    }

    private fun connectedClient(relay: TestRelay, id: String): SignalingClient {
        val client = SignalingClient({}, {}, {}, {}, {}, {}).apply { deviceId = id }
        client.connect(relay.url, "token")
        relay.await("register $id")
        return client
    }

    private fun startCapture(resultCode: Int, grant: ProjectionGrant) {
        ScreenCaptureService.start(context, resultCode, grant.data(), 720, 1280, 320)
        controller.create()
        runSentIntent()
    }

    @Test
    fun capturesToRelayAndStops() {
        val relay = TestRelay()
        val client = connectedClient(relay, "device-1")
        SignalingClientHolder.instance = client

        startCapture(Activity.RESULT_OK, ProjectionGrant())
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(CaptureState.CAPTURING, states.next())
        assertEquals("config device-1: sps 14 bytes, pps 8 bytes, 720x1280", relay.await("config"))
        assertEquals("frame device-1: type 1, 9 bytes, 1 of type 1", relay.await("frame"))
        assertEquals("frame device-1: type 0, 9 bytes, 1 of type 0", relay.await("frame"))

        ScreenCaptureService.stop(context)
        runSentIntent()
        assertEquals(CaptureState.IDLE, states.next())
        assertTrue(shadowOf(service).isStoppedBySelf)
        relay.relay.stop()
    }

    @Test
    fun clientAttachingLaterGetsStoredConfig() {
        startCapture(Activity.RESULT_OK, ProjectionGrant())
        assertEquals(CaptureState.CAPTURING, states.next())
        repeat(500) { if (service.storedConfig == null) Thread.sleep(10) }
        val relay = TestRelay()
        val client = connectedClient(relay, "device-2")
        service.attachToSignaling(client)
        assertEquals("config device-2: sps 14 bytes, pps 8 bytes, 720x1280", relay.await("config"))
        relay.relay.stop()
    }

    @Test
    fun deniedGrantIsLost() {
        startCapture(0, ProjectionGrant())
        assertEquals(CaptureState.CAPTURE_LOST, states.next())
    }

    @Test
    fun revokedProjectionIsLostUntilRestart() {
        val grant = ProjectionGrant()
        startCapture(Activity.RESULT_OK, grant)
        assertEquals(CaptureState.CAPTURING, states.next())
        grant.revoke()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CaptureState.CAPTURE_LOST, states.next())

        service.restart(Activity.RESULT_OK, ProjectionGrant().data(), 720, 1280, 320)
        assertEquals(CaptureState.IDLE, states.next())
        runSentIntent()
        assertEquals(CaptureState.CAPTURING, states.next())
    }

    @Test
    fun secondStartAndDestroyStopTheProjection() {
        val first = ProjectionGrant()
        startCapture(Activity.RESULT_OK, first)
        assertEquals(CaptureState.CAPTURING, states.next())
        val second = ProjectionGrant()
        ScreenCaptureService.start(context, Activity.RESULT_OK, second.data(), 720, 1280, 320)
        runSentIntent()
        assertEquals(CaptureState.CAPTURING, states.next())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(first.stopped)
        assertEquals(CaptureState.CAPTURING, service.captureState)

        controller.destroy()
        assertEquals(CaptureState.IDLE, states.next())
        assertTrue(second.stopped)
    }

    @Test
    fun engineSplitsConfigAndTellsKeyFrames() {
        val config = LinkedBlockingQueue<List<ByteArray>>()
        val frames = LinkedBlockingQueue<Pair<Byte, ByteArray>>()
        val projection = context.getSystemService(MediaProjectionManager::class.java)
            .getMediaProjection(Activity.RESULT_OK, ProjectionGrant().data())!!
        projection.registerCallback(object : MediaProjection.Callback() {}, null)
        val engine = CaptureEngine(720, 1280, 320, { type, bytes -> frames.add(type to bytes) },
            { sps, pps, _, _ -> config.add(listOf(sps, pps)) }, { states.add(it) })
        engine.start(projection)
        assertEquals(CaptureState.CAPTURING, states.next())
        val (sps, pps) = config.next()
        assertArrayEquals(ShadowH264Encoder.SPS, sps)
        assertArrayEquals(ShadowH264Encoder.PPS, pps)
        for (number in 0..ShadowH264Encoder.KEY_FRAME_INTERVAL) {
            val (type, bytes) = frames.next()
            val key = number % ShadowH264Encoder.KEY_FRAME_INTERVAL == 0
            assertEquals(if (key) CaptureEngine.FRAME_KEY else CaptureEngine.FRAME_DELTA, type)
            assertArrayEquals(ShadowH264Encoder.frame(number, key), bytes)
        }
        engine.stop()
        engine.release()
    }
}
