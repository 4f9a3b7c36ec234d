/*
 * Server-side base for the version callback: a subclass implements onIPCVersion, the constructor
 * registers it under the descriptor, and onTransact unpacks incoming parcels into that call.
 * asInterface gives callers the local object when one is registered under the descriptor, and a
 * Proxy over the binder otherwise.
 */
package com.lorletix.vrshell.privateipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IIPCVersionCallback$Stub extends Binder implements IIPCVersionCallback {
  static final int TRANSACTION_onIPCVersion = 1;

  public static IIPCVersionCallback asInterface(IBinder obj) {
    if (obj == null) {
      return null;
    }
    // A matching local object is returned directly and skips parceling; anything else is wrapped
    // in a Proxy.
    IInterface queryLocalInterface =
        obj.queryLocalInterface("com.lorletix.vrshell.privateipc.IIPCVersionCallback");
    return (queryLocalInterface == null || !(queryLocalInterface instanceof IIPCVersionCallback))
        ? new IIPCVersionCallback$Stub$Proxy(obj)
        : (IIPCVersionCallback) queryLocalInterface;
  }

  public IIPCVersionCallback$Stub() {
    attachInterface(this, "com.lorletix.vrshell.privateipc.IIPCVersionCallback");
  }

  public IBinder asBinder() {
    return this;
  }

  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    // Codes 1 through 16777215 (0xFFFFFF) are user transactions, so their data must begin with
    // this descriptor's token or enforceInterface throws.
    if (code >= 1 && code <= 16777215) {
      data.enforceInterface("com.lorletix.vrshell.privateipc.IIPCVersionCallback");
    }
    // Binder's interface-descriptor query gets the descriptor string as its reply.
    if (code == 1598968902) {
      reply.writeString("com.lorletix.vrshell.privateipc.IIPCVersionCallback");
      return true;
    } else if (code != 1) {
      // Unknown codes fall through to Binder's default handling, which returns its own result.
      return super.onTransact(code, data, reply, flags);
    } else {
      // Reads the single int in the same order the proxy wrote it.
      onIPCVersion(data.readInt());
      return true;
    }
  }
}
