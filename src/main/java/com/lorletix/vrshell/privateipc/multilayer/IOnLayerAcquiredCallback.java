/*
 * Binder callback through which the shell hands back the Surface of a layer it acquired, with the
 * layer's name. Stub unpacks incoming parcels into onLayerAcquired; Proxy packs the call for a
 * remote binder.
 */
package com.lorletix.vrshell.privateipc.multilayer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

/**
 * Binder interface used to deliver one Surface and its name to the other side. Stub and Proxy must
 * agree on DESCRIPTOR, the transaction code and the order of the parcel fields.
 */
public interface IOnLayerAcquiredCallback extends IInterface {
  /**
   * Proxy writes this string as the interface token and onTransact checks it with
   * enforceInterface. queryLocalInterface also looks it up, so both processes must use the same
   * string.
   */
  static final String DESCRIPTOR = "com.lorletix.vrshell.privateipc.multilayer.IOnLayerAcquiredCallback";

  void onLayerAcquired(Surface layer, String name) throws RemoteException;

  abstract class Stub extends Binder implements IOnLayerAcquiredCallback {
    /**
     * Codes other than this one and INTERFACE_TRANSACTION go to Binder's default onTransact.
     */
    static final int TRANSACTION_onLayerAcquired = 1;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. A binder in the same process yields the Stub itself, so
     * calls run directly; any other binder is wrapped in a Proxy.
     */
    public static IOnLayerAcquiredCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface local = obj.queryLocalInterface(DESCRIPTOR);
      return local instanceof IOnLayerAcquiredCallback
          ? (IOnLayerAcquiredCallback) local
          : new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      if (code != TRANSACTION_onLayerAcquired) {
        return super.onTransact(code, data, reply, flags);
      }
      data.enforceInterface(DESCRIPTOR);
      // Reads the fields in the order Proxy writes them: the typed Surface first, then the name.
      // Reordering either side breaks the call.
      onLayerAcquired(data.readTypedObject(Surface.CREATOR), data.readString());
      return true;
    }

    static class Proxy implements IOnLayerAcquiredCallback {
      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public void onLayerAcquired(Surface layer, String name) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeTypedObject(layer, 0);
          data.writeString(name);
          // FLAG_ONEWAY with a null reply means the caller does not wait for onLayerAcquired, and
          // gets no exception back from it. The finally block recycles the parcel even if transact
          // throws.
          mRemote.transact(TRANSACTION_onLayerAcquired, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }
  }
}
