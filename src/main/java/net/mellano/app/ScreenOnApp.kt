/*
 * Draws the app's whole interface as one composable that switches between a main page and text
 * pages, and keeps the chosen page in saved state so it survives recreation. The main page reads
 * its figures from Status and ScreenTimeout. It hands the user's actions out through the onToggle
 * and onOpenSettings callbacks, so this code never changes the timeout itself. Text pages get
 * their lines from TextFiles, which reads a named file and splits it into headings, items and
 * paragraphs. Both system back and the Back button return to the main page, and on the main page
 * back is left to the activity.
 */
package net.mellano.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** The app's pages: the main page with the switch, and What's new, Manual and About. */
@Composable
fun ScreenOnApp(onToggle: (Boolean) -> Unit, onOpenSettings: () -> Unit) {
    var screen by rememberSaveable { mutableStateOf(Screen.Main) }
    // Enabled only off the main page, so on the main page back reaches the activity and finishes
    // it, as the Manual test expects.
    BackHandler(enabled = screen != Screen.Main) { screen = Screen.Main }
    Surface(Modifier.fillMaxSize()) {
        // safeDrawingPadding comes first so the scrolled content stays clear of system bars and
        // cutouts, and the 16 dp margin is added inside that.
        Column(
            Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (screen != Screen.Main) TextButton(onClick = { screen = Screen.Main }) { Text("Back") }
            when (screen) {
                // The main page gets a callback that switches pages, so its buttons can open a
                // text page without holding the page state themselves.
                Screen.Main -> MainPage(onToggle, onOpenSettings) { screen = it }
                Screen.WhatsNew -> TextPage(label(screen), TextFiles.WHATS_NEW)
                Screen.Manual -> TextPage(label(screen), TextFiles.MANUAL)
                Screen.About -> {
                    Title(stringResource(R.string.app_name))
                    Text("Keeps the screen on by raising the system screen-off timeout.")
                }
            }
        }
    }
}

@Composable
private fun MainPage(
    onToggle: (Boolean) -> Unit,
    onOpenSettings: () -> Unit,
    open: (Screen) -> Unit
) {
    val focus = remember { FocusRequester() }
    // The bump last acted on, kept through recreation so a return to a new activity still counts.
    var seen by rememberSaveable { mutableIntStateOf(Status.focusSwitch) }
    // Keyed on the bump counter, so the effect runs on first composition and again each time
    // Status.focusSwitch changes; when the counter already equals seen, as on a plain first run,
    // it is only recorded and focus is left alone.
    LaunchedEffect(Status.focusSwitch) {
        // A frame first, so the window's own first focus doesn't take it back.
        if (Status.focusSwitch != seen) { withFrameNanos { }; focus.requestFocus() }
        seen = Status.focusSwitch
    }
    Title(stringResource(R.string.app_name))
    if (Status.allowed) {
        Text("Allowed to change the screen timeout.")
    } else {
        Text("Not allowed to change the screen timeout yet.")
        Button(onClick = onOpenSettings) { Text("Allow in settings") }
    }
    Text("Screen timeout: ${ScreenTimeout.describe(Status.timeout)}")
    // The whole row is the toggle target with the Switch role, and toggleable merges its children,
    // so the text node carries the on/off state. The inner Switch gets a null onCheckedChange, so
    // it only draws the state and takes no clicks of its own.
    Row(
        Modifier.focusRequester(focus)
            .toggleable(Status.keptOn, role = Role.Switch, onValueChange = onToggle),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Keep the screen on")
        Switch(checked = Status.keptOn, onCheckedChange = null)
    }
    Text("Turning it off puts back ${ScreenTimeout.describe(Status.before)}.")
    if (Status.note.isNotEmpty()) Text(Status.note)
    // One button for each Screen entry after the first, each titled by label.
    Screen.entries.drop(1).forEach { page ->
        TextButton(onClick = { open(page) }) { Text(label(page)) }
    }
}

/** A page's name, on its button and as its title. */
private fun label(page: Screen): String = if (page == Screen.WhatsNew) "What's new" else page.name

@Composable
private fun TextPage(title: String, file: String) {
    val context = LocalContext.current
    // Keyed on file, so the file is read and split once per page, and again only if a different
    // file is asked for.
    val lines = remember(file) { TextFiles.lines(TextFiles.read(context, file)) }
    Title(title)
    // Headings get heading semantics so screen readers and the tests' isHeading can find them, and
    // items get a bullet prefix, so Install is shown as "•  Install".
    lines.forEach { line ->
        when (line) {
            is TextFiles.Line.Heading -> Text(line.text,
                Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
            is TextFiles.Line.Item -> Text("•  ${line.text}")
            is TextFiles.Line.Paragraph -> Text(line.text)
        }
    }
}

@Composable
private fun Title(text: String) {
    // Marked as a heading for accessibility, the same way TextPage marks its section headings.
    Text(text, Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineMedium)
}
