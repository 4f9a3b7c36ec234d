/*
 * Cycles a producer's payloads through three items built by the supplied factory, choosing each
 * slot from a frame counter taken modulo three. The producer calls load to fill the slot after the
 * last one written and advance readIndex. The render thread calls lockRender to pin the newest
 * slot in lockedRenderable, renderLocked to draw it, and unlockRender to release it. Because load
 * skips whichever item is pinned, lockRender must run before renderLocked, and only unlockRender
 * makes that slot available to load again.
 */
package com.lorletix.media.stereoview

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * RenderChain
 * --------------------------------------------------
 *
 * A lock-free render scheduler that alternates between three
 * [RenderChainItem] instances:
 *
 *  - One item may be LOCKED for rendering (render thread owns it)
 *  - The other items are used for LOADING (producer thread owns them)
 *
 * This class is designed for **lock-free mutation**, so that the producer
 * never blocks on the render thread.
 *
 * Threading contract:
 *
 *  - document assumes one producer thread and one render thread.
 *  - comment for Multiple thread access will be marked with [ANY THREAD].
 */
class RenderChain(
    private val construct: () -> RenderChainItem
) {

    // Pre-allocated rendering items (fixed size = 3)
    private val chain: ArrayList<RenderChainItem> =
        arrayListOf(
            construct(),
            construct(),
            construct()
        )

    // Atomic read cursor.
    // Represents the latest index that was loaded and can be consumed by render thread.
    private val readIndex: AtomicLong = AtomicLong(-1L)

    // The renderable currently locked by the render thread.
    // Null means nothing is locked.
    private val lockedRenderable: AtomicReference<RenderChainItem?> =
        AtomicReference(null)

    /**
     * Internal recursive slot selector.
     *
     * Finds the first usable slot in the chain starting from index [frame].
     *
     * Selection rule:
     *  - The slot must not be currently locked for render
     *
     * If a slot is locked, this method recursively tries the next index.
     *
     * This design guarantees that:
     *  - The locked render slot is never reused
     *  - Producer never blocks
     *
     * @param payload Payload passed to [RenderChainItem.load]
     * @param frame   Logical frame index, not physical slot index
     *
     * @return the logical index of the actually used slot
     */
    private fun load(payload: Any?, frame: Long): Long {
        // Example: with slot 2 pinned and readIndex at 1, frame is 2, so slot 2 is skipped and the
        // call retries with 3. That maps to slot 0 and becomes the new readIndex. Only one item
        // can be pinned at a time, so with three distinct items at most one slot is skipped.
        val item = chain[(frame % 3).toInt()]

        // Mutually exclusive with the renderable that is currently being locked.
        if (lockedRenderable.get() !== item) {
            item.load(payload)
            return frame
        }

        // Try the next logical frame
        return load(payload, frame + 1L)
    }

    /**
     * [ANY THREAD]
     *
     * Producer entry point.
     * Finds a free slot and loads payload into it.
     * Never blocks on the render thread.
     */
    fun load(payload: Any?) {
        // Because readIndex starts at -1, the first payload goes to logical frame 0, slot 0.
        readIndex.set(load(payload, readIndex.get() + 1L))
    }

    /**
     * [ANY THREAD]
     *
     * Acquire the latest loaded slot and lock it for rendering.
     * Locking guarantees the slot will not be reused by [load] while it stays locked.
     */
    fun lockRender() {
        // A negative index means nothing has been loaded yet, so no slot is pinned.
        if (readIndex.get() >= 0L) {
            val item = chain[(readIndex.get() % 3).toInt()]
            lockedRenderable.set(item)
            item.onLockedRender()
        }
    }

    /**
     * [Render Thread]
     *
     * Render the locked slot.
     */
    fun renderLocked(payload: Any?) {
        lockedRenderable.get()?.renderLocked(payload)
    }

    /**
     * [Render Thread]
     *
     * Release the currently locked slot, allowing the producer
     * to reuse it.
     */
    fun unlockRender() {
        lockedRenderable.get()?.onUnlockedRender()
        // Clearing only after the callback means load keeps skipping the item until its unlock
        // callback has returned.
        lockedRenderable.set(null)
    }

    /**
     * [Render Thread]
     *
     * Convenience method:
     * lock → render → unlock
     */
    fun render(payload: Any?) {
        lockRender()
        renderLocked(payload)
        unlockRender()
    }


}
