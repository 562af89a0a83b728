package com.renmetec.remoteassist

import android.content.Context
import android.content.SharedPreferences

object RemoteAssistPlugin {
    private const val PREFS_NAME = "remote_assist_prefs"

    /**
     * The app-private preferences that hold the saved credentials: jwt_token, relay_url and
     * device_id.
     */
    fun createSecurePrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
