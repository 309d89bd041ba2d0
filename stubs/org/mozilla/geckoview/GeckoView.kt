/*
 * Stand-in for GeckoView's view (Mozilla's browser engine, which no registry here serves): a
 * focusable FrameLayout that holds its session and, as the engine would, takes every key event;
 * it keeps them so that what the page would get can be read.
 */
package org.mozilla.geckoview

import android.content.Context
import android.view.KeyEvent
import android.widget.FrameLayout

class GeckoView(context: Context) : FrameLayout(context) {
    private var session: GeckoSession? = null
    val keyEvents = ArrayList<KeyEvent>()

    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun coverUntilFirstPaint(color: Int) = setBackgroundColor(color)

    fun setSession(session: GeckoSession) {
        this.session = session
    }

    fun getSession() = session

    fun releaseSession(): GeckoSession? = session.also { session = null }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        keyEvents.add(event)
        return true
    }
}
