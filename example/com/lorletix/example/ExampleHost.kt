package com.lorletix.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.lorletix.vrshell.multilayer.MultiLayerIPCManager
import com.lorletix.vrshell.standin.StandInMultiLayerShell
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part: Robolectric starts the example activity, the stand-in shell takes the
 * multilayer bind, and the window is drawn as a host draws it. The window and each layer's latest
 * frame go to target/example/ as PNGs, and each layer's state is printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {
    @Test
    fun run() {
        val shell = StandInMultiLayerShell(RuntimeEnvironment.getApplication())
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindService(MultiLayerIPCManager.SHELL_SERVICE, shell)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val out = File("target/example").apply { mkdirs() }
        val window = activity.window.decorView
        val drawn = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(drawn))
        shadowOf(Looper.getMainLooper()).idle()
        save(drawn, File(out, "window.png"))
        for ((name, layer) in shell.layers) {
            println("layer $name: $layer")
            save(shell.latestFrame(name)!!, File(out, "layer-$name.png"))
        }
        println("wrote ${out.listFiles()!!.map { it.name }.sorted()} to $out")
    }

    private fun save(bitmap: Bitmap, file: File) =
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
