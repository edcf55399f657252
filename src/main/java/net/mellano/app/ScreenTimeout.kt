package net.mellano.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings

/**
 * Raises and lowers the screen's off timeout, which is what keeps the
 * screen on. Changing this system setting needs the user's permission.
 */
object ScreenTimeout {

    private const val PREFS = "screen_on"

    /** The timeout assumed when none is known. */
    const val USUAL = 60_000

    /** Timeouts of a day or more count as kept on. */
    const val KEPT_ON_FROM = 24 * 60 * 60 * 1000

    /** The value set while staying on. */
    const val NEVER = Int.MAX_VALUE

    /** Can the app change the setting? */
    fun allowed(context: Context): Boolean = Settings.System.canWrite(context)

    /** The off timeout in place right now, in milliseconds. */
    fun current(context: Context): Int =
        Settings.System.getInt(
            context.contentResolver,
            Settings.System.SCREEN_OFF_TIMEOUT,
            USUAL
        )

    /** Is the screen kept on? */
    fun keptOn(context: Context): Boolean = current(context) >= KEPT_ON_FROM

    /** Keep the screen on. The timeout in place is remembered to put back later. */
    fun keepOn(context: Context): Boolean {
        // Without permission neither the setting nor the saved timeout changes.
        if (!allowed(context)) return false
        // Only a timeout below kept-on is remembered, so a repeated call
        // keeps the one saved earlier.
        val current = current(context)
        // For example, 30000 is saved; a second call sees 2147483647, which is over 86400000, so
        // 30000 stays saved.
        if (current < KEPT_ON_FROM) {
            prefs(context).edit().putInt(KEY_BEFORE, current).apply()
        }
        // A failing write is reported as false instead of thrown, like a refused one.
        return runCatching {
            Settings.System.putInt(context.contentResolver,
                Settings.System.SCREEN_OFF_TIMEOUT, NEVER)
        }.getOrDefault(false)
    }

    /** Put back the timeout that was in place before. */
    fun putBack(context: Context): Boolean {
        if (!allowed(context)) return false
        return runCatching {
            Settings.System.putInt(context.contentResolver,
                Settings.System.SCREEN_OFF_TIMEOUT, before(context))
        }.getOrDefault(false)
    }

    /**
     * Falls back to USUAL when nothing was saved, so putBack before any keepOn sets one minute.
     */
    fun before(context: Context): Int = prefs(context).getInt(KEY_BEFORE, USUAL)

    /** The system screen where an app's permission to write settings is granted. */
    fun permissionScreen(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${context.packageName}"))

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private const val KEY_BEFORE = "timeoutBefore"

    /** The timeout as a short reading: 30 seconds, 10 minutes, Never. */
    fun describe(ms: Int): String {
        // Covers NEVER too, which reads as "Never", not as a count of hours.
        if (ms >= KEPT_ON_FROM) return "Never"
        // Integer division drops the milliseconds: 90500 gives 90 seconds.
        val seconds = ms / 1000
        if (seconds < 60) return plural(seconds, "second")
        if (seconds < 3600 && seconds % 60 == 0) return plural(seconds / 60, "minute")
        // For example, 90 seconds gives "1 minute 30 seconds".
        if (seconds < 3600) return plural(seconds / 60, "minute") + " " +
            plural(seconds % 60, "second")
        val rest = seconds % 3600
        if (rest == 0) return plural(seconds / 3600, "hour")
        // Leftover seconds are dropped: 3690 seconds gives "1 hour 1 minute".
        return plural(seconds / 3600, "hour") + " " + plural(rest / 60, "minute")
    }

    /**
     * Zero takes the plural: "0 seconds".
     */
    private fun plural(n: Int, word: String): String =
        if (n == 1) "1 $word" else "$n ${word}s"
}
