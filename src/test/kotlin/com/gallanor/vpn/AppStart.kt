package com.gallanor.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import backend.BackendServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches HvzeApp + MainActivity in Robolectric against the backend
 * stand-in, prints the texts on the screen and saves a screenshot to target/screenshot.png.
 * Not part of the test run (surefire excludes it); `-Dtest=AppStart` runs it.
 */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val server = BackendServer().apply { start() }
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idle(1500)
            println("=== HVZE on screen ===")
            activity.screenTexts().forEach { println(it) }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screenshot.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
