package com.renmetec.remoteassist

/**
 * Renaming a constant also changes its name() string.
 */
enum class AssistState {
    disconnected, connecting, connected, capturing, captureLost, error
}
