// Stand-in for the Play Store's bound install service interface (com.google.android.finsky, not served by
// any registry). There is no Play Store here: asInterface yields only a local implementation of this
// interface (a Stub subclass handed out by a bound service), and null for any other binder.
package com.google.android.finsky.installapi;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPlayInstallService extends IInterface {
    /** The result holds "status_code": 0 when the request is accepted. */
    Bundle installPackage(String callerPackage, String packageName, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements IPlayInstallService {
        private static final String DESCRIPTOR = "com.google.android.finsky.installapi.IPlayInstallService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPlayInstallService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPlayInstallService ? (IPlayInstallService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
