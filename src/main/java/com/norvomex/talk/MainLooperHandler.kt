package com.norvomex.talk

/** Creates a Handler bound to the main Looper; used as the lazy initializer for the main handler. */
internal object MainLooperHandler : () -> android.os.Handler {
    /**
     * Each call builds a new Handler, and its posted work runs on the main thread.
     */
    override fun invoke() = android.os.Handler(android.os.Looper.getMainLooper())
}
