package com.renmetec.remoteassist

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

private const val TAG = "RemoteAssist.Watchdog"

/**
 * Runs on the 15-minute alarm that BootReceiver schedules, and brings back what has died with
 * BootReceiver's own steps: the capture service, and the signalling client when credentials are
 * saved.
 */
class WatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // As in BootReceiver, a failure is only logged so that it cannot crash the process.
        try {
            if (ScreenCaptureService.currentService == null) {
                Log.i(TAG, "ScreenCaptureService is gone — starting it again")
                BootReceiver.startCaptureService(context)
            }
            if (SignalingClientHolder.getInstance() == null) {
                BootReceiver.connectSavedClient(context)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Watchdog failed", e)
        }
    }
}
