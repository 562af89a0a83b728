package com.renmetec.remoteassist

/**
 * Holds the one current [SignalingClient], so that the service started later finds the client
 * that BootReceiver or WatchdogReceiver connected.
 */
object SignalingClientHolder {
    @JvmField
    @Volatile
    var instance: SignalingClient? = null

    fun getInstance(): SignalingClient? = instance
}
