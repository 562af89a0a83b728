package com.renmetec.remoteassist

/**
 * State of the screen capture pipeline, reported by CaptureEngine and ScreenCaptureService.
 */
enum class CaptureState {
    IDLE, CAPTURING, CAPTURE_LOST
}
