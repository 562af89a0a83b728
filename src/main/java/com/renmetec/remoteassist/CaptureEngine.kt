/*
 * Encodes the screen as H.264. A VirtualDisplay from the MediaProjection mirrors the screen onto the
 * input surface of a MediaCodec encoder, and a reader thread takes each encoded output off the
 * codec: the codec config goes to onConfig split into SPS and PPS, every other output to onFrame
 * with its frame type. State changes go to onCaptureStateChange: CAPTURING once running,
 * CAPTURE_LOST when the encoder or the display fails.
 */
package com.renmetec.remoteassist

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.util.Log

class CaptureEngine(
    private val width: Int,
    private val height: Int,
    private val dpi: Int,
    private val onFrame: (Byte, ByteArray) -> Unit,
    private val onConfig: (ByteArray, ByteArray, Int, Int) -> Unit,
    private val onCaptureStateChange: (CaptureState) -> Unit,
) {

    companion object {
        private const val TAG = "RemoteAssist.Engine"
        /** Frame types handed to onFrame. */
        const val FRAME_KEY: Byte = 1
        const val FRAME_DELTA: Byte = 0
        private const val BIT_RATE = 4_000_000
        private const val FRAME_RATE = 30
        private const val I_FRAME_INTERVAL_S = 1
        /** How long the reader waits for an output before it looks at [running] again. */
        private const val DEQUEUE_TIMEOUT_US = 100_000L
    }

    private var codec: MediaCodec? = null
    private var display: VirtualDisplay? = null

    /** True from a successful start until stop or a failure; the reader runs while it holds. */
    @Volatile
    private var running = false

    fun start(projection: MediaProjection) {
        try {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
                setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_S)
            }
            val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            codec = encoder
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            val surface = encoder.createInputSurface()
            encoder.start()
            display = projection.createVirtualDisplay(
                "RemoteAssist", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface,
                object : VirtualDisplay.Callback() {
                    override fun onStopped() {
                        if (running) fail("virtual display stopped", null)
                    }
                }, null
            ) ?: throw IllegalStateException("virtual display was not created")
            running = true
            onCaptureStateChange(CaptureState.CAPTURING)
            Thread({ readOutput(encoder) }, "RemoteAssist.Encoder").start()
        } catch (e: Exception) {
            fail("capture start failed", e)
        }
    }

    /** Ends the reading, releases the virtual display and stops the encoder. */
    fun stop() {
        running = false
        display?.release()
        display = null
        try {
            codec?.stop()
        } catch (e: IllegalStateException) {
            // The encoder was never started, or is already stopped.
        }
    }

    /** Frees the encoder. */
    fun release() {
        codec?.release()
        codec = null
    }

    private fun fail(reason: String, e: Exception?) {
        Log.e(TAG, reason, e)
        stop()
        onCaptureStateChange(CaptureState.CAPTURE_LOST)
    }

    private fun readOutput(encoder: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        try {
            while (running) {
                // Blocks for up to DEQUEUE_TIMEOUT_US; a negative index is a time-out or a change
                // of format or buffers, with no output to hand on.
                val index = encoder.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US)
                if (index < 0) continue
                val buffer = encoder.getOutputBuffer(index)!!
                val bytes = ByteArray(info.size)
                buffer.position(info.offset)
                buffer.get(bytes)
                encoder.releaseOutputBuffer(index, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    val ppsStart = secondStartCode(bytes)
                    onConfig(bytes.copyOfRange(0, ppsStart), bytes.copyOfRange(ppsStart, bytes.size), width, height)
                } else {
                    val key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                    onFrame(if (key) FRAME_KEY else FRAME_DELTA, bytes)
                }
            }
        } catch (e: Exception) {
            // Once stopped, the codec throws at the reader on purpose.
            if (running) fail("encoder failed", e)
        }
    }

    /**
     * A codec config holds the SPS then the PPS, each behind a start code (00 00 01, or
     * 00 00 00 01): returns where the PPS's start code begins.
     */
    private fun secondStartCode(config: ByteArray): Int {
        var i = 3
        while (i + 2 < config.size &&
            !(config[i] == 0.toByte() && config[i + 1] == 0.toByte() && config[i + 2] == 1.toByte())
        ) i++
        return if (config[i - 1] == 0.toByte()) i - 1 else i
    }
}
