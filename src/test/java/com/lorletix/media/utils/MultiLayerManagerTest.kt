/*
 * Drives MultiLayerManager against the host's shell, which records each layer's state as the calls
 * arrive through the bound service. Calls made before the service connects are queued and reach
 * the shell only when the main looper runs, so tests idle before reading the shell's layers. Some
 * tests move the activity between displays through reflection: layers requested off display 0 are
 * held until onResume sees the activity back on it. The last two read the IPC event atom written
 * by telemetry after StatsEvents.drain clears earlier events.
 */
package com.lorletix.media.utils

import android.os.Looper
import android.view.Surface
import com.lorletix.Host
import com.lorletix.StatsEvents
import com.lorletix.vrshell.multilayer.LayerShapeEnum
import com.lorletix.vrshell.multilayer.LayerStereoEnum
import com.lorletix.vrshell.multilayer.MultiLayerIPCManager
import com.lorletix.vrshell.privateipc.telemetry.VrShellStatsLogWrapper
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.concurrent.CompletionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowStatsLog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class MultiLayerManagerTest {
    private val host = Host()

    @Test
    fun layerCallsReachTheShellAndItsSurfaceComesBack() {
        val layer = MultiLayerManager.get(host.activity).getLayer("a")!!
        layer.visibility(true)
        layer.resize(640, 480, LayerStereoEnum.LEFT_RIGHT)
        layer.scaleDensity(2f)
        layer.translateInPanelSpace(10, 20)
        layer.clipping(0f, 0f, 0.5f, 1f)
        // The Surface future stays pending until the looper runs and the shell answers.
        assertFalse(layer.surface.isDone)
        var deliveredOn: Looper? = null
        layer.surface.thenAccept { deliveredOn = Looper.myLooper() }

        host.idle()
        val state = host.shell.layers.getValue("a")
        assertSame(state.reader.surface, layer.surface.get())
        // The future completes on the main looper, so thenAccept runs there.
        assertSame(Looper.getMainLooper(), deliveredOn)
        assertTrue(state.visible)
        assertEquals(640 to 480, state.width to state.height)
        // Without being set, the shape arrives as LANDSCAPE_CYLINDER and the layer is not
        // hittestable.
        assertEquals(LayerShapeEnum.LANDSCAPE_CYLINDER to LayerStereoEnum.LEFT_RIGHT, state.shape to state.stereo)
        assertEquals(2f, state.density)
        assertEquals(10 to 20, state.translateX to state.translateY)
        assertEquals(0.5f, state.clip.right)
        assertFalse(state.hittestable)
        // Asking again for the same name returns the same Layer object.
        assertSame(layer, MultiLayerManager.get(host.activity).getLayer("a"))
    }

    @Test
    fun aCollectedManagerIsReplacedAndKept() {
        // Clears the static weak reference, as if the manager had been collected. get must build a
        // new manager and keep it, so two calls return the same object.
        ReflectionHelpers.setStaticField(MultiLayerManager::class.java, "managerReference", WeakReference<Any>(null))
        assertSame(MultiLayerManager.get(host.activity), MultiLayerManager.get(host.activity))
    }

    @Test
    fun callsQueuedBeforeTheServiceConnectsArriveInOrder() {
        val layer = MultiLayerManager.get(host.activity).getLayer("a")!!
        layer.visibility(true)
        layer.resize(1, 1, LayerStereoEnum.MONO)
        layer.visibility(false)
        layer.resize(2, 2, LayerStereoEnum.TOP_BOTTOM)
        host.idle()
        val state = host.shell.layers.getValue("a")
        // The later visibility and resize calls win, which shows the queued calls were sent in the
        // order they were made.
        assertFalse(state.visible)
        assertEquals(2, state.width)
        assertEquals(LayerStereoEnum.TOP_BOTTOM, state.stereo)
    }

    /**
     * Calls the context's updateDisplay through reflection to put the activity on another display.
     */
    private fun moveTo(displayId: Int) = ReflectionHelpers.callInstanceMethod<Unit>(
        host.activity.baseContext, "updateDisplay", ClassParameter.from(Int::class.javaPrimitiveType, displayId)
    )

    @Test
    fun layersWaitWhileTheActivityIsOffItsDisplay() {
        val manager = MultiLayerManager.get(host.activity)
        moveTo(ShadowDisplayManager.addDisplay(""))
        val handedOut = mutableListOf<MultiLayerManager.Layer>()
        manager.getLayer("b") { handedOut += it }
        manager.getLayer("c") { handedOut += it }
        // While off its display, getLayer with a listener defers the request, and getLayer without
        // one returns null.
        assertNull(manager.getLayer("b"))
        manager.onResume()
        // onResume hands nothing out while the activity is still off its display.
        assertTrue(handedOut.isEmpty())

        moveTo(0)
        manager.onResume()
        // Back on display 0, onResume hands out the deferred layers in request order.
        assertEquals(listOf("b", "c"), handedOut.map { it.name })
    }

    @Test
    fun aFailingQueuedListenerIsRethrownAndTheNextStillRuns() {
        val manager = MultiLayerManager.get(host.activity)
        moveTo(ShadowDisplayManager.addDisplay(""))
        val handedOut = mutableListOf<String>()
        manager.getLayer("b") { error("listener failed") }
        manager.getLayer("c") { handedOut += it.name }
        moveTo(0)
        // The failing listener's error comes back wrapped in a CompletionException, after the next
        // listener has still run.
        val thrown = assertThrows(CompletionException::class.java) { manager.onResume() }
        assertEquals("listener failed", thrown.cause!!.message)
        assertEquals(listOf("c"), handedOut)
        // A second onResume does not rethrow, and the manager still hands out layers.
        manager.onResume()
        assertEquals("d", manager.getLayer("d")!!.name)
    }

    @Test
    fun clientCountsReachTheIpcEvent() {
        StatsEvents.drain()
        val layer = MultiLayerManager.get(host.activity).getLayer("a")!!
        host.idle()
        layer.visibility(true)
        // Only after the clock moves on does the second visibility call produce the single event
        // for this service.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        layer.visibility(false)
        val event = ShadowStatsLog.getStatsLogs()
            .filter { it.atomId() == VrShellStatsLogWrapper.OCULUS_VRSHELL_IPC_EVENT }.map(StatsEvents::fields)
            .single { it[0] == MultiLayerIPCManager.SERVICE_NAME }
        // One connection; acquireLayer and hittestable queued, then sent with the two visibility calls.
        assertEquals(listOf(1L, 1L, 0L, 0L, 4L, 2L, 2L, 0L), event.drop(4))
    }

    @Test
    fun aRefusedBindCountsAsAFailedConnection() {
        StatsEvents.drain()
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(MultiLayerIPCManager.SHELL_SERVICE)
        val manager = MultiLayerManager.get(host.activity)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        manager.getLayer("a")
        val event = ShadowStatsLog.getStatsLogs()
            .filter { it.atomId() == VrShellStatsLogWrapper.OCULUS_VRSHELL_IPC_EVENT }.map(StatsEvents::fields)
            .single { it[0] == MultiLayerIPCManager.SERVICE_NAME }
        // The refused bind shows in these three counts as 1, 0 and 1. The connection that
        // succeeded in clientCountsReachTheIpcEvent gave 1, 1 and 0.
        assertEquals(listOf(1L, 0L, 1L), event.subList(4, 7))
    }
}
