/*
 * A single Robolectric test used as a command-line runner, configured by the link and calls system
 * properties. Calls are replayed one line at a time against MainActivity.channels, and each reply
 * is printed when the handler answers. The widgets are then laid out through Launcher and drawn
 * into bitmaps. Native graphics mode makes Canvas drawing produce real pixels for the PNG files.
 */
package app.ravi.saimo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): Android's part, run under Robolectric. Launches MainActivity (with -Dlink as
 * the link that opens it), places the widgets, hands each line of the -Dcalls file
 * (`channel method [argument]`, `@path` for a file's text) to the handler registered for that channel
 * and prints the reply, then draws the widgets to target/widget-*.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
  @Test
  fun start() {
    val link = System.getProperty("link")
    // Without a link the intent is MAIN, so no link is kept.
    val intent = if(link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    val (today, tasks) = Launcher.place()
    // The default path is relative to the working directory. Each line is trimmed, and blank lines
    // are skipped.
    for(line in File(System.getProperty("calls", "example/calls.txt")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
      // limit = 3 keeps spaces inside the argument, so "widgets update {"a": 1}" splits into three
      // words, the last being {"a": 1}.
      val words = line.split(Regex("\\s+"), limit = 3)
      // An argument is always a String or null. "@notes.json" is replaced by that file's text.
      val argument = words.getOrNull(2)?.let { if(it.startsWith("@")) File(it.drop(1)).readText() else it }
      // Unlike ChannelTest, the first word must be the full channel name. A line with only one
      // word fails on words[1].
      activity.channels.getValue(words[0]).onMethodCall(MethodCall(words[1], argument), object : MethodChannel.Result {
        override fun notImplemented() = println("${words[0]} ${words[1]} -> not implemented")
        override fun success(value :Any?) = println("${words[0]} ${words[1]} -> $value")
      })
    }
    // Each widget as the launcher shows it, the Tasks widget at its short and its tall size
    for((name, widget, size) in listOf(Triple("today", today, 150 to 170), Triple("tasks", tasks, 320 to 150), Triple("tasks-tall", tasks, 320 to 260))) {
      val view = Launcher.show(widget, size.first, size.second)
      // Bitmap.createBitmap throws for zero width or height, so the view must have been laid out
      // by show.
      val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
      // The target directory must already exist for the stream to open. PNG is lossless, so the
      // quality argument of 100 has no effect.
      File("target/widget-$name.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
      println("drew target/widget-$name.png")
    }
  }
}
