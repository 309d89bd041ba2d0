/*
 * Stand-in for GeckoView's runtime, its settings and its preferences (Mozilla's browser engine,
 * which no registry here serves). It starts no engine: it only keeps what it is given.
 */
package org.mozilla.geckoview

import android.content.Context

class GeckoRuntime private constructor(val settings: GeckoRuntimeSettings) {
    companion object {
        fun create(context: Context, settings: GeckoRuntimeSettings) = GeckoRuntime(settings)
    }
}

class GeckoRuntimeSettings private constructor() {
    var consoleOutput = true; private set
    var remoteDebuggingEnabled = false; private set
    var aboutConfigEnabled = true; private set
    var contentBlocking: ContentBlocking.Settings? = null; private set

    class Builder {
        private val settings = GeckoRuntimeSettings()
        fun consoleOutput(enabled: Boolean) = apply { settings.consoleOutput = enabled }
        fun remoteDebuggingEnabled(enabled: Boolean) = apply { settings.remoteDebuggingEnabled = enabled }
        fun aboutConfigEnabled(enabled: Boolean) = apply { settings.aboutConfigEnabled = enabled }
        fun contentBlocking(blocking: ContentBlocking.Settings) = apply { settings.contentBlocking = blocking }
        fun build() = settings
    }
}

class ContentBlocking {
    class Settings private constructor() {
        var safeBrowsing = SafeBrowsing.DEFAULT; private set
        var antiTracking = AntiTracking.DEFAULT; private set

        class Builder {
            private val settings = Settings()
            fun safeBrowsing(categories: Int) = apply { settings.safeBrowsing = categories }
            fun antiTracking(categories: Int) = apply { settings.antiTracking = categories }
            fun build() = settings
        }
    }

    object SafeBrowsing {
        const val NONE = 0
        /**
         * DEFAULT is the single value 1 here. In GeckoView it combines several category bit flags,
         * so only comparison with these same constants is meaningful.
         */
        const val DEFAULT = 1
    }

    object AntiTracking {
        const val NONE = 0
        const val DEFAULT = 1
    }
}

/** The engine's preferences by name, as the app set them. */
object GeckoPreferenceController {
    val prefs = HashMap<String, Any>()

    fun setGeckoPref(name: String, value: Boolean, branch: Int) { prefs[name] = value }
    fun setGeckoPref(name: String, value: Int, branch: Int) { prefs[name] = value }
    fun setGeckoPref(name: String, value: String, branch: Int) { prefs[name] = value }
}
