/*
 * Binder interface that delivers an integer IPC version; the descriptor string names it in
 * interface tokens and in local-interface lookups.
 */
package com.lorletix.vrshell.privateipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface IIPCVersionCallback extends IInterface {
  static final String DESCRIPTOR = "com.lorletix.vrshell.privateipc.IIPCVersionCallback";

  void onIPCVersion(int ddoIpcVersion) throws RemoteException;
}
