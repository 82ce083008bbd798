// Stand-in for the Play Store's bound package update service interface (com.google.android.finsky, not
// served by any registry). There is no Play Store here: asInterface yields only a local implementation of
// this interface (a Stub subclass handed out by a bound service), and null for any other binder.
package com.google.android.finsky.packageupdate;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PackageUpdateService extends IInterface {
    /** The result holds "success": true when the update has started. */
    Bundle startPackageUpdate(String packageName, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements PackageUpdateService {
        private static final String DESCRIPTOR = "com.google.android.finsky.packageupdate.PackageUpdateService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PackageUpdateService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof PackageUpdateService ? (PackageUpdateService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
