/*
 * Checks that a version given to IIPCVersionCallback reaches the stub both by a direct call and
 * through a proxy over a second binder, and that Default delivers nothing. The stub appends each
 * version it gets to one list, which is checked at the end.
 */
package com.lorletix.vrshell.privateipc

import android.os.Binder
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IIPCVersionCallbackTest {
    private val versions = mutableListOf<Int>()
    private val stub = object : IIPCVersionCallback.Stub() {
        override fun onIPCVersion(ddoIpcVersion: Int) {
            versions += ddoIpcVersion
        }
    }

    @Test
    fun versionReachesTheStubLocallyAndThroughAProxy() {
        // asInterface finds the stub as its own local interface, so it hands back the same object.
        assertSame(stub, IIPCVersionCallback.Stub.asInterface(stub))
        IIPCVersionCallback.Stub.asInterface(stub).onIPCVersion(3)

        // A binder that answers no local interface, as one from another process.
        val remote = object : Binder() {
            // Passing the raw transaction on lets the stub unpack the proxy's parcel, so 7 arrives
            // only through marshalling.
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
                stub.onTransact(code, data, reply, flags)
        }
        val proxy = IIPCVersionCallback.Stub.asInterface(remote)
        assertNotSame(stub, proxy)
        proxy.onIPCVersion(7)
        IIPCVersionCallback.Default().onIPCVersion(9)
        // 9 is absent because Default's call does not reach the stub.
        assertEquals(listOf(3, 7), versions)
    }
}
