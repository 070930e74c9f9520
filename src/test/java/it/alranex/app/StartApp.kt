/*
 * Starts the app under Robolectric with native graphics at a fixed phone size, waits for the first
 * page of products, prints every shown text and saves the window as target/screen.png.
 */
package it.alranex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start, kept out of the test runs by its name. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = AppDriver()
        app.find("Carica altri")
        println("AlraNex mostra:\n  " + app.texts().joinToString("\n  "))
        val view = app.activity.window.decorView
        // The bitmap takes the laid-out size of the decor view, which the @Config qualifiers fix.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
