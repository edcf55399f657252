package net.mellano.app

import android.content.Context
import java.io.IOException

/**
 * Reads the plain-text documents bundled in `assets/` (`MANUAL.txt`,
 * `WHATS_NEW.txt`) and splits them into renderable lines, so one parser
 * serves both screens.
 */
object TextFiles {

    const val MANUAL = "MANUAL.txt"
    const val WHATS_NEW = "WHATS_NEW.txt"

    /** A bundled text asset, or empty if it cannot be read. */
    fun read(context: Context, file: String): String =
        try {
            // A missing asset throws FileNotFoundException, an IOException, so it reads as "",
            // which lines() turns into an empty list.
            context.assets.open(file).bufferedReader().use { it.readText() }
        } catch (_: IOException) {
            ""
        }

    /**
     * Split a document into renderable lines: bullets and body text, with blank
     * lines and the first (title) line left out. A line ending without a full
     * stop that is followed by a bullet is a group label, so it reads as a heading.
     */
    fun lines(text: String): List<Line> {
        // Blank lines are dropped before drop(1), so the title is the first non-blank line and the
        // heading check looks past blank lines: "Title\n\nSetup\n\n- Install" gives
        // Heading("Setup"), Item("Install").
        val raw = text.lines().map { it.trim() }.filter { it.isNotEmpty() }.drop(1)
        return raw.mapIndexed { i, line ->
            when {
                line.startsWith("- ") -> Line.Item(line.removePrefix("- ").trim())
                // Anything ending in a full stop is prose; a label waits for a bullet.
                !line.endsWith(".") && raw.getOrNull(i + 1)?.startsWith("- ") == true ->
                    Line.Heading(line)
                else -> Line.Paragraph(line)
            }
        }
    }

    sealed interface Line {
        val text: String
        data class Heading(override val text: String) : Line
        data class Item(override val text: String) : Line
        data class Paragraph(override val text: String) : Line
    }
}
