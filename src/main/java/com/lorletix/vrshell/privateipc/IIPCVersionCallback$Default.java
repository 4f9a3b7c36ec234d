/*
 * No-op implementation: it returns a null binder and ignores version calls, so nothing is ever
 * sent anywhere.
 */
package com.lorletix.vrshell.privateipc;

import android.os.IBinder;
import android.os.RemoteException;

public class IIPCVersionCallback$Default implements IIPCVersionCallback {
  @Override
  public IBinder asBinder() {
    return null;
  }

  @Override
  public void onIPCVersion(int ddoIpcVersion) throws RemoteException {}
}
