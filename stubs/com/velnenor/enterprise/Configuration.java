// Stand-in for the phone maker's enterprise SDK (not served by any registry): Configuration, keeping the
// mail and Exchange accounts the app adds and removes (by address), and answering package installs and
// removals through their observers. It installs nothing; an archive the package manager can't read is
// refused (-2).
package com.velnenor.enterprise;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.security.cert.CertPath;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Configuration {
    private static final Set<String> accounts = new HashSet<>();
    private final Context context;

    public Configuration(Context context) {
        this.context = context;
    }

    public boolean addEasAccount(ComponentName admin, String accountName, String emailAddress, String userName,
                                 String password, String domain, String serverName, int port, String securityType,
                                 boolean acceptAllCertificates, String certificateAlias, boolean syncContacts,
                                 boolean syncCalendar, boolean syncTasks) {
        return accounts.add(emailAddress.toLowerCase(Locale.US));
    }

    public boolean addEmailAccount(ComponentName admin, String accountName, String emailAddress, String password,
                                   String incomingServer, String userName, String protocol, int incomingPort,
                                   String incomingSecurity, String outgoingUserName, String outgoingServer,
                                   int outgoingPort, String outgoingSecurity, boolean acceptAllCertificates,
                                   String signature) {
        return accounts.add(emailAddress.toLowerCase(Locale.US));
    }

    public boolean removeEmailAccount(ComponentName admin, String emailAddress) {
        return accounts.remove(emailAddress.toLowerCase(Locale.US));
    }

    public int installPackage(ComponentName admin, boolean replace, Uri packageUri, InstallObserver observer,
                              CertPath signers) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(packageUri.getPath(), 0);
        if (info == null) {
            return -2;
        }
        observer.onPackageInstalled(info.packageName, 0, null);
        return 0;
    }

    public int uninstallPackage(ComponentName admin, boolean keepData, String packageName, boolean allUsers,
                                UninstallObserver observer, CertPath signers) {
        observer.onPackageDeleted(packageName, 0, null);
        return 0;
    }
}
