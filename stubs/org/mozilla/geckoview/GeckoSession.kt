/*
 * Stand-in for GeckoView's session (Mozilla's browser engine, which no registry here serves). It
 * renders nothing and runs none of the page's script: loadUri asks the navigation delegate and,
 * when allowed, reports the page's start, GETs the address over HTTP off the main thread and
 * reports the page's stop, or a load error when no connection can be made, on the main looper.
 * Tests play the engine's other events through the delegates it holds.
 */
package org.mozilla.geckoview

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

enum class AllowOrDeny { ALLOW, DENY }

class WebRequestError(message: String) : Exception(message)

/**
 * value is read synchronously here. GeckoView's GeckoResult completes later and is read through
 * then or poll.
 */
class GeckoResult<T>(val value: T?) {
    companion object {
        fun allow() = GeckoResult(AllowOrDeny.ALLOW)
        fun deny() = GeckoResult(AllowOrDeny.DENY)
        fun <T> fromValue(value: T?) = GeckoResult(value)
    }
}

class GeckoSessionSettings private constructor() {
    var usePrivateMode = false; private set
    var allowJavascript = true; private set
    var suspendMediaWhenInactive = false; private set

    class Builder {
        private val settings = GeckoSessionSettings()
        fun usePrivateMode(enabled: Boolean) = apply { settings.usePrivateMode = enabled }
        fun allowJavascript(enabled: Boolean) = apply { settings.allowJavascript = enabled }
        fun suspendMediaWhenInactive(enabled: Boolean) = apply { settings.suspendMediaWhenInactive = enabled }
        fun build() = settings
    }
}

class GeckoSession(val settings: GeckoSessionSettings) {
    private val main = Handler(Looper.getMainLooper())
    private var runtime: GeckoRuntime? = null
    private var active = false
    /** The address of the last load that the navigation delegate allowed. */
    var uri: String? = null
        private set
    private var navigationDelegate: NavigationDelegate? = null
    private var progressDelegate: ProgressDelegate? = null
    private var contentDelegate: ContentDelegate? = null
    private var permissionDelegate: PermissionDelegate? = null

    fun open(runtime: GeckoRuntime) {
        this.runtime = runtime
    }

    fun isOpen() = runtime != null

    fun close() {
        runtime = null
    }

    fun setActive(active: Boolean) {
        // Only the flag is stored. Nothing is paused or resumed, unlike the engine.
        this.active = active
    }

    fun isActive() = active

    fun setNavigationDelegate(delegate: NavigationDelegate?) {
        navigationDelegate = delegate
    }

    fun getNavigationDelegate() = navigationDelegate

    fun setProgressDelegate(delegate: ProgressDelegate?) {
        progressDelegate = delegate
    }

    fun getProgressDelegate() = progressDelegate

    fun setContentDelegate(delegate: ContentDelegate?) {
        contentDelegate = delegate
    }

    fun getContentDelegate() = contentDelegate

    fun setPermissionDelegate(delegate: PermissionDelegate?) {
        permissionDelegate = delegate
    }

    fun getPermissionDelegate() = permissionDelegate

    fun loadUri(uri: String) {
        // The delegate and onPageStart are called at once, on the caller's thread. GeckoView
        // reports both later, from the engine.
        val answer = navigationDelegate?.onLoadRequest(this, NavigationDelegate.LoadRequest(uri))
        if (answer != null && answer.value != AllowOrDeny.ALLOW) return
        this.uri = uri
        progressDelegate?.onPageStart(this, uri)
        thread(name = "gecko-load", isDaemon = true) {
            val status = try {
                val connection = URL(uri).openConnection() as HttpURLConnection
                try {
                    connection.responseCode.also {
                        val body = if (it < 400) connection.inputStream else connection.errorStream
                        body?.use { stream -> stream.readBytes() }
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                main.post { navigationDelegate?.onLoadError(this, uri, WebRequestError(e.toString())) }
                return@thread
            }
            main.post { progressDelegate?.onPageStop(this, status < 400) }
        }
    }

    interface NavigationDelegate {
        fun onLoadRequest(geckoSession: GeckoSession, request: LoadRequest): GeckoResult<AllowOrDeny>?
        fun onNewSession(geckoSession: GeckoSession, uri: String): GeckoResult<GeckoSession>?
        fun onLoadError(geckoSession: GeckoSession, uri: String?, error: WebRequestError): GeckoResult<String>?

        class LoadRequest(val uri: String)
    }

    interface ProgressDelegate {
        fun onPageStart(geckoSession: GeckoSession, url: String)
        fun onPageStop(geckoSession: GeckoSession, success: Boolean)
    }

    interface ContentDelegate {
        fun onCrash(geckoSession: GeckoSession)
        fun onKill(geckoSession: GeckoSession)
    }

    interface PermissionDelegate {
        fun onContentPermissionRequest(geckoSession: GeckoSession, permission: ContentPermission): GeckoResult<Int>?

        class ContentPermission(val uri: String, val permission: Int) {
            companion object {
                const val VALUE_ALLOW = 1
                const val VALUE_DENY = 2
            }
        }
    }
}
