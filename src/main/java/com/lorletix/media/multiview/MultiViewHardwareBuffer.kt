/*
 * Wraps three native calls on HardwareBuffer objects behind public functions that first make sure
 * the multiviewsbs library is loaded through SoLoader. Every wrapper calls preload before its
 * native call, so callers need no separate setup step, and the load runs at most once per process.
 */
package com.lorletix.media.multiview

import android.hardware.HardwareBuffer
import com.facebook.soloader.SoLoader

/**
 * JNI helpers for reading MultiView metadata and extracting side-by-side hardware buffers.
 */
object MultiViewHardwareBuffer {

    private val loadLock = Any()

    /**
     * Volatile so that the unsynchronized fast-path check in preload sees a load finished on
     * another thread.
     */
    @Volatile
    private var isLoaded = false

    const val VIEW_UNKNOWN = 0
    const val VIEW_LEFT = 1
    const val VIEW_RIGHT = 2

    @JvmStatic
    private external fun nativeExtractAuxIfMultiView(
        buffer: HardwareBuffer,
        idsInOut: IntArray?
    ): HardwareBuffer
    @JvmStatic
    private external fun nativeGetViewId(buffer: HardwareBuffer): Int
    @JvmStatic
    private external fun nativeReadBlobBytes(buffer: HardwareBuffer): ByteArray

    /** Load the native library. */
    @JvmStatic
    fun preload() {
        if (isLoaded) return
        synchronized(loadLock) {
            // Rechecked under the lock so that two threads racing past the first check load the
            // library only once.
            if (!isLoaded) {
                SoLoader.loadLibrary("multiviewsbs")
                isLoaded = true
            }
        }
    }

    /** Check if buffer is multi-view, if so extract and combine buffer and aux buffer to side-by-side hardware buffer. */
    @JvmStatic
    fun extractAuxIfMultiView(buffer: HardwareBuffer, ids: IntArray? = null): HardwareBuffer? {
        preload()
        return nativeExtractAuxIfMultiView(buffer, ids)
    }
    
    /** Return view id for a hardware buffer. */
    @JvmStatic
    fun getViewId(buffer: HardwareBuffer): Int {
        preload()
        return nativeGetViewId(buffer)
    }

    /** Read the raw bytes of a blob hardware buffer. */
    @JvmStatic
    fun readBlobBytes(buffer: HardwareBuffer): ByteArray? {
        preload()
        return nativeReadBlobBytes(buffer)
    }
}
