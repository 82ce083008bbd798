/*
 * Runs enterprise user authentication through a GMS activity on behalf of a lifecycle-aware host.
 * startEnterpriseAuth first ensures the working environment through DpcSupportClient. When that
 * reports ready, the caller's AccountSetupCallback receives an AuthLauncher that wraps the
 * authentication intent. AuthLauncher.launch() starts the activity through a launcher that
 * onCreate registers with the ActivityResultRegistry. The result code is then mapped to
 * authenticated user info, a failure, or a delayed relaunch. The launcher field is shared by
 * AuthLauncher and by the retry, so onCreate must register it before either of them runs.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.apps.work.dpcsupport.AccountSetupCallback.AccountSetupError;

public final class EnterpriseAccountSetup implements DefaultLifecycleObserver {

  private final Context context;
  private final ComponentName component;
  private final AccountSetupCallback callback;
  private final ActivityResultRegistry resultRegistry;
  /**
   * Null until onCreate() registers it; launch() or a retry that runs earlier has no launcher to use.
   */
  private ActivityResultLauncher<Intent> launcher;
  /**
   * Starts the activity to setup enterprise account.
   */
  public final class AuthLauncher {
    private final Intent intent;

    /** Starts the activity that triggers account sign in. */
    public void launch() {
      try {
        launcher.launch(intent);
      } catch (ActivityNotFoundException e) {
        // If no activity handles the intent action, this is reported as the same environment error
        // used for result code 2, with the exception attached.
        callback.onFailure(
            AccountSetupError.ENSURING_WORKING_ENVIRONMENT_FAILED, e);
      }
    }

    private AuthLauncher(Intent intent) {
      this.intent = intent;
    }
  }

  public EnterpriseAccountSetup(
      ActivityResultRegistry resultRegistry,
      Context context,
      ComponentName component,
      AccountSetupCallback callback) {
    this.resultRegistry = resultRegistry;
    // Stores the application context, so this object keeps no reference to the passed context.
    this.context = context.getApplicationContext();
    this.component = component;
    this.callback = callback;
  }

  public static EnterpriseAccountSetup create(
      ComponentActivity activity, ComponentName component, AccountSetupCallback callback) {
    EnterpriseAccountSetup setup =
        new EnterpriseAccountSetup(
            activity.getActivityResultRegistry(),
            activity.getApplicationContext(),
            component,
            callback);
    // Adding the observer makes the lifecycle deliver onCreate, which registers the result
    // launcher. A lifecycle-aware register call rejects an owner that is already STARTED, so
    // create must be called before the activity starts.
    activity.getLifecycle().addObserver(setup);
    return setup;
  }

  /**
   * Builds the intent that starts enterprise authentication with the given enrollment token.
   */
  private static Intent buildAuthIntent(String enrollmentToken) {
    Intent intent = new Intent("com.google.android.gms.auth.managed.AUTHENTICATE_ENTERPRISE_USER");
    intent.putExtra("enrollment_token", enrollmentToken);
    return intent;
  }

  private void handleAuthIntentResult(Intent intent) {
    // Extras that are missing come back as null strings, and the boolean defaults to false.
    String userEmail = intent.getStringExtra("user_email");
    String userId = intent.getStringExtra("user_id");
    boolean userAuthenticatedByGoogle = intent.getBooleanExtra("user_authenticated_by_google", false);

    EnterpriseUserInfo userInfo =
        new EnterpriseUserInfo(userEmail, userId, userAuthenticatedByGoogle);

    callback.onAccountAuthenticated(userInfo);
  }

  /**
   * Handles the result of the auth activity and retries later if auth is not available.
   */
  private void handleActivityResult(ActivityResult result) {
    Log.d("dpcsupport", "Received gmscore result.");

    switch (result.getResultCode()) {
      case Activity.RESULT_OK:
        // Successful auth activity result code
        handleAuthIntentResult(result.getData());
        break;
      case 2:
        // Failed to ensure working environment (this is different from setup failure)
        callback.onFailure(
            AccountSetupError.ENSURING_WORKING_ENVIRONMENT_FAILED, null);
        break;
      case 3:
        // Auth not available, retry
        retryLater();
        break;
      case Activity.RESULT_CANCELED:
        // The activity was canceled
        callback.onFailure(
            AccountSetupError.ENTERPRISE_AUTH_CANCELED, null);
        break;
      default:
        // Auth failed for unknown reason
        callback.onFailure(
            AccountSetupError.ENTERPRISE_AUTH_FAILED, null);
        break;
    }
  }

  private void retryLater() {
    Log.w("dpcsupport", "Auth not available, retrying in a few seconds.");
    Handler handler = new Handler(Looper.getMainLooper());
    // The retry builds a new intent with a fixed token string instead of the caller's enrollment
    // token. It posts to the main looper after 5000 ms, and the relaunch goes through the same
    // launcher. Its result therefore comes back into handleActivityResult, and a further code 3
    // retries again, with no count limit.
    Intent retryIntent = buildAuthIntent("RETRY_FLAG_NOT_AVAILABLE");
    handler.postDelayed((() -> launcher.launch(retryIntent)), 5000 /*delayMillis*/);
  }

  /**
   * This override and the other lifecycle overrides except onCreate only call the interface
   * defaults, which do nothing.
   */
  @Override
  public void onResume(LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onResume(owner);
  }

  @Override
  public void onDestroy(LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onDestroy(owner);
  }

  @Override
  public void onCreate(LifecycleOwner owner) {
    // A registration tied to an owner is removed automatically when that owner is destroyed.
    // Results reach the callback only while the owner is at least STARTED.
    launcher =
        resultRegistry.register(
            "com.google.android.apps.work.dpcsupport.WorkAccountAuthenticator.gms_core_activity_start_key",
            owner,
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
              @Override
              public void onActivityResult(ActivityResult result) {
                handleActivityResult(
                    result);
              }
            });
  }

  @Override
  public void onPause(LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onPause(owner);
  }

  @Override
  public void onStart(LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onStart(owner);
  }

  @Override
  public void onStop(LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onStop(owner);
  }

  /**
   * Launches nothing by itself: the caller's onReadyToAuthenticate decides when to call
   * AuthLauncher.launch. Every environment failure, with or without an exception, ends in
   * ENSURING_WORKING_ENVIRONMENT_FAILED.
   */
  public void startEnterpriseAuth(String enrollmentToken) {
    new com.google.android.apps.work.dpcsupport.DpcSupportClient(context, component, 224212000).ensureWorkingEnvironment(
        new PlayStoreInstallCallback() {
          @Override
          public void onFailure(PlayStoreInstallError error) {
            // Sends the path without an exception into the overload below, so both paths log and
            // report exactly once.
            onFailureWithException(error, null);
          }

          @Override
          public void onFailureWithException(
              PlayStoreInstallError error, Throwable exception) {
            Log.e(
                "dpcsupport",
                "Failed to ensure working environment with error: " + error,
                exception);
            callback.onFailure(
                AccountSetupError.ENSURING_WORKING_ENVIRONMENT_FAILED,
                exception);
          }

          @Override
          public void onReady() {
            Log.d("dpcsupport", "Ready to start gmscore.");
            // The enrollment token is captured from the enclosing call and built into the intent
            // now, although the launch may happen later.
            Intent intent = buildAuthIntent(enrollmentToken);
            callback.onReadyToAuthenticate(new AuthLauncher(intent));
          }
        });
  }
}
