package com.galdelia.android.config

/**
 * Galdelia SDK constants
 */
object GaldeliaConsts {
    /** A background shorter than this keeps the same session (ms). */
    const val SESSION_TIMEOUT_MS: Long = 30000L
}
