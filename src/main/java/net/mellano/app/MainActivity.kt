/*
 * The activity shows the Compose page and, when its switch is used, keeps the screen on or
 * restores the earlier timeout. If the app may not write settings, it opens the system permission
 * screen instead. Before leaving, it sets a flag that survives recreation, so that onResume can
 * finish switching on or report a refusal. Every outcome goes through tell, which sets Status.note
 * and announces it.
 */
package net.mellano.app

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.accessibility.AccessibilityManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme

class MainActivity : ComponentActivity() {

    /**
     * Stays true from askPermission until the next onResume, so that resume can be told apart from
     * an ordinary one.
     */
    private var waitingForPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Restored so that a recreation while settings are open still completes the request.
        waitingForPermission = savedInstanceState?.getBoolean(WAITING) ?: false
        setContent {
            MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme()
                else lightColorScheme()) {
                ScreenOnApp(onToggle = ::switch, onOpenSettings = ::askPermission)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(WAITING, waitingForPermission)
    }

    override fun onResume() {
        super.onResume()
        // Reread on each resume because the permission or the timeout may have changed outside the
        // app.
        Status.read(this)
        if (waitingForPermission) {
            waitingForPermission = false
            if (Status.allowed) {
                switch(true)
            } else {
                tell("Not allowed, so the screen timeout was not changed.")
            }
            // Tells the page the app came back from system settings.
            Status.focusSwitch++
        }
    }

    private fun switch(on: Boolean) {
        // Without permission, switching on opens settings, while switching off does nothing.
        if (!ScreenTimeout.allowed(this)) {
            if (on) askPermission()
            return
        }
        val done = if (on) ScreenTimeout.keepOn(this) else ScreenTimeout.putBack(this)
        // Rereads so the message shows the timeout Android now holds; after putBack restores
        // 30000, it reads "30 seconds".
        Status.read(this)
        tell(
            when {
                !done -> "Android did not accept the change. " +
                    "The screen timeout is still ${ScreenTimeout.describe(Status.timeout)}."
                on -> "The screen stays on."
                else -> "The screen turns off after ${ScreenTimeout.describe(Status.timeout)}."
            }
        )
    }

    private fun askPermission() {
        waitingForPermission = true
        Status.note = "Turn on Allow modifying system settings, then go back."
        startActivity(ScreenTimeout.permissionScreen(this))
    }

    private fun tell(message: String) {
        Status.note = message
        announce(message)
    }

    companion object {
        private const val WAITING = "waitingForPermission"
    }
}

/** Announces a message through accessibility services, if any are on. */
fun Activity.announce(message: String) {
    val a11y = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    // When no accessibility service is on, nothing is posted.
    if (!a11y.isEnabled) return
    // Announce after a short delay.
    val anchor = window.decorView
    anchor.postDelayed({ anchor.announceForAccessibility(message) }, 300)
}
