/*
 * Drives the real activity under Robolectric by writing the system screen-off timeout and the
 * write-settings permission directly. It then checks what the screen shows, what the settings hold
 * afterwards, which activity was started, where focus lands and what is announced. Most tests go
 * through start, which writes both values and then pauses and resumes the activity so it reads
 * them again. Native graphics mode lets backgroundRed draw the window into a bitmap to tell the
 * light theme from the dark one. The page tests click the What's new, Manual and About buttons and
 * check the lines shown from the text files.
 */
package net.mellano.app

import android.app.AppOpsManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT
import android.view.accessibility.AccessibilityManager
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Launches MainActivity before each test and serves both the Compose test API and the activity
     * scenario.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val scenario get() = rule.activityRule.scenario

    private val timeout get() =
        Settings.System.getInt(rule.activity.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)

    private fun start(timeout: Int, allowed: Boolean = true) {
        Settings.System.putInt(rule.activity.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, timeout)
        // Sets the WRITE_SETTINGS app op for this app's uid, with MODE_ERRORED standing for a
        // permission the user has not given.
        shadowOf(rule.activity.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), rule.activity.packageName,
            if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
        // Moving to STARTED from resumed pauses the activity, so the following RESUMED runs its
        // resume path again with the new timeout and permission in place.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
    }

    private fun switch() = rule.onNodeWithText("Keep the screen on")
    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()
    private fun heading(text: String) = rule.onNode(hasText(text) and isHeading()).assertExists()

    private fun backgroundRed(): Int {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Reads the red channel of one pixel in the bottom middle, 20 px above the edge, taking
        // bits 16 to 23 of the ARGB colour: white gives 255 and a near-black background gives a
        // low value.
        return bitmap.getPixel(view.width / 2, view.height - 20) shr 16 and 0xff
    }

    @Test fun opensOnMainPageInSystemTheme() {
        start(30_000)
        heading("Screen On")
        shows("Allowed to change the screen timeout.")
        shows("Screen timeout: 30 seconds")
        switch().assertIsOff()
        assertTrue(backgroundRed() > 200)
        // The night qualifier only takes effect once the activity is recreated below, and that is
        // when the dark background is checked.
        RuntimeEnvironment.setQualifiers("+night")
        // A timeout of NEVER shows as kept on, so the switch reads on even without permission.
        start(ScreenTimeout.NEVER, allowed = false)
        scenario.recreate()
        assertTrue(backgroundRed() < 60)
        shows("Not allowed to change the screen timeout yet.")
        shows("Screen timeout: Never")
        switch().assertIsOn()
    }

    @Test fun keepingOnSavesTimeoutAndSetsNever() {
        start(30_000)
        switch().performClick().assertIsOn()
        assertEquals(ScreenTimeout.NEVER, timeout)
        shows("The screen stays on.")
    }

    @Test fun turningOffPutsTimeoutBack() {
        start(30_000)
        switch().performClick().performClick().assertIsOff()
        assertEquals(30_000, timeout)
        shows("The screen turns off after 30 seconds.")
    }

    @Test fun withoutPermissionTurningOnOpensSettingsAndTurningOffDoesNothing() {
        start(30_000, allowed = false)
        switch().performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.action)
        assertEquals("package:net.mellano.app", intent.dataString)
        shows("Turn on Allow modifying system settings, then go back.")
        // Already kept on and still not allowed, turning off must start no activity and leave the
        // timeout as it is.
        start(ScreenTimeout.NEVER, allowed = false)
        switch().performClick()
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        assertEquals(ScreenTimeout.NEVER, timeout)
    }

    @Test fun comingBackFromSettingsAlsoAfterRecreation() {
        // Out of touch mode, requestFocus and the focus checks behave as they do with a keyboard.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        scenario.recreate()
        start(30_000, allowed = false)
        rule.onNodeWithText("Allow in settings").requestFocus().performClick()
        switch().assertIsNotFocused()
        // After the visit to settings, recreation must still bring up the message and move focus
        // to the switch, which depends on the bump counter that MainPage saves.
        scenario.recreate()
        assertEquals(30_000, timeout)
        shows("Not allowed, so the screen timeout was not changed.")
        switch().assertIsFocused()
        rule.onNodeWithText("Allow in settings").performClick()
        start(30_000)
        assertEquals(ScreenTimeout.NEVER, timeout)
        shows("The screen stays on.")
    }

    @Test fun messagesAreAnnouncedOnlyWhileAccessibilityIsOn() {
        val a11y = shadowOf(rule.activity.getSystemService(AccessibilityManager::class.java))
        // Lets posted work on the main looper run for a second before it collects announcements,
        // taking the first text of each.
        val announced = {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            a11y.sentAccessibilityEvents.filter { it.eventType == TYPE_ANNOUNCEMENT }.map { it.text[0] }
        }
        start(30_000)
        switch().performClick()
        // Turning on with accessibility off announces nothing, and the second click, which turns
        // it off, comes after accessibility is enabled.
        assertEquals(listOf<CharSequence>(), announced())
        a11y.setEnabled(true)
        switch().performClick()
        assertEquals(listOf("The screen turns off after 30 seconds."), announced())
    }

    @Test fun whatsNewShowsEachLineAsWhatItIs() {
        rule.onNodeWithText("What's new").performClick()
        heading("Version 1.0")
        shows("•  Manual and About pages.")
        shows("This is the first version of Screen On.")
        rule.onNodeWithText("Back").performClick()
        switch().assertExists()
    }

    @Test fun manualShowsItsLinesAndSystemBackReturns() {
        rule.onNodeWithText("Manual").performClick()
        heading("The permission")
        shows("•  Back returns to the main page.")
        // The first back returns from Manual to the main page; the second is not handled by the
        // app and finishes the activity.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        switch().assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(rule.activity.isFinishing)
    }

    @Test fun aboutShowsNameAndPurpose() {
        rule.onNodeWithText("About").performClick()
        heading("Screen On")
        rule.onNodeWithText("Keeps the screen on", substring = true).assertExists()
    }
}
