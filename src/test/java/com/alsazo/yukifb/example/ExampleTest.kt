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
import java.io.File
import org.junit.Assert.assertEquals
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
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun browsesScratchDirectory() {
        val root = folder.newFolder("scratch")
        File(root, "docs").mkdir()
        File(root, "notes.txt").writeText("hello\n")
        File(root, "photo.png").writeBytes(ByteArray(2048))
        val intent = Intent(ApplicationProvider.getApplicationContext(), ExampleActivity::class.java)
        ActivityScenario.launch<ExampleActivity>(intent.putExtra("directory", root.path)).onActivity { activity ->
            rule.waitForIdle()
            for (name in listOf("docs", "notes.txt", "photo.png", "2 KiB  rw-r--r--")) {
                rule.onNodeWithText(name, substring = true).assertIsDisplayed()
            }
            val window = activity.window
            val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
            var result = -1
            PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(PixelCopy.SUCCESS, result)
            val out = File(System.getProperty("screenshot.dir", "target/screenshots"), "example.png")
            out.parentFile.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
