package app.zendanix

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start: launches MainActivity under Robolectric (the app's host here), lets Compose settle,
 * saves target/screenshots/launch.png and prints the texts on screen. Run with `mvn -B -Prun test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {
    @Test
    fun launch() {
        @Suppress("UNCHECKED_CAST")
        val main = Class.forName("app.zendanix.MainActivity") as Class<Activity>
        // Frames come only as the clock below advances: the aurora asks for a frame on every frame,
        // and an unpaused Choreographer would hand it the next one at once, so idling never ends.
        ShadowChoreographer.setPaused(true)
        Robolectric.buildActivity(main).setup().use { controller ->
            repeat(40) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
            val root = controller.get().window.decorView.rootView
            val out = File(System.getProperty("launcher.out", "target/screenshots/launch.png"))
            saveScreenshot(root, out)
            println("Screenshot: ${out.path}")
            screenTexts(root).forEach { println("TEXT: $it") }
        }
    }
}

fun saveScreenshot(view: View, out: File) {
    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bmp))
    out.parentFile?.mkdirs()
    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** Texts and content descriptions of every Compose node under [view], in drawing order. */
fun screenTexts(view: View): List<String> {
    val found = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { found += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { found += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { found += "[$it]" }
        node.children.forEach(::walk)
    }
    fun visit(v: View) {
        if (v is ViewRootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is ViewGroup) for (i in 0 until v.childCount) visit(v.getChildAt(i))
    }
    visit(view)
    return found.filter { it.isNotBlank() }
}
