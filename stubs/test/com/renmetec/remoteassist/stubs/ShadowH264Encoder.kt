/*
 * Stand-in for the device's hardware H.264 encoder, for Robolectric only (the tests and the start
 * example). Robolectric's ShadowMediaCodec has no encoder behind createInputSurface; this shadow
 * gives the encoder an input surface and, while the codec runs, queues encoded output through the
 * codec as the hardware does for what is drawn on that surface: a codec config with SPS and PPS,
 * then a frame every FRAME_INTERVAL_MS, a key frame first and every KEY_FRAME_INTERVAL frames,
 * delta frames between. It encodes no picture: each frame is one NAL unit holding its number.
 */
package com.renmetec.remoteassist.stubs

import android.media.MediaCodec
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import java.nio.ByteBuffer
import kotlin.concurrent.thread

@Implements(MediaCodec::class)
class ShadowH264Encoder : ShadowMediaCodec() {

    companion object {
        private val START_CODE = byteArrayOf(0, 0, 0, 1)
        /** Baseline profile, level 3.1. */
        val SPS = START_CODE + byteArrayOf(0x67, 0x42, 0x00, 0x1f, 0x95.toByte(), 0xa8.toByte(), 0x14, 0x01, 0x6e, 0x40)
        val PPS = START_CODE + byteArrayOf(0x68, 0xce.toByte(), 0x3c, 0x80.toByte())
        const val FRAME_INTERVAL_MS = 100L
        const val KEY_FRAME_INTERVAL = 10

        /** Frame [number], an IDR slice (NAL type 5) when [key], else a non-IDR slice (type 1). */
        fun frame(number: Int, key: Boolean): ByteArray =
            START_CODE + byteArrayOf(if (key) 0x65 else 0x41) + ByteBuffer.allocate(4).putInt(number).array()
    }

    @RealObject
    private lateinit var codec: MediaCodec

    @Volatile
    private var hardware: Thread? = null

    @Implementation
    protected fun createInputSurface(): Surface = Surface()

    @Implementation
    override fun native_start() {
        super.native_start()
        hardware = thread(isDaemon = true, name = "H.264 encoder stand-in") { encode() }
    }

    @Implementation
    protected fun native_stop() {
        hardware?.interrupt()
        hardware = null
    }

    @Implementation
    protected fun native_release() = native_stop()

    private fun encode() {
        try {
            queue(SPS + PPS, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
            var number = 0
            while (true) {
                val key = number % KEY_FRAME_INTERVAL == 0
                queue(frame(number++, key), if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                Thread.sleep(FRAME_INTERVAL_MS)
            }
        } catch (e: InterruptedException) {
            // The codec was stopped or released.
        }
    }

    /** Waits for a free buffer, as the hardware waits for the app to take its output. */
    private fun queue(data: ByteArray, flags: Int) {
        val index = codec.dequeueInputBuffer(-1)
        if (index < 0) throw InterruptedException()
        codec.getInputBuffer(index)!!.put(data)
        codec.queueInputBuffer(index, 0, data.size, System.nanoTime() / 1000, flags)
    }
}
