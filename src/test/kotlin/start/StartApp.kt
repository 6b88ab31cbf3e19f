/*
 * Builds HomeActivity through setup and drains the main looper, so work queued during start has
 * run before anything is read. It reports the screen through println: title, visible menu items,
 * row count or empty text, and any activity started. It then renders the decor view into a PNG.
 */
package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import app.galvonix.sslcapture.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenu
import ui.HomeActivity
import java.io.File

/**
 * Starts the app in its host, Robolectric, as the launcher would (`mvn -B -Pstart test`): prints
 * what the first screen shows and writes a screenshot of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Runs tasks posted during setup, such as list loading, before the screen is inspected.
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen: " + home.javaClass.name)
        println("Title: " + home.supportActionBar!!.title)
        val menu = RoboMenu(home)
        // The real action bar menu is not read here. A RoboMenu is filled by the activity instead,
        // and only visible items are printed.
        home.onCreateOptionsMenu(menu)
        println("Menu: " + (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.joinToString(", ") { it.title.toString() })
        val list = home.findViewById<ListView>(R.id.list)!!
        println("Rows: " + list.adapter.count)
        if (list.adapter.count == 0) println("  " + home.findViewById<TextView>(R.id.empty)!!.text)
        // nextStartedActivity is null when the screen started nothing, and then no line is
        // printed.
        shadowOf(home).nextStartedActivity?.let { println("Opens next: " + it.component!!.className) }

        val root = home.window.decorView
        // The bitmap takes the decor view's laid-out size. Native graphics mode makes draw produce
        // real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        // The path is relative to the working directory of the test run. The quality argument is
        // ignored for PNG.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + png.absolutePath)
    }
}
