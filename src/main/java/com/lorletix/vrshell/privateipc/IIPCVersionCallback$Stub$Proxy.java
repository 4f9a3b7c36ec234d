/*
 * Client-side proxy that forwards version callbacks across a remote IBinder by packing them into a
 * Parcel.
 */
package com.lorletix.vrshell.privateipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IIPCVersionCallback$Stub$Proxy implements IIPCVersionCallback {
  private IBinder mRemote;

  IIPCVersionCallback$Stub$Proxy(IBinder remote) {
    this.mRemote = remote;
  }

  @Override
  public IBinder asBinder() {
    return this.mRemote;
  }

  public String getInterfaceDescriptor() {
    return "com.lorletix.vrshell.privateipc.IIPCVersionCallback";
  }

  @Override
  public void onIPCVersion(int ddoIpcVersion) throws RemoteException {
    Parcel data = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.lorletix.vrshell.privateipc.IIPCVersionCallback");
      data.writeInt(ddoIpcVersion);
      // Code 1 matches the dispatch in the stub's onTransact; with no reply parcel and flag 1
      // (one-way), the call returns without waiting for the receiver.
      this.mRemote.transact(1, data, null, 1);
    } finally {
      // The recycle runs in finally, so the pooled parcel goes back even when transact throws.
      data.recycle();
    }
  }
}
