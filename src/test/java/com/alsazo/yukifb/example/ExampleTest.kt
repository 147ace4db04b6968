/*
 * Drives ExampleActivity under Robolectric against a scratch folder. launch passes the folder as
 * the directory extra, and the compose rule attaches to the activity that ActivityScenario starts.
 * One test checks the listing and copies the window's pixels into a PNG file. The other opens a
 * CRLF file, edits it and saves it as LF, checks the discard prompt, then opens a file without
 * write permission and checks that it is read-only.
 */
package com.alsazo.yukifb.example

import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Runs the example on a scratch directory and saves a screenshot to target/screenshots/example.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExampleTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * An empty rule hosts no content of its own; it finds the Compose hierarchy of the activity
     * each test launches.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Lazy, so the folder is made on first use inside a test, while the TemporaryFolder rule is
     * active.
     */
    private val root by lazy { folder.newFolder("scratch") }

    private fun launch(): ActivityScenario<ExampleActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), ExampleActivity::class.java)
        return ActivityScenario.launch(intent.putExtra("directory", root.path))
    }

    @Test
    fun browsesScratchDirectory() {
        File(root, "docs").mkdir()
        File(root, "notes.txt").writeText("hello\n")
        File(root, "photo.png").writeBytes(ByteArray(2048))
        launch().onActivity { activity ->
            rule.waitForIdle()
            // photo.png holds 2048 bytes, shown as 2 KiB beside its mode; substring matching lets
            // the details line carry more text.
            for (name in listOf("docs", "notes.txt", "photo.png", "2 KiB  rw-r--r--")) {
                rule.onNodeWithText(name, substring = true).assertIsDisplayed()
            }
            val window = activity.window
            val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
            var result = -1
            // The callback is posted to the main looper, so result stays -1 until that looper is
            // idled on the next line.
            PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(PixelCopy.SUCCESS, result)
            // The screenshot.dir system property overrides the default output folder.
            val out = File(System.getProperty("screenshot.dir", "target/screenshots"), "example.png")
            out.parentFile.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun editsAFileWithItsLineEndingAndAsksBeforeDiscarding() {
        val file = File(root, "crlf.txt").apply { writeText("one\r\ntwo\r\n") }
        // Clearing write permission for everyone drops the owner write bit that the example
        // checks, so this file must open read-only.
        File(root, "ro.txt").apply { writeText("x") }.setWritable(false, false)
        launch()
        rule.onNodeWithText("crlf.txt").performClick()
        rule.onNodeWithText("1\n2\n3").assertExists()
        // Typed at the end of the text, so the saved content gains a third line.
        rule.onNode(hasSetTextAction()).performTextInput("three")
        // Choosing LF in the line-ending menu makes the save write \n instead of the file's
        // original \r\n, as the assertion below shows.
        rule.onNodeWithText("CRLF").performClick()
        rule.onNodeWithText("LF").performClick()
        rule.onNodeWithContentDescription("Save").performClick()
        assertEquals("one\ntwo\nthree", file.readText())
        // With no Save action left after saving, the editor holds no unsaved changes.
        assertTrue(rule.onAllNodes(hasContentDescription("Save")).fetchSemanticsNodes().isEmpty())
        rule.onNode(hasSetTextAction()).performTextInput("!")
        // The edit made after saving is what makes Close ask before discarding.
        rule.onNodeWithContentDescription("Close").performClick()
        rule.onNodeWithText("Discard unsaved changes?").assertExists()
        rule.onNodeWithText("Discard").performClick()
        rule.onNodeWithText("ro.txt").performClick()
        rule.onNodeWithText("Read-only").assertExists()
        rule.onNodeWithText("LF").performClick()
        rule.onNodeWithText("CR").performClick() // a change, but read-only: no save, and close asks nothing
        assertTrue(rule.onAllNodes(hasContentDescription("Save")).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithContentDescription("Close").performClick()
        // Closing the read-only editor returned straight to the listing, with no prompt.
        rule.onNodeWithText("crlf.txt").assertExists()
    }
}
