/*
 * Installs an APK file through a PackageInstaller session and uninstalls packages by name. Both
 * report their outcome later as a broadcast to PackageInstallerReceiver, carrying an action string
 * and the caller's extras. An install returns its session id once committed. A failure before
 * commit abandons the session and rethrows the original throwable unchanged.
 */
package app.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

import com.welnera.mdm.receivers.PackageInstallerReceiver;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;

public class PackageInstallHelper {

    private static int installFromFile(
            Context context,
            PackageInstaller packageInstaller,
            String packageName,
            String apkPath,
            Bundle extras
    ) throws FileNotFoundException {
        try {
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
            );
            params.setAppPackageName(packageName);

            // createSession runs outside the abandoning try, so if it fails there is no session
            // left to drop.
            int sessionId = packageInstaller.createSession(params);

            try {
            try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                // The APK is written under the package name, from offset 0, with length -1 meaning
                // its size is not known ahead.
                try (OutputStream sessionStream = session.openWrite(packageName, 0, -1)) {
                    try (FileInputStream input = new FileInputStream(apkPath)) {
                        // Copies in 16 KiB chunks until read returns -1 at the end of the file.
                        byte[] buffer = new byte[16 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            sessionStream.write(buffer, 0, read);
                        }
                        // fsync flushes the written bytes to storage before the stream closes and
                        // the session is committed.
                        session.fsync(sessionStream);
                    }
                }

                Intent resultIntent = new Intent(context, PackageInstallerReceiver.class);
                resultIntent.setAction("com.welnera.mdm.AFW_PACKAGE_INSTALLATION_RESULT");
                if (extras != null) {
                    resultIntent.putExtras(extras);
                }
                // The "isUpdate" extra is set only when the package is already installed before
                // the commit.
                if (CommonUtils.isPackageInstalled(context, packageName)) {
                    resultIntent.putExtra("isUpdate", true);
                }

                // Using the session id as the request code gives each install its own
                // PendingIntent, so FLAG_UPDATE_CURRENT cannot overwrite the extras of another
                // pending install.
                PendingIntent pendingIntent = PendingIntents.createBroadcast(
                        context,
                        sessionId,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                // commit returns at once; the result arrives later through the broadcast.
                session.commit(pendingIntent.getIntentSender());
            }
            } catch (Throwable t) {
                // The session was not committed, so drop it instead of leaving it staged.
                try {
                    packageInstaller.abandonSession(sessionId);
                } catch (RuntimeException abandonFailure) {
                    t.addSuppressed(abandonFailure);
                }
                throw t;
            }

            return sessionId;
        } catch (Throwable e) {
            // The generic rethrow lets checked exceptions such as IOException escape even though
            // only FileNotFoundException is declared.
            throw rethrow(e);
        }
    }

    public static int installPackage(
            Context context,
            String packageName,
            String apkPath,
            Bundle extras
    ) throws FileNotFoundException {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        return installFromFile(context, packageInstaller, packageName, apkPath, extras);
    }

    public static void uninstallPackage(Context context, String packageName, Bundle extras) {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        Intent resultIntent = new Intent(context, PackageInstallerReceiver.class);
        resultIntent.setAction("com.welnera.mdm.AFW_PACKAGE_UNINSTALLATION_RESULT");
        if (extras != null) {
            resultIntent.putExtras(extras);
        }

        // The package name's hash is the request code: two uninstalls of one package share a
        // PendingIntent, and the later extras replace the earlier ones.
        PendingIntent pendingIntent = PendingIntents.createBroadcast(
                context,
                packageName.hashCode(),
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // The uninstall runs asynchronously, and its result is sent to the same receiver with the
        // uninstall action.
        packageInstaller.uninstall(packageName, pendingIntent.getIntentSender());
    }

    // Rethrows any throwable, including undeclared checked exceptions, unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
