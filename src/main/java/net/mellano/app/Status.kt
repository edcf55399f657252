package net.mellano.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * What the app knows about the screen timeout, as observable state shared by
 * the page and the activity.
 */
object Status {
    /**
     * These hold defaults until read is first called.
     */
    var allowed by mutableStateOf(false)
    var timeout by mutableIntStateOf(ScreenTimeout.USUAL)
    var before by mutableIntStateOf(ScreenTimeout.USUAL)

    /** One line: what just happened. */
    var note by mutableStateOf("")

    /** Bumped when the app comes back from the permission screen. */
    var focusSwitch by mutableIntStateOf(0)

    /**
     * Same threshold as ScreenTimeout.keptOn, but uses the last value read, not the live setting.
     */
    val keptOn: Boolean get() = timeout >= ScreenTimeout.KEPT_ON_FROM

    /** Read everything again. */
    fun read(context: Context) {
        // Each write is Compose state, so pages showing these values recompose.
        allowed = ScreenTimeout.allowed(context)
        timeout = ScreenTimeout.current(context)
        before = ScreenTimeout.before(context)
    }
}
