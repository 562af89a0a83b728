package com.renmetec.remoteassist

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

// ── Boot Receiver ───────────────────────────────────────────────────
//
// On BOOT_COMPLETED: starts ScreenCaptureService, reconnects the signalling
// client when saved credentials exist, and reschedules the watchdog alarm.

private const val TAG = "RemoteAssist.Boot"

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An exception escaping onReceive would crash the process, so every failure is only
        // logged.
        try {
            handleBoot(context, intent)
        } catch (e: Exception) {
            Log.e(TAG, "Boot handling failed", e)
        }
    }

    private fun handleBoot(context: Context, intent: Intent) {
        // A null action or any action other than boot completion is ignored.
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED) return

        Log.i(TAG, "Boot completed — restoring remote assistance")

        // 1. Start ScreenCaptureService so it's ready to capture when session.start arrives.
        startCaptureService(context)

        // 2. Open the signalling connection with the saved credentials and the real display metrics.
        connectSavedClient(context)

        // 3. Reschedule the watchdog alarm (AlarmManager), every 15 min.
        scheduleWatchdog(context)
        Log.d(TAG, "Watchdog alarm scheduled")
    }

    private fun scheduleWatchdog(context: Context) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 0 and the same intent target must match those in cancelWatchdog, or cancel
        // will not find this alarm.
        val pi = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, WatchdogReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The first run comes about 15 minutes after boot. Being inexact, the system may shift it.
        alarm.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            pi
        )
    }

    companion object {
        /** Step 1 of the boot, which WatchdogReceiver repeats when the service has died. */
        fun startCaptureService(context: Context) {
            val serviceIntent = Intent(context, ScreenCaptureService::class.java).apply {
                action = ScreenCaptureService.ACTION_START
            }
            // From Android O on, a background startService call throws, so the foreground variant is
            // required there.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
            Log.d(TAG, "ScreenCaptureService start intent sent")
        }

        /** Step 2 of the boot, which WatchdogReceiver repeats when no client is held. */
        fun connectSavedClient(context: Context) {
            val prefs = RemoteAssistPlugin.createSecurePrefs(context)
            val jwtToken = prefs.getString("jwt_token", "") ?: ""
            val relayUrl = prefs.getString("relay_url", "") ?: ""
            val deviceId = prefs.getString("device_id", "") ?: ""
            Log.d(TAG, "Saved credentials: deviceId=$deviceId, hasJwt=${jwtToken.isNotEmpty()}, relay=$relayUrl")

            if (jwtToken.isNotEmpty() && relayUrl.isNotEmpty() && deviceId.isNotEmpty()) {
                Log.d(TAG, "Creating boot-time SignalingClient with saved credentials")
                val dm = ScreenCaptureService.realDisplayMetrics(context)
                // The callbacks do nothing at boot, and session.start is only logged because no
                // capture token exists yet.
                val client = SignalingClient(
                    onConnected = {},
                    onSessionStart = {
                        Log.w(TAG, "Boot-time WS: session.start ignored — no capture token yet")
                    },
                    onSessionEnd = {},
                    onStatusChange = {},
                    onRtt = {},
                    onReconnecting = {},
                )
                client.deviceId = deviceId
                client.screenW = dm.widthPixels
                client.screenH = dm.heightPixels
                client.captureMode = "h264"
                // The client is published to the holder before connecting.
                SignalingClientHolder.instance = client
                client.connect(relayUrl, jwtToken)
                Log.d(TAG, "Boot-time SignalingClient connected")
            } else {
                Log.w(TAG, "No saved credentials found at boot — waiting for Flutter init")
            }
        }

        fun cancelWatchdog(context: Context) {
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = PendingIntent.getBroadcast(
                context, 0,
                Intent(context, WatchdogReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarm.cancel(pi)
        }
    }
}
