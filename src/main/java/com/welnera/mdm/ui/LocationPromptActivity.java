/*
 * Shows the location-tracking consent dialog and carries the choice through. It records consent,
 * grants or revokes FINE_LOCATION through policy control when possible or otherwise asks at
 * runtime, and then checks location settings through Play services. onCreate shows the dialog,
 * onDialogButtonClick routes the choice, onRequestPermissionsResult and onActivityResult feed back
 * into requestLocation, and each path ends by finishing the activity.
 */
package com.welnera.mdm.ui;

import app.config.DevicePolicyUtils;

import app.common.EnrollmentConfig;
import app.common.PermissionHelper;
import app.common.PreferenceStore;

import app.ui.DialogActionListener;
import app.ui.LocationTrackingDialogFragment;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AppCompatActivity;

import com.welnera.mdm.work.PermissionGrantStateWorker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class LocationPromptActivity extends AppCompatActivity implements DialogActionListener
{
    /**
     * Runs the same location-settings check as the setup activity but finishes instead of
     * completing setup. A resolvable failure starts the resolution with request code 0, and its
     * result arrives in onActivityResult.
     */
    protected void requestLocation()
    {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
        {
            LocationRequest locationRequest = new LocationRequest.Builder(100L).build();
            LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder();
            settingsBuilder.addLocationRequest(locationRequest);

            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(settingsBuilder.build());
            task.addOnFailureListener(this, (exception) -> {
                if (exception instanceof ResolvableApiException)
                {
                    try
                    {
                        ((ResolvableApiException) exception).startResolutionForResult(this, 0);
                        return;
                    }
                    catch (IntentSender.SendIntentException sendException)
                    {
                        // Stop attempt as resolution can't be started
                    }
                }
                this.finish();
            });
            task.addOnSuccessListener(this, (response) -> this.finish());
        }
        else
        {
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked. An accepted resolution still lacking FINE_LOCATION asks
        // for it, and that permission result calls requestLocation again.
        if (Activity.RESULT_OK == resultCode)
        {
            if (!PermissionHelper.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION"))
            {
                this.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 0);
            }
            else
            {
                this.finish();
            }
        }
        else
        {
            this.finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Shown only on first creation, because the fragment manager restores an already shown
        // dialog when the activity is recreated.
        if (savedInstanceState == null)
        {
            EnrollmentConfig enrollmentConfig = PreferenceStore.loadEnrollmentSettings(this);
            LocationTrackingDialogFragment.newInstance(enrollmentConfig.getCustomerName())
                    .show(this.getSupportFragmentManager(), "LocationTrackingDialog");
        }
    }

    /*
     * DIALOG CONFIRMATION HANDLERS
     */

    @Override
    public void onDialogButtonClick(String fragmentTag, int button)
    {
        // Writes the same "SystemState" consent flags as the setup activity; any other dialog tag
        // just finishes.
        if ("LocationTrackingDialog".equals(fragmentTag))
        {
            boolean isApprove = (DialogInterface.BUTTON_POSITIVE == button);
            SharedPreferences systemState = this.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
            systemState.edit()
                    .putBoolean("locationPermissionDialogShown", true)
                    .putBoolean("locationTrackingApproved", isApprove)
                    .apply();
            EnrollmentConfig config = PreferenceStore.loadEnrollmentSettings(this);
            PreferenceStore.saveEnrollmentSettings(this, config, true);

            if (isApprove)
            {
                // The grant is queued as work and the settings check starts without waiting for
                // the grant to take effect.
                if (PermissionHelper.canControlPermissions(this))
                {
                    PermissionGrantStateWorker.enqueue(this, this.getPackageName(), "android.permission.ACCESS_FINE_LOCATION", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                    this.requestLocation();
                    return;
                }

                // When location is off, the settings check runs first and onActivityResult asks
                // for the permission after the user turns location on.
                if (DevicePolicyUtils.isLocationEnabled(this))
                {
                    // Request the runtime permission
                    String[] permissions = {"android.permission.ACCESS_FINE_LOCATION"};
                    this.requestPermissions(permissions, 0);
                }
                else
                {
                    this.requestLocation();
                }
            }
            else
            {
                // Revokes only when the permission is currently held and can be controlled by
                // policy; the activity finishes either way.
                if (PermissionHelper.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION") && PermissionHelper.canControlPermissions(this))
                {
                    PermissionGrantStateWorker.enqueue(this,
                            this.getPackageName(), "android.permission.ACCESS_FINE_LOCATION", DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
                }
                this.finish();
            }
        }
        else
        {
            this.finish();
        }
    }


    /*
     * REQUESTED PERMISSIONS HANDLER
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since each request here asks for a single permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            this.requestLocation();
        }
        else
        {
            // If permission denied and not in permanent state, store that it was denied
            if (permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
            {
                SharedPreferences systemState = this.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
                Set<String> permDenied = systemState.getStringSet("deniedPermissons", new HashSet<>());
                Objects.requireNonNull(permDenied).add(permissions[0]);
                systemState.edit()
                        .putStringSet("deniedPermissons", new HashSet<>(permDenied))
                        .apply();
            }
            this.finish();
        }
    }
}
