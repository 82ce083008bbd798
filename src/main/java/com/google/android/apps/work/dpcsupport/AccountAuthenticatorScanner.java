/*
 * Builds a map from account type to the package that declares an authenticator for it. It asks the
 * package manager for every service that answers the authenticator intent and reads each service's
 * authenticator XML metadata. loadAuthenticatorTypes drives the scan, and findAuthenticatorType
 * walks each parser to its first account-authenticator element. readAttributeString then reads the
 * accountType attribute using that package's own resources, so string references resolve in the
 * right app. Services whose metadata fails to parse or whose package is gone are logged and
 * skipped, and the rest of the scan goes on.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Loads a map of account type to authenticator package name. */
class AccountAuthenticatorScanner {

    /** Reads a string attribute, resolving string resource references. */
    private static String readAttributeString(
            Resources resources, AttributeSet attributeSet, int index) {
        // Obtaining with a one-element array puts the requested attribute at index 0, which is why
        // peekValue reads position 0 below.
        TypedArray values = resources.obtainAttributes(attributeSet, new int[]{index});
        try {
            CharSequence value = null;

            TypedValue v = values.peekValue(0);
            if (v != null && v.type == TypedValue.TYPE_STRING) {
                // A nonzero resourceId means the attribute referenced a string resource, so it is
                // looked up in the owning package's resources; otherwise the literal string is
                // used. A value that is absent or not a string gives null.
                if (v.resourceId != 0) {
                    value = resources.getString(v.resourceId);
                } else {
                    value = v.string;
                }
            }

            if (value != null) {
                return value.toString();
            } else {
                return null;
            }
        } finally {
            // Recycling in finally returns the TypedArray even if the resource lookup throws.
            values.recycle();
        }
    }

    private static String findAuthenticatorType(
            PackageManager packageManager, XmlResourceParser parser, String packagename)
            throws PackageManager.NameNotFoundException, IOException, XmlPullParserException {
        // Reads events until END_DOCUMENT and returns at the first account-authenticator start
        // tag, so later ones in the same file are never read.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG
                    && parser.getName().equals("account-authenticator")) {
                // Resources come from the authenticator's package, not the caller's, because the
                // attribute's resource ids belong to that package; this is the call that can throw
                // NameNotFoundException.
                Resources resources = packageManager.getResourcesForApplication(packagename);
                AttributeSet attributeSet = android.util.Xml.asAttributeSet(parser);
                return readAttributeString(resources, attributeSet, android.R.attr.accountType);
            }
        }

        return null; // Not found.
    }

    /** Loads from Android a map of account types to authenticator package names. */
    public Map<String, String> loadAuthenticatorTypes(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> authenticators =
                packageManager.queryIntentServices(
                        new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT),
                        PackageManager.GET_META_DATA);
        // A null query result is logged and answered with an empty map instead of a partial one.
        if (authenticators == null) {
            Log.e("dpcsupport", "Unable to query authenticator types");
            return Collections.EMPTY_MAP;
        }

        Map<String, String> accountTypeToPackageName = new HashMap<>();
        for (ResolveInfo resInfo : authenticators) {
            XmlResourceParser parser =
                    resInfo.serviceInfo.loadXmlMetaData(
                            packageManager, AccountManager.AUTHENTICATOR_META_DATA_NAME);
            // A service without authenticator metadata gives no parser and adds nothing to the
            // map.
            if (parser == null) {
                continue;
            }
            try {
                String packageName = resInfo.serviceInfo.packageName;
                String accountType = findAuthenticatorType(packageManager, parser, packageName);
                // When two packages declare the same type, the one later in query order overwrites
                // the earlier entry.
                accountTypeToPackageName.put(accountType, packageName);
            } catch (IOException | XmlPullParserException e) {
                Log.e("dpcsupport", "Unable to parse authenticator type", e);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("dpcsupport", "Application does not exist", e);
            } finally {
                // Closing in finally covers the success path and both caught exception paths.
                parser.close();
            }
        }

        return accountTypeToPackageName;
    }

}
