/*
 * Runs screen capture inside a foreground service. An ACTION_START intent carries the projection
 * permission result plus size and density, and handleStart promotes the service to foreground,
 * turns that result into a MediaProjection and hands it to a new CaptureEngine. Encoded frames and
 * SPS/PPS config flow from the engine through swappable callbacks to whichever SignalingClient was
 * attached last, and the latest config is cached so a later client can decode at once. Every state
 * change goes through updateCaptureState into captureState and the static onGlobalStateChange
 * listener. ACTION_STOP and restart tear down the engine and the projection before anything new
 * starts, a second ACTION_START stops the previous projection, and onDestroy tears down as well.
 */
package com.renmetec.remoteassist

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

/**
 * Foreground service that owns the full capture pipeline:
 *   MediaProjection token → MediaProjection → CaptureEngine → [SignalingClient]
 *
 * Started through START/STOP intents; binding is not supported.
 *
 * Catches [SecurityException], [IllegalStateException] and foreground-service
 * failures, and can be restarted with a fresh token via [restart].
 */
class ScreenCaptureService : Service() {

    private val TAG = "RemoteAssist.Capture"

    companion object {
        /**
         * Every startForeground call uses this one id, so a retry in handleStart replaces the same
         * notification instead of posting a second one.
         */
        const val NOTIFICATION_ID = 1001
        /**
         * On Android O and later this must match the channel created in createNotificationChannel,
         * because buildNotification names it and startForeground needs the channel to exist.
         */
        const val CHANNEL_ID = "remote_assist_channel"
        const val ACTION_START = "com.renmetec.remoteassist.START"
        const val ACTION_STOP = "com.renmetec.remoteassist.STOP"
        /**
         * start, restart and handleStart must all use these keys. A missing result code reads as 0
         * and ends in CAPTURE_LOST, and a missing size falls back to the real display metrics.
         */
        const val EXTRA_RESULT_CODE = "result_code"
        const val EXTRA_DATA = "data"
        const val EXTRA_WIDTH = "width"
        const val EXTRA_HEIGHT = "height"
        const val EXTRA_DPI = "dpi"

        /**
         * Reference to the running service instance while alive.
         */
        @Volatile
        var currentService: ScreenCaptureService? = null

        /**
         * Global callback that fires on every state transition, regardless of
         * service instance.
         */
        var onGlobalStateChange: ((CaptureState) -> Unit)? = null

        /**
         * Returns the real (full physical) display metrics of the default display.
         */
        fun realDisplayMetrics(context: Context): DisplayMetrics {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            @Suppress("DEPRECATION")
            val d = wm.defaultDisplay
            val dm = DisplayMetrics()
            // getRealMetrics fills dm in place, so the freshly created object is what gets
            // returned.
            d.getRealMetrics(dm)
            return dm
        }

        /**
         * Convenience: starts the service as a Foreground Service with the
         * given [MediaProjection] token parameters.
         */
        fun start(context: Context, resultCode: Int, data: Intent, width: Int, height: Int, dpi: Int) {
            val intent = Intent(context, ScreenCaptureService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_RESULT_CODE, resultCode)
                putExtra(EXTRA_DATA, data)
                putExtra(EXTRA_WIDTH, width)
                putExtra(EXTRA_HEIGHT, height)
                putExtra(EXTRA_DPI, dpi)
            }
            // On O and later, startForegroundService obliges the service to call startForeground
            // soon after, which handleStart does through tryStartForeground before touching the
            // token.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Sends a STOP action without having the service bound.
         */
        fun stop(context: Context) {
            val intent = Intent(context, ScreenCaptureService::class.java).apply {
                action = ACTION_STOP
            }
            // The STOP intent reaches onStartCommand and then handleStop. If no instance is
            // running, one is created first, running onCreate before it stops.
            context.startService(intent)
        }
    }

    /**
     * Service-layer H.264 SPS/PPS cache entry, kept across capture engine instances.
     */
    data class ConfigData(
        val sps: ByteArray,
        val pps: ByteArray,
        val width: Int,
        val height: Int
    )

    private var projectionManager: MediaProjectionManager? = null
    /**
     * This is kept so tearDownCapture and a later handleStart can stop it, because
     * startCaptureEngine receives the projection as an argument and does not store it.
     */
    private var mediaProjection: MediaProjection? = null
    /**
     * Only startCaptureEngine assigns this, and it always stops and releases the previous engine
     * first, so at most one engine exists at a time.
     */
    private var captureEngine: CaptureEngine? = null

    /**
     * Capture parameters from the most recent [handleStart] call.
     */
    private var savedWidth = 0
    /**
     * startCaptureEngine reads these three values when it builds the engine, and handleStart sets
     * them before any of its early returns.
     */
    private var savedHeight = 0
    private var savedDpi = 0

    /**
     * Last encoded H.264 config (SPS/PPS). Cached here so that it outlives
     * the [CaptureEngine] instance and can be replayed to any new
     * [SignalingClient] in [attachToSignaling].
     */
    var storedConfig: ConfigData? = null
        /**
         * Only the engine's onConfig lambda writes this. tearDownCapture does not clear it, so
         * after a restart the previous config stays until the new engine reports its own.
         */
        private set

    /**
     * Frame callback. Writable so it can be rewired to a new
     * [SignalingClient] via [attachToSignaling] without restarting
     * the [CaptureEngine].
     */
    private var onFrameCallback: (Byte, ByteArray) -> Unit = { _, _ -> }

    /**
     * Config callback. Writable so it can be rewired to a new
     * [SignalingClient] via [attachToSignaling] without restarting
     * the [CaptureEngine].
     */
    private var onConfigCallback: (ByteArray, ByteArray, Int, Int) -> Unit = { _, _, _, _ -> }

    /**
     * Rewires the capture callbacks so frames go to the given
     * [SignalingClient] and replays any existing H.264 config so the new
     * connection can decode immediately.
     */
    fun attachToSignaling(client: SignalingClient) {
        Log.d(TAG, "attachToSignaling: wiring frame/config callbacks")
        // The engine's lambdas read these fields on every call, so the next frame goes to this
        // client and the previously attached client receives nothing more.
        onFrameCallback = { frameType, payload -> client.sendVideoFrame(frameType, payload) }
        onConfigCallback = { sps, pps, w, h -> client.sendConfig(sps, pps, w, h) }

        // Replay cached config so the new connection can decode immediately.
        storedConfig?.let { cfg ->
            Log.d(TAG, "attachToSignaling: replaying stored config to new client")
            // Callbacks are rewired before the replay. For example, if the engine reported a
            // 1280x720 config before this client existed, the client gets sendConfig with those
            // SPS/PPS bytes and 1280, 720 right away.
            client.sendConfig(cfg.sps, cfg.pps, cfg.width, cfg.height)
        }
    }

    /** Current [CaptureState] of this service. */
    var captureState: CaptureState = CaptureState.IDLE
        /**
         * Only updateCaptureState assigns this, which keeps it and the global listener in step.
         */
        private set

    // ─── Service lifecycle ──────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        // handleStart calls getMediaProjection through a safe call, so a null manager yields a
        // null projection and therefore CAPTURE_LOST.
        projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The channel has to exist before the first startForeground, which can come straight after
        // in onStartCommand.
        createNotificationChannel()
        currentService = this
        // If a client already exists, it is wired at once. Otherwise the default no-op callbacks
        // drop frames and config until attachToSignaling is called.
        SignalingClientHolder.getInstance()?.let { attachToSignaling(it) }
        Log.i(TAG, "Service created")
    }

    override fun onDestroy() {
        tearDownCapture()
        currentService = null
        Log.i(TAG, "Service destroyed")
        super.onDestroy()
    }

    /**
     * Returning null means bindService never connects, so the service is driven only through
     * intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null or unknown action does nothing. With START_STICKY the system may recreate the
        // service with a null intent, which then leaves it idle without capture.
        when (intent?.action) {
            ACTION_START -> handleStart(intent)
            ACTION_STOP -> handleStop()
        }
        return START_STICKY
    }

    // ─── Capture start/stop ─────────────────────────────────────────────

    private fun handleStart(intent: Intent) {
        val resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0)
        val data: Intent? = intent.getParcelableExtra(EXTRA_DATA)

        // Default to the real display metrics when the intent carries no size.
        val dm = realDisplayMetrics(this)
        // Each dimension falls back on its own. An intent with width 720 but no height gets 720 by
        // the display's real height, for example 2400.
        savedWidth = intent.getIntExtra(EXTRA_WIDTH, dm.widthPixels)
        savedHeight = intent.getIntExtra(EXTRA_HEIGHT, dm.heightPixels)
        savedDpi = intent.getIntExtra(EXTRA_DPI, dm.densityDpi)

        // Attempt foreground promotion now, and retry after
        // getMediaProjection if it fails.
        var foregroundStarted = tryStartForeground()

        if (resultCode != 0 && data != null) {
            val mp = try {
                // Getting the projection can fail in three ways (a null manager, a rejected token
                // or an already used token), and each of them leaves mp null.
                projectionManager?.getMediaProjection(resultCode, data)
            } catch (e: SecurityException) {
                Log.w(TAG, "getMediaProjection rejected: ${e.message}")
                null
            } catch (e: IllegalStateException) {
                // Reusing the same data Intent, for example passing an old one to restart, ends up
                // here.
                Log.e(TAG, "getMediaProjection: token already consumed (IllegalStateException). " +
                    "A fresh permission dialog is required.")
                null
            }

            // Retry startForeground if the first attempt failed.
            if (!foregroundStarted && mp != null) {
                // The retry runs only once a projection has been obtained. When mp is null, the
                // state goes to CAPTURE_LOST with no second attempt at foreground.
                foregroundStarted = tryStartForeground()
                if (!foregroundStarted) {
                    Log.w(TAG, "FGS retry after getMediaProjection also failed — service may be killed")
                } else {
                    Log.i(TAG, "FGS retry succeeded after getMediaProjection (API 35 workaround)")
                }
            }

            if (mp == null) {
                Log.e(TAG, "MediaProjection is null — transitioning to CAPTURE_LOST")
                // Returning here leaves the engine and projection fields untouched; after restart
                // they are already null from tearDownCapture.
                updateCaptureState(CaptureState.CAPTURE_LOST)
                return
            }

            // The projection is stored before the callback is registered and the engine is
            // started, so tearDownCapture can stop it from any later point. A projection from an
            // earlier start is stopped first.
            mediaProjection?.stop()
            mediaProjection = mp

            // onStop fires when the token is revoked.
            mp.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    Log.w(TAG, "MediaProjection.onStop() — token revoked")
                    // Only the state changes here, and only while this is the current projection:
                    // one that was stopped by teardown or a later start reports nothing. The
                    // engine and projection fields stay set, and recovery needs restart with a
                    // fresh token.
                    if (mediaProjection === mp) updateCaptureState(CaptureState.CAPTURE_LOST)
                }
            }, null)

            startCaptureEngine(mp)
        } else {
            // A cancelled permission dialog also arrives here, because its result code is 0.
            Log.e(TAG, "ACTION_START received without valid resultCode/tokenData — aborting")
            updateCaptureState(CaptureState.CAPTURE_LOST)
        }
    }

    private fun handleStop() {
        // The engine and projection are stopped before the notification is removed. stopSelf then
        // leads to onDestroy, which clears currentService.
        tearDownCapture()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Attempts to promote the service to Foreground Service status.
     * Returns false if the promotion is rejected or fails.
     */
    private fun tryStartForeground(): Boolean {
        return try {
            // From API 34 on, the media projection type is passed explicitly. If that is rejected,
            // this returns false and handleStart retries after getMediaProjection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    NOTIFICATION_ID, buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                )
            } else {
                startForeground(NOTIFICATION_ID, buildNotification())
            }
            true
        } catch (e: SecurityException) {
            Log.w(TAG, "startForeground rejected: ${e.message}")
            false
        } catch (e: Exception) {
            Log.w(TAG, "startForeground failed: ${e.message}")
            false
        }
    }

    private fun startCaptureEngine(projection: MediaProjection) {
        captureEngine?.stop()
        captureEngine?.release()
        captureEngine = null

        // The callbacks wrap the mutable fields instead of capturing their current values, which
        // lets attachToSignaling redirect output without building a new engine.
        captureEngine = CaptureEngine(
            savedWidth, savedHeight, savedDpi,
            onFrame = { ft, data -> onFrameCallback(ft, data) },
            onConfig = { sps, pps, w, h ->
                // Cache in service so it survives engine lifecycle.
                storedConfig = ConfigData(sps, pps, w, h)
                // Also forward to the current SignalingClient.
                onConfigCallback(sps, pps, w, h)
            },
            onCaptureStateChange = { state -> updateCaptureState(state) },
        )
        captureEngine?.start(projection)
    }

    private fun tearDownCapture() {
        // The engine stops before the projection it captures from. IDLE is reported even when
        // nothing was running, while storedConfig and the callbacks are kept.
        captureEngine?.stop()
        captureEngine?.release()
        captureEngine = null
        mediaProjection?.stop()
        mediaProjection = null
        updateCaptureState(CaptureState.IDLE)
    }

    /**
     * A lost MediaProjection token cannot be reused; this only logs the
     * situation when the state is [CaptureState.CAPTURE_LOST]. A fresh token
     * must be obtained and passed via [restart].
     */
    fun ensureCaptureActive() {
        // In any other state this returns silently, and it never restarts capture itself.
        if (captureState != CaptureState.CAPTURE_LOST) {
            return
        }
        Log.e(TAG, "ensureCaptureActive() called but the MediaProjection token " +
            "is dead and cannot be reused. Call RemoteAssistPlugin.ensureCaptureActive() " +
            "from Flutter to trigger a fresh permission dialog and pass the new " +
            "token via restart().")
    }

    // ─── Restart ────────────────────────────────────────────────────────

    /**
     * Tears down the current capture session and re-starts with a fresh
     * MediaProjection token.
     */
    fun restart(resultCode: Int, data: Intent, width: Int, height: Int, dpi: Int) {
        Log.i(TAG, "restart() called with fresh token")
        // Teardown happens immediately, while the new start runs later when the intent is
        // delivered, so observers see IDLE in between.
        tearDownCapture()
        // Re-send start intent so the service goes through the normal
        // foreground promotion + MediaProjection token bind flow.
        val intent = Intent(this, ScreenCaptureService::class.java).apply {
            action = ACTION_START
            putExtra(EXTRA_RESULT_CODE, resultCode)
            putExtra(EXTRA_DATA, data)
            putExtra(EXTRA_WIDTH, width)
            putExtra(EXTRA_HEIGHT, height)
            putExtra(EXTRA_DPI, dpi)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A running instance receives this through onStartCommand without onCreate running
            // again, so handleStart reuses the current callbacks and storedConfig.
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    // ─── State / notifications ──────────────────────────────────────────

    /** Updates [captureState] and fires the app-scoped [onGlobalStateChange]. */
    private fun updateCaptureState(state: CaptureState) {
        // The field is written first, so a listener that reads currentService.captureState sees
        // the new value.
        captureState = state
        // The listener runs on whichever thread called this, which can be an engine callback, the
        // projection callback or the start command.
        onGlobalStateChange?.invoke(state)
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, "Remote Assistance",
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = "Screen capture for remote assistance" }
            // Creating a channel with an existing id does not change its importance; at most the
            // name and description are updated.
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(): Notification {
        // A new notification is built on each tryStartForeground call, tied to CHANNEL_ID on O and
        // later.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Assistance à distance active")
                .setContentText("Capture d'écran en cours")
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setOngoing(true)
                .build()
        } else {
            // Before O there are no channels, so the builder without a channel id is used.
            @Suppress("DEPRECATION")
            Notification.Builder(this)
                .setContentTitle("Assistance à distance active")
                .setContentText("Capture d'écran en cours")
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setOngoing(true)
                .build()
        }
    }
}
