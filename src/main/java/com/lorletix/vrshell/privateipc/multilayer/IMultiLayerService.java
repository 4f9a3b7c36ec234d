/*
 * Binder interface of the shell's multilayer service: one one-way call for each thing a client
 * does to a named layer. Stub unpacks incoming parcels into those calls; Proxy packs them for a
 * remote binder, each beginning with the interface token and the layer name.
 */
package com.lorletix.vrshell.privateipc.multilayer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method takes the layer name first, and clients get an instance through Stub.asInterface.
 */
public interface IMultiLayerService extends IInterface {
  /**
   * Proxy writes this string as the interface token, and Stub checks it on each layer call and
   * returns it for an interface query.
   */
  static final String DESCRIPTOR = "com.lorletix.vrshell.privateipc.multilayer.IMultiLayerService";

  void acquireLayer(String name, int dstProcess, IOnLayerAcquiredCallback callback)
      throws RemoteException;

  void hittestable(String name, boolean hittestable) throws RemoteException;

  void visibility(String name, boolean visible) throws RemoteException;

  void resize(String name, int width, int height, int shape, int stereo) throws RemoteException;

  void scaleDensity(String name, float density) throws RemoteException;

  void translateInPanelSpace(String name, int x, int y) throws RemoteException;

  void clipping(String name, float left, float top, float right, float bottom)
      throws RemoteException;

  abstract class Stub extends Binder implements IMultiLayerService {
    /**
     * The codes run 1 to 7 with no gaps; onTransact checks its range against the first and last,
     * so a code added outside them would go to Binder's default handling.
     */
    static final int TRANSACTION_acquireLayer = 1;
    static final int TRANSACTION_hittestable = 2;
    static final int TRANSACTION_visibility = 3;
    static final int TRANSACTION_resize = 4;
    static final int TRANSACTION_scaleDensity = 5;
    static final int TRANSACTION_translateInPanelSpace = 6;
    static final int TRANSACTION_clipping = 7;

    public Stub() {
      // Registering under the descriptor lets queryLocalInterface return this same object to
      // callers in the same process.
      attachInterface(this, DESCRIPTOR);
    }

    public static IMultiLayerService asInterface(IBinder obj) {
      // A null binder gives null, which the manager's onServiceConnected checks for.
      if (obj == null) {
        return null;
      }
      IInterface local = obj.queryLocalInterface(DESCRIPTOR);
      // In the same process the Stub is called directly with no parcel; any other binder is
      // wrapped in a Proxy that parcels each call.
      return local instanceof IMultiLayerService ? (IMultiLayerService) local : new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      // An interface query is answered with the descriptor before any token check.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      if (code < TRANSACTION_acquireLayer || code > TRANSACTION_clipping) {
        return super.onTransact(code, data, reply, flags);
      }
      // The token is read and checked first, and a mismatch throws a SecurityException before any
      // argument is read.
      data.enforceInterface(DESCRIPTOR);
      // Proxy.obtain writes the name right after the token for every call, so it is read once here
      // before the switch.
      String name = data.readString();
      switch (code) {
        case TRANSACTION_acquireLayer:
          // The process id is read before the callback binder, the order Proxy.acquireLayer writes
          // them.
          acquireLayer(
              name,
              data.readInt(),
              IOnLayerAcquiredCallback.Stub.asInterface(data.readStrongBinder()));
          break;
        case TRANSACTION_hittestable:
          hittestable(name, data.readBoolean());
          break;
        case TRANSACTION_visibility:
          visibility(name, data.readBoolean());
          break;
        case TRANSACTION_resize:
          // Java evaluates arguments left to right, so the four reads take width, height, shape
          // and stereo in the order Proxy.resize wrote them.
          resize(name, data.readInt(), data.readInt(), data.readInt(), data.readInt());
          break;
        case TRANSACTION_scaleDensity:
          scaleDensity(name, data.readFloat());
          break;
        case TRANSACTION_translateInPanelSpace:
          translateInPanelSpace(name, data.readInt(), data.readInt());
          break;
        // After the range check, code 7 is the only one that can reach this branch.
        default:
          clipping(name, data.readFloat(), data.readFloat(), data.readFloat(), data.readFloat());
          break;
      }
      // No reply is written, since Proxy sends every call one way with a null reply parcel.
      return true;
    }

    static class Proxy implements IMultiLayerService {
      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      /**
       * Every outgoing parcel starts with the token and then the name, the layout that onTransact
       * reads back.
       */
      private static Parcel obtain(String name) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeString(name);
        return data;
      }

      private void send(int code, Parcel data) throws RemoteException {
        try {
          // With FLAG_ONEWAY the transact call returns without waiting for the service to run the
          // method.
          mRemote.transact(code, data, null, FLAG_ONEWAY);
        } finally {
          // The parcel is recycled even when transact throws, so a failed call does not keep it.
          data.recycle();
        }
      }

      @Override
      public void acquireLayer(String name, int dstProcess, IOnLayerAcquiredCallback callback)
          throws RemoteException {
        Parcel data = obtain(name);
        data.writeInt(dstProcess);
        // The callback goes across as its binder and is rebuilt on the other side through
        // IOnLayerAcquiredCallback.Stub.asInterface.
        data.writeStrongInterface(callback);
        send(TRANSACTION_acquireLayer, data);
      }

      @Override
      public void hittestable(String name, boolean hittestable) throws RemoteException {
        Parcel data = obtain(name);
        data.writeBoolean(hittestable);
        send(TRANSACTION_hittestable, data);
      }

      @Override
      public void visibility(String name, boolean visible) throws RemoteException {
        Parcel data = obtain(name);
        data.writeBoolean(visible);
        send(TRANSACTION_visibility, data);
      }

      @Override
      public void resize(String name, int width, int height, int shape, int stereo)
          throws RemoteException {
        Parcel data = obtain(name);
        data.writeInt(width);
        data.writeInt(height);
        data.writeInt(shape);
        data.writeInt(stereo);
        send(TRANSACTION_resize, data);
      }

      @Override
      public void scaleDensity(String name, float density) throws RemoteException {
        Parcel data = obtain(name);
        data.writeFloat(density);
        send(TRANSACTION_scaleDensity, data);
      }

      @Override
      public void translateInPanelSpace(String name, int x, int y) throws RemoteException {
        Parcel data = obtain(name);
        data.writeInt(x);
        data.writeInt(y);
        send(TRANSACTION_translateInPanelSpace, data);
      }

      @Override
      public void clipping(String name, float left, float top, float right, float bottom)
          throws RemoteException {
        Parcel data = obtain(name);
        data.writeFloat(left);
        data.writeFloat(top);
        data.writeFloat(right);
        data.writeFloat(bottom);
        send(TRANSACTION_clipping, data);
      }
    }
  }
}
