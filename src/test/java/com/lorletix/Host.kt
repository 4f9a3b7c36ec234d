package com.lorletix

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.widget.FrameLayout
import com.lorletix.media.stereoview.panel.DefaultLayerControllerFactory
import com.lorletix.vrshell.multilayer.MultiLayerIPCManager
import com.lorletix.vrshell.standin.StandInMultiLayerShell
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part for the tests: the stand-in shell takes the multilayer bind, and an activity
 * runs with a FrameLayout as its content.
 */
class Host {
    val shell = StandInMultiLayerShell(RuntimeEnvironment.getApplication()).also {
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindService(MultiLayerIPCManager.SHELL_SERVICE, it)
    }
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val root = FrameLayout(activity).also { activity.setContentView(it) }

    fun layerController() = DefaultLayerControllerFactory().create(activity)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** One frame of the host: its traversal, then the window drawn on a software canvas. */
    fun drawWindow(): Bitmap {
        idle()
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        idle()
        return bitmap
    }

    fun frame(layer: String): Bitmap = shell.latestFrame(layer)!!

    companion object {
        /** A bitmap whose left half is one colour and right half another. */
        fun halves(width: Int, height: Int, left: Int, right: Int): Bitmap =
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                eraseColor(left)
                Canvas(this).drawRect(
                    width / 2f, 0f, width.toFloat(), height.toFloat(), Paint().apply { color = right }
                )
            }
    }
}
