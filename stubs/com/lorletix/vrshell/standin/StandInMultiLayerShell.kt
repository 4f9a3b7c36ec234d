/*
 * Stand-in for the headset shell's multilayer service, which is another program. It answers
 * acquireLayer with the Surface of an RGBA_8888 ImageReader two display widths wide, keeps each
 * layer's last state, and hands back a layer's latest frame as a Bitmap. Routing the client's bind
 * to it is the host's part (under Robolectric, setComponentNameAndServiceForBindService).
 */
package com.lorletix.vrshell.standin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.RectF
import android.media.ImageReader
import com.lorletix.vrshell.multilayer.LayerShapeEnum
import com.lorletix.vrshell.multilayer.LayerStereoEnum
import com.lorletix.vrshell.privateipc.multilayer.IMultiLayerService
import com.lorletix.vrshell.privateipc.multilayer.IOnLayerAcquiredCallback

class StandInMultiLayerShell(context: Context) : IMultiLayerService.Stub() {

    class LayerState(val reader: ImageReader) {
        var hittestable = true
        var visible = false
        var width = 0
        var height = 0
        var shape: LayerShapeEnum? = null
        var stereo: LayerStereoEnum? = null
        var density = 1f
        var translateX = 0
        var translateY = 0
        val clip = RectF(0f, 0f, 1f, 1f)

        override fun toString() =
            "visible=$visible size=${width}x$height shape=$shape stereo=$stereo density=$density " +
                "translate=($translateX, $translateY) clip=${clip.toShortString()} hittestable=$hittestable"
    }

    private val displayWidth = context.resources.displayMetrics.widthPixels
    private val displayHeight = context.resources.displayMetrics.heightPixels

    /** Each layer by name, in the order they were acquired. */
    val layers = LinkedHashMap<String, LayerState>()

    override fun acquireLayer(name: String, dstProcess: Int, callback: IOnLayerAcquiredCallback) {
        val layer = layers.getOrPut(name) {
            LayerState(ImageReader.newInstance(displayWidth * 2, displayHeight, PixelFormat.RGBA_8888, 2))
        }
        callback.onLayerAcquired(layer.reader.surface, name)
    }

    override fun hittestable(name: String, hittestable: Boolean) = update(name) {
        this.hittestable = hittestable
    }

    override fun visibility(name: String, visible: Boolean) = update(name) {
        this.visible = visible
    }

    override fun resize(name: String, width: Int, height: Int, shape: Int, stereo: Int) =
        update(name) {
            this.width = width
            this.height = height
            this.shape = LayerShapeEnum.fromValue(shape)
            this.stereo = LayerStereoEnum.fromValue(stereo)
        }

    override fun scaleDensity(name: String, density: Float) = update(name) {
        this.density = density
    }

    override fun translateInPanelSpace(name: String, x: Int, y: Int) =
        update(name) {
            translateX = x
            translateY = y
        }

    override fun clipping(name: String, left: Float, top: Float, right: Float, bottom: Float) =
        update(name) { clip.set(left, top, right, bottom) }

    private fun update(name: String, change: LayerState.() -> Unit) {
        layers[name]?.change()
    }

    /**
     * The last frame drawn into the layer, or null for a layer never acquired.
     */
    fun latestFrame(name: String): Bitmap? {
        val reader = layers[name]?.reader ?: return null
        reader.acquireNextImage().use { image ->
            val plane = image.planes[0]
            val padded = Bitmap.createBitmap(
                plane.rowStride / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888
            )
            padded.copyPixelsFromBuffer(plane.buffer)
            return Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
        }
    }
}
