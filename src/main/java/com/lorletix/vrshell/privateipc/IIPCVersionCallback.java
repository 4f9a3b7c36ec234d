/*
 * Binder interface that delivers an integer IPC version; the descriptor string names it in
 * interface tokens and in local-interface lookups.
 */
package com.lorletix.vrshell.privateipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IIPCVersionCallback extends IInterface {
  static final String DESCRIPTOR = "com.lorletix.vrshell.privateipc.IIPCVersionCallback";

  void onIPCVersion(int ddoIpcVersion) throws RemoteException;

  /*
   * No-op implementation: it returns a null binder and ignores version calls, so nothing is ever
   * sent anywhere.
   */
  public class Default implements IIPCVersionCallback {
    @Override
    public IBinder asBinder() {
      return null;
    }

    @Override
    public void onIPCVersion(int ddoIpcVersion) throws RemoteException {}
  }

  /*
   * Server-side base for the version callback: a subclass implements onIPCVersion, the constructor
   * registers it under the descriptor, and onTransact unpacks incoming parcels into that call.
   * asInterface gives callers the local object when one is registered under the descriptor, and a
   * Proxy over the binder otherwise.
   */
  public abstract class Stub extends Binder implements IIPCVersionCallback {
    static final int TRANSACTION_onIPCVersion = 1;

    public static IIPCVersionCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // A matching local object is returned directly and skips parceling; anything else is wrapped
      // in a Proxy.
      IInterface queryLocalInterface = obj.queryLocalInterface(DESCRIPTOR);
      return (queryLocalInterface == null || !(queryLocalInterface instanceof IIPCVersionCallback))
          ? new Proxy(obj)
          : (IIPCVersionCallback) queryLocalInterface;
    }

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      // Codes FIRST_CALL_TRANSACTION through LAST_CALL_TRANSACTION (0xFFFFFF) are user
      // transactions, so their data must begin with this descriptor's token or enforceInterface
      // throws.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      // Binder's interface-descriptor query gets the descriptor string as its reply.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      } else if (code != TRANSACTION_onIPCVersion) {
        // Unknown codes fall through to Binder's default handling, which returns its own result.
        return super.onTransact(code, data, reply, flags);
      } else {
        // Reads the single int in the same order the proxy wrote it.
        onIPCVersion(data.readInt());
        return true;
      }
    }

    /*
     * Client-side proxy that forwards version callbacks across a remote IBinder by packing them
     * into a Parcel.
     */
    static class Proxy implements IIPCVersionCallback {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        this.mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public void onIPCVersion(int ddoIpcVersion) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(ddoIpcVersion);
          // The code matches the dispatch in the stub's onTransact; with no reply parcel and
          // FLAG_ONEWAY, the call returns without waiting for the receiver.
          this.mRemote.transact(TRANSACTION_onIPCVersion, data, null, FLAG_ONEWAY);
        } finally {
          // The recycle runs in finally, so the pooled parcel goes back even when transact throws.
          data.recycle();
        }
      }
    }
  }
}
