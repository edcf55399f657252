/*
 * Checks ScreenTimeout's rules for describing, saving and restoring the timeout, and how TextFiles
 * splits text into lines, against Robolectric's settings store.
 */
package net.mellano.app

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.mellano.app.TextFiles.Line.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Starts from 30 seconds, calls keepOn the given number of times, then calls putBack and
     * returns the timeout left in settings.
     */
    private fun putBackAfter(keepOnCalls: Int): Int {
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30_000)
        repeat(keepOnCalls) { ScreenTimeout.keepOn(context) }
        ScreenTimeout.putBack(context)
        return ScreenTimeout.current(context)
    }

    @Test fun describeReadsEachUnit() {
        // By the expected list, 1,500 ms is cut down to whole seconds, and 3,690,000 ms, which is
        // 1 hour 1 minute 30 seconds, is shown with hours and minutes only.
        assertEquals(
            listOf("1 second", "10 minutes", "1 minute 30 seconds", "2 hours", "1 hour 1 minute", "Never"),
            listOf(1_500, 600_000, 90_000, 7_200_000, 3_690_000, ScreenTimeout.KEPT_ON_FROM)
                .map(ScreenTimeout::describe))
    }

    @Test fun repeatedKeepOnKeepsFirstSavedTimeout() = assertEquals(30_000, putBackAfter(2))

    @Test fun putBackBeforeKeepOnSetsOneMinute() = assertEquals(60_000, putBackAfter(0))

    @Test fun linesTellHeadingsItemsAndProseApartAndMissingAssetGivesNone() {
        // In the expected list the first line, Title, does not appear. Setup, with blank lines on
        // both sides, becomes a heading, a "- " prefix makes an item, and every other line is a
        // paragraph.
        assertEquals(
            listOf(Heading("Setup"), Item("Install"), Paragraph("It ends here."), Item("Run"),
                Paragraph("No bullet after"), Paragraph("Last")),
            TextFiles.lines("Title\n\nSetup\n\n- Install\nIt ends here.\n- Run\nNo bullet after\nLast"))
        assertEquals(listOf<TextFiles.Line>(), TextFiles.lines(TextFiles.read(context, "MISSING.txt")))
    }
}
