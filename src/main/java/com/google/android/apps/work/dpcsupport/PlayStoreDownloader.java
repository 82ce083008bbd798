package com.google.android.apps.work.dpcsupport;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback.PlayStoreInstallError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Downloads the Play Store APK with DownloadManager, without a notification, and polls it on the
 * handler. The APK's address is the system property dpcsupport.play_store_apk_url; without it the
 * download fails with PLAY_STORE_DOWNLOAD_FAILED. With verify, the APK must be signed with one of
 * {@link PlayStoreSignatures}, else PLAY_STORE_SIGNATURE_MISMATCH.
 */
class PlayStoreDownloader {
  static final long POLL_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1);
  static final long DOWNLOAD_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);

  /** Receives the outcome on the downloader's handler. */
  interface DownloadCallback {
    void onDownloadFailed(PlayStoreInstallError error);

    void onDownloadProgress(float progress);

    void onDownloadComplete(InputStream downloadStream);
  }

  private final Context context;
  private final Handler handler;

  PlayStoreDownloader(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
  }

  void download(DownloadCallback callback) {
    download(callback, true);
  }

  void download(DownloadCallback callback, boolean verify) {
    String url = System.getProperty("dpcsupport.play_store_apk_url");
    if (TextUtils.isEmpty(url)) {
      Log.e("dpcsupport", "No Play Store download address is set.");
      callback.onDownloadFailed(PlayStoreInstallError.PLAY_STORE_DOWNLOAD_FAILED);
      return;
    }
    DownloadManager downloadManager = context.getSystemService(DownloadManager.class);
    long id = downloadManager.enqueue(new DownloadManager.Request(Uri.parse(url))
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN));
    poll(downloadManager, id, SystemClock.uptimeMillis() + DOWNLOAD_TIMEOUT_MS, verify, callback);
  }

  private void poll(DownloadManager downloadManager, long id, long deadline, boolean verify,
      DownloadCallback callback) {
    try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id))) {
      int status = cursor.moveToFirst()
          ? cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
          : DownloadManager.STATUS_FAILED;
      if (status == DownloadManager.STATUS_SUCCESSFUL) {
        complete(downloadManager, id, verify, callback);
        return;
      }
      if (status == DownloadManager.STATUS_FAILED) {
        callback.onDownloadFailed(PlayStoreInstallError.PLAY_STORE_DOWNLOAD_FAILED);
        return;
      }
      long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
      if (total > 0) {
        callback.onDownloadProgress((float) cursor.getLong(cursor.getColumnIndexOrThrow(
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) / total);
      }
    }
    if (SystemClock.uptimeMillis() > deadline) {
      downloadManager.remove(id);
      callback.onDownloadFailed(PlayStoreInstallError.PLAY_STORE_DOWNLOAD_TIMEOUT);
      return;
    }
    handler.postDelayed(
        () -> poll(downloadManager, id, deadline, verify, callback), POLL_INTERVAL_MS);
  }

  private void complete(DownloadManager downloadManager, long id, boolean verify,
      DownloadCallback callback) {
    try {
      InputStream in =
          new ParcelFileDescriptor.AutoCloseInputStream(downloadManager.openDownloadedFile(id));
      if (!verify) {
        callback.onDownloadComplete(in);
        return;
      }
      // The archive must be a file to read its signatures.
      File apk = new File(context.getCacheDir(), "play_store.apk");
      try (InputStream source = in; OutputStream out = new FileOutputStream(apk)) {
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = source.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
      }
      PackageInfo info = context.getPackageManager()
          .getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
      if (info == null || info.signatures == null || !isPlayStoreSigned(info.signatures)) {
        Log.e("dpcsupport", "Downloaded Play Store is not signed as expected.");
        callback.onDownloadFailed(PlayStoreInstallError.PLAY_STORE_SIGNATURE_MISMATCH);
        return;
      }
      callback.onDownloadComplete(new FileInputStream(apk));
    } catch (IOException e) {
      Log.e("dpcsupport", "Failed to read the downloaded Play Store.", e);
      callback.onDownloadFailed(PlayStoreInstallError.PLAY_STORE_DOWNLOAD_FAILED);
    }
  }

  private static boolean isPlayStoreSigned(Signature[] signatures) {
    for (Signature signature : signatures) {
      if (signature.equals(PlayStoreSignatures.PRIMARY)
          || signature.equals(PlayStoreSignatures.SECONDARY)) {
        return true;
      }
    }
    return false;
  }
}
