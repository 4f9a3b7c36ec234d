/*
 * Checks RenderChain with items that log which slot showed which payload. Each Item keeps its last
 * loaded payload and logs it when rendered. The factory numbers items in the order they are
 * created. The expected logs show that only the newest load is rendered, that a render before any
 * load logs nothing, and that a locked slot keeps its payload while later loads go to the other
 * slot.
 */
package com.lorletix.media.stereoview

import org.junit.Assert.assertEquals
import org.junit.Test

class RenderChainTest {
    private class Item(val slot: Int, val log: MutableList<String>) : RenderChainItem {
        var loaded: Any? = null
        override fun load(payload: Any?) {
            loaded = payload
        }
        override fun renderLocked(payload: Any?) {
            log += "slot $slot shows $loaded"
        }
    }

    private val log = mutableListOf<String>()
    private var slots = 0
    /**
     * slots++ gives each new Item the next index, starting at 0.
     */
    private val chain = RenderChain { Item(slots++, log) }

    @Test
    fun renderShowsTheNewestLoad() {
        chain.render(null)
        chain.load("a")
        chain.load("b")
        chain.render(null)
        chain.load("c")
        chain.load("d")
        chain.render(null)
        assertEquals(listOf("slot 1 shows b", "slot 0 shows d"), log)
    }

    @Test
    fun theLockedSlotIsNeverReloaded() {
        chain.load("a")
        chain.lockRender()
        chain.load("b")
        chain.load("c")
        chain.load("d")
        chain.renderLocked(null)
        chain.unlockRender()
        chain.render(null)
        // Slot 0 stayed locked on "a" while "d" went around it into slot 1.
        assertEquals(listOf("slot 0 shows a", "slot 1 shows d"), log)
    }
}
